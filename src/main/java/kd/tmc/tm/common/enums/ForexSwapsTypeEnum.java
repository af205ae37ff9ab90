package kd.tmc.tm.common.enums;

/**
 * The legs of a forex swap: spot-spot, spot-forward, forward-forward.
 */
public enum ForexSwapsTypeEnum {
    SPOTTOSPOT("SpotToSpot"), SPOTTOFWD("SpotToFwd"), FWDTOFWD("FwdToFwd");

    private final String value;

    ForexSwapsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
