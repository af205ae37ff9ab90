// Stand-in of the host platform: a grid whose columns and rows the plug-ins give when the page binds.
package kd.bos.form.control.grid;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.grid.column.DataGridColumn;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsEvent;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsListener;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;
import kd.bos.standin.Values;

public class DataGrid extends Control {

    private final List<DataGridBindDataListener> bindDataListeners = new ArrayList<>();
    private final List<BeforeCreateDataGridColumnsListener> columnsListeners = new ArrayList<>();
    private final List<DataGridColumn> columns = new ArrayList<>();
    private List<Object> rows = new ArrayList<>();

    public void addBindDataListener(DataGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    public void addBeforeCreateDataGridColumnsListener(BeforeCreateDataGridColumnsListener listener) {
        columnsListeners.add(listener);
    }

    public List<DataGridColumn> getColumns() {
        return columns;
    }

    public List<Object> getRows() {
        return rows;
    }

    /** The host's binding: the listeners give the columns, then the rows. */
    public void bind() {
        if (bindDataListeners.isEmpty() && columnsListeners.isEmpty()) {
            return;
        }
        columns.clear();
        BeforeCreateDataGridColumnsEvent columnsEvent = new BeforeCreateDataGridColumnsEvent(this, columns);
        for (BeforeCreateDataGridColumnsListener listener : columnsListeners) {
            listener.beforeCreateDataGridColumns(columnsEvent);
        }
        StringBuilder text = new StringBuilder();
        for (DataGridColumn column : columns) {
            text.append(text.length() == 0 ? "" : ", ").append(column.getKey()).append(" \"")
                    .append(column.getCaption() == null ? "" : column.getCaption().getLocaleValue()).append('"');
        }
        // Unlike the platform grid, which shows its columns and rows on the page, this stub only
        // writes them to its journal: one line for the columns and one per row.
        log("grid " + key + " columns: " + text);
        DataGridBindDataEvent bindEvent = new DataGridBindDataEvent(this);
        for (DataGridBindDataListener listener : bindDataListeners) {
            listener.dataGridBindData(bindEvent);
        }
        rows = bindEvent.getData();
        for (Object row : rows) {
            log("grid " + key + " row: " + Values.format(row));
        }
    }
}
