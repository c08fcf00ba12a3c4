// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** Keeps the chart's bars: key, label and value each. */
public class BarChart extends Control {
    private final List<Object[]> bars = new ArrayList<>();

    public void addBar(Object key, Object label, Object value) { bars.add(new Object[]{key, label, value}); }

    public List<Object[]> getBars() { return bars; }
}
