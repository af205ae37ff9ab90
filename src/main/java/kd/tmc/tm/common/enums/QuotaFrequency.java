package kd.tmc.tm.common.enums;

/**
 * How often a floating leg's reference rate is quoted: daily (the rate of the fixing day itself), or
 * regularly (the rate at the start of each period).
 */
public enum QuotaFrequency {
    Day("day"), Regular("regular");

    private final String value;

    QuotaFrequency(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
