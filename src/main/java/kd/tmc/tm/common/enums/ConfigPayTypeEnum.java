package kd.tmc.tm.common.enums;

/**
 * When a swap leg's rate is set or its interest paid relative to its period: in advance (forward).
 */
public enum ConfigPayTypeEnum {
    forward;

    public String getValue() {
        return name();
    }
}
