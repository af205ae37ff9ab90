package kd.tmc.tm.common.enums;

/**
 * Whether the P&L of a business bill is confirmed: not applicable, awaiting confirmation, or confirmed.
 */
public enum PlConfirmStatusEnum {
    None("none", "不适用"), ToBeConfirmed("tobeconfirmed", "待确认"), Confirmed("confirmed", "已确认");

    private final String value;
    private final String name;

    PlConfirmStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
