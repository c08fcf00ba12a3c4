// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/** A row of named values. */
public class DynamicObject {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String name) { return values.get(name); }

    public void set(String name, Object value) { values.put(name, value); }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? "" : v.toString();
    }

    public long getLong(String name) {
        String v = getString(name);
        return v.isEmpty() ? 0L : Long.parseLong(v);
    }
}
