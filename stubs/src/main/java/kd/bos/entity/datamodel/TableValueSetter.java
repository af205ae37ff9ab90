// Stand-in of the host platform: the values of new entry rows, by field, for a batch insert.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> fields = new LinkedHashMap<>();

    /** Appends the values of the field, one per row, after the ones it holds. */
    public void addField(String name, Object... values) {
        List<Object> column = fields.computeIfAbsent(name, k -> new ArrayList<>());
        for (Object value : values) {
            column.add(value);
        }
    }

    /** The fields, each with its values in row order. */
    public Map<String, List<Object>> getFields() {
        return fields;
    }

    /** The number of rows: the longest column. */
    public int getCount() {
        int count = 0;
        for (List<Object> column : fields.values()) {
            count = Math.max(count, column.size());
        }
        return count;
    }
}
