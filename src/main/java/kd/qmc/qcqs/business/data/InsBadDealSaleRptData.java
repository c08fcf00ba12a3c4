package kd.qmc.qcqs.business.data;

/** Rows of the sales defect-handling report: the customer is the party. */
public class InsBadDealSaleRptData extends InsBadDealRptData {
    public InsBadDealSaleRptData() {
        super("customer");
    }
}
