// Replacement of the outside shared library kd.tmc.fbp: the base of treasury list plug-ins.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {

    /** The pk of the first selected row, or null. */
    protected Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    protected List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : ((IListView) getView()).getSelectedRows()) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        return ids;
    }

    protected ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The bill form the list opens. */
    protected String getBillFormId() {
        return ((IListView) getView()).getBillFormId();
    }

    /** Whether a double click on a row must not open its bill. */
    protected boolean disableDoubleClick() {
        return false;
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        if (disableDoubleClick()) {
            evt.setCancel(true);
        }
    }
}
