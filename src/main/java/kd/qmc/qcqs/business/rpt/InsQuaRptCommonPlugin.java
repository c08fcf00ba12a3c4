/*
 * Base of the pass-rate reports, where mulcounttype holds several statistic codes at once. codes
 * turns the comma-wrapped value into numbers; the row grouping, afterCreateColumn and drawChart
 * each call it, so all three see the same choice. The last query filters restrict org to the
 * chosen ids and match mulcounttype. result then passes the queried rows and the "ll" org list to
 * the report's three-argument dealResult.
 */
package kd.qmc.qcqs.business.rpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.chart.BarChart;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;

/** Base of the inspection pass-rate reports: several dimensions at once, mulcounttype. */
public abstract class InsQuaRptCommonPlugin extends ReportCommonPlugin {

    /** Chart label positions in getXname() when a report's getXim() is null. */
    private static final Map<Integer, Integer[]> DEFAULT_XIM = new HashMap<>();

    static {
        // Row i holds the positions for code i+1, so code 2 maps to {0, 1} and code 4 to {15, 4};
        // a label lists a code's values in this order.
        Integer[][] positions = {{0}, {0, 1}, {2}, {15, 4}, {16, 6}, {18, 10}, {19, 12}, {17, 8}, {20, 14}};
        for (int i = 0; i < positions.length; i++) {
            DEFAULT_XIM.put(i + 1, positions[i]);
        }
    }

    /** The chosen codes of the mulcounttype value, e.g. ",1,4," gives 1 and 4. */
    public static List<Integer> codes(String mulcounttype) {
        List<Integer> codes = new ArrayList<>();
        // Blank pieces are dropped, so ",1,4," gives 1 and 4 and "" gives nothing; duplicates
        // stay, and a non-number throws NumberFormatException.
        for (String code : mulcounttype.split(",")) {
            if (!code.trim().isEmpty()) {
                codes.add(Integer.valueOf(code.trim()));
            }
        }
        return codes;
    }

    @Override
    protected void addLastFilters(List<QFilter> filters, List<Long> orgIds) {
        filters.add(new QFilter("org", QCP.in, orgIds));
        filters.add(new QFilter("mulcounttype", QCP.equals, getModel().getValue("mulcounttype")));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected DataSet result(Map<String, Object> customParam) {
        return dealResult((String) customParam.get("mulcount"), (DynamicObjectCollection) customParam.get("queryDataSet"),
                (List<Long>) customParam.get("ll"));
    }

    /**
     * Hides the columns of the codes not chosen, unless a chosen code shows them too, and the
     * "...nov" columns.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        List<Integer> chosen = codes(getModel().getValue("mulcounttype").toString());
        Set<String> hidden = new HashSet<>();
        Set<String> shown = new HashSet<>();
        // Each code's positions index getHideFields(); fields of a chosen code go to shown, the
        // rest to hidden.
        for (Map.Entry<Integer, Integer[]> entry : getHideMap().entrySet()) {
            for (Integer position : entry.getValue()) {
                (chosen.contains(entry.getKey()) ? shown : hidden).add(getHideFields()[position]);
            }
        }
        // A field listed by both a chosen and an unchosen code stays visible: if codes 1 and 2
        // both list rptyear and only 2 is chosen, rptyear is removed from hidden here.
        hidden.removeAll(shown);
        for (AbstractReportColumn column : event.getColumns()) {
            ReportColumn rptColumn = (ReportColumn) column;
            if (hidden.contains(rptColumn.getFieldKey()) || rptColumn.getFieldKey().endsWith("nov")) {
                rptColumn.setHide(true);
            }
        }
    }

    /** A bar per row, labelled by the getXname() values of the chosen codes, value quarate. */
    @Override
    public void drawChart(DataSet dataSet) {
        // A null getXim() falls back to DEFAULT_XIM; every chosen code needs an entry there, or
        // xim.get returns null and the loop throws.
        Map<Integer, Integer[]> xim = getXim() == null ? DEFAULT_XIM : getXim();
        List<Integer> chosen = codes(getModel().getValue("mulcounttype").toString());
        BarChart chart = getControl("chart");
        for (Map<String, Object> row : dataSet.getRows()) {
            List<String> label = new ArrayList<>();
            for (Integer code : chosen) {
                for (Integer position : xim.get(code)) {
                    label.add(String.valueOf(row.get(getXname()[position])));
                }
            }
            // The joined label serves as both bar key and label, e.g. "2026 2026-01" for code 2;
            // with no code chosen it is the empty string.
            chart.addBar(String.join(" ", label), String.join(" ", label), row.get("quarate"));
        }
    }
}
