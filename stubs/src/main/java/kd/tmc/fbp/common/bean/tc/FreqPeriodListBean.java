// Replacement of the outside shared library kd.tmc.fbp: the interest periods of a leg, in order, each
// with its start and end day.
package kd.tmc.fbp.common.bean.tc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fbp.common.enums.PayFrequeEnum;

public class FreqPeriodListBean {

    private final List<Date[]> periods = new ArrayList<>();
    private PayFrequeEnum freqEnum;

    /** The leg's pay frequency, or null when it pays once. */
    public PayFrequeEnum getFreqEnum() {
        return freqEnum;
    }

    public void setFreqEnum(PayFrequeEnum freqEnum) {
        this.freqEnum = freqEnum;
    }

    public void addPeriod(Date start, Date end) {
        periods.add(new Date[]{start, end});
    }

    /** The periods as {start, end}. */
    public List<Date[]> getPeriods() {
        return periods;
    }
}
