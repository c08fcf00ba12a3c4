/*
 * Seven dimensions with string ids "1" to "7", matching the manufacturing defect-handling report's
 * counttype values; getId returns a constant's id.
 */
package kd.qmc.qcqs.common.util;

/** The statistics dimensions of the manufacturing defect-handling report. */
public enum ManuBadAnalysisDimEnum {
    PROBLEMBADGROUP("1"), HANDMETHED("2"), OPRWORKCENTER("3"), MATERIAL("4"),
    PRODUCTWORKSHOP("5"), OPROPERATION("6"), OPRWORKSHOP("7");

    private final String id;

    ManuBadAnalysisDimEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
