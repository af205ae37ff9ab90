// Stand-in of the host platform: a grouping of a data set being set up (the aggregates, then the result).
package kd.bos.algo;

public interface GroupbyDataSet {

    /** The least value of the field in each group, in a column of the field's name. */
    GroupbyDataSet min(String field);

    /** The greatest value of the field in each group, in a column of the field's name. */
    GroupbyDataSet max(String field);

    /** One row per group: the group's fields, then the aggregates. */
    DataSet finish();
}
