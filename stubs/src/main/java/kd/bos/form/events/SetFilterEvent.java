// Stand-in of the host platform: the filters of a list before its rows are read.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Carries a list's filters to set-filter listeners; addCustomQFilter appends to the custom list
 * passed in, which must be non-null and modifiable.
 */
public class SetFilterEvent extends EventObject {

    private final List<QFilter> qFilters;
    private final List<QFilter> customQFilters;
    private final String fieldName;
    private QFilter mainOrgQFilter;
    private String orderBy;

    public SetFilterEvent(Object source, String fieldName, List<QFilter> qFilters, List<QFilter> customQFilters) {
        super(source);
        this.fieldName = fieldName;
        this.qFilters = qFilters;
        this.customQFilters = customQFilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }
}
