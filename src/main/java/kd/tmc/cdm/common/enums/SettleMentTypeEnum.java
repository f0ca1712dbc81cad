/*
 * Three settlement-type constants, each carrying the string returned by getValue.
 */
package kd.tmc.cdm.common.enums;

/** Settlement type of a draft type. */
public enum SettleMentTypeEnum {
    BANK("bank"),
    BUSINESS("business"),
    CHECK("check");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
