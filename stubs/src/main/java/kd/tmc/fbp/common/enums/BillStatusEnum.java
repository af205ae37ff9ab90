// Replacement of the outside shared library kd.tmc.fbp: the statuses of a bill (the same values as the
// trade bill's first three).
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
