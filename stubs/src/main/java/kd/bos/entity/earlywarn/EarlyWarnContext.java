// Stand-in of the host platform: what an early-warning run hands its data source: the scheme and the
// data of its custom condition.
package kd.bos.entity.earlywarn;

import java.util.Map;

public class EarlyWarnContext {

    private final WarnSchedule warnSchedule;
    private final Map<String, Object> customConditionDataMap;

    public EarlyWarnContext(WarnSchedule warnSchedule, Map<String, Object> customConditionDataMap) {
        this.warnSchedule = warnSchedule;
        this.customConditionDataMap = customConditionDataMap;
    }

    public WarnSchedule getWarnSchedule() {
        return warnSchedule;
    }

    public Map<String, Object> getCustomConditionDataMap() {
        return customConditionDataMap;
    }
}
