// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.list;

/** Carries the pick list's filter. */
public class ListShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
}
