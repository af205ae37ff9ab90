package kd.tmc.tm.common.enums;

/**
 * The business types of a forex exchange bill: selling foreign currency for the base currency, buying
 * foreign currency with it, or exchanging two foreign currencies.
 */
public enum ExchangeBillTypeEnum {
    EXCHANGESETTLEMENTBILL("exchangesettlementbill"), EXCHANGPAYEBILL("exchangpayebill"), EXCHANGEBILL("exchangebill");

    private final String value;

    ExchangeBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
