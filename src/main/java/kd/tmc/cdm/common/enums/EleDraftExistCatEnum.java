package kd.tmc.cdm.common.enums;

/** Category of an electronic draft query (querydrafttype). */
public enum EleDraftExistCatEnum {
    REPLY("reply");

    private final String value;

    EleDraftExistCatEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
