// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.algo;

import java.util.List;
import java.util.Map;

/** Rows of named fields. */
public class DataSet {
    private final List<String> fields;
    private final List<Map<String, Object>> rows;

    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public List<String> getFields() { return fields; }

    public List<Map<String, Object>> getRows() { return rows; }
}
