package kd.tmc.tm.common.enums;

/**
 * The kinds of a cash flow (tm_cashflow's cftype): a principal amount, or interest at a fixed or a
 * floating rate.
 */
public enum CashFlowTypeEnum {
    capital, fixedrate, floatrate;

    public String getValue() {
        return name();
    }
}
