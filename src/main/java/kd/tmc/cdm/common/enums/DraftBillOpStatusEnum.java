/*
 * Maps each operation status to its stored opstatus string. Validators compare getValue with the
 * field text, so the strings must match exactly.
 */
package kd.tmc.cdm.common.enums;

/** Operation status of an electronic draft (opstatus). */
public enum DraftBillOpStatusEnum {
    SYNC_SUCCESS("syncsuccess"),
    PROCESSING("processing"),
    OP_SUCCESS("opsuccess"),
    OP_FAIL("opfail");

    private final String value;

    DraftBillOpStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
