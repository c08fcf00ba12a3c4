// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/** A condition "property cp value", with further conditions joined by or(). */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() { return property; }

    public String getCP() { return cp; }

    public Object getValue() { return value; }

    public List<QFilter> getOrs() { return ors; }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public QFilter[] toArray() { return new QFilter[]{this}; }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (QFilter f : ors) {
            text.append(" or ").append(f);
        }
        return text.toString();
    }
}
