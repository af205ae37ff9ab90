// Stand-in of the host platform: the raw tables, in an in-memory SQL database (H2) made for each run from
// sql/schema.sql and filled from the run's "tables".
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Sql {

    private static Connection connection;
    private static int runs;

    private Sql() {
    }

    /** A new database for a run: the schema, then the rows of each table. */
    public static synchronized void reset(Map<String, List<Map<String, Object>>> tables) {
        try {
            if (connection != null) {
                connection.close();
            }
            connection = DriverManager.getConnection("jdbc:h2:mem:run" + (++runs));
            try (Statement st = connection.createStatement()) {
                for (String ddl : Meta.resource("sql/schema.sql").split(";")) {
                    if (!ddl.replaceAll("--[^\n]*", "").trim().isEmpty()) {
                        st.execute(ddl);
                    }
                }
            }
            for (Map.Entry<String, List<Map<String, Object>>> table : tables.entrySet()) {
                for (Map<String, Object> row : table.getValue()) {
                    List<String> columns = new ArrayList<>(row.keySet());
                    String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
                    try (PreparedStatement ps = connection.prepareStatement(
                            "INSERT INTO " + table.getKey() + " (" + String.join(",", columns) + ") VALUES (" + marks + ")")) {
                        for (int i = 0; i < columns.size(); i++) {
                            ps.setObject(i + 1, row.get(columns.get(i)));
                        }
                        ps.executeUpdate();
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot set up the run's tables: " + e.getMessage(), e);
        }
    }

    public static synchronized List<Map<String, Object>> query(String sql, Object... params) {
        if (connection == null) {
            reset(new LinkedHashMap<>());
        }
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage(), e);
        }
    }
}
