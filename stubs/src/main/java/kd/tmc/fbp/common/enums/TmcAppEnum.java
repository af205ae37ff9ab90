// Replacement of the outside shared library kd.tmc.fbp: the treasury apps, by their id.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    TM("tm");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
