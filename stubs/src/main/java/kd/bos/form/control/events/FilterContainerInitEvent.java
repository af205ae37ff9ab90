// Stand-in of the host platform: the filter container being set up, with its columns by field name.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {

    private final List<FilterColumn> columns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return columns.stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }
}
