/*
 * Confirmation dialog built entirely from the "dialogInfo" custom parameter. Each handler turns
 * that JSONObject back into text and parses it into OpConfirmDialogInfo. beforeBindData fills the
 * tip text and hides each of btncancel, btnok and btnclose that is not in the show-button list.
 * The grid listeners attached in initialize add one text column per column entry and one row per
 * data map. Clicking btnok returns the string "ok" to the parent and closes the dialog.
 */
package kd.tmc.tbo.formplugin.common;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.grid.DataGrid;
import kd.bos.form.control.grid.DataGridRow;
import kd.bos.form.control.grid.DataGridRowBuilder;
import kd.bos.form.control.grid.column.DataGridColumn;
import kd.bos.form.control.grid.column.TextDataGridColumn;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsEvent;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsListener;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.tbo.common.model.OpConfirmDialogInfo;

public class OpConfirmDialogFormPlugin extends AbstractFormPlugin implements DataGridBindDataListener, BeforeCreateDataGridColumnsListener {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        getView().returnDataToParent("ok");
        getView().close();
    }

    @Override
    public void initialize() {
        // Both grid listeners are attached here, before the grid creates its columns and binds its
        // rows; without them the grid gets none of the dynamic columns or data.
        DataGrid dataGrid = getControl("datagrid");
        dataGrid.addBindDataListener(this);
        dataGrid.addBeforeCreateDataGridColumnsListener(this);
    }

    public void dataGridBindData(DataGridBindDataEvent e) {
        List<Object> list = new ArrayList<>(8);
        DataGridRowBuilder builder = e.getDataGridRowBuilder();
        JSONObject jsonObject = (JSONObject) getView().getFormShowParameter().getCustomParams().get("dialogInfo");
        OpConfirmDialogInfo opConfirmDialogInfo = JSONObject.parseObject(jsonObject.toJSONString(),OpConfirmDialogInfo.class);
        List<String[]> columns = opConfirmDialogInfo.getColumns();
        List<Map<String,String>> data = opConfirmDialogInfo.getData();
        // Each data map becomes one row, with "rk" holding the zero-based index and "seq" the
        // one-based number. For example, two maps give rows with rk 0 and 1 and seq 1 and 2.
        for (int i = 0; i < data.size(); i++) {
            DataGridRow row = builder.buildRow();
            row.setValue("rk", i);
            row.setValue("seq", i + 1);
            Map<String,String> rowMap = data.get(i);
            for (int j = 0; j < columns.size(); j++) {
                // Element 0 of a column entry is the field key, the same key used when the grid
                // column was created. A key missing from the row map puts null in that cell.
                String key = columns.get(j)[0];
                String value = rowMap.get(key);
                row.setValue(key,value);
            }
            list.add(row.get());
        }
        e.setData(list);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        JSONObject jsonObject = (JSONObject) getView().getFormShowParameter().getCustomParams().get("dialogInfo");
        OpConfirmDialogInfo opConfirmDialogInfo = JSONObject.parseObject(jsonObject.toJSONString(),OpConfirmDialogInfo.class);
        getModel().setValue("tiptext",opConfirmDialogInfo.getTipText());
        // A button stays visible only if its key is in the show-button list, so an empty list
        // hides all three.
        if(!opConfirmDialogInfo.getShowBtnList().contains("btncancel")){
            getView().setVisible(false,"btncancel");
        }
        if(!opConfirmDialogInfo.getShowBtnList().contains("btnok")){
            getView().setVisible(false,"btnok");
        }
        if(!opConfirmDialogInfo.getShowBtnList().contains("btnclose")){
            getView().setVisible(false,"btnclose");
        }
    }

    @Override
    public void beforeCreateDataGridColumns(BeforeCreateDataGridColumnsEvent event) {
        JSONObject jsonObject = (JSONObject) getView().getFormShowParameter().getCustomParams().get("dialogInfo");
        OpConfirmDialogInfo opConfirmDialogInfo = JSONObject.parseObject(jsonObject.toJSONString(),OpConfirmDialogInfo.class);
        List<String[]> columns = opConfirmDialogInfo.getColumns();
        List<DataGridColumn> dataGridColumns = event.getDataGridColumns();
        // Columns are added after any the event already holds, in list order, and element 1 gives
        // each caption.
        for(String[] column:columns){
            TextDataGridColumn dataGridColumn = new TextDataGridColumn();
            dataGridColumn.setKey(column[0]);
            dataGridColumn.setCaption(new LocaleString(column[1]));
            dataGridColumns.add(dataGridColumn);
        }

    }
}
