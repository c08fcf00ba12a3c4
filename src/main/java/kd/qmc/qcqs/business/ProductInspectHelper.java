package kd.qmc.qcqs.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class ProductInspectHelper {

    /**
     * The production-department pick-list filter: created by one of the chosen organizations, or
     * ctrlstrategy "5"; null when no organization is chosen.
     */
    public static QFilter getFilterProductDep(DynamicObjectCollection orgs) {
        if (orgs == null || orgs.isEmpty()) {
            return null;
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject d : orgs) {
            orgIds.add(d.getLong("fbasedataid_id"));
        }
        QFilter qFilter = new QFilter("createorg", QCP.in, orgIds);
        qFilter.or(new QFilter("ctrlstrategy", QCP.equals, "5"));
        return qFilter;
    }
}
