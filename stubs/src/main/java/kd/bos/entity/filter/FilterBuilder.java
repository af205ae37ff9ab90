// Stand-in of the host platform: turns a filter condition into query filters on an entity: one filter per
// row, and the rows chained into one (left to right, by each row's logic).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final List<QFilter> filters = new ArrayList<>();
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        filters.clear();
        filter = null;
        if (condition == null) {
            return;
        }
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (entityType.getProperty(row.getFieldName().split("\\.")[0]) == null) {
                throw new IllegalArgumentException("the entity " + entityType.getName() + " has no field " + row.getFieldName());
            }
            filters.add(new QFilter(row.getFieldName(), row.getCompareType(), row.getValue()));
            QFilter one = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            if (filter == null) {
                filter = one;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                filter.or(one);
            } else {
                filter.and(one);
            }
        }
    }

    /** The rows' filters, each on its own (to be met together). */
    public List<QFilter> getQFilters() {
        return filters;
    }

    /** The rows chained into one filter, or null when there are none. */
    public QFilter getQFilter() {
        return filter;
    }
}
