// Stand-in of the host platform: listens for a data grid's data binding.
package kd.bos.form.control.grid.events;

public interface DataGridBindDataListener {

    void dataGridBindData(DataGridBindDataEvent event);
}
