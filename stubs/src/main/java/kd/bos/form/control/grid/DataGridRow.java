// Stand-in of the host platform: one row of a data grid.
package kd.bos.form.control.grid;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataGridRow {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public Map<String, Object> get() {
        return values;
    }
}
