package kd.tmc.tm.common.enums;

/**
 * How a currency swap exchanges its initial principal (initpriextype): actually, or only notionally.
 */
public enum SwapExchangeType {
    Actual("actual"), Notional("notional");

    private final String value;

    SwapExchangeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
