// Replacement of the outside shared library kd.tmc.fbp: day-count bases of interest (a trade's "basis"
// holds the constant's name): actual/360, actual/365, actual/actual, and actual/actual by the periods of
// the leg (ICMA).
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    A360, A365, AA, ICMA_Actual_actual;

    /** The basis of the name, or null. */
    public static BasisEnum getEnum(String name) {
        for (BasisEnum basis : values()) {
            if (basis.name().equals(name)) {
                return basis;
            }
        }
        return null;
    }
}
