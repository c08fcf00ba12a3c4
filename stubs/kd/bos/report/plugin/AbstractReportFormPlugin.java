// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.report.plugin;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.report.events.CreateColumnEvent;

/** The host's report form plug-in: the view it is given and the events it is sent. */
public abstract class AbstractReportFormPlugin {
    private IFormView view;

    public void setView(IFormView view) { this.view = view; }

    public IFormView getView() { return view; }

    public IDataModel getModel() { return view.getModel(); }

    public <T extends Control> T getControl(String key) { return view.getControl(key); }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    /** Runs the report's query; the report's rows. */
    public DataSet query(ReportQueryParam queryParam) {
        return null;
    }

    /** Fills the chart from the report's rows. */
    public void drawChart(DataSet dataSet) {
    }
}
