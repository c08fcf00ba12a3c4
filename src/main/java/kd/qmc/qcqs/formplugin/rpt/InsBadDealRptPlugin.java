/*
 * Feeds the incoming-material defect-handling report: it reads material-entry rows of the
 * qcp_baddeal bill, optionally narrowed to chosen suppliers, and hands them to the report through
 * the query parameter's custom map. queryData expects the statistics-dimension filter as the last
 * element of the filter list and the organization-id filter at index 1. afterCreateColumn uses the
 * current counttype to hide the columns of the other dimensions, and single-dimension result
 * building is delegated to InsBadDealRptData. Changing the org field clears the supplier
 * selection, and beforeF7Select limits the supplier picker to suppliers usable by the selected
 * organizations.
 */
package kd.qmc.qcqs.formplugin.rpt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.splittingread.RWContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.qmc.qcqs.business.data.InsBadDealRptData;
import kd.qmc.qcqs.business.rpt.InsBadDealRptCommonPlugin;
import kd.qmc.qcqs.common.chart.ChartUtil;

/**
 *
 * 来料不良处置报表 插件
 *
 */
public class InsBadDealRptPlugin extends InsBadDealRptCommonPlugin implements BeforeF7SelectListener {

    // 统计维度1需隐藏的列
    private static String uqpHidekey = "handmethedno,handmethedname,supplierno,suppliername,materialno,materialname,modelnum,baseunit";
    // 统计维度2需隐藏的列
    private static String uqdHidekey = "unquaprobno,unquaprobname,supplierno,suppliername,materialno,materialname,modelnum,baseunit";
    // 统计维度3需隐藏的列
    private static String supHidekey = "unquaprobno,unquaprobname,handmethedno,handmethedname,materialno,materialname,modelnum,baseunit";
    // 统计维度4需隐藏的列
    private static String matHidekey = "unquaprobno,unquaprobname,handmethedno,handmethedname,supplierno,suppliername";

    /**
     * Bill entity key, returned by getBillForm and used as both entity and query name in
     * queryData.
     */
    private static final String QCP_BADDEAL  = "qcp_baddeal" ;
    private static final String QCQS_INSBADRPTLIST  = "qcqs_insbadrptlist" ;

    /**
     * Clears the supplier selection when org changes, so the chosen suppliers stay within the
     * organizations that beforeF7Select filters the picker by.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataModel model = this.getModel();
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // 检查数据是否有更新
            if (!ChartUtil.valueCheck(newValue,oldValue)){
                // Returns from the whole handler, not just this entry, so later entries in the
                // change set are not examined once one fails the value check.
                return;
            }
            if ("org".equals(fieldName)){
                model.setValue("supsearch",null);
            }
        }
    }

    /**
     * 获取单据标识
     *
     * @return
     */
    public String getBillForm() {
        return QCP_BADDEAL;
    }

    /**
     * 获取报表列表ID
     *
     * @return
     */
    public String getListForm() {
        return QCQS_INSBADRPTLIST;
    }

    /**
     * 供应商查询条件过滤
     * @param filter
     *            过滤条件集合
     * @return
     */
    public List<QFilter> addFilters(List<QFilter> filter) {
        // Turns the multi-select supsearch field into an "in" filter on the entry supplier and
        // appends it to the given list, which is modified in place and returned; with no supplier
        // chosen nothing is added and every supplier is reported.
        IDataModel model = this.getModel();
        List<Long> supsearch = null;
        Object value = model.getValue("supsearch");
        if (value != null &&  !((DynamicObjectCollection) value).isEmpty()){
            supsearch = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) value) {
                // Each element of a multi-select base-data collection carries the referenced
                // record id under fbasedataid_id.
                supsearch.add(d.getLong("fbasedataid_id"));
            }
            filter.add(new QFilter("materialentry.supplier","in",supsearch));
        }
        return filter;
    }

    /**
     * 查询报表数据并放入自定义参数
     *
     * @param filter
     *            过滤条件集合
     * @param queryParam
     * @return
     */
    public boolean queryData(List<QFilter> filter, ReportQueryParam queryParam) {
        // 查询方式切换自定义数据方案
        try (RWContext context = DB.rw().create("qcqs_insbadealrpt_cus")) {
            // The statistics-dimension filter must be last in the list; it is removed before
            // querying so its value is passed on as mulcount instead of restricting the bill
            // query.
            QFilter countType = filter.get(filter.size() - 1);
            filter.remove(countType);
            String mulcount = countType.getValue().toString();

            // The second filter is assumed to hold a List<Long> of organization ids; unlike the
            // count filter it stays in the list and still applies to the query.
            QFilter orgsId = filter.get(1);
            List<Long> orgIds = (List<Long>) orgsId.getValue();

            //查询单据相关字段的数据
            DynamicObjectCollection query = QueryServiceHelper.query(QCP_BADDEAL,
                    QCP_BADDEAL,
                    "materialentry.unqualitype,materialentry.unqualitype.number,materialentry.unqualitype.name," +
                            "materialentry.newhandmode,materialentry.newhandmode.number,materialentry.newhandmode.name," +
                            "materialentry.materielid,materialentry.materielid.number,materialentry.materielid.name," +
                            "materialentry.supplier,materialentry.supplier.number,materialentry.supplier.name," +
                            "materialentry.unit,materialentry.unqualiqty",
                    filter.toArray(new QFilter[0]), null);

            // Downstream report code reads the rows, dimension and organization ids back under the
            // keys queryDataSet, mulcount and ll.
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("queryDataSet", query);
            customParam.put("mulcount", mulcount);
            customParam.put("ll", orgIds);
            queryParam.setCustomParam(customParam);
        }
        return true;
    }

    /**
     * 注册监听器
     *
     * @param e
     *            事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Attaches this plugin as the F7 listener of the supplier field so beforeF7Select can
        // filter its list; the control may be absent, hence the null check.
        BasedataEdit supsearch = this.getView().getControl("supsearch");
        if (supsearch != null) {
            supsearch.addBeforeF7SelectListener(this);
        }
    }


    /**
     * 查询条件与数据创建完场景后。图表渲染前事件
     *
     * @param event
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // Hides a column when its field key occurs as a substring of the list for the current
        // counttype; for example counttype "3" and key "materialname" matches supHidekey, so the
        // material name column is hidden.
        String counttype  = this.getModel().getValue("counttype").toString();
        List<AbstractReportColumn> columns = event.getColumns();
        for (AbstractReportColumn column : columns) {
            ReportColumn rptColumn = (ReportColumn) column;
            // 按统计维度隐藏对应的列
            if ("1".equals(counttype) && uqpHidekey.indexOf(rptColumn.getFieldKey()) != -1){
                rptColumn.setHide(true);
            }
            if ("2".equals(counttype) && uqdHidekey.indexOf(rptColumn.getFieldKey()) != -1){
                rptColumn.setHide(true);
            }
            if ("3".equals(counttype) && supHidekey.indexOf(rptColumn.getFieldKey()) != -1){
                rptColumn.setHide(true);
            }
            if ("4".equals(counttype) && matHidekey.indexOf(rptColumn.getFieldKey()) != -1){
                rptColumn.setHide(true);
            }
        }
        // Base-class handling runs after the hide flags are set, so it sees the final visibility.
        super.afterCreateColumn(event);
    }

    /**
     * 关闭回调事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }


    /**
     * 所在单据新建一条数据后的事件。
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Builds the supplier picker filter only for the supsearch field; other F7 fields keep the
        // base-class behaviour.
        super.beforeF7Select(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObjectCollection qorg = (DynamicObjectCollection) model.getValue("org");
        if ("supsearch".equals(key)){
            QFilter filter = null;
            // ORs together the supplier base-data filters of every selected organization, so a
            // supplier usable by any one of them is offered.
            for (DynamicObject orgObj : qorg) {
                if (filter == null){
                    filter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier",orgObj.getLong("fbasedataid_id"));
                }else {
                    QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgObj.getLong("fbasedataid_id"));
                    filter.or(baseDataFilter);
                }
            }
            // With no organization selected the loop never runs and a null filter is set.
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    public Map<Integer, Integer[]> getHideMap() {
        return null;
    }

    public String[] getHideFields() {
        return null;
    }

    public String[] getXname() {
        return null;
    }

    /**
     * Multi-dimension result building is not provided for this report and returns null.
     */
    public DataSet dealResult(String mulcounttype, DynamicObjectCollection query, List<Long> orgIds) {
        return null;
    }

    /**
     * 处理报表数据 单维度
     * @param counttype 统计维度
     * @param query 查询数据
     * @return 报表数据集
     */
    public DataSet dealResult(String counttype, DynamicObjectCollection query) {
        // Delegates single-dimension aggregation of the queried rows to InsBadDealRptData.
        InsBadDealRptData insBadDealRptData = new InsBadDealRptData();
        return insBadDealRptData.dealResult(counttype, query);
    }

    /**
     * 维度和图形坐标的映射
     * @return
     */
    public Map<Integer, Integer[]> getXim() {
        return null;
    }

    /**
     * 维度NO
     */
    public String getChartField() {
        // Chart dimension number and name come from the supplier columns.
        return "suppliernov";
    }

    /**
     * 维度name
     */
    public String getChartFieldName() {
        return "suppliername";
    }
}
