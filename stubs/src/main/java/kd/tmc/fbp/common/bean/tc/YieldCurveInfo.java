// Replacement of the outside shared library kd.tmc.fbp: a market's yield curve as a price rule uses it,
// with the discount factors asked of it by date.
package kd.tmc.fbp.common.bean.tc;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class YieldCurveInfo {

    private final Map<Date, BigDecimal> dfMap;

    public YieldCurveInfo(Map<Date, BigDecimal> dfMap) {
        this.dfMap = dfMap;
    }

    public Map<Date, BigDecimal> getDfMap() {
        return dfMap;
    }
}
