/*
 * Drives a manufacturing defect-handling analysis report. When a new report opens, it fills the
 * statistic-dimension combo and presets the business type. Its base data pickers are limited to
 * the selected organizations, and the departments, workshops, work centers and operations picked
 * in them become QFilter conditions. queryData runs those conditions against the qcpp_manubaddeal
 * entries and hands the rows and the chosen dimension to the report through the query's custom
 * parameters, and dealResult passes them on to InsBadDealManuRptData. afterCreateColumn hides the
 * columns that belong to the other dimensions, and getXim gives the chart column indexes.
 */
package kd.qmc.qcqs.formplugin.rpt.manu;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.qmc.qcqs.business.ProductInspectHelper;
import kd.qmc.qcqs.business.data.InsBadDealManuRptData;
import kd.qmc.qcqs.business.rpt.InsBadDealRptCommonPlugin;
import kd.qmc.qcqs.common.chart.ChartUtil;
import kd.qmc.qcqs.common.util.ManuBadAnalysisDimEnum;

/**
 * @description:报表表单插件
 */
public class InsBadDealManuRptPlugin extends InsBadDealRptCommonPlugin implements BeforeF7SelectListener{

    /**
     * Column keys hidden for the PROBLEMBADGROUP dimension. afterCreateColumn tests them with
     * String.contains, so the stray spaces between keys do no harm, and any field key that occurs
     * as a substring of this text is hidden as well.
     */
    private static String uqpHidekey = "handmethedno,handmethedname,oprworkcenterno,oprworkcentername,materialno,"
            +"materialname,modelnum,baseunit,productionworkshopno, productionworkshopname,oproperationno,"
            + " oproperationname,  oprworkshopno, oprworkshopname";
    /**
     * Keys hidden for the HANDMETHED dimension: the problem columns plus the work center,
     * material, workshop, operation and department columns.
     */
    private static String uqdHidekey = "unquaprobno,unquaprobname,oprworkcenterno,oprworkcentername,materialno,"
            +"materialname,modelnum,baseunit,productionworkshopno, productionworkshopname,oproperationno, "
            + "oproperationname, oprworkshopno, oprworkshopname";
    /**
     * Keys hidden for the OPRWORKCENTER dimension; the work center number and name are the ones
     * left out of the list.
     */
    private static String centerHidekey = "unquaprobno,unquaprobname,handmethedno,handmethedname,materialno,materialname,"
            +"modelnum,baseunit,productionworkshopno, productionworkshopname,oproperationno, oproperationname, "
            + " oprworkshopno, oprworkshopname";
    /**
     * Keys hidden for the MATERIAL dimension; material number, name, model and base unit stay
     * visible.
     */
    private static String matHidekey = "unquaprobno,unquaprobname,handmethedno,handmethedname,oprworkcenterno,"
            +"oprworkcentername,productionworkshopno, productionworkshopname,oproperationno, oproperationname,"
            + " oprworkshopno, oprworkshopname";
    /**
     * Keys hidden for the PRODUCTWORKSHOP dimension; the production workshop columns and the base
     * unit stay visible.
     */
    private static String workHidekey = "unquaprobno,unquaprobname,handmethedno,handmethedname,oprworkcenterno,"
            +"oprworkcentername,oproperationno, oproperationname, oprworkshopno, oprworkshopname, materialno,"
            + " materialname, modelnum";
    /**
     * Keys hidden for the OPROPERATION dimension; the operation columns and the base unit stay
     * visible.
     */
    private static String opHidekey = "unquaprobno,unquaprobname,handmethedno,handmethedname,oprworkcenterno,"
            +"oprworkcentername,productionworkshopno, productionworkshopname, oprworkshopno, oprworkshopname,"
            + " materialno, materialname, modelnum";
    /**
     * Keys hidden for the OPRWORKSHOP dimension; the department columns and the base unit stay
     * visible.
     */
    private static String oprworkshopHideKey = "unquaprobno,unquaprobname,handmethedno,handmethedname,"
            + "materialno,materialname,modelnum,productionworkshopno, productionworkshopname,oproperationno,"
            + " oproperationname,oprworkcenterno,oprworkcentername";
    /**
     * Bill entity that queryData reads and getBillForm returns.
     */
    private static final String qcpp_manubaddeal = "qcpp_manubaddeal";
    private static final String qcqs_manuinsbadrptlist = "qcqs_manuinsbadrptlist";
    /**
     * Keys of the multi-select picker fields. Each value is a DynamicObjectCollection whose rows
     * carry the picked id in fbasedataid_id.
     */
    private static final String OPROPERATIONSEARCH = "oproperationsearch";  //工序
    private static final String CENTERSEARCH = "centersearch";  //工作中心
    private static final String PRODUCTIONSEARCH = "productionsearch"; //生产车间
    private static final String OPRWORKSHOPSEARCH = "oprworkshopsearch"; //生产部门
    /**
     * Business type ids; afterCreateNewData presets wgbizType into biztype.
     */
    private static final Long wgbizType = 960042976074041344L;
    private static final Long gxjybizType = 960041773667747840L;
    private static final Long gxsjbizType = 960042738642880512L;
    /**
     * 统计维度下拉项加载
     */
    private void setGxValue() {
        // Builds seven dimension entries with the values 1 to 7 and captions from the
        // qmc-qcqs-formplugin resources. It then selects 1, so counttype has a value before
        // afterCreateColumn calls toString on it.
        ComboEdit comboEdit = this.getControl("counttype");
        List<ComboItem> itemList = new ArrayList<>();
        itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("不良问题分类", "InsBadDealManuRptPlugin_0", "qmc-qcqs-formplugin", new Object[0])),
                "1"));
        itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("不良处理方式", "InsBadDealManuRptPlugin_1", "qmc-qcqs-formplugin", new Object[0])),
                "2"));
        itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("工作中心", "InsBadDealManuRptPlugin_4", "qmc-qcqs-formplugin", new Object[0])),
                "3"));
        itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("物料", "InsBadDealManuRptPlugin_3", "qmc-qcqs-formplugin", new Object[0])),
                "4"));
        itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("生产车间", "InsBadDealManuRptPlugin_5", "qmc-qcqs-formplugin", new Object[0])),
                "5"));
        itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("工序", "InsBadDealManuRptPlugin_6", "qmc-qcqs-formplugin", new Object[0])),
                "6"));
        itemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("生产部门", "InsBadDealManuRptPlugin_2", "qmc-qcqs-formplugin", new Object[0])),
                "7"));
        comboEdit.setComboItems(itemList);
        this.getModel().setValue("counttype", "1");
    }

    /**
     * 组织变更时清空过滤值
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The parent handles the change first; only organization changes are acted on here.
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // Stops at the first change entry that ChartUtil.valueCheck rejects, so the later
            // entries of this change set are not looked at.
            if (!ChartUtil.valueCheck(newValue, oldValue)) {
                break;
            }
            // A new organization clears the four pickers, because beforeF7Select limits their
            // lists to the selected organizations and earlier picks may not belong to the new
            // ones.
            if ("org".equals(fieldName)) {
                model.setValue(OPRWORKSHOPSEARCH, null);//生产部门
                model.setValue(PRODUCTIONSEARCH, null);//生产车间
                model.setValue(OPROPERATIONSEARCH, null); //工序
                model.setValue(CENTERSEARCH, null); //工作中心
            }
        }
    }

    public String getBillForm() {
        return qcpp_manubaddeal;
    }

    /**
     * List form key for the common base plugin.
     */
    public String getListForm() {
        return qcqs_manuinsbadrptlist;
    }

    /**
     * 添加过滤条件
     *
     * @param filter
     * @return
     */
    public List<QFilter> addFilters(List<QFilter> filter) {
        // Appends one "in" condition per non-empty picker to the given list and returns that same
        // list. Operations are added later by setOperatFilter. Example: departments 11 and 12 add
        // materialentry.oprworkshop in (11, 12).
        IDataModel model = getModel();

        //生产部门
        List<Long> oprworkshopsearch = null;
        Object value = model.getValue(OPRWORKSHOPSEARCH);
        // A null or empty picker adds no condition, so that dimension stays unrestricted.
        if (value != null && !((DynamicObjectCollection) value).isEmpty()) {
            oprworkshopsearch = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) value) {
                oprworkshopsearch.add(d.getLong("fbasedataid_id"));
            }
            filter.add(new QFilter("materialentry.oprworkshop", "in", oprworkshopsearch));
        }

        // Production workshop picks restrict materialentry.productionworkshop the same way.
        List<Long> productionSearch = null;
        Object productionValue = model.getValue(PRODUCTIONSEARCH);
        if (productionValue != null && !((DynamicObjectCollection) productionValue).isEmpty()) {
            productionSearch = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) productionValue) {
                productionSearch.add(d.getLong("fbasedataid_id"));
            }
            filter.add(new QFilter("materialentry.productionworkshop", "in", productionSearch));
        }
        // Work center picks restrict materialentry.oprworkcenter the same way.
        List<Long> centerSearch = null;
        Object oprworkcenterValue = model.getValue(CENTERSEARCH);
        if (oprworkcenterValue != null && !((DynamicObjectCollection) oprworkcenterValue).isEmpty()) {
            centerSearch = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) oprworkcenterValue) {
                centerSearch.add(d.getLong("fbasedataid_id"));
            }
            filter.add(new QFilter("materialentry.oprworkcenter", "in", centerSearch));
        }

        return filter;
    }

    /**
     * 获取当前数据集
     *
     * @return
     */
    public boolean queryData(List<QFilter> filter, ReportQueryParam queryParam) {
        // The context named qcqs_manuinsbadealrpt_cus wraps the query and is closed by
        // try-with-resources when the block ends.
        try (RWContext context = DB.rw().create("qcqs_manuinsbadealrpt_cus")) {

            // The last filter carries the chosen statistic dimension as its value. It is taken off
            // the list so it does not restrict the query, and its value becomes mulcount, so
            // callers must append it last.
            QFilter countType = filter.get(filter.size() - 1);
            filter.remove(countType);
            String mulcount = countType.getValue().toString();
            // Adds the operation condition, which is read from the model and not from addFilters.
            filter = setOperatFilter(filter);
            // Reads the listed entry fields of qcpp_manubaddeal that match the remaining filters,
            // with no sort order.
            DynamicObjectCollection query = QueryServiceHelper.query(qcpp_manubaddeal, qcpp_manubaddeal,
                    "materialentry.unqualitype,materialentry.unqualitype.number,materialentry.unqualitype.name,"
                    + "materialentry.newhandmode,materialentry.newhandmode.number,materialentry.newhandmode.name,"
                    + "materialentry.materielid,materialentry.materielid.number,materialentry.materielid.name,"
                    + "materialentry.oprworkshop,materialentry.oprworkshop.number,materialentry.oprworkcenter,"
                    + "materialentry.oprworkcenter.number,materialentry.oprworkcenter.name,materialentry.productionworkshop,"
                    + "materialentry.productionworkshop.number,materialentry.productionworkshop.name,materialentry.qroute,"
                    + "materialentry.qroute.number,materialentry.qroute.name,materialentry.oproperation,"
                    + "materialentry.oproperation.number,materialentry.oproperation.name,materialentry.processseq,"
                    + "materialentry.operationno,materialentry.reporderno,materialentry.oprworkshop.name,"
                    + "materialentry.unit,materialentry.unqualiqty",
                    filter.toArray(new QFilter[0]), null);
            // The rows and the dimension reach the report data side as the custom parameters
            // queryDataSet and mulcount.
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("queryDataSet", query);
            customParam.put("mulcount", mulcount);
            queryParam.setCustomParam(customParam);
        }

        // Returns true on every path that does not throw.
        return true;
    }


    /**
     * 增加过滤器信息（工序）
     * @param filter
     * @return
     */
    private List<QFilter> setOperatFilter(List<QFilter> filter) {
        //获取页面工序过滤条件
        Object operatCol = this.getModel().getValue(OPROPERATIONSEARCH);
        // When operations are picked, builds materialentry.oproperation.id in ids and inserts it
        // just before the current last filter, so [A, B] becomes [A, op, B]. With none picked, the
        // list is returned unchanged. The list is changed in place and also returned.
        if( (operatCol != null) && (((DynamicObjectCollection)operatCol).size() > 0)) {
            ArrayList<Long> idLong = new ArrayList<>(10);
            DynamicObjectCollection forCol = (DynamicObjectCollection)operatCol;
            for (DynamicObject obj : forCol) {
                idLong.add(obj.getLong("fbasedataid_id"));
            }
            QFilter newFilter = new QFilter("materialentry.oproperation.id", "in", idLong);
            QFilter last = filter.get(filter.size() - 1);
            filter.remove(filter.size() - 1);
            filter.add(newFilter);
            filter.add(last);
        }
        return filter;
    }

    /**
     * 注册F7选择监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {

        // Registers this plugin for the F7 events of the four pickers and biztype; a control that
        // is not on the form is skipped by its null check.
        super.registerListener(e);
        BasedataEdit oprworkshopsearch = this.getView().getControl(OPRWORKSHOPSEARCH);
        if (oprworkshopsearch != null) {
            oprworkshopsearch.addBeforeF7SelectListener(this);
        }
        // biztype gets the listener, but beforeF7Select adds no filter of its own for it; only the
        // parent call applies.
        BasedataEdit biztype = this.getView().getControl("biztype");
        if (biztype != null) {
            biztype.addBeforeF7SelectListener(this);
        }

        BasedataEdit centersearch = this.getView().getControl(CENTERSEARCH);
        if (centersearch != null) {
            centersearch.addBeforeF7SelectListener(this);
        }

        BasedataEdit oproperationsearch = this.getView().getControl(OPROPERATIONSEARCH);
        if (oproperationsearch != null) {
            oproperationsearch.addBeforeF7SelectListener(this);
        }

        BasedataEdit productionsearch = this.getView().getControl(PRODUCTIONSEARCH);
        if (productionsearch != null) {
            productionsearch.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 设置字段不可见
     *
     * @param event
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        //获取种类
        String counttype = this.getModel().getValue("counttype").toString();
        //获取字段集合
        List<AbstractReportColumn> columns = event.getColumns();
        // Each column is checked only against the hide list of the chosen dimension, which is
        // compared as a string with the enum ids. Hiding goes one way: nothing here makes a column
        // visible again.
        for (AbstractReportColumn column : columns) {
            ReportColumn rptColumn = (ReportColumn) column;
            if (ManuBadAnalysisDimEnum.PROBLEMBADGROUP.getId().equals(counttype)
                    && uqpHidekey.contains(rptColumn.getFieldKey())) {
                rptColumn.setHide(true);
            } else if (ManuBadAnalysisDimEnum.HANDMETHED.getId().equals(counttype)
                    && uqdHidekey.contains(rptColumn.getFieldKey())) {
                rptColumn.setHide(true);
            } else if (ManuBadAnalysisDimEnum.OPRWORKCENTER.getId().equals(counttype)
                    && centerHidekey.contains(rptColumn.getFieldKey())) {
                rptColumn.setHide(true);
            } else if (ManuBadAnalysisDimEnum.MATERIAL.getId().equals(counttype)
                    && matHidekey.contains(rptColumn.getFieldKey())) {
                rptColumn.setHide(true);
            } else if (ManuBadAnalysisDimEnum.PRODUCTWORKSHOP.getId().equals(counttype)
                    && workHidekey.contains(rptColumn.getFieldKey())) {
                rptColumn.setHide(true);
            } else if (ManuBadAnalysisDimEnum.OPROPERATION.getId().equals(counttype)
                    && opHidekey.contains(rptColumn.getFieldKey())) {
                rptColumn.setHide(true);
            } else if (ManuBadAnalysisDimEnum.OPRWORKSHOP.getId().equals(counttype)
                    && oprworkshopHideKey.contains(rptColumn.getFieldKey())) {
                rptColumn.setHide(true);
            }
        }
        // The parent runs after hiding, so it sees the hide flags already set.
        super.afterCreateColumn(event);
    }

    /**
     * Only delegates to the parent.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent runs first. Then biztype is preset to wgbizType as a one-element array, the
        // form of a multi-select value, and the dimension combo is filled.
        IDataModel model = getModel();
        super.afterCreateNewData(e);
        model.setValue("biztype", new Object[]{wgbizType});
        this.setGxValue();

    }

    /**
     * 设置组织过滤方案
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The parent filter logic runs before the organization-based filters set here.
        super.beforeF7Select(e);
        IDataModel model = getModel();
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Selected organizations; each branch below limits its list to them.
        DynamicObjectCollection qorg = (DynamicObjectCollection) model.getValue("org"); //组织
        if (OPRWORKSHOPSEARCH.equals(key)) {
            //生产部门
            QFilter qFilter = ProductInspectHelper.getFilterProductDep(qorg);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        if (OPROPERATIONSEARCH.equals(key)) {
            //工序
            QFilter filter = null;
            // ORs one mpdm_workprocedure base data filter per organization, so three organizations
            // give f1 or f2 or f3. With no organization, filter stays null and null is what
            // setFilter receives.
            for (DynamicObject orgObj : qorg) {
                if (filter == null) {
                    //第一个组织直接取基础资料过滤
                    filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", orgObj.getLong("fbasedataid_id"));
                    continue;
                }
                //不是第一个就用or连接
                filter.or(BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", orgObj.getLong("fbasedataid_id")));
            }
            showParameter.getListFilterParameter().setFilter(filter);
        }
        if (CENTERSEARCH.equals(key)) {
            List<Long> orgIds = new ArrayList<>();
            if (qorg != null && !qorg.isEmpty()) {
                for (DynamicObject d : qorg) {
                    orgIds.add(d.getLong("fbasedataid_id"));
                }
            }
            // Lists work centers created by a selected organization or having ctrlstrategy 5; with
            // no organization, no filter is set.
            if (orgIds.size() > 0) {
                QFilter qFilter = new QFilter("createorg", "in", orgIds);
                qFilter.or(new QFilter("ctrlstrategy","=","5"));
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
        if (PRODUCTIONSEARCH.equals(key)) {
            //生产车间
            List<Long> orgIds = new ArrayList<>();
            if (qorg != null && !qorg.isEmpty()) {
                for (DynamicObject d : qorg) {
                    orgIds.add(d.getLong("fbasedataid_id"));
                }
            }
            // The production workshop list uses the same rule as work centers: creator
            // organization in the selection, or ctrlstrategy 5.
            if (orgIds.size() > 0) {
                QFilter qFilter = new QFilter("createorg", "in", orgIds);
                qFilter.or(new QFilter("ctrlstrategy","=","5"));
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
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

    public DataSet dealResult(String mulcounttype, DynamicObjectCollection query, List<Long> orgIds) {
        return null;
    }

    /**
     * Builds the report DataSet by passing the dimension and the queried rows to
     * InsBadDealManuRptData.dealResult.
     */
    public DataSet dealResult(String counttype, DynamicObjectCollection query) {
        return InsBadDealManuRptData.dealResult(counttype, query);
    }

    public Map<Integer, Integer[]> getXim() {
        // Maps entry numbers 1 to 11 to chart column indexes. r starts at 1 and each ++r
        // increments before the put, so the keys run 1, 2, … 11. For example, key 4 maps to
        // columns 15 and 4, and key 10 maps to columns 24 and 26.
        Map<Integer, Integer[]> im = new HashMap<>(11);
        //各序号对应的图表列索引
        int r = 1;
        im.put(r, new Integer[]{0});
        im.put(++r, new Integer[]{0, 1});
        im.put(++r, new Integer[]{2});
        im.put(++r, new Integer[]{15, 4});
        im.put(++r, new Integer[]{16, 6});
        im.put(++r, new Integer[]{18, 10});
        im.put(++r, new Integer[]{19, 12});
        im.put(++r, new Integer[]{17, 8});
        im.put(++r, new Integer[]{20, 14});
        im.put(++r, new Integer[]{24, 26});
        im.put(++r, new Integer[]{21, 23});
        return im;
    }

    public String getChartField() {
        // Field key returned by getChartField; getChartFieldName returns oprworkcentername.
        return "oprworkcenternov";
    }

    public String getChartFieldName() {
        return "oprworkcentername";
    }
}
