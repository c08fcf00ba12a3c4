package kd.qmc.qcqs.business.data;

/** Rows of the inventory pass-rate report: the warehouse is the party. */
public class InsQuaInvbalRptData extends InsQuaRptData {
    public InsQuaInvbalRptData() {
        super("warehouse");
    }
}
