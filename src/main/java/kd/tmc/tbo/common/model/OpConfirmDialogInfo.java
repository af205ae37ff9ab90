package kd.tmc.tbo.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * What the confirmation dialog tbo_op_confirm_dialog shows: a tip, the grid's columns (key and caption),
 * its rows, and the buttons that stay visible. It travels to the dialog as a custom parameter.
 */
public class OpConfirmDialogInfo implements Serializable {

    private String tipText;
    private List<String[]> columns = new ArrayList<>();
    private List<Map<String, String>> data = new ArrayList<>();
    private List<String> showBtnList = new ArrayList<>(Arrays.asList("btnok", "btncancel"));

    public OpConfirmDialogInfo() {
    }

    public OpConfirmDialogInfo(String tipText, List<String[]> columns, List<Map<String, String>> data) {
        this.tipText = tipText;
        this.columns = columns;
        this.data = data;
    }

    public String getTipText() {
        return tipText;
    }

    public void setTipText(String tipText) {
        this.tipText = tipText;
    }

    public List<String[]> getColumns() {
        return columns;
    }

    public void setColumns(List<String[]> columns) {
        this.columns = columns;
    }

    public List<Map<String, String>> getData() {
        return data;
    }

    public void setData(List<Map<String, String>> data) {
        this.data = data;
    }

    public List<String> getShowBtnList() {
        return showBtnList;
    }

    public void setShowBtnList(List<String> showBtnList) {
        this.showBtnList = showBtnList;
    }
}
