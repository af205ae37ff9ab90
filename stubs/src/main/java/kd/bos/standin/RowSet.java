// Stand-in of the host platform: a data set over rows held in memory (query results or SQL results).
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class RowSet implements DataSet {

    private final List<Map<String, Object>> rows;
    private int next;

    public RowSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public RowSet(Iterable<DynamicObject> records) {
        this.rows = new ArrayList<>();
        for (DynamicObject record : records) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (IDataEntityProperty p : record.getDataEntityType().getProperties()) {
                row.put(p.getName(), record.get(p));
            }
            rows.add(row);
        }
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public DataSet copy() {
        return new RowSet(rows);
    }

    @Override
    public void close() {
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new MapRow(rows.get(next++));
    }

    /** A row whose columns are found by name without case. */
    static final class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(field)) {
                    return e.getValue();
                }
            }
            throw new IllegalArgumentException("no column " + field);
        }

        @Override
        public String getString(String field) {
            Object value = get(field);
            return value == null ? null : String.valueOf(value);
        }

        @Override
        public Long getLong(String field) {
            Object value = get(field);
            return value == null ? null : (Long) Values.convert(value, "long");
        }

        @Override
        public Integer getInteger(String field) {
            Object value = get(field);
            return value == null ? null : (Integer) Values.convert(value, "integer");
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Values.toDecimal(get(field));
        }

        @Override
        public Date getDate(String field) {
            return Values.toDate(get(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            Object value = get(field);
            return value == null ? null : Values.toBoolean(value);
        }
    }
}
