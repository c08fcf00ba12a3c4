/*
 * Base of the defect-handling reports, which group by the single counttype dimension. The shared
 * query appends the counttype filter last. result then passes the rows queryData left under
 * "queryDataSet", and the "mulcount" value, to the report's two-argument dealResult. After the
 * query, afterCreateColumn hides the "...nov" key columns, and drawChart adds one bar per result
 * row, choosing key and label columns by counttype.
 */
package kd.qmc.qcqs.business.rpt;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.chart.BarChart;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;

/** Base of the defect-handling reports: one statistics dimension, counttype. */
public abstract class InsBadDealRptCommonPlugin extends ReportCommonPlugin {

    /** Column prefix of each counttype; "3" is the report's party (getChartField). */
    private static final String[] DIMENSIONS = {null, "unquaprob", "handmethed", null, "material",
            "productionworkshop", "oproperation", "oprworkshop"};

    /**
     * Bar key column when counttype is "3", the report's party dimension; this and
     * getChartFieldName must name columns of the result rows, or row.get gives null.
     */
    public abstract String getChartField();

    public abstract String getChartFieldName();

    @Override
    protected void addLastFilters(List<QFilter> filters, List<Long> orgIds) {
        filters.add(new QFilter("counttype", QCP.equals, getModel().getValue("counttype")));
    }

    @Override
    protected DataSet result(Map<String, Object> customParam) {
        return dealResult((String) customParam.get("mulcount"), (DynamicObjectCollection) customParam.get("queryDataSet"));
    }

    /** Hides the "...nov" columns, which only key the chart. */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        for (AbstractReportColumn column : event.getColumns()) {
            ReportColumn rptColumn = (ReportColumn) column;
            if (rptColumn.getFieldKey().endsWith("nov")) {
                rptColumn.setHide(true);
            }
        }
    }

    /** A bar per row: key the dimension's "...nov", label its "...name", value unquaqty. */
    @Override
    public void drawChart(DataSet dataSet) {
        String counttype = getModel().getValue("counttype").toString();
        String key = getChartField();
        String name = getChartFieldName();
        // Other counttypes index DIMENSIONS by their number, so "6" gives oproperationnov and
        // oproperationname; a value above "7" throws ArrayIndexOutOfBoundsException.
        if (!"3".equals(counttype)) {
            String prefix = DIMENSIONS[Integer.parseInt(counttype)];
            key = prefix + "nov";
            name = prefix + "name";
        }
        BarChart chart = getControl("chart");
        for (Map<String, Object> row : dataSet.getRows()) {
            chart.addBar(row.get(key), row.get(name), row.get("unquaqty"));
        }
    }
}
