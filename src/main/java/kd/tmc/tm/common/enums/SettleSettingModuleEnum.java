package kd.tmc.tm.common.enums;

/**
 * The module a settlement setting row belongs to (the *_module column of tm_settlement_setting).
 */
public enum SettleSettingModuleEnum {
    OPTIONS("options"), BIZBILL("bizbill"), SWAP_CURRENCY("swapcurrency"), BIZBILL_FORWRATEAGREE("bizbillforwrateagree"),
    BIZBILL_RATESWAP("bizbillrateswap"), BIZBILL_CURRENCYSWAP("bizbillcurrencyswap"), STRUCTDEPOSIT("structdeposit");

    private final String value;

    SettleSettingModuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
