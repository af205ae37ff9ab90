package kd.tmc.tm.common.enums;

/**
 * The kinds of swap (the rate swap's rateswaptype): an interest-rate swap in one currency, or a
 * currency swap between two.
 */
public enum SwapTypeEnum {
    rate, currency;

    public String getValue() {
        return name();
    }
}
