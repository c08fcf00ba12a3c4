// Stand-in for the host platform (kd.bos): only the members this project calls.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The records of the entity that the organization created. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", QCP.equals, orgId);
    }
}
