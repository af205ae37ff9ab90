package kd.tmc.tm.common.enums;

/**
 * How a payment bill built from a business bill settles: the netted P&L amount, or the full amounts.
 */
public enum SettleTagEnum {
    PL, NON_PL;

    public String getValue() {
        return name();
    }
}
