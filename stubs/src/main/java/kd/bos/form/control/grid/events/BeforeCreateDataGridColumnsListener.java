// Stand-in of the host platform: listens for a data grid's column creation.
package kd.bos.form.control.grid.events;

public interface BeforeCreateDataGridColumnsListener {

    void beforeCreateDataGridColumns(BeforeCreateDataGridColumnsEvent event);
}
