// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final Object newValue;
    private final Object oldValue;

    public ChangeData(Object newValue, Object oldValue) {
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public Object getNewValue() { return newValue; }

    public Object getOldValue() { return oldValue; }
}
