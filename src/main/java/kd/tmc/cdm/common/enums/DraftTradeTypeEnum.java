package kd.tmc.cdm.common.enums;

/** Trade type of a draft trade bill (tradetype). */
public enum DraftTradeTypeEnum {
    ENDORSE("endorse"),
    PLEDGE("pledge"),
    DISCOUNT("discount"),
    COLLECT("collect"),
    PAYOFF("payoff"),
    RLSPLEDGE("rlspledge");

    private final String value;

    DraftTradeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
