// Replacement of the outside shared library kd.tmc.fbp: how an option's floating P&L is netted: by the
// difference of exchange rates, or by its current value (the reference premium).
package kd.tmc.fbp.common.enums;

public enum PlCalcMethodEnum {
    EXCHANGE_RATE_NETTING("exchangerate"), CURRENT_VALUE_NETTING("currentvalue");

    private final String value;

    PlCalcMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
