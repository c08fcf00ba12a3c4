/*
 * Builds the inspection-result report over the qcnp_invbalinspec bill's matintoentity rows.
 * addFilters adds a warehouse filter. queryData expects the count type as the last filter and the
 * org ids second to last, and removes both before querying. It can regroup rows by the selected
 * material groups, then stores rows, count type and org ids in the custom param. The
 * three-argument dealResult passes these to InsQuaInvbalRptData. getHideMap, FIELDS and XNAME
 * supply the hide and axis field lists; changing org clears the warehouse selection.
 */
package kd.qmc.qcqs.formplugin.rpt.invbal;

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
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcqs.business.data.InsQuaInvbalRptData;
import kd.qmc.qcqs.business.rpt.InsQuaRptCommonPlugin;
import kd.qmc.qcqs.common.chart.ChartUtil;

/**
 * @Description 检验结果分析报表
 */
public class InsQuaInvbalRptPlugin extends InsQuaRptCommonPlugin implements BeforeF7SelectListener {
    // 隐藏字段
    private static final String[] FIELDS = { "rptyear", "rptmonth", "rptdate", "orgno", "orgname", "supplyorgno",
			"supplyorgname", "warehouseno", "warehousename", "matgrono", "matgroname", "materialno", "materialname",
			"modelnum", "subinspectorno", "subinspectorname", "baseunit", "insqtystr", "quaqtystr", "unquaqtystr" };
    /**
     * Axis field keys: the plain number/name columns plus the "nov" keys for org, supply org,
     * warehouse, material group, material and subinspector.
     */
    private static final String[] XNAME = { "rptyear", "rptmonth", "rptdate", "orgno", "orgname", "supplyorgno",
			"supplyorgname", "warehouseno", "warehousename", "matgrono", "matgroname", "materialno", "materialname","subinspectorno","subinspectorname",
			"orgnov", "supplyorgnov", "warehousenov", "matgronov", "materialnov" ,"subinspectornov"};
    /**
     * Inspection bill entity, queried in queryData and returned by getBillForm.
     */
    private static final String QCNP_INVBALINSPEC = "qcnp_invbalinspec";
    /**
     * List form key returned by getListForm.
     */
    private static final String QCQS_INVBALINSQUARPTLIST = "qcqs_invbalinsquarptlist";
	
	/**
	 * 监听属性改变事件
	 *
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The base handling runs first, then this class does its own clearing.
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		String fieldName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		
		for (int i = 0; i < changeSet.length; i++) {
			ChangeData changeData = changeSet[i];
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			// Stops at the first change row that ChartUtil.valueCheck rejects; later rows are
			// skipped.
			if(!ChartUtil.valueCheck(newValue,oldValue)) {
				break;
			}
			// Only an org change has an effect: it drops warehouses chosen under the previous org.
			switch (fieldName) {
			    case "org" :
			        model.setValue("warehousearch", null);
			        break;
			    default :
				    break;
			}
		}
	}
	
	public List<QFilter> addFilters(List<QFilter> filter) {
		IDataModel model = this.getModel();
		List<Long> warehousearch = null;
		Object value = model.getValue("warehousearch");
		// A null or empty selection leaves the list unchanged; otherwise it filters on
		// matintoentity.warehouse ids taken from fbasedataid_id.
		if(value!=null && !((DynamicObjectCollection) value).isEmpty()) {
			warehousearch = new ArrayList();
			for(DynamicObject d:(DynamicObjectCollection) value) {
				warehousearch.add(d.getLong("fbasedataid_id"));
			}
			filter.add(new QFilter("matintoentity.warehouse","in",warehousearch));
		}
		return filter;
	}

	public boolean queryData(List<QFilter> filter, ReportQueryParam queryParam) {
		// The RWContext is held for the query and closed by try-with-resources.
		try(RWContext context =DB.rw().create("qcqs_invbalinsquarpt_cus")){
			
			// 取出最后一个为计数类型
			QFilter countType = filter.get(filter.size() - 1);
			// 删除掉countType
			filter.remove(countType);
			// Precondition: the last filter holds the count type. Removing it first makes the org
			// filter the new last element.
			String mulcount = countType.getValue().toString();
			// 取出并删除最后一个组织ID过滤条件
			QFilter orgsId = filter.get(filter.size() - 1);
			// The org id filter must sit directly before the count type; otherwise the wrong
			// filter is taken and dropped.
			filter.remove(orgsId);
			// Unchecked cast: a value that is not a list throws ClassCastException.
			List<Long> orgIds= (List<Long>) orgsId.getValue();
			DynamicObjectCollection query = QueryServiceHelper.query(QCNP_INVBALINSPEC, QCNP_INVBALINSPEC,
					"inspeenddate,org,org.number,org.name,matintoentity.supplyorg,matintoentity.supplyorg.number,"
							+ "matintoentity.supplyorg.name,matintoentity.warehouse,matintoentity.warehouse.number,"
							+ "matintoentity.warehouse.name,matintoentity.materialid.group,matintoentity.materialid.group.number,"
							+ "matintoentity.materialid.group.name,matintoentity.materialid,matintoentity.materialid.number,"
							+ "matintoentity.materialid.name,matintoentity.materialid.modelnum,matintoentity.subinspector,matintoentity.subinspector.number,matintoentity.subinspector.name,matintoentity.samplingresult,"
							+ "matintoentity.unitfield,matintoentity.unitfield.name,matintoentity.materialqty,matintoentity.qualiqty,matintoentity.unqualiqty",
					filter.toArray(new QFilter[0]), null);
			// Group fields may be overwritten by dealMaterGroup before the rows are handed on.
			DynamicObjectCollection resQuery = this.dealMaterGroup(query);
			Map<String, Object> customParam = new HashMap<>();
			customParam.put("queryDataSet", resQuery);
			customParam.put("mulcount", mulcount);
			// Org ids are passed under "ll" for the three-argument dealResult.
			customParam.put("ll", orgIds);
			queryParam.setCustomParam(customParam);
		}
		return true;
	}
    /**
     *
     * @description 物料分组处理，按所选物料分组回填检验单中的分组信息
     * @param query 检验单集合
     * @return
     */
	private DynamicObjectCollection dealMaterGroup( DynamicObjectCollection query) {
	    // With no groups selected, the query is returned as is. Otherwise the group details for
	    // those groups are loaded. For each inspection row, the first detail with the same
	    // material id overwrites the group id, name and number. Rows are changed in place;
	    // unmatched rows keep their group, and a material in several chosen groups takes the first
	    // match. The cost is rows × detail rows.
	    IDataModel model = this.getModel();
	    Object value = model.getValue("matgrp");
	    ArrayList<Long> matgrp = null;
	    if (value!=null && !((DynamicObjectCollection) value).isEmpty()) {
	        matgrp = new ArrayList();
	        for(DynamicObject d:(DynamicObjectCollection) value) {
	            matgrp.add(d.getLong("fbasedataid_id"));
	        }
	    } else {
	        return query;
	    }
	    QFilter f = new QFilter("group.id", "in", matgrp);
	    DynamicObjectCollection materialgroupdetailIds = QueryServiceHelper.query("bd_materialgroupdetail", "bd_materialgroupdetail", "material.id,group,group.number as groupnumber,group.name as groupname"
	            , f.toArray(), null);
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
	}
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit warehousearch = this.getView().getControl("warehousearch");
		if(warehousearch != null) {
			warehousearch.addBeforeF7SelectListener(this);
		}
	}
	
	public Map<Integer, Integer[]> getHideMap() {
		// Keys run 1 to 9 (no 0), and the values are array positions. Read against FIELDS, 2 gives
		// rptyear and rptmonth, and 7 gives materialno, materialname, modelnum and baseunit.
		Map<Integer, Integer[]> im = new HashMap<>();
		im.put(1, new Integer[] { 0 });
		im.put(2, new Integer[] { 0, 1 });
		im.put(3, new Integer[] { 2 });
		im.put(4, new Integer[] { 3, 4 });
		im.put(5, new Integer[] { 5, 6 });
		im.put(6, new Integer[] { 9, 10 });
		im.put(7, new Integer[] { 11, 12,13,16 });
		im.put(8, new Integer[] { 7, 8 });
		im.put(9, new Integer[] { 14, 15 });
		return im;
	}

	public String[] getHideFields() {
		return FIELDS;
	}

	public String[] getXname() {
		return XNAME;
	}
	
	public Map<Integer, Integer[]> getXim() {
		return null;
	}

	public String getBillForm() {
		return QCNP_INVBALINSPEC;
	}
	
	public String getListForm() {
		return QCQS_INVBALINSQUARPTLIST;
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
		// Set before super.afterCreateNewData, so the base handler already sees this value in the
		// model.
		model.setValue("biztype", new Object[] { 1176040910430171136L });
		super.afterCreateNewData(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
	}

	public DataSet dealResult(String mulcounttype, DynamicObjectCollection query, List<Long> orgIds) {
		// A new InsQuaInvbalRptData is built per call and gets the count type, rows and org ids.
		InsQuaInvbalRptData data = new InsQuaInvbalRptData();
		return data.dealResult(mulcounttype, query, orgIds);
	}

	public DataSet dealResult(String counttype, DynamicObjectCollection query) {
		// This report uses the org-aware variant; the two-argument form yields null.
		return null;
	}

}
