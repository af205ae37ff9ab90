// Replacement of the outside shared library kd.tmc.fbp: which price of a quote a rate takes (the app
// parameter "exratedir"): the middle price, or the buy or sell price by the direction of the deal.
package kd.tmc.fbp.common.enums;

public enum ExRateDirEnum {
    MIDDLE_PRICE("middleprice"), BUY_OR_SELL_PRICE("buysellprice");

    private final String value;

    ExRateDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
