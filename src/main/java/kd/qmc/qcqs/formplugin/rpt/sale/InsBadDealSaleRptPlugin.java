/*
 * Builds the sales bad-deal report from qcas_salebaddeal material entries. addFilters adds an
 * optional customer filter taken from the multi-select "custsearch" field. queryData then pulls
 * the count-type filter off the end of the list, queries the entry rows, and stores those rows and
 * the count type in the query's custom parameters. Aggregation goes through the two-argument
 * dealResult. Column visibility follows the "counttype" field value, and changing "org" resets the
 * customer selection.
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
import kd.qmc.qcqs.business.data.InsBadDealSaleRptData;
import kd.qmc.qcqs.business.rpt.InsBadDealRptCommonPlugin;
import kd.qmc.qcqs.common.chart.ChartUtil;

public class InsBadDealSaleRptPlugin extends InsBadDealRptCommonPlugin implements BeforeF7SelectListener{

	/**
	 * Column keys hidden when counttype is "1": every grouping dimension is hidden except the one
	 * kept, so this string leaves unquaprobno and unquaprobname visible; the three strings below
	 * do the same for their own dimension.
	 */
	private static String uqpHidekey = "handmethedno,handmethedname,customerno,customername,materialno,materialname,modelnum,baseunit";

	private static String uqdHidekey = "unquaprobno,unquaprobname,customerno,customername,materialno,materialname,modelnum,baseunit";

	private static String customerHidekey = "unquaprobno,unquaprobname,handmethedno,handmethedname,materialno,materialname,modelnum,baseunit";

	private static String matHidekey = "unquaprobno,unquaprobname,handmethedno,handmethedname,customerno,customername";//物料

	private static final String qcas_salebaddeal = "qcas_salebaddeal";

	private static final String qcqs_saleinsbadrptlist = "qcqs_saleinsbadrptlist";

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		String fieldName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Walks the change set and stops at the first entry for which ChartUtil.valueCheck returns
		// false. For each entry that passes, a change to "org" clears "custsearch", so the
		// customer selection is reset whenever the organisation changes.
		for(int i=0 ; i<changeSet.length ; i++){
			ChangeData changeData = changeSet[i];
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			if(ChartUtil.valueCheck(newValue,oldValue)){
				if("org".equals(fieldName)){
					model.setValue("custsearch",null);
				}
			}else{
				break;
			}
		}
	}

	@Override
	public String getBillForm() {
		return qcas_salebaddeal;
	}

	@Override
	public String getListForm() {
		return qcqs_saleinsbadrptlist;
	}

	@Override
	public List<QFilter> addFilters(List<QFilter> filter) {

		IDataModel model = this.getModel();
		List<Long> custsearch = null;
		Object value = model.getValue("custsearch");
		// The field holds a DynamicObjectCollection, one element per selected customer, with the
		// id read from fbasedataid_id. With a null or empty selection no filter is added, so every
		// customer is included.
		if(value != null && !((DynamicObjectCollection) value).isEmpty()){
			custsearch = new ArrayList<>();
			for(DynamicObject d : ((DynamicObjectCollection) value)){
				custsearch.add(d.getLong("fbasedataid_id"));
			}
			filter.add(new QFilter("materialentry.customer","in",custsearch));
		}
		return filter;
	}

	@Override
	public boolean queryData(List<QFilter> filter, ReportQueryParam queryParam) {

		try (RWContext context = DB.rw().create("qcqs_saleinsbadealrpt_cus")) {

			// The last QFilter carries the count type, not a query condition. It is removed so it
			// never reaches the query, and its value becomes the "mulcount" string. The list must
			// be non-empty and must have that filter last.
			QFilter countType = filter.get(filter.size()-1);
			filter.remove(countType);
			String	mulcount = countType.getValue().toString();

			// Loads one row per matching material entry with problem type, handling mode,
			// material, customer, unit and unqualified quantity, each with its number and name
			// where it is base data.
			DynamicObjectCollection query = QueryServiceHelper.query(qcas_salebaddeal,qcas_salebaddeal, "materialentry.unqualitype,materialentry.unqualitype.number,"
					+ "materialentry.unqualitype.name,materialentry.newhandmode,materialentry.newhandmode.number,"
					+ "materialentry.newhandmode.name,materialentry.materielid,materialentry.materielid.number,"
					+ "materialentry.materielid.name,materialentry.customer,materialentry.customer.number,"
					+ "materialentry.customer.name,materialentry.unit,materialentry.unqualiqty", filter.toArray(new QFilter[]{}),null);

			// The raw rows and the count type travel to the report side only through these
			// custom-parameter keys, so the keys must match what the reader expects.
			Map<String,Object> customParam = new HashMap<>();
			customParam.put("queryDataSet", query);
			customParam.put("mulcount", mulcount);
			queryParam.setCustomParam(customParam);

			return true;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The listener is added only when the form actually has a "custsearch" control.
		BasedataEdit custsearch = this.getView().getControl("custsearch");
		if(custsearch != null){
			custsearch.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		// "counttype" must have a value here; a null value would throw a NullPointerException on
		// toString.
		String counttype = this.getModel().getValue("counttype").toString();
		List<AbstractReportColumn> columns = event.getColumns();
		for(AbstractReportColumn column : columns){
			ReportColumn rptColumn = (ReportColumn) column;
			// A column is hidden when its field key occurs anywhere in the hide string for the
			// current count type. For example, with counttype "4" the customername column is
			// hidden. Count types other than "1" to "4" hide nothing.
			if(("1".equals(counttype) && uqpHidekey.indexOf(rptColumn.getFieldKey()) != -1) ||
					("2".equals(counttype) && uqdHidekey.indexOf(rptColumn.getFieldKey()) != -1) ||
					("3".equals(counttype) && customerHidekey.indexOf(rptColumn.getFieldKey()) != -1) ||
					("4".equals(counttype) && matHidekey.indexOf(rptColumn.getFieldKey()) != -1))
				rptColumn.setHide(true);
		}
		// The base handling runs after the hide flags are set, so it sees the adjusted columns.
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
		// This runs after the base initialisation, so these two fixed biztype ids replace any
		// biztype default set there.
		model.setValue("biztype", new Object[]{1157790804945938432L,1157791038325170176L });

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
	}

	@Override
	public Map<Integer, Integer[]> getHideMap() {
		return null;
	}
	@Override
	public String[] getHideFields() {
		return null;
	}
	@Override
	public String[] getXname() {
		return null;
	}
	@Override
	public DataSet dealResult(String mulcounttype,DynamicObjectCollection query,List<Long> orgIds) {
		return null;
	}
	@Override
	public DataSet dealResult(String counttype, DynamicObjectCollection query) {
		// All aggregation by count type is delegated to InsBadDealSaleRptData.
		return new InsBadDealSaleRptData().dealResult(counttype,query);
	}
	@Override
	public Map<Integer, Integer[]> getXim() {
		return null;
	}
	@Override
	public String getChartField() {
		// The chart groups by the customer key column and labels the groups with the customer
		// name.
		return "customernov";
	}
	@Override
	public String getChartFieldName() {
		return "customername";
	}

}
