// Replacement of the outside shared library kd.tmc.fbp: how a date that falls on a non-working day is
// moved (to the next working day, to the previous one, or not at all).
package kd.tmc.fbp.common.enums;

public enum AdjustMethodEnum {
    forward, backward, no_adjust;

    public String getValue() {
        return name();
    }

    public static AdjustMethodEnum getEnumByValue(String value) {
        for (AdjustMethodEnum method : values()) {
            if (method.name().equals(value)) {
                return method;
            }
        }
        return null;
    }
}
