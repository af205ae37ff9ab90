// Stand-in of the host platform: a set of rows read once.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row> {

    boolean isEmpty();

    DataSet copy();

    /** An inner join with another set, on equal keys. */
    JoinDataSet join(DataSet other);

    /** The rows grouped by equal values of the fields, in the order the groups first appear. */
    GroupbyDataSet groupBy(String[] fields);

    /** The rows sorted by the fields, each ascending unless followed by " desc". */
    DataSet orderBy(String[] fields);

    void close();
}
