package kd.tmc.tm.common.enums;

/**
 * How an exchange rate is quoted against the base currency: direct (amount times rate) or indirect
 * (amount divided by rate).
 */
public enum ExRateTypeEnum {
    direct("0"), indirect("1");

    private final String value;

    ExRateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
