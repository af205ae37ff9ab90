package kd.tmc.tbo.common.enums;

/**
 * The kinds of P&L provision bills.
 */
public enum PlProvisionTypeEnum {
    PROVISION("provision");

    private final String value;

    PlProvisionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
