package kd.tmc.tm.common.enums;

/**
 * The operation a settlement setting row is for (the *_op column of tm_settlement_setting).
 */
public enum SettleSettingOpEnum {
    OPTION_FEE_SETTLE("optionfeesettle"), EXPIRE_DEY("expiredey"), BE_DEY("bedey"), EXERCISE("exercise"), PL("pl"),
    BUY_SETTLE("buysettle"), INTEREST_PAY("interestpay"), CAPITAL_PAY("capitalpay"), INTEREST_CAPITAL_REC("interestcapitalrec");

    private final String value;

    SettleSettingOpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
