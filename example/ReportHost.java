// The start: plays the host platform's part for one report plug-in and prints what it got.
// Usage: ReportHost <plug-in class> [field=ids or value ...] [f7=field ...]

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.chart.BarChart;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * Drives one plug-in through the calls a report form gets, in order: view set, listeners
 * registered, new data created, field changes, query, columns, chart. It returns everything it
 * observed as lines of text.
 */
public class ReportHost {

    /** The multi-select base-data fields of the form's layout. */
    static final String[] BASE_DATA_FIELDS = {"org", "biztype", "matgrp", "supsearch", "custsearch", "warehousearch",
            "oprworkshopsearch", "productionsearch", "centersearch", "oproperationsearch"};

    /**
     * Prints what run returns unchanged; any exception thrown by the plug-in ends the program.
     */
    public static void main(String[] args) throws Exception {
        System.out.print(run(args));
    }

    /** Opens the report, sets the fields, runs the query; what it printed. */
    public static String run(String... args) throws Exception {
        StringBuilder out = new StringBuilder();
        // args[0] must name an AbstractReportFormPlugin subclass with an accessible no-argument
        // constructor; another type fails the cast, and no arguments at all throws
        // ArrayIndexOutOfBoundsException.
        AbstractReportFormPlugin plugin = (AbstractReportFormPlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        IFormView view = new IFormView();
        // Each base-data field starts as an empty collection, so a later "field=ids" argument is
        // recognised by the instanceof check below. Each also gets a BasedataEdit, so "f7=field"
        // finds the listeners registered on it.
        for (String field : BASE_DATA_FIELDS) {
            view.getModel().getValues().put(field, new DynamicObjectCollection());
            view.getControls().put(field, new BasedataEdit());
        }
        // These are the values query, afterCreateColumn and drawChart read when no counttype or
        // mulcounttype argument is given, unless afterCreateNewData changes them; "" means no code
        // chosen.
        view.getModel().getValues().put("counttype", "1");
        view.getModel().getValues().put("mulcounttype", "");
        view.getControls().put("counttype", new ComboEdit());
        view.getControls().put("mulcounttype", new MulComboEdit());
        view.getControls().put("chart", new BarChart());
        // Opening order: the view first, then registerListener, where a plug-in can add its
        // BeforeF7SelectListener to the controls, then afterCreateNewData, which may preset values
        // such as biztype.
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));

        // Arguments are applied left to right as separate changes, so "org=101 supsearch=7
        // org=102" sets supsearch before org changes again.
        for (int i = 1; i < args.length; i++) {
            // The split is at the first "=" only, so a value may hold "="; an argument without "="
            // leaves pair with one element, and pair[1] throws.
            String[] pair = args[i].split("=", 2);
            // Fires the named control's listeners on a fresh ListShowParameter and prints the
            // filter they left; no value changes and no propertyChanged follows. The field must
            // have a BasedataEdit control.
            if ("f7".equals(pair[0])) {
                ListShowParameter showParameter = new ListShowParameter();
                BasedataEdit control = view.getControl(pair[1]);
                for (BeforeF7SelectListener listener : control.getBeforeF7SelectListeners()) {
                    listener.beforeF7Select(new BeforeF7SelectEvent(new IDataEntityProperty(pair[1]), showParameter));
                }
                // When no listener set a filter, it prints as "null", as for supsearch with no org
                // chosen.
                out.append("f7 ").append(pair[1]).append(": ").append(showParameter.getListFilterParameter().getFilter()).append('\n');
                continue;
            }
            // Read before setValue, so the ChangeData pairs the new value with the one it
            // replaces.
            Object oldValue = view.getModel().getValue(pair[0]);
            Object value = pair[1];
            // Collections take comma-separated ids: "101,102" becomes 101 and 102 as Longs. Empty
            // pieces are skipped, so "supsearch=" passes an empty array, and a non-number throws
            // NumberFormatException.
            if (oldValue instanceof DynamicObjectCollection) {
                List<Long> ids = new ArrayList<>();
                for (String id : pair[1].split(",")) {
                    if (!id.isEmpty()) {
                        ids.add(Long.valueOf(id));
                    }
                }
                value = ids.toArray();
            } else if ("mulcounttype".equals(pair[0])) {
                value = "," + pair[1] + ",";
            }
            view.getModel().setValue(pair[0], value);
            // The new side is read back from the model after setValue rather than taken from
            // value, so the plug-in sees what the model now holds.
            ChangeData change = new ChangeData(view.getModel().getValue(pair[0]), oldValue);
            plugin.propertyChanged(new PropertyChangedArgs(new IDataEntityProperty(pair[0]), new ChangeData[]{change}));
        }

        // Runs once after all changes, with an empty ReportQueryParam; queryData fills its custom
        // parameters, which result then reads.
        DataSet dataSet = plugin.query(new ReportQueryParam());
        // One column per dataset field, in field order; afterCreateColumn must hide columns before
        // the visible list below is taken.
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String field : dataSet.getFields()) {
            columns.add(new ReportColumn(field));
        }
        plugin.afterCreateColumn(new CreateColumnEvent(columns));
        plugin.drawChart(dataSet);

        // Every model value in the map's iteration order, including values the plug-in set itself.
        for (Map.Entry<String, Object> entry : view.getModel().getValues().entrySet()) {
            out.append("value ").append(entry.getKey()).append(": ").append(text(entry.getValue())).append('\n');
        }
        out.append("items counttype: ").append(((ComboEdit) view.getControl("counttype")).getComboItems()).append('\n');
        out.append("items mulcounttype: ").append(((ComboEdit) view.getControl("mulcounttype")).getComboItems()).append('\n');
        // Visible keys keep column order; rows print only these, and a key missing from a row
        // prints as "null".
        List<String> visible = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (!((ReportColumn) column).isHide()) {
                visible.add(((ReportColumn) column).getFieldKey());
            }
        }
        out.append("columns: ").append(String.join(",", visible)).append('\n');
        for (Map<String, Object> row : dataSet.getRows()) {
            List<String> cells = new ArrayList<>();
            for (String field : visible) {
                cells.add(String.valueOf(row.get(field)));
            }
            out.append("row: ").append(String.join(",", cells)).append('\n');
        }
        // Each bar prints as key | label | value, the three arguments addBar received.
        for (Object[] bar : ((BarChart) view.getControl("chart")).getBars()) {
            out.append("bar: ").append(bar[0]).append(" | ").append(bar[1]).append(" | ").append(bar[2]).append('\n');
        }
        return out.toString();
    }

    /**
     * A collection prints as its fbasedataid_id list, e.g. "[7]"; anything else goes through
     * String.valueOf, so null shows "null".
     */
    private static String text(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<String> ids = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) value) {
                ids.add(d.getString("fbasedataid_id"));
            }
            return ids.toString();
        }
        return String.valueOf(value);
    }
}
