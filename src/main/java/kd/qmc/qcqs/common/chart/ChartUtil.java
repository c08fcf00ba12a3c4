package kd.qmc.qcqs.common.chart;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ChartUtil {

    /**
     * True when the value really changed: null and an empty selection are the same, and two
     * selections of the same base-data ids are the same.
     */
    public static boolean valueCheck(Object newValue, Object oldValue) {
        return !Objects.equals(normalize(newValue), normalize(oldValue));
    }

    private static Object normalize(Object value) {
        if (value == null || value instanceof DynamicObjectCollection) {
            Set<String> ids = new HashSet<>();
            if (value != null) {
                for (DynamicObject d : (DynamicObjectCollection) value) {
                    ids.add(d.getString("fbasedataid_id"));
                }
            }
            return ids;
        }
        return value;
    }
}
