package kd.tmc.tbo.common.enums;

/**
 * The write-off states of a P&L provision bill.
 */
public enum WriteOffStatusEnum {
    WRITEOFF("writeoff"),
    UNWRITEOFF("unwriteoff");

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
