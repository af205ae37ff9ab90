// Stand-in of the host platform: a column of a list's filter container.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {

    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValues = new ArrayList<>(java.util.Collections.singletonList(defaultValue));
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = new ArrayList<>(java.util.Arrays.asList(defaultValues));
    }
}
