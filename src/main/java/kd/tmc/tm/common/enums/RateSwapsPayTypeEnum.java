package kd.tmc.tm.common.enums;

/**
 * How a swap leg pays its interest: in stages, at a pay frequency.
 */
public enum RateSwapsPayTypeEnum {
    pay_stages;

    public String getValue() {
        return name();
    }
}
