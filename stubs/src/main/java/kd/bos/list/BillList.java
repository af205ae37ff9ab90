// Stand-in of the host platform: the grid of a list page.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;
import kd.bos.standin.Values;

public class BillList extends Control {

    // a list embedded in a bill page: its entity and columns come from the metadata's "embeddedLists"
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final ListSelectedRowCollection embeddedSelected = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();
    private Object focusPk;

    /** Whether the list is embedded in a bill page rather than being a list page's grid. */
    public boolean isEmbedded() {
        return !(view instanceof ListView);
    }

    /** The embedded list's spec in the page's metadata (or the metadata of the entity it edits), or null. */
    private JSONObject spec() {
        Meta meta = ((FormView) view).getMeta();
        for (Meta m : new Meta[]{meta, Meta.of(meta.entity())}) {
            JSONObject lists = m == null ? null : m.json.getJSONObject("embeddedLists");
            if (lists != null && lists.containsKey(key)) {
                return lists.getJSONObject(key);
            }
        }
        return null;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    /** The embedded list's records through its set-filter listeners. */
    private List<DynamicObject> query() {
        JSONObject spec = spec();
        if (spec == null) {
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>();
        List<QFilter> custom = new ArrayList<>();
        SetFilterEvent e = new SetFilterEvent(this, null, filters, custom);
        setFilterListeners.forEach(l -> l.setFilter(e));
        filters.addAll(custom);
        return Query.records(spec.getString("entity"), filters.toArray(new QFilter[0]), "id");
    }

    /** The embedded list reads its rows again: its columns through the column listeners, then the rows. */
    private void loadEmbedded() {
        JSONObject spec = spec();
        if (spec == null) {
            return;
        }
        List<IListColumn> columns = new ArrayList<>();
        for (Object name : spec.getJSONArray("columns") == null ? new ArrayList<>() : spec.getJSONArray("columns")) {
            columns.add(new ListColumn(String.valueOf(name)));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        columnsListeners.forEach(l -> l.createListColumns(args));
        List<String> keys = new ArrayList<>();
        columns.forEach(c -> keys.add(c.getListFieldKey()));
        rows = query();
        List<Object> shown = new ArrayList<>();
        rows.forEach(r -> shown.add(r.getPkValue() + (r.containsProperty("billno") && !r.getString("billno").isEmpty() ? " " + r.getString("billno") : "")));
        log("list " + key + " columns " + String.join(", ", keys) + "; rows " + Values.format(shown));
    }

    /** The embedded list's row count through its filters. */
    public int queryBillDataCount() {
        return query().size();
    }

    /** The user ticks rows of the embedded list. */
    public void select(List<Object> pks) {
        embeddedSelected.clear();
        for (Object pk : pks) {
            embeddedSelected.add(new ListSelectedRow(Values.pk(pk)));
            focusPk = Values.pk(pk);
        }
        log("list " + key + " selected " + Values.format(pks));
    }

    /** A click on a hyperlink cell of the embedded list's row: the row gets the focus, the listeners hear it. */
    public void hyperLinkClick(String fieldName, int row) {
        focusPk = rows.get(row).getPkValue();
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(e));
    }

    public Object getFocusRowPkId() {
        return focusPk;
    }

    /** The row with the focus (the one clicked or ticked last). */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusPk == null ? null : new ListSelectedRow(focusPk);
    }

    public void clearSelection() {
        embeddedSelected.clear();
        log("list " + key + " selection cleared");
    }

    private ListView list() {
        return (ListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        if (isEmbedded()) {
            return embeddedSelected;
        }
        return list().getSelectedRows();
    }

    public String getEntityId() {
        return list().getListModel().getEntityId();
    }

    public String getBillFormId() {
        return list().getBillFormId();
    }

    /** The type of the entity the list shows. */
    public kd.bos.entity.MainEntityType getEntityType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(getEntityId());
    }

    public String getEntryEntity() {
        return "";
    }

    public void refresh() {
        if (isEmbedded()) {
            loadEmbedded();
            return;
        }
        log("list " + key + " refreshed");
        list().loadRows();
    }

    public void refreshData() {
        refresh();
    }

    public void changeBillFormId(String billFormId) {
        log("list " + key + " bill form " + billFormId);
    }
}
