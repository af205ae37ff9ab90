// Stand-in of the host platform: the grid of a list page.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private ListView list() {
        return (ListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public String getEntityId() {
        return list().getListModel().getEntityId();
    }

    public String getBillFormId() {
        return list().getBillFormId();
    }

    public String getEntryEntity() {
        return "";
    }

    public void refresh() {
        log("list " + key + " refreshed");
        list().loadRows();
    }

    public void changeBillFormId(String billFormId) {
        log("list " + key + " bill form " + billFormId);
    }
}
