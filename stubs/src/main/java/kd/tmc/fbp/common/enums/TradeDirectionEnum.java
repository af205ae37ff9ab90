// Replacement of the outside shared library kd.tmc.fbp: the direction of a trade.
package kd.tmc.fbp.common.enums;

public enum TradeDirectionEnum {
    buy, sell;

    public String getValue() {
        return name();
    }
}
