package kd.qmc.qcqs.business.rpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * What the defect-handling and pass-rate report bases share: the hooks of the report plug-ins,
 * the filter list of the query and the business-type pick list.
 */
public abstract class ReportCommonPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    public abstract String getBillForm();

    public abstract String getListForm();

    public abstract List<QFilter> addFilters(List<QFilter> filters);

    public abstract boolean queryData(List<QFilter> filters, ReportQueryParam queryParam);

    public abstract DataSet dealResult(String counttype, DynamicObjectCollection query);

    public abstract DataSet dealResult(String mulcounttype, DynamicObjectCollection query, List<Long> orgIds);

    public abstract Map<Integer, Integer[]> getHideMap();

    public abstract String[] getHideFields();

    public abstract String[] getXname();

    public abstract Map<Integer, Integer[]> getXim();

    /** The filters the base appends after addFilters, the dimension filter last. */
    protected abstract void addLastFilters(List<QFilter> filters, List<Long> orgIds);

    /** The report's rows from what queryData left in the custom parameters. */
    protected abstract DataSet result(Map<String, Object> customParam);

    /**
     * Builds the filter list in the order queryData reads it: audited bills, the chosen
     * organizations at index 1, the chosen business types, addFilters, then addLastFilters.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", QCP.equals, "C"));
        List<Long> orgIds = selectedIds("org");
        filters.add(new QFilter("org", QCP.in, orgIds));
        List<Long> biztype = selectedIds("biztype");
        if (!biztype.isEmpty()) {
            filters.add(new QFilter("biztype", QCP.in, biztype));
        }
        addFilters(filters);
        addLastFilters(filters, orgIds);
        queryData(filters, queryParam);
        return result(queryParam.getCustomParam());
    }

    /** Limits the business-type pick list to those of the report's bill form. */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if ("biztype".equals(e.getProperty().getName())) {
            ListShowParameter showParameter = e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(new QFilter("billformid", QCP.equals, getBillForm()));
        }
    }

    protected List<Long> selectedIds(String field) {
        List<Long> ids = new ArrayList<>();
        Object value = getModel().getValue(field);
        if (value != null) {
            for (DynamicObject d : (DynamicObjectCollection) value) {
                ids.add(d.getLong("fbasedataid_id"));
            }
        }
        return ids;
    }
}
