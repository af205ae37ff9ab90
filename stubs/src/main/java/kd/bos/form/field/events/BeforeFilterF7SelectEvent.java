// Stand-in of the host platform: sent before a basedata column of a list's filter panel shows its selection list.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.CancelEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * Carries filter-column selection filters; a null filter list becomes a new empty one.
 */
public class BeforeFilterF7SelectEvent extends CancelEventArgs {

    private final String fieldName;
    private final List<QFilter> qfilters;
    private final Map<String, Object> customParams = new HashMap<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName, List<QFilter> qfilters) {
        super(source);
        this.fieldName = fieldName;
        this.qfilters = qfilters == null ? new ArrayList<>() : qfilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
