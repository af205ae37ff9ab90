package kd.tmc.tm.common.enums;

/**
 * The business type of a forex trade seen from the org's base currencies: buying foreign currency,
 * selling it, or exchanging two foreign currencies (diff).
 */
public enum ForexBizTypeEnum {
    buy, sell, diff;

    public String getValue() {
        return name();
    }
}
