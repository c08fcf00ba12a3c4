// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() { return comboItems; }

    public void setComboItems(List<ComboItem> comboItems) { this.comboItems = comboItems; }
}
