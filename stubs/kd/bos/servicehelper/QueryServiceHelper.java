// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Reads an entity's rows from &lt;data folder&gt;/&lt;entity&gt;.csv, the folder given by the system
 * property qcqs.data, keeps the rows that pass every filter and returns the selected fields.
 */
public class QueryServiceHelper {
    public static final String DATA_FOLDER = "qcqs.data";

    /**
     * algoKey and orderBy are ignored in this stub, so rows come back in file order, unlike the
     * platform, which reads the database and sorts by orderBy.
     */
    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields,
                                                QFilter[] filters, String orderBy) {
        Path file = Paths.get(System.getProperty(DATA_FOLDER), entity + ".csv");
        List<String> lines;
        try {
            lines = Files.readAllLines(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<String> header = Arrays.asList(lines.get(0).split(",", -1));
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isEmpty()) {
                continue;
            }
            String[] cells = line.split(",", -1);
            boolean keep = true;
            for (QFilter f : filters) {
                keep = keep && matches(f, header, cells, entity);
            }
            if (!keep) {
                continue;
            }
            DynamicObject row = new DynamicObject();
            for (String field : selectFields.split(",")) {
                String[] parts = field.trim().split(" as ");
                String cell = cells[column(parts[0], header, entity)];
                row.set(parts[parts.length - 1], cell.isEmpty() ? null : cell);
            }
            result.add(row);
        }
        return result;
    }

    private static boolean matches(QFilter f, List<String> header, String[] cells, String entity) {
        String cell = cells[column(f.getProperty(), header, entity)];
        boolean match;
        if ("=".equals(f.getCP())) {
            match = cell.equals(String.valueOf(f.getValue()));
        } else if ("in".equals(f.getCP())) {
            match = false;
            for (Object v : (Collection<?>) f.getValue()) {
                match = match || cell.equals(String.valueOf(v));
            }
        } else {
            // Only = and in are handled; other operators that the platform's QFilter accepts throw
            // here.
            throw new IllegalArgumentException("operator not supported: " + f.getCP());
        }
        for (QFilter or : f.getOrs()) {
            match = match || matches(or, header, cells, entity);
        }
        return match;
    }

    /** The column of a field; "x.id" reads column x. */
    private static int column(String field, List<String> header, String entity) {
        int i = header.indexOf(field);
        if (i < 0 && field.endsWith(".id")) {
            i = header.indexOf(field.substring(0, field.length() - 3));
        }
        if (i < 0) {
            throw new IllegalArgumentException(entity + " has no field " + field);
        }
        return i;
    }
}
