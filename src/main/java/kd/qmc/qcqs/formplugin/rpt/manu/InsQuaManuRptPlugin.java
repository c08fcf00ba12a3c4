/*
 * Drives a manufacturing-inspection quality report. It fills the count-type combo, limits the F7
 * pick lists for the workshop, work center, operation and production fields by the selected orgs,
 * and turns those search fields into query filters. When a query runs, queryData removes the
 * count-type filter and the org-id filter it expects at the end of the filter list, and then adds
 * the operation filter. It reads inspection rows from qcpp_manuinspec, may replace their
 * material-group columns, and passes rows, count type and org ids on through the custom parameter
 * map. getHideMap and getXim tie each count-type code "1" to "12" to positions in FIELDS and
 * XNAME, so the arrays and the maps must change together.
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
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.qmc.qcqs.business.ProductInspectHelper;
import kd.qmc.qcqs.business.data.InsQuaManuRptData;
import kd.qmc.qcqs.business.rpt.InsQuaRptCommonPlugin;
import kd.qmc.qcqs.common.chart.ChartUtil;

public class InsQuaManuRptPlugin extends InsQuaRptCommonPlugin implements BeforeF7SelectListener {
    /**
     * getHideMap refers to these keys by position. For example, count type "7" gives {11, 12, 13,
     * 16}, which is materialno, materialname, modelnum and baseunit. Inserting or reordering
     * entries shifts every index in that map.
     */
    private static final String[] FIELDS = new String[]{"rptyear", "rptmonth", "rptdate", "orgno", "orgname"
            , "supplyorgno", "supplyorgname", "oprworkcenterno", "oprworkcentername", "matgrono", "matgroname", "materialno", "materialname", "modelnum"
            , "subinspectorno", "subinspectorname", "baseunit", "insqtystr", "quaqtystr", "unquaqtystr", "qrouteno", "qroutename", "productionworkshopno"
            , "productionworkshopname", "oproperationno", "oproperationname", "processseq", "operationno", "oprworkshopno","oprworkshopname" };
    /**
     * getXim refers to these keys by position. The "...nov" keys come after the plain number and
     * name pairs: index 15 is orgnov, 19 is materialnov, and 26 and 29 are the production workshop
     * and operation nov keys.
     */
    private static final String[] XNAME = new String[]{"rptyear", "rptmonth", "rptdate", "orgno", "orgname"
            , "supplyorgno", "supplyorgname", "oprworkcenterno", "oprworkcentername", "matgrono", "matgroname", "materialno", "materialname"
            , "subinspectorno", "subinspectorname", "orgnov", "supplyorgnov", "oprworkcenternov", "matgronov", "materialnov", "subinspectornov", "qrouteno", "qroutename", "qroutenov"
            , "productionworkshopno", "productionworkshopname", "productionworkshopnov", "oproperationno", "oproperationname", "oproperationnov", "processseq",
            "operationno", "oprworkshopno","oprworkshopname"};


    private static final String QCPP_MANUINSPEC = "qcpp_manuinspec";
    private static final String QCQS_MANUINSQUARPTLIST = "qcqs_manuinsquarptlist";

    /**
     * These are the multi-select search fields. setOrgChange clears all four, beforeF7Select
     * limits their pick lists, and the filters read each one through its fbasedataid_id entries.
     */
    private static final String OPROPERATIONSEARCH = "oproperationsearch";
    private static final String CENTERSEARCH = "centersearch";
    private static final String PRODUCTIONSEARCH = "productionsearch";


    private static final String OPRWORKSHOPSEARCH = "oprworkshopsearch";

    /**
     * afterCreateNewData writes this default business type into biztype.
     */
    private static final Long wgbizType = 960042976074041344L;
    private static final Long gxjybizType = 960041773667747840L;  //工序检验
    private static final Long gxsjbizType = 960042738642880512L;  //工序首件

    /**
     * Replaces the mulcounttype combo items with twelve choices whose values "1" to "12" are the
     * count-type codes used as keys in getHideMap and getXim. The resource keys do not follow the
     * code order: code "8" uses key _9 and code "12" uses key _7.
     */
    private void setGxValue() {
        MulComboEdit mulComboEdit = this.getControl("mulcounttype");
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("年", "InsQuaManuRptPlugin_0", "qmc-qcqs-formplugin", new Object[0])), "1"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("月", "InsQuaManuRptPlugin_1", "qmc-qcqs-formplugin", new Object[0])), "2"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("日", "InsQuaManuRptPlugin_2", "qmc-qcqs-formplugin", new Object[0])), "3"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("质检组织", "InsQuaManuRptPlugin_3", "qmc-qcqs-formplugin", new Object[0])), "4"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("申请组织", "InsQuaManuRptPlugin_4", "qmc-qcqs-formplugin", new Object[0])), "5"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("物料分类", "InsQuaManuRptPlugin_5", "qmc-qcqs-formplugin", new Object[0])), "6"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("物料", "InsQuaManuRptPlugin_6", "qmc-qcqs-formplugin", new Object[0])), "7"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("工作中心", "InsQuaManuRptPlugin_9", "qmc-qcqs-formplugin", new Object[0])), "8"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("质检员", "InsQuaManuRptPlugin_8", "qmc-qcqs-formplugin", new Object[0])), "9"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("生产车间", "InsQuaManuRptPlugin_10", "qmc-qcqs-formplugin", new Object[0])), "10"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("工序", "InsQuaManuRptPlugin_11", "qmc-qcqs-formplugin", new Object[0])), "11"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("生产部门", "InsQuaManuRptPlugin_7", "qmc-qcqs-formplugin", new Object[0])), "12"));
        mulComboEdit.setComboItems(data);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // When valueCheck rejects a change, the loop ends, so no later row of the change set
            // is handled either.
            if (!ChartUtil.valueCheck(newValue, oldValue)) {
                break;
            }
            // Only org is acted on. fieldName is the same for every row, so each accepted row runs
            // setOrgChange again, and that only clears the same fields again.
            switch (fieldName) {
                case "org":
                    setOrgChange();
                    break;
            }
        }

    }

    /**
     * beforeF7Select limits these four pick lists by org, so earlier picks may belong to orgs that
     * are no longer selected; they are therefore cleared.
     */
    private void setOrgChange() {
        IDataModel model = this.getModel();
        model.setValue(OPRWORKSHOPSEARCH, null);
        model.setValue(PRODUCTIONSEARCH, null);
        model.setValue(CENTERSEARCH, null);
        model.setValue(OPROPERATIONSEARCH, null);


    }

    /**
     * Appends one IN filter on the matintoentity entry for each non-empty search field (workshop,
     * production workshop, work center) and returns the same list it was given. A null or empty
     * selection adds nothing. The operation search field is handled later by setOperatFilter
     * inside queryData.
     */
    @Override
    public List<QFilter> addFilters(List<QFilter> filter) {
        IDataModel model = this.getModel();
        List<Long> oprworkshopsearch = null;
        Object value = model.getValue(OPRWORKSHOPSEARCH);
        if (value != null && !((DynamicObjectCollection) value).isEmpty()) {
            oprworkshopsearch = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) value) {
                // Each selected row is a multi-basedata link row, and fbasedataid_id holds the id
                // of the picked record.
                oprworkshopsearch.add(d.getLong("fbasedataid_id"));
            }

            filter.add(new QFilter("matintoentity.oprworkshop", QCP.in, oprworkshopsearch));
        }


        List<Long> productionSearch = null;
        Object productionValue = model.getValue(PRODUCTIONSEARCH);
        if (productionValue != null && !((DynamicObjectCollection) productionValue).isEmpty()) {
            productionSearch = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) productionValue) {
                productionSearch.add(d.getLong("fbasedataid_id"));
            }

            filter.add(new QFilter("matintoentity.productionworkshop", QCP.in, productionSearch));
        }


        List<Long> centerSearch = null;
        Object oprworkcenterValue = model.getValue(CENTERSEARCH);
        if (oprworkcenterValue != null && !((DynamicObjectCollection) oprworkcenterValue).isEmpty()) {
            centerSearch = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) oprworkcenterValue) {
                centerSearch.add(d.getLong("fbasedataid_id"));
            }

            filter.add(new QFilter("matintoentity.oprworkcenter", QCP.in, centerSearch));

        }


        return filter;
    }


    @Override
    public boolean queryData(List<QFilter> filter, ReportQueryParam queryParam) {
        // The read/write context named for this report stays open for the query and is closed when
        // the block ends, even on an exception.
        try (RWContext c = DB.rw().create("qcqs_manuinsquarpt_cus")) {
            // The last filter is taken to carry the count type, and its value turned into a string
            // becomes mulcount.
            QFilter countType = filter.get(filter.size() - 1);
            filter.remove(countType);
            String mulcount = countType.getValue().toString();

            // After that removal, the new last filter is taken to carry the org ids, cast to a
            // list of Long. For example, [A, B, orgs, count] is left as [A, B].
            QFilter orgsId = filter.get(filter.size() - 1);
            filter.remove(orgsId);
            List<Long> orgIds = (List<Long>) orgsId.getValue();
            // With operations selected, [A, B] becomes [A, op, B]; with none, it stays [A, B].
            filter = setOperatFilter(filter);
            // Reads the header date and org plus each matintoentity row with the number and name
            // of every dimension and the quantity and sampling columns. The null order leaves row
            // order to the query service.
            DynamicObjectCollection query = QueryServiceHelper.query(QCPP_MANUINSPEC, QCPP_MANUINSPEC,
                    "inspeenddate,org,org.number,org.name,matintoentity.supplyorg,matintoentity.supplyorg.number,matintoentity.supplyorg.name,matintoentity.oprworkshop,matintoentity.oprworkshop.number,matintoentity.oprworkshop.name,matintoentity.oprworkcenter,matintoentity.oprworkcenter.number,matintoentity.oprworkcenter.name,matintoentity.productionworkshop,matintoentity.productionworkshop.number,matintoentity.productionworkshop.name"
                            + ",matintoentity.qroute,matintoentity.qroute.id,matintoentity.qroute.number,matintoentity.qroute.name,matintoentity.oproperation,matintoentity.oproperation.number,matintoentity.oproperation.name,matintoentity.processseq,matintoentity.operationno,matintoentity.reporderno"
                            + ",matintoentity.materialid.group,matintoentity.materialid.group.number,matintoentity.materialid.group.name,matintoentity.materialid,matintoentity.materialid.number,matintoentity.materialid.name,matintoentity.materialid.modelnum,matintoentity.subinspector,matintoentity.subinspector.number,matintoentity.subinspector.name"
                            + ",matintoentity.samplingresult,matintoentity.unitfield,matintoentity.unitfield.name,matintoentity.materialqty,matintoentity.qualiqty,matintoentity.unqualiqty",
                    filter.toArray(new QFilter[0]), null);
            DynamicObjectCollection resQuery = dealMaterGroup(query);
            // Rows, count type and org ids are passed on only through this map, under the keys
            // queryDataSet, mulcount and ll. The method always returns true.
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("queryDataSet", resQuery);
            customParam.put("mulcount", mulcount);
            customParam.put("ll", orgIds);
            queryParam.setCustomParam(customParam);
            return true;
        }
    }

    /**
     * When material groups are chosen in matgrp, loads the group-detail rows for those groups. For
     * each inspection row, it copies the group id, name and number from the first detail row with
     * the same material id over the row's group columns. Rows with no match keep their own group.
     * With no groups chosen, the collection is returned untouched; either way the same collection
     * object comes back.
     */
    private DynamicObjectCollection dealMaterGroup(DynamicObjectCollection query) {
        IDataModel model = this.getModel();
        Object value = model.getValue("matgrp");
        ArrayList<Long> matgrp = null;
        if (value != null && !((DynamicObjectCollection) value).isEmpty()) {
            matgrp = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) value) {
                matgrp.add(d.getLong("fbasedataid_id"));
            }
            QFilter f = new QFilter("group.id", QCP.in, matgrp);
            DynamicObjectCollection materialgroupdetailIds = QueryServiceHelper.query("bd_materialgroupdetail", "bd_materialgroupdetail", "material.id,group,group.number as groupnumber,group.name as groupname", f.toArray(), null);
            // This is a nested scan, so cost grows with inspection rows times detail rows. A
            // material listed under several chosen groups takes whichever detail row comes first.
            for (DynamicObject dyn : query) {
                Long materId = dyn.getLong("matintoentity.materialid");
                for (DynamicObject obj : materialgroupdetailIds) {
                    Long materialID = obj.getLong("material.id");
                    if (materId.equals(materialID)) {
                        dyn.set("matintoentity.materialid.group", obj.get("group"));
                        dyn.set("matintoentity.materialid.group.name", obj.get("groupname"));
                        dyn.set("matintoentity.materialid.group.number", obj.get("groupnumber"));
                        break;
                    }
                }

            }

            return query;
        } else {
            return query;
        }

    }


    /**
     * Builds an IN filter on operation id from the operations chosen in oproperationsearch and
     * inserts it just before the current last filter, so that filter stays last. When operations
     * are chosen, the list must hold at least one filter, because its last element is read.
     */
    private List<QFilter> setOperatFilter(List<QFilter> filter) {
        Object operatCol = this.getModel()
                .getValue(OPROPERATIONSEARCH);
        if (operatCol != null && ((DynamicObjectCollection) operatCol).size() > 0) {
            ArrayList<Long> idLong = new ArrayList<>(10);
            DynamicObjectCollection forCol = (DynamicObjectCollection) operatCol;
            for (DynamicObject obj : forCol) {
                idLong.add(obj.getLong("fbasedataid_id"));
            }
            QFilter newFilter = new QFilter("matintoentity.oproperation.id", QCP.in, idLong);
            QFilter last = filter.get(filter.size() - 1);
            filter.remove(filter.size() - 1);
            filter.add(newFilter);
            filter.add(last);
        }
        return filter;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit biztype = this.getView().getControl("biztype");
        // The null checks let the plugin run on a form that lacks either control.
        if (biztype != null) {
            biztype.addBeforeF7SelectListener(this);
        }
        BasedataEdit oproperationsearch = this.getView().getControl(OPROPERATIONSEARCH);
        if (oproperationsearch != null) {
            oproperationsearch.addBeforeF7SelectListener(this);
        }
        BasedataEdit oprworkshopsearch = this.getView().getControl(OPRWORKSHOPSEARCH);
        if (oprworkshopsearch != null) {
            oprworkshopsearch.addBeforeF7SelectListener(this);
        }
        BasedataEdit centersearch = this.getView().getControl(CENTERSEARCH);
        if (centersearch != null) {
            centersearch.addBeforeF7SelectListener(this);
        }
        BasedataEdit productionsearch = this.getView().getControl(PRODUCTIONSEARCH);
        if (productionsearch != null) {
            productionsearch.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Maps each count-type code to positions in FIELDS. For example, "4" (org) gives {3, 4}, which
     * is orgno and orgname, and "12" gives {28, 29}, which is oprworkshopno and oprworkshopname.
     */
    @Override
    public Map<Integer, Integer[]> getHideMap() {
        Map<Integer, Integer[]> wgim = new HashMap<>();
        //年
        wgim.put(1, new Integer[]{0});
        //月
        wgim.put(2, new Integer[]{0, 1});
        // Code "3" (day) points only at rptdate, index 2.
        wgim.put(3, new Integer[]{2});
        //质检组织
        wgim.put(4, new Integer[]{3, 4});
        //申请组织
        wgim.put(5, new Integer[]{5, 6});
        //物料分类
        wgim.put(6, new Integer[]{9, 10});
        //物料
        wgim.put(7, new Integer[]{11, 12, 13, 16});
        //工作中心
        wgim.put(8, new Integer[]{7, 8});
        //质检员
        wgim.put(9, new Integer[]{14, 15});
        //生产车间
        wgim.put(10, new Integer[]{22, 23});
        //工序
        wgim.put(11, new Integer[]{24, 25});
        // Code "12" is labelled 生产部门 in the combo but points at the oprworkshop columns.
        wgim.put(12, new Integer[]{28, 29});

        return wgim;
    }

    @Override
    public String[] getHideFields() {
        // Returns the static array itself, not a copy, so a caller that changes it changes it for
        // every use.
        return FIELDS;
    }

    @Override
    public String[] getXname() {
        return XNAME;
    }

    @Override
    public String getBillForm() {
        // This is the same entity that queryData reads from.
        return QCPP_MANUINSPEC;
    }

    @Override
    public String getListForm() {
        return QCQS_MANUINSQUARPTLIST;
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // biztype is multi-select, so the default id is set as a one-element array.
        model.setValue("biztype", new Object[]{wgbizType});
        // The combo items are filled before the base handler runs.
        setGxValue();
        super.afterCreateNewData(e);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The selected orgs drive every pick-list filter below.
        DynamicObjectCollection qorg = (DynamicObjectCollection) model.getValue("org");
        if (OPRWORKSHOPSEARCH.equals(key)) {
            QFilter qFilter = ProductInspectHelper.getFilterProductDep(qorg);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        // The work center list shows records created by a selected org or with ctrlstrategy "5".
        // For example, orgs 100 and 200 give createorg in (100, 200) or ctrlstrategy = "5". With
        // no org chosen, no filter is set.
        if (CENTERSEARCH.equals(key)) {
            List<Long> orgIds = new ArrayList<>();
            if (qorg != null && !qorg.isEmpty()) {
                for (DynamicObject d : qorg) {
                    orgIds.add(d.getLong("fbasedataid_id"));
                }
            }
            if (orgIds.size() > 0) {
                QFilter qFilter = new QFilter("createorg", QCP.in, orgIds);
                qFilter.or(new QFilter("ctrlstrategy", QCP.equals, "5"));
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
        // The operation list uses one base-data filter per selected org for mpdm_workprocedure,
        // joined with OR. With an empty org collection, the filter stays null and that null is
        // passed to setFilter.
        if (OPROPERATIONSEARCH.equals(key)) {
            QFilter filter = null;
            for (DynamicObject orgObj : qorg) {
                if (filter == null) {
                    filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", orgObj.getLong("fbasedataid_id"));
                } else {
                    filter.or(BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", orgObj.getLong("fbasedataid_id")));
                }
            }
            showParameter.getListFilterParameter().setFilter(filter);
        }

        // Follows the same createorg or ctrlstrategy rule as the work center list.
        if (PRODUCTIONSEARCH.equals(key)) {
            List<Long> orgIds = new ArrayList<>();
            if (qorg != null && !qorg.isEmpty()) {
                for (DynamicObject d : qorg) {
                    orgIds.add(d.getLong("fbasedataid_id"));
                }
            }
            if (orgIds.size() > 0) {
                QFilter qFilter = new QFilter("createorg", QCP.in, orgIds);
                qFilter.or(new QFilter("ctrlstrategy", QCP.equals, "5"));
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }

    }

    @Override
    public DataSet dealResult(String mulcounttype, DynamicObjectCollection query, List<Long> orgIds) {
        // Builds the data set in InsQuaManuRptData from the rows, the count-type string and the
        // org ids.
        return InsQuaManuRptData.dealResult(mulcounttype, query, orgIds);
    }

    @Override
    public DataSet dealResult(String counttype, DynamicObjectCollection query) {
        // The overload without org ids yields null here.
        return null;
    }

    /**
     * Maps each count-type code to positions in XNAME, mostly a "...nov" key followed by a name
     * key. For example, "7" gives {19, 12}, which is materialnov and materialname. r counts from 1
     * to 12, matching the combo values.
     */
    @Override
    public Map<Integer, Integer[]> getXim() {
        Map<Integer, Integer[]> im = new HashMap<>(11);
        int r = 1;
        im.put(r, new Integer[]{0});// 年
        r++;
        im.put(r, new Integer[]{0, 1});// 年X月
        r++;
        im.put(r, new Integer[]{2});// 年X月X日
        r++;
        im.put(r, new Integer[]{15, 4});//质检组织
        r++;
        im.put(r, new Integer[]{16, 6});// 申请组织
        r++;
        im.put(r, new Integer[]{18, 10});// 物料分类
        r++;
        im.put(r, new Integer[]{19, 12});// 物料
        r++;
        im.put(r, new Integer[]{17, 8});// 工作中心
        r++;
        im.put(r, new Integer[]{20, 14});// 质检员
        r++;
        im.put(r, new Integer[]{26, 25});//生产车间
        r++;
        im.put(r, new Integer[]{29, 28});//工序
        r++;
        // XNAME has no nov key for the operation workshop, so code "12" uses oprworkshopno and
        // oprworkshopname at 32 and 33.
        im.put(r, new Integer[]{32, 33});//生产部门
        return im;
    }
}
