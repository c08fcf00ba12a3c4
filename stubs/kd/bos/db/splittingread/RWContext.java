// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.db.splittingread;

/** A read context; closing it does nothing here. */
public class RWContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
