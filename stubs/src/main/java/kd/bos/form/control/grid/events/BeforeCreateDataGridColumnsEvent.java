// Stand-in of the host platform: lets listeners add the columns of a data grid.
package kd.bos.form.control.grid.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.grid.column.DataGridColumn;

public class BeforeCreateDataGridColumnsEvent extends EventObject {

    private final List<DataGridColumn> columns;

    public BeforeCreateDataGridColumnsEvent(Object source, List<DataGridColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public List<DataGridColumn> getDataGridColumns() {
        return columns;
    }
}
