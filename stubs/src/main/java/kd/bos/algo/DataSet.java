// Stand-in of the host platform: a set of rows read once.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row> {

    boolean isEmpty();

    DataSet copy();

    void close();
}
