/*
 * Runs the report form for bad-product handling on the qcnp_invbalbaddeal bill, reading rows from
 * its material entries. addFilters adds a warehouse filter from the multi-select field. queryData
 * then takes the count type from the end of the filter list, queries the entry rows and passes
 * both on through the query param's custom map. Changing org clears the warehouse selection.
 * afterCreateColumn hides columns according to the counttype field (1 to 4), and dealResult hands
 * rows to InsBadDealInvbalRptData.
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
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcqs.business.data.InsBadDealInvbalRptData;
import kd.qmc.qcqs.business.rpt.InsBadDealRptCommonPlugin;
import kd.qmc.qcqs.common.chart.ChartUtil;

/**
 * @Description 不良品处理情况分析报表
 *
 */
public class InsBadDealInvbalRptPlugin extends InsBadDealRptCommonPlugin implements BeforeF7SelectListener {
	
	/**
	 * Each string lists the columns hidden for one count type; afterCreateColumn matches with
	 * indexOf, so any field key that occurs inside the string is hidden.
	 */
	private static String	uqpHidekey		= "handmethedno,handmethedname,warehouseno,warehousename,materialno,materialname,modelnum,baseunit";
	private static String	uqdHidekey		= "unquaprobno,unquaprobname,warehouseno,warehousename,materialno,materialname,modelnum,baseunit";
	private static String	warehouseHidekey		= "unquaprobno,unquaprobname,handmethedno,handmethedname,materialno,materialname,modelnum,baseunit";
	private static String	matHidekey		= "unquaprobno,unquaprobname,handmethedno,handmethedname,warehouseno,warehousename";
	
	/**
	 * Bill entity queried in queryData and returned by getBillForm.
	 */
	private static final String 			qcnp_invbalbaddeal						= "qcnp_invbalbaddeal";
	private static final String				qcqs_invbalinsbadrptlist				= "qcqs_invbalinsbadrptlist";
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
			// Stops at the first change row that ChartUtil.valueCheck rejects, so later rows of
			// the same change set are skipped.
			if(!ChartUtil.valueCheck(newValue,oldValue)) {
				break;
			}
			if("org".equals(fieldName)) {
				// Warehouses picked under the previous org are dropped so the filter cannot mix
				// orgs.
				model.setValue("warehousearch", null);
			}
		}
	}
	
	public String getBillForm() {
		return qcnp_invbalbaddeal;
	}
	
	public String getListForm() {
		return qcqs_invbalinsbadrptlist;
	}

	public List<QFilter> addFilters(List<QFilter> filter) {
		IDataModel model = this.getModel();
		List<Long> warehousearch = null;
		Object value = model.getValue("warehousearch");
		// A null or empty selection leaves the list untouched; the passed list itself is changed
		// and returned.
		if(value!=null && !((DynamicObjectCollection) value).isEmpty()) {
			warehousearch = new ArrayList();
			for(DynamicObject d:(DynamicObjectCollection) value) {
				// Each selected row's fbasedataid_id is used as the warehouse id in the "in"
				// filter.
				warehousearch.add(d.getLong("fbasedataid_id"));
			}
			filter.add(new QFilter("materialentry.warehouse","in",warehousearch));
		}
		return filter;
	}

	public boolean queryData(List<QFilter> filter, ReportQueryParam queryParam) {
		
		// The RWContext is opened for the whole query and closed by try-with-resources.
		try(RWContext context =DB.rw().create("qcqs_invbalinsbadealrpt_cus")){
			
			// 取出最后一个为计数类型
			QFilter countType = filter.get(filter.size() - 1);
			// 删除掉countType
			filter.remove(countType);
			// Precondition: the count type filter is last in the list; an empty list makes
			// filter.get throw IndexOutOfBoundsException. It is removed so it is not applied to
			// the bill query.
			String mulcount = countType.getValue().toString();
			
			// 不良品处理情况分析单据
			DynamicObjectCollection query = QueryServiceHelper.query(qcnp_invbalbaddeal, qcnp_invbalbaddeal,
					"materialentry.unqualitype,materialentry.unqualitype.number,materialentry.unqualitype.name,"
							+ "materialentry.newhandmode,materialentry.newhandmode.number,materialentry.newhandmode.name,"
							+ "materialentry.materielid,materialentry.materielid.number,materialentry.materielid.name,"
							+ "materialentry.warehouse,materialentry.warehouse.number,materialentry.warehouse.name,"
							+ "materialentry.unit,materialentry.unqualiqty", filter.toArray(new QFilter[0]),
					null);
			// Raw entry rows and the count type travel to the result step under the keys
			// queryDataSet and mulcount.
			Map<String, Object> customParam = new HashMap<>();
			customParam.put("queryDataSet", query);
			customParam.put("mulcount", mulcount);
			queryParam.setCustomParam(customParam);
		}
		
		// Always reports success; query failures surface as exceptions instead.
		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit warehousearch = this.getView().getControl("warehousearch");
		// The control may be absent from the form, so the listener is only added when it exists.
		if(warehousearch != null) {
			warehousearch.addBeforeF7SelectListener(this);
		}
	}
	
	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		// A null counttype throws NullPointerException here. Example: counttype "3" hides the
		// problem, handling and material columns, while warehouseno stays visible because
		// warehouseHidekey lacks it.
		String counttype = this.getModel().getValue("counttype").toString();
		List<AbstractReportColumn> columns = event.getColumns();
		for (AbstractReportColumn column : columns) {
			ReportColumn rptColumn = (ReportColumn) column;
			if(("1".equals(counttype) && uqpHidekey.indexOf(rptColumn.getFieldKey()) != -1)
					|| ("2".equals(counttype) && uqdHidekey.indexOf(rptColumn.getFieldKey()) != -1)
					|| ("3".equals(counttype) && warehouseHidekey.indexOf(rptColumn.getFieldKey()) != -1)
					|| ("4".equals(counttype) && matHidekey.indexOf(rptColumn.getFieldKey()) != -1)) {
				rptColumn.setHide(true);
			}
		}
		// Called after the hide flags are set, so the base class sees the final column state.
		super.afterCreateColumn(event);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = this.getModel();
		super.afterCreateNewData(e);
		// Set after super, so it overrides whatever the base assigned, as a one-element id array.
		model.setValue("biztype", new Object[] { 1176040910430171136L });
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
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
	 * This report uses the two-argument dealResult; the org-aware variant yields null.
	 */
	public DataSet dealResult(String mulcounttype, DynamicObjectCollection query, List<Long> orgIds) {
		return null;
	}
	
	public DataSet dealResult(String counttype, DynamicObjectCollection query) {
		// A new InsBadDealInvbalRptData is created for every call.
		InsBadDealInvbalRptData data = new InsBadDealInvbalRptData();
		return data.dealResult(counttype, query);
	}

	public Map<Integer, Integer[]> getXim() {
		return null;
	}

	/**
	 * Column keys used for the chart's values and labels.
	 */
	public String getChartField() {
		return "warehousenov";
	}

	public String getChartFieldName() {
		return "warehousename";
	}

}
