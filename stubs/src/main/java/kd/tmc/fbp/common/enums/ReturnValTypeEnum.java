// Replacement of the outside shared library kd.tmc.fbp: what a yield curve answers: the forward rate
// between two days, or the discount factor of a day.
package kd.tmc.fbp.common.enums;

public enum ReturnValTypeEnum {
    furrate, disfactor;

    public String getValue() {
        return name();
    }
}
