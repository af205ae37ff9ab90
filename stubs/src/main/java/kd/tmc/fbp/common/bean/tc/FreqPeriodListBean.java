// Replacement of the outside shared library kd.tmc.fbp: the interest periods of a leg, in order, each
// with its start and end day.
package kd.tmc.fbp.common.bean.tc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FreqPeriodListBean {

    private final List<Date[]> periods = new ArrayList<>();

    public void addPeriod(Date start, Date end) {
        periods.add(new Date[]{start, end});
    }

    /** The periods as {start, end}. */
    public List<Date[]> getPeriods() {
        return periods;
    }
}
