// Stand-in of the host platform: the condition of an early-warning scheme (its filter condition).
package kd.bos.entity.earlywarn;

import kd.bos.entity.filter.FilterCondition;

public class WarnCondition {

    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
