// Replacement of the outside shared library kd.tmc.fbp: the use of a yield curve in a price rule: the
// reference (forecast) curve or the discount curve.
package kd.tmc.fbp.common.enums;

public enum YieldTypeEnum {
    ref, disc;

    public String getValue() {
        return name();
    }
}
