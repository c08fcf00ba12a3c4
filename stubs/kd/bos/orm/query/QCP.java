// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
