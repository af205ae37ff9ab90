package kd.tmc.tm.common.enums;

/**
 * How a settlement is made (the *_setting column of tm_settlement_setting): by receipt and payment
 * bills, by payment bills, or by receipt bills.
 */
public enum SettleSettingEnum {
    REC_PAY_BILL("recpaybill"), PAY_BILL("paybill"), REC_BILL("recbill");

    private final String value;

    SettleSettingEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
