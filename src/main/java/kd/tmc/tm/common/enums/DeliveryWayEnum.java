package kd.tmc.tm.common.enums;

/**
 * How a forex trade is delivered: the full amounts, or only the difference in a settlement currency.
 */
public enum DeliveryWayEnum {
    deliverable, non_deliverable;

    public String getValue() {
        return name();
    }
}
