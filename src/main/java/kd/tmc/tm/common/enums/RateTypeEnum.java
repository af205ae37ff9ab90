package kd.tmc.tm.common.enums;

/**
 * The rate of a swap leg: fixed, or floating on a reference index.
 */
public enum RateTypeEnum {
    rate_fixed("fixed"), rate_float("float");

    private final String value;

    RateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
