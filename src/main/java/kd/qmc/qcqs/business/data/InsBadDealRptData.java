package kd.qmc.qcqs.business.data;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Rows of the incoming defect-handling report: one per value of the chosen dimension. */
public class InsBadDealRptData {

    private static final String UNQUALIQTY = "materialentry.unqualiqty";

    private final String party;

    public InsBadDealRptData() {
        this("supplier");
    }

    /** party: the report's party field of the material entry, also its column prefix. */
    protected InsBadDealRptData(String party) {
        this.party = party;
    }

    public DataSet dealResult(String counttype, DynamicObjectCollection query) {
        return group(counttype, query, dimensions(party));
    }

    /** Dimensions "1" to "4" by counttype: problem class, handling method, party, material. */
    static String[][] dimensions(String party, String[]... more) {
        String[][] dims = {
                RptRows.baseData("unquaprob", "materialentry.unqualitype"),
                RptRows.baseData("handmethed", "materialentry.newhandmode"),
                RptRows.baseData(party, "materialentry." + party),
                RptRows.baseData("material", "materialentry.materielid", "baseunit=materialentry.unit", "modelnum=")};
        return RptRows.concat(dims, more);
    }

    /** unquaqty: the summed unqualified quantity of each value of the counttype dimension. */
    static DataSet group(String counttype, DynamicObjectCollection query, String[][] dims) {
        String[] dim = dims[Integer.parseInt(counttype) - 1];
        DataSet grouped = RptRows.group(query, dims, Collections.singletonList(dim), new String[]{UNQUALIQTY}, row -> true);
        grouped.getFields().set(grouped.getFields().indexOf(UNQUALIQTY), "unquaqty");
        for (Map<String, Object> row : grouped.getRows()) {
            row.put("unquaqty", row.remove(UNQUALIQTY));
        }
        return grouped;
    }
}
