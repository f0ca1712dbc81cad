/*
 * Two constants map receivable and payable to the rptype strings that validators compare through
 * getValue.
 */
package kd.tmc.cdm.common.enums;

/** Receivable or payable draft (rptype). */
public enum ReceivePayTypeEnum {
    RECEIVEBILL("receivebill"),
    PAYBILL("paybill");

    private final String value;

    ReceivePayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
