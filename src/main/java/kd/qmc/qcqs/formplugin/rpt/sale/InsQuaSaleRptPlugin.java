/*
 * Builds the sales inspection quality report from qcas_saleinspec matintoentity rows. addFilters
 * adds an optional customer filter. queryData removes two trailing control filters, the count type
 * and then an org id list, queries the entry rows, and may override each row's material group from
 * the selected "matgrp" groups. The rows, the count type and the org ids then go to the report
 * through custom parameters. FIELDS and XNAME supply column keys, and the three-argument
 * dealResult does the aggregation with the org ids.
 */
package kd.qmc.qcqs.formplugin.rpt.sale;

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
import kd.qmc.qcqs.business.data.InsQuaSaleRptData;
import kd.qmc.qcqs.business.rpt.InsQuaRptCommonPlugin;
import kd.qmc.qcqs.common.chart.ChartUtil;

public class InsQuaSaleRptPlugin extends InsQuaRptCommonPlugin implements BeforeF7SelectListener{

	/**
	 * Column keys in a fixed order; the index arrays in getHideMap point into this order, so
	 * reordering or inserting entries shifts which columns they refer to.
	 */
	private static final String[] FIELDS = {"rptyear","rptmonth","rptdate","orgno","orgname",
			"supplyorgno","supplyorgname","customerno","customername","matgrono","matgroname","materialno","materialname","modelnum","subinspectorno","subinspectorname","baseunit","insqtystr","quaqtystr","unquaqtystr"};
	/**
	 * Alongside the display keys this also lists the "...nov" key columns, such as customernov.
	 */
	private static final String[] XNAME = {"rptyear","rptmonth","rptdate","orgno","orgname","supplyorgno","supplyorgname","customerno","customername",
			"matgrono","matgroname","materialno","materialname","subinspectorno","subinspectorname","orgnov","supplyorgnov","customernov","matgronov","materialnov","subinspectornov"};
	private static final String QCAS_SALEINSPEC = "qcas_saleinspec";
	private static final String QCQS_SALEINSQUARPTLIST = "qcqs_saleinsquarptlist";
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		String fieldName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Stops at the first change that fails ChartUtil.valueCheck. A passing change to "org"
		// clears the customer selection.
		for(int i=0 ; i<changeSet.length ; i++){
			ChangeData changeData = changeSet[i];
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			if(ChartUtil.valueCheck(newValue,oldValue)){
				switch(fieldName){
				    case "org":
					    model.setValue("custsearch",null);
				    break;
				    default:
				    break;
			    }
			}else{
				break;
			}
		}
	}
	@Override
	public List<QFilter> addFilters(List<QFilter> filter) {

		IDataModel model = this.getModel();
		List<Long> custsearch = null;
		Object value = model.getValue("custsearch");
		// Each selected customer contributes its fbasedataid_id. An empty or null selection leaves
		// customers unfiltered.
		if(value != null && !((DynamicObjectCollection) value).isEmpty()){
			custsearch = new ArrayList<>();
			for(DynamicObject d : ((DynamicObjectCollection) value)){
				custsearch.add(d.getLong("fbasedataid_id"));
			}
			filter.add(new QFilter("matintoentity.customer","in",custsearch));
		}
		return filter;
	}

	@Override
	public boolean queryData(List<QFilter> filter, ReportQueryParam queryParam) {
		try (RWContext context = DB.rw().create("qcqs_saleinsquarpt_cus")) {

			// The two removals must happen in this order: the count type is the last filter, and
			// the org id filter is the one before it. The list must end with org ids followed by
			// the count type, or the wrong filters are stripped.
			QFilter countType = filter.get(filter.size()-1);
			filter.remove(countType);
			String mulcount = countType.getValue().toString();

			QFilter orgsId = filter.get(filter.size()-1);
			filter.remove(orgsId);
			// The org id filter's value must be a List<Long>; another value type fails at this
			// cast or later when elements are read.
			@SuppressWarnings("unchecked")
			List<Long> orgIds = (List<Long>) orgsId.getValue();

			// The group columns come from the material's own group and may be overwritten by
			// dealMaterGroup below.
			DynamicObjectCollection query = QueryServiceHelper.query(QCAS_SALEINSPEC,QCAS_SALEINSPEC, "inspeenddate,org,org.number,org.name,"
					+ "matintoentity.supplyorg,matintoentity.supplyorg.number,matintoentity.supplyorg.name,matintoentity.customer,matintoentity.customer.number,"
					+ "matintoentity.customer.name,"
					+ "matintoentity.materialid.group,matintoentity.materialid.group.number,matintoentity.materialid.group.name,"
					+ "matintoentity.materialid,"
					+ "matintoentity.materialid.number,matintoentity.materialid.name,matintoentity.materialid.modelnum,"
					+ "matintoentity.subinspector,"
					+ "matintoentity.subinspector.number,matintoentity.subinspector.name,matintoentity.samplingresult,"
					+ "matintoentity.unitfield,matintoentity.unitfield.name,"
					+ "matintoentity.materialqty,matintoentity.qualiqty,matintoentity.unqualiqty", filter.toArray(new QFilter[]{}),null);
			//后台处理物料分组
			DynamicObjectCollection resQuery = dealMaterGroup(query);

			Map<String,Object> customParam = new HashMap<>();
			customParam.put("queryDataSet", resQuery);
			customParam.put("mulcount", mulcount);
			// The org id list is handed on under the key "ll" together with the rows and the count
			// type.
			customParam.put("ll", orgIds);

			queryParam.setCustomParam(customParam);
			return true;
		}
	}

	/**
	 * With no "matgrp" selection the rows come back untouched. Otherwise bd_materialgroupdetail is
	 * read for the selected groups. Each row takes the group id, name and number of the first
	 * detail whose material id equals the row's material. Example: a row for material 100 with a
	 * detail (100, group G) gets G's values. Rows with no match keep their original group. The
	 * collection is changed in place and the same instance is returned, and the search scans every
	 * detail for every row.
	 */
	private DynamicObjectCollection dealMaterGroup(DynamicObjectCollection query) {
		IDataModel model = this.getModel();
		Object value = model.getValue("matgrp");
		ArrayList<Long> matgrp = null;
		if(value != null && !((DynamicObjectCollection) value).isEmpty()){
			matgrp = new ArrayList<>();
			for(DynamicObject d : ((DynamicObjectCollection) value)){
				matgrp.add(d.getLong("fbasedataid_id"));
			}
			QFilter f = new QFilter("group.id","in",matgrp);
			DynamicObjectCollection materialgroupdetailIds = QueryServiceHelper.query("bd_materialgroupdetail","bd_materialgroupdetail", "material.id,group,"
					+ "group.number as groupnumber,group.name as groupname", f.toArray(),null);
			for(DynamicObject dyn : query){
				Long materId = dyn.getLong("matintoentity.materialid");
				for(DynamicObject obj : materialgroupdetailIds){
					Long materialID = obj.getLong("material.id");
					if(materId.equals(materialID)){
						dyn.set("matintoentity.materialid.group", obj.get("group"));
						dyn.set("matintoentity.materialid.group.name", obj.get("groupname"));
						dyn.set("matintoentity.materialid.group.number", obj.get("groupnumber"));
						break;
					}
				}
			}
			return query;
		}else{
			return query;
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit custsearch = this.getView().getControl("custsearch");
		if(custsearch != null){
			custsearch.addBeforeF7SelectListener(this);
		}
	}
	@Override
	public Map<Integer, Integer[]> getHideMap() {
		Map<Integer, Integer[]> im = new HashMap<>();
		// Read against FIELDS, each entry names one dimension's columns. For example, 8 maps to
		// {7,8}, which is customerno and customername, and 7 maps to {11,12,13,16}, which is
		// materialno, materialname, modelnum and baseunit.
		im.put(1, new Integer[]{0});
		im.put(2, new Integer[]{0,1});
		im.put(3, new Integer[]{2});
		im.put(4, new Integer[]{3,4});
		im.put(5, new Integer[]{5,6});
		im.put(6, new Integer[]{9,10});
		im.put(7, new Integer[]{11,12,13,16});
		im.put(8, new Integer[]{7,8});
		im.put(9, new Integer[]{14,15});
		return im;
	}
	@Override
	public String[] getHideFields() {
		return FIELDS;
	}
	@Override
	public String[] getXname() {
		return XNAME;
	}
	@Override
	public String getBillForm() {
		return QCAS_SALEINSPEC;
	}
	@Override
	public String getListForm() {
		return QCQS_SALEINSQUARPTLIST;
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
		// Unlike InsBadDealSaleRptPlugin, biztype is set here before the base afterCreateNewData
		// runs.
		model.setValue("biztype", new Object[]{1157790804945938432L,1157791038325170176L });
		super.afterCreateNewData(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
	}

	@Override
	public DataSet dealResult(String mulcounttype,DynamicObjectCollection query,List<Long> orgIds) {
		// Aggregation uses InsQuaSaleRptData with the org ids taken from the filter list.
		return new InsQuaSaleRptData().dealResult(mulcounttype,query,orgIds);
	}

	@Override
	public DataSet dealResult(String counttype, DynamicObjectCollection query) {
		return null;
	}
	@Override
	public Map<Integer, Integer[]> getXim() {
		return null;
	}

}
