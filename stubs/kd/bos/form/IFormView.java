// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.control.Control;

/** The form: its data model and its controls by key. */
public class IFormView {
    private final FormDataModel model = new FormDataModel();
    private final Map<String, Control> controls = new HashMap<>();

    public FormDataModel getModel() { return model; }

    public Map<String, Control> getControls() { return controls; }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) { return (T) controls.get(key); }
}
