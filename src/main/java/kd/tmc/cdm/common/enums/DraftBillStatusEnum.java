/*
 * Maps each draft status to the string stored in draftbillstatus; the trade services write
 * getValue and the validators compare against it.
 */
package kd.tmc.cdm.common.enums;

/** Draft status (draftbillstatus). */
public enum DraftBillStatusEnum {
    REGISTERED("registered"),
    ENDORSED("endorsed"),
    DISCOUNTED("discounted"),
    COLLECTED("collected"),
    PAYOFFED("payoffed");

    private final String value;

    DraftBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
