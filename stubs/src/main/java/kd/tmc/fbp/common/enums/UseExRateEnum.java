// Replacement of the outside shared library kd.tmc.fbp: which rate values a deal (the app parameter
// "useexrate"): the spot rate, or the forward rate for its settle date.
package kd.tmc.fbp.common.enums;

public enum UseExRateEnum {
    SPOT("spot"), FORWARD("forward");

    private final String value;

    UseExRateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
