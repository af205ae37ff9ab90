// Stand-in of the host platform: a scheduled early-warning scheme, with its condition.
package kd.bos.entity.earlywarn;

public class WarnSchedule {

    private final WarnCondition warnCondition = new WarnCondition();

    public WarnCondition getWarnCondition() {
        return warnCondition;
    }
}
