// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.db;

import kd.bos.db.splittingread.RWContext;

public class DB {
    public static DB rw() { return new DB(); }

    public RWContext create(String name) { return new RWContext(); }
}
