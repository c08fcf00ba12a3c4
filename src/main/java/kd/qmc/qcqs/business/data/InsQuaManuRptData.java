package kd.qmc.qcqs.business.data;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Rows of the manufacturing pass-rate report: the work center is the party, and 10 production
 * workshop, 11 operation and 12 production department follow.
 */
public class InsQuaManuRptData {

    private static final String[][] DIMENSIONS = InsQuaRptData.dimensions("oprworkcenter",
            RptRows.baseData("productionworkshop", "matintoentity.productionworkshop"),
            RptRows.baseData("oproperation", "matintoentity.oproperation"),
            RptRows.baseData("oprworkshop", "matintoentity.oprworkshop"));

    public static DataSet dealResult(String mulcounttype, DynamicObjectCollection query, List<Long> orgIds) {
        return InsQuaRptData.group(mulcounttype, query, orgIds, DIMENSIONS);
    }
}
