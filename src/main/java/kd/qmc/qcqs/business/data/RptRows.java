package kd.qmc.qcqs.business.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Groups queried rows by dimensions and sums their quantities. A dimension is its key field and
 * then "column=field" pairs that fill the row's columns, e.g. {"a.supplier",
 * "supplierno=a.supplier.number"}.
 */
final class RptRows {

    private RptRows() {
    }

    /** A base-data dimension: its no, name and nov ("...nov" is the number, the chart key). */
    static String[] baseData(String prefix, String field, String... more) {
        List<String> dim = new ArrayList<>(List.of(field, prefix + "no=" + field + ".number",
                prefix + "name=" + field + ".name", prefix + "nov=" + field + ".number"));
        dim.addAll(List.of(more));
        return dim.toArray(new String[0]);
    }

    /** The fixed dimensions followed by a report's own. */
    static String[][] concat(String[][] dims, String[][] more) {
        String[][] all = new String[dims.length + more.length][];
        System.arraycopy(dims, 0, all, 0, dims.length);
        System.arraycopy(more, 0, all, dims.length, more.length);
        return all;
    }

    /** The columns the dimensions fill, in order. */
    static Set<String> columns(String[][] dims) {
        Set<String> columns = new LinkedHashSet<>();
        for (String[] dim : dims) {
            for (int i = 1; i < dim.length; i++) {
                columns.add(dim[i].split("=")[0]);
            }
        }
        return columns;
    }

    /**
     * One row per distinct combination of the chosen dimensions' keys, every column of allDims
     * present (empty where not chosen), and the sum of each sums field under that field's name.
     */
    static DataSet group(DynamicObjectCollection query, String[][] allDims, List<String[]> chosen,
                         String[] sums, Predicate<DynamicObject> keep) {
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (DynamicObject source : query) {
            if (!keep.test(source)) {
                continue;
            }
            StringBuilder key = new StringBuilder();
            for (String[] dim : chosen) {
                key.append(source.getString(dim[0])).append('|');
            }
            Map<String, Object> row = rows.get(key.toString());
            if (row == null) {
                row = new LinkedHashMap<>();
                for (String column : columns(allDims)) {
                    row.put(column, "");
                }
                for (String[] dim : chosen) {
                    for (int i = 1; i < dim.length; i++) {
                        String[] pair = dim[i].split("=", -1);
                        row.put(pair[0], source.getString(pair[1]));
                    }
                }
                for (String sum : sums) {
                    row.put(sum, BigDecimal.ZERO);
                }
                rows.put(key.toString(), row);
            }
            for (String sum : sums) {
                String qty = source.getString(sum);
                row.put(sum, ((BigDecimal) row.get(sum)).add(qty.isEmpty() ? BigDecimal.ZERO : new BigDecimal(qty)));
            }
        }
        List<String> fields = new ArrayList<>(columns(allDims));
        fields.addAll(List.of(sums));
        return new DataSet(fields, new ArrayList<>(rows.values()));
    }
}
