// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.dataentity.metadata;

/** A field of the form, known by its key. */
public class IDataEntityProperty {
    private final String name;

    public IDataEntityProperty(String name) { this.name = name; }

    public String getName() { return name; }
}
