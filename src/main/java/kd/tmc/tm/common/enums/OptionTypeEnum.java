package kd.tmc.tm.common.enums;

/**
 * When an option may be exercised.
 */
public enum OptionTypeEnum {
    european, american;

    public String getValue() {
        return name();
    }
}
