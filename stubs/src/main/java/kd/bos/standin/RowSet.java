// Stand-in of the host platform: a data set over rows held in memory (query results or SQL results).
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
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

    /**
     * Close does nothing here, because the rows are only held in memory. The platform's DataSet,
     * in contrast, releases the resources behind it when it is closed.
     */
    @Override
    public void close() {
    }

    @Override
    public JoinDataSet join(DataSet other) {
        RowSet right = (RowSet) other;
        return new JoinDataSet() {
            private String leftKey;
            private String rightKey;
            private String[] leftFields;
            private String[] rightFields;

            @Override
            public JoinDataSet on(String leftField, String rightField) {
                leftKey = leftField;
                rightKey = rightField;
                return this;
            }

            @Override
            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                this.leftFields = leftFields;
                this.rightFields = rightFields;
                return this;
            }

            @Override
            public DataSet finish() {
                List<Map<String, Object>> joined = new ArrayList<>();
                for (Map<String, Object> l : rows) {
                    MapRow left = new MapRow(l);
                    for (Map<String, Object> r : right.rows) {
                        MapRow row = new MapRow(r);
                        if (left.get(leftKey) != null && Values.same(left.get(leftKey), row.get(rightKey))) {
                            Map<String, Object> values = new LinkedHashMap<>();
                            for (String f : leftFields) {
                                values.put(f.trim(), left.get(f.trim()));
                            }
                            for (String f : rightFields) {
                                values.put(f.trim(), row.get(f.trim()));
                            }
                            joined.add(values);
                        }
                    }
                }
                return new RowSet(joined);
            }
        };
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<String[]> aggregates = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet min(String field) {
                aggregates.add(new String[]{field, "min"});
                return this;
            }

            @Override
            public GroupbyDataSet max(String field) {
                aggregates.add(new String[]{field, "max"});
                return this;
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public DataSet finish() {
                Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
                for (Map<String, Object> r : rows) {
                    MapRow row = new MapRow(r);
                    List<Object> key = new ArrayList<>();
                    for (String f : fields) {
                        key.add(row.get(f.trim()));
                    }
                    Map<String, Object> group = groups.get(key);
                    boolean first = group == null;
                    if (first) {
                        group = new LinkedHashMap<>();
                        for (String f : fields) {
                            group.put(f.trim(), row.get(f.trim()));
                        }
                        groups.put(key, group);
                    }
                    for (String[] aggregate : aggregates) {
                        Comparable value = (Comparable) row.get(aggregate[0]);
                        Comparable held = (Comparable) group.get(aggregate[0]);
                        boolean min = "min".equals(aggregate[1]);
                        if (first || held == null || value != null && (min ? value.compareTo(held) < 0 : value.compareTo(held) > 0)) {
                            group.put(aggregate[0], first || value != null ? value : held);
                        }
                    }
                }
                return new RowSet(new ArrayList<>(groups.values()));
            }
        };
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        List<Map<String, Object>> sorted = new ArrayList<>(rows);
        Comparator<Map<String, Object>> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Map<String, Object>> one = (a, b) -> {
                Comparable x = (Comparable) new MapRow(a).get(parts[0]);
                Comparable y = (Comparable) new MapRow(b).get(parts[0]);
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
                return desc ? -c : c;
            };
            order = order.thenComparing(one);
        }
        sorted.sort(order);
        return new RowSet(sorted);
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
