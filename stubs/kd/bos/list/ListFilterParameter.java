// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;

    public QFilter getFilter() { return filter; }

    public void setFilter(QFilter filter) { this.filter = filter; }
}
