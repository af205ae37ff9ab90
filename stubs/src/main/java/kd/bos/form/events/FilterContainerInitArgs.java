// Stand-in of the host platform: the filter container's columns when it is set up.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

/**
 * Carries common filter columns; getFilterContainerInitEvent builds a new event from them per
 * call.
 */
public class FilterContainerInitArgs extends EventObject {

    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public kd.bos.form.control.events.FilterContainerInitEvent getFilterContainerInitEvent() {
        return new kd.bos.form.control.events.FilterContainerInitEvent(getSource(), commonFilterColumns);
    }
}
