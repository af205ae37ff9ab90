// Replacement of the outside shared library kd.tmc.fbp: the kind of a forex option, call or put.
package kd.tmc.fbp.common.enums;

public enum OptionsTradeTypeEnum {
    call, put;

    public String getValue() {
        return name();
    }
}
