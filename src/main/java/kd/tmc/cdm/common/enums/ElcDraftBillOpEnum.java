/*
 * Holds the single electronic-draft operation constant with its string value, read through
 * getValue.
 */
package kd.tmc.cdm.common.enums;

/** Operations on an electronic draft. */
public enum ElcDraftBillOpEnum {
    NOTESIGNINREJECT("notesigninreject");

    private final String value;

    ElcDraftBillOpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
