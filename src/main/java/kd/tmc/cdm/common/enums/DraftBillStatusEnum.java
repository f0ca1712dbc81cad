package kd.tmc.cdm.common.enums;

/** Draft status (draftbillstatus). */
public enum DraftBillStatusEnum {
    REGISTERED("registered"),
    PLEDGED("pledged"),
    COLLOCATED("collocated"),
    ENDORSED("endorsed"),
    DISCOUNTED("discounted"),
    COLLECTED("collected"),
    SPLITED("splited"),
    PAYOFFED("payoffed");

    private final String value;

    DraftBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
