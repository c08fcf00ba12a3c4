// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Holds the form's field values. A multi-select base-data field holds a collection whose rows
 * carry the picked id under fbasedataid_id; it is set from Object[] ids, or null to clear.
 */
public class FormDataModel implements IDataModel {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Map<String, Object> getValues() { return values; }

    @Override
    public Object getValue(String name) { return values.get(name); }

    @Override
    public void setValue(String name, Object value) {
        if (values.get(name) instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object id : value == null ? new Object[0] : (Object[]) value) {
                DynamicObject row = new DynamicObject();
                row.set("fbasedataid_id", id);
                rows.add(row);
            }
            value = rows;
        }
        values.put(name, value);
    }
}
