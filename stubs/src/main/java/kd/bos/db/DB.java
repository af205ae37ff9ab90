// Stand-in of the host platform: raw SQL, run on an in-memory SQL database filled from the run's tables;
// ids from the store's counter.
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.standin.RowSet;
import kd.bos.standin.Sql;
import kd.bos.standin.Store;

public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return new RowSet(Sql.query(sql));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new RowSet(Sql.query(sql, params));
    }

    public static long genLongId(String table) {
        return Store.newId();
    }
}
