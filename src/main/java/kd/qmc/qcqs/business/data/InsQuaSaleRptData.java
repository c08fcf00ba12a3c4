package kd.qmc.qcqs.business.data;

/** Rows of the sales pass-rate report: the customer is the party. */
public class InsQuaSaleRptData extends InsQuaRptData {
    public InsQuaSaleRptData() {
        super("customer");
    }
}
