package kd.qmc.qcqs.business.data;

/** Rows of the inventory defect-handling report: the warehouse is the party. */
public class InsBadDealInvbalRptData extends InsBadDealRptData {
    public InsBadDealInvbalRptData() {
        super("warehouse");
    }
}
