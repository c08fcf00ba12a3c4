// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String name);

    void setValue(String name, Object value);
}
