/*
 * Supplies the incoming-material pass-rate report, built from the matintoentity rows of
 * qcp_incominginspct inspection bills. queryData strips two trailing helper filters, the
 * statistics dimension and then a list of ids, queries the bill, regroups rows by material group
 * when groups are selected, and places rows, dimension and ids in the query parameter's custom
 * map. getHideMap, getHideFields and getXname describe per-dimension column hiding and chart axis
 * fields for the inherited report logic, and multi-dimension result building goes to
 * InsQuaRptData. Organization changes clear the supplier selection, and the supplier picker is
 * limited to suppliers of the chosen organizations.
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
import kd.qmc.qcqs.business.data.InsQuaRptData;
import kd.qmc.qcqs.business.rpt.InsQuaRptCommonPlugin;
import kd.qmc.qcqs.common.chart.ChartUtil;

/**
 * 来料合格率报表
 */
public class InsQuaRptPlugin extends InsQuaRptCommonPlugin implements BeforeF7SelectListener {

    /**
     * Column keys of the report in a fixed order; positions in this array are what getHideMap
     * refers to, so reordering it changes which columns each dimension hides.
     */
    private static final String[] FIELDS = {
            "rptyear", "rptmonth", "rptdate",
            "orgno", "orgname",
            "supplyorgno", "supplyorgname",
            "supplierno", "suppliername",
            "matgrono", "matgroname",
            "materialno", "materialname", "modelnum",
            "subinspectorno", "subinspectorname",
            "baseunit", "insqtystr", "quaqtystr", "unquaqtystr"};
    /**
     * Chart axis field names: the report columns plus the dimension-number fields ending in "nov".
     */
    private static final String[] XNAME = {
            "rptyear", "rptmonth", "rptdate",
            "orgno", "orgname",
            "supplyorgno", "supplyorgname",
            "supplierno", "suppliername",
            "matgrono", "matgroname", "materialno", "materialname", "subinspectorno", "subinspectorname",
            "orgnov", "supplyorgnov", "suppliernov", "matgronov", "materialnov", "subinspectornov"};

    private static final String QCP_INCOMINGINSPCT  = "qcp_incominginspct" ;
    private static final String QCQS_INSQUARPTLIST  = "qcqs_insquarptlist" ;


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
                return;
            }
            // Only the org field triggers extra handling; other fields fall through to the default
            // branch.
            switch (fieldName){
                case "org":
                    // 组织变化时清空供应商
                    model.setValue("supsearch",null);
                    break;
                default:break;
            }
        }
    }

    /**
     * 供应商查询条件过滤
     * @param filters
     *            过滤条件集合
     * @return
     */
    public List<QFilter> addFilters(List<QFilter> filters) {
        // Collects the record ids from the multi-select supsearch field and appends an "in" filter
        // on matintoentity.supplier; the list is modified in place, and an empty selection adds
        // nothing.
        IDataModel model = this.getModel();
        List<Long> supsearch = null;
        Object value = model.getValue("supsearch");
        if (value != null &&  !((DynamicObjectCollection) value).isEmpty()){
            supsearch = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) value) {
                supsearch.add(d.getLong("fbasedataid_id"));
            }
            filters.add(new QFilter("matintoentity.supplier","in",supsearch));
        }
        return filters;
    }

    /**
     * 查询报表数据并放入自定义参数
     *
     * @param filters
     *            过滤条件集合
     * @param queryParam
     * @return
     */
    public boolean queryData(List<QFilter> filters, ReportQueryParam queryParam) {
        // 查询方式切换自定义数据方案
        try (RWContext context = DB.rw().create("qcqs_insquarpt_cus")) {
            // Two helper filters are appended last by the caller: the dimension filter must be the
            // final element and the id-list filter the one before it. Both are removed here so
            // neither restricts the bill query.
            QFilter countType = filters.get(filters.size() - 1);
            filters.remove(countType);
            String mulcount = countType.getValue().toString();

            // After the first removal this is the former second-to-last filter; its value must be
            // a List<Long>, passed on as ll.
            QFilter qFilter = filters.get(filters.size() - 1);
            filters.remove(qFilter);
            List<Long> orgIds = (List<Long>) qFilter.getValue();

            //查询单据相关字段的数据
            DynamicObjectCollection query = QueryServiceHelper.query(QCP_INCOMINGINSPCT,
                    QCP_INCOMINGINSPCT,
                    "inspeenddate,"
                            + "org,org.number,org.name,"
                            + "matintoentity.supplyorg,matintoentity.supplyorg.number,matintoentity.supplyorg.name,"
                            + "matintoentity.supplier,matintoentity.supplier.number,matintoentity.supplier.name,"
                            + "matintoentity.materialid.group,matintoentity.materialid.group.number,matintoentity.materialid.group.name,"
                            + "matintoentity.materialid,matintoentity.materialid.number,matintoentity.materialid.name,matintoentity.materialid.modelnum,"
                            + "matintoentity.subinspector,matintoentity.subinspector.number,matintoentity.subinspector.name,"
                            + "matintoentity.samplingresult,matintoentity.unitfield,matintoentity.unitfield.name,matintoentity.materialqty,matintoentity.qualiqty,matintoentity.unqualiqty",
                    filters.toArray(new QFilter[0]), null);
            //处理物料组 数据分拣
            DynamicObjectCollection resQuery = dealMaterGroup(query);
            // Stores the regrouped rows, not the raw query, under queryDataSet, with the dimension
            // and id list under mulcount and ll.
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("queryDataSet", resQuery);
            customParam.put("mulcount", mulcount);
            customParam.put("ll", orgIds);
            queryParam.setCustomParam(customParam);
        }
        return true;
    }

    /**
     *处理物料组 数据分拣
     * @param query
     */
    private DynamicObjectCollection dealMaterGroup(DynamicObjectCollection query) {
        // Rewrites the material-group columns of the queried rows in place when material groups
        // are selected on the form, using bd_materialgroupdetail to find which selected group each
        // material belongs to.
        IDataModel model = this.getModel();
        Object value = model.getValue("matgrp");
        ArrayList<Long> matgrp = null;
        if (value != null &&  !((DynamicObjectCollection) value).isEmpty()){
            //物料组
            matgrp = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) value) {
                matgrp.add(d.getLong("fbasedataid_id"));
            }
            // Restricts the group-detail lookup to the selected groups, so only memberships in
            // those groups can replace a row's group.
            QFilter f = new QFilter("group.id", "in", matgrp);
            //根据物料组 解析出物料组明细的值
            DynamicObjectCollection materialgroupdetailIds = QueryServiceHelper.query("bd_materialgroupdetail",
                    "bd_materialgroupdetail","material.id,group,group.number as groupnumber,group.name as groupname", f.toArray(), null);
            // Linear scan per row: for each inspection row the detail list is searched for its
            // material id, and the first match supplies group id, name and number.
            for ( DynamicObject  dyn : query) {
                Long materId = dyn.getLong("matintoentity.materialid");
                for (DynamicObject obj : materialgroupdetailIds) {
                    Long materialID = obj.getLong("material.id");
                    if (materId.equals(materialID)){
                        dyn.set("matintoentity.materialid.group", obj.get("group"));
                        dyn.set("matintoentity.materialid.group.name",  obj.get("groupname"));
                        dyn.set("matintoentity.materialid.group.number",  obj.get("groupnumber"));
                        // Stops at the first match, so a material listed under several selected
                        // groups takes whichever detail row comes first.
                        break;
                    }
                }
            }
            return query;
        }
        // Without a group selection the rows keep the group read from the material itself.
        return query;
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
        // Registers this plugin for the supplier field's F7 event when that control exists on the
        // view.
        BasedataEdit supsearch = this.getView().getControl("supsearch");
        if (supsearch != null) {
            supsearch.addBeforeF7SelectListener(this);
        }
    }


    /**
     * Maps each statistics dimension to positions in FIELDS to hide; for example key 7 selects
     * positions 11, 12, 13 and 16, which are materialno, materialname, modelnum and baseunit, and
     * key 8 selects supplierno and suppliername.
     */
    public Map<Integer, Integer[]> getHideMap() {
        // 各统计维度对应的隐藏列索引
        Map<Integer,Integer[]> im = new HashMap<>();
        im.put(1,new Integer[]{0});
        im.put(2,new Integer[]{0,1});
        im.put(3,new Integer[]{2});
        im.put(4,new Integer[]{3,4});
        im.put(5,new Integer[]{5,6});
        im.put(6,new Integer[]{9,10});
        im.put(7,new Integer[]{11,12,13,16});
        im.put(8,new Integer[]{7,8});
        im.put(9,new Integer[]{14,15});
        return im;
    }

    /**
     * 获取报表所有隐藏列 FIELDS对应实际报表或图形中的列索引
     */
    public String[] getHideFields() {
        // Returns the shared static array itself, so callers changing it would affect every later
        // call.
        return FIELDS;
    }



    public String[] getXname() {
        // Returns the shared static XNAME array.
        return XNAME;
    }

    /**
     * 获取单据标识
     *
     * @return
     */
    public String getBillForm() {
        return QCP_INCOMINGINSPCT;
    }

    /**
     * 获取报表列表ID
     *
     * @return
     */
    public String getListForm() {
        return QCQS_INSQUARPTLIST;
    }

    /**
     * 查询条件与数据创建完场景后。图表渲染前事件
     *
     * @param event
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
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
        // 设置默认业务类型
        IDataModel model = this.getModel();
        // Presets the multi-select biztype field with two fixed base-data ids before the base
        // class handles the new data.
        model.setValue("biztype", new Object[]{959929179238017024L, 959929527046481920L});
        super.afterCreateNewData(e);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObjectCollection qorg = (DynamicObjectCollection) model.getValue("org");
        if ("supsearch".equals(key)){
            QFilter filter = null;
            // Each selected organization contributes a supplier base-data filter, joined with OR
            // so suppliers of any selected organization are listed; with no organization the
            // filter stays null.
            for (DynamicObject orgObj : qorg) {
                if (filter == null){
                    filter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier",orgObj.getLong("fbasedataid_id"));
                }else {
                    QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgObj.getLong("fbasedataid_id"));
                    filter.or(baseDataFilter);
                }
            }
            // The resulting filter replaces the picker list's filter.
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * Delegates multi-dimension aggregation to InsQuaRptData, passing the dimension code, the
     * queried rows and the id list taken from the filters.
     */
    public DataSet dealResult(String mulcounttype, DynamicObjectCollection query, List<Long> orgIds) {
        InsQuaRptData insQuaRptData = new InsQuaRptData();
        return insQuaRptData.dealResult(mulcounttype, query, orgIds);
    }

    /**
     * Single-dimension result building is not used by this report and returns null.
     */
    public DataSet dealResult(String counttype, DynamicObjectCollection query) {
        return null;
    }

    public Map<Integer, Integer[]> getXim() {
        return null;
    }
}
