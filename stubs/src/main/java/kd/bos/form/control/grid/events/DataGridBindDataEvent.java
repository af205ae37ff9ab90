// Stand-in of the host platform: lets listeners give the rows of a data grid.
package kd.bos.form.control.grid.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.grid.DataGridRowBuilder;

public class DataGridBindDataEvent extends EventObject {

    private final DataGridRowBuilder builder = new DataGridRowBuilder();
    private List<Object> data = new ArrayList<>();

    public DataGridBindDataEvent(Object source) {
        super(source);
    }

    public DataGridRowBuilder getDataGridRowBuilder() {
        return builder;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }
}
