// Replacement of the outside shared library kd.tmc.fbp: day-count bases of interest (a trade's "basis"
// holds the constant's name): actual/360, actual/365, actual/actual.
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    A360, A365, AA
}
