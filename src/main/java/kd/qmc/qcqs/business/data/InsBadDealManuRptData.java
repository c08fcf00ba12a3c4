package kd.qmc.qcqs.business.data;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Rows of the manufacturing defect-handling report: the work center is the party, and "5"
 * production workshop, "6" operation and "7" production department follow.
 */
public class InsBadDealManuRptData {

    private static final String[][] DIMENSIONS = InsBadDealRptData.dimensions("oprworkcenter",
            RptRows.baseData("productionworkshop", "materialentry.productionworkshop"),
            RptRows.baseData("oproperation", "materialentry.oproperation"),
            RptRows.baseData("oprworkshop", "materialentry.oprworkshop"));

    public static DataSet dealResult(String counttype, DynamicObjectCollection query) {
        return InsBadDealRptData.group(counttype, query, DIMENSIONS);
    }
}
