/*
 * Holds the single guarantee trade type constant with its string value, read through getValue.
 */
package kd.tmc.cdm.common.enums;

/** Guarantee trade type. */
public enum GuaranteeTradeTypeEnum {
    UN_GUARANTEE("unguarantee");

    private final String value;

    GuaranteeTradeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
