package kd.qmc.qcqs.business.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.qmc.qcqs.business.rpt.InsQuaRptCommonPlugin;

/**
 * Rows of the incoming pass-rate report: one per distinct combination of the chosen codes (1 year,
 * 2 year and month, 3 day, 4 org, 5 supplyorg, 6 material group, 7 material, 8 the party, 9
 * subinspector), with the summed quantities and the pass rate.
 */
public class InsQuaRptData {

    private static final String[] SUMS = {"matintoentity.materialqty", "matintoentity.qualiqty", "matintoentity.unqualiqty"};

    private final String party;

    public InsQuaRptData() {
        this("supplier");
    }

    /** party: the report's party field of the inspection entry, also its column prefix. */
    protected InsQuaRptData(String party) {
        this.party = party;
    }

    public DataSet dealResult(String mulcounttype, DynamicObjectCollection query, List<Long> orgIds) {
        return group(mulcounttype, query, orgIds, dimensions(party));
    }

    /** The dimensions of codes 1 to 9, then those given. */
    static String[][] dimensions(String party, String[]... more) {
        String e = "matintoentity.";
        String[][] dims = {
                {"rptyear", "rptyear=rptyear"},
                {"rptmonth", "rptyear=rptyear", "rptmonth=rptmonth"},
                {"rptdate", "rptdate=rptdate"},
                RptRows.baseData("org", "org"),
                RptRows.baseData("supplyorg", e + "supplyorg"),
                RptRows.baseData("matgro", e + "materialid.group"),
                RptRows.baseData("material", e + "materialid", "modelnum=" + e + "materialid.modelnum",
                        "baseunit=" + e + "unitfield.name"),
                RptRows.baseData(party, e + party),
                RptRows.baseData("subinspector", e + "subinspector")};
        return RptRows.concat(dims, more);
    }

    /**
     * Counts the rows whose org is in orgIds; insqtystr, quaqtystr, unquaqtystr are the sums as text,
     * quarate = quaqty / insqty x 100 with two decimals, 0 when nothing was inspected.
     */
    static DataSet group(String mulcounttype, DynamicObjectCollection query, List<Long> orgIds, String[][] dims) {
        List<String[]> chosen = new ArrayList<>();
        for (Integer code : InsQuaRptCommonPlugin.codes(mulcounttype)) {
            chosen.add(dims[code - 1]);
        }
        for (DynamicObject row : query) {
            String date = row.getString("inspeenddate");
            row.set("rptyear", date.length() >= 4 ? date.substring(0, 4) : date);
            row.set("rptmonth", date.length() >= 7 ? date.substring(0, 7) : date);
            row.set("rptdate", date.length() >= 10 ? date.substring(0, 10) : date);
        }
        DataSet grouped = RptRows.group(query, dims, chosen, SUMS, row -> orgIds != null && orgIds.contains(row.getLong("org")));
        List<String> fields = grouped.getFields();
        fields.removeAll(List.of(SUMS));
        fields.addAll(List.of("insqtystr", "quaqtystr", "unquaqtystr", "quarate"));
        for (Map<String, Object> row : grouped.getRows()) {
            BigDecimal insqty = (BigDecimal) row.remove(SUMS[0]);
            BigDecimal quaqty = (BigDecimal) row.remove(SUMS[1]);
            BigDecimal unquaqty = (BigDecimal) row.remove(SUMS[2]);
            row.put("insqtystr", insqty.toPlainString());
            row.put("quaqtystr", quaqty.toPlainString());
            row.put("unquaqtystr", unquaqty.toPlainString());
            row.put("quarate", insqty.signum() == 0 ? BigDecimal.ZERO.setScale(2)
                    : quaqty.multiply(BigDecimal.valueOf(100)).divide(insqty, 2, RoundingMode.HALF_UP));
        }
        return grouped;
    }
}
