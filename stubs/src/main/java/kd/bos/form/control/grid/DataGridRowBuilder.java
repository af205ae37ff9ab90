// Stand-in of the host platform: builds the rows of a data grid.
package kd.bos.form.control.grid;

public class DataGridRowBuilder {

    public DataGridRow buildRow() {
        return new DataGridRow();
    }
}
