// Stand-in of the host platform: a text column of a data grid.
package kd.bos.form.control.grid.column;

public class TextDataGridColumn extends DataGridColumn {
}
