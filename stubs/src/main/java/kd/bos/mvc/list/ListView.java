// Stand-in of the host platform: a list page. It reads the store records of its entity through the list
// plug-ins' filters (and the tree's), keeps the selected rows, and opens bills.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeListModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class ListView extends FormView implements IListView {

    /** The host's id of a tree list's root node. */
    public static final String TREE_ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String BILL_CLOSED = "standin-bill-closed";

    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final TreeListModel treeModel = new TreeListModel(TREE_ROOT);
    private final List<IListColumn> columns = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    // the conditions chosen in the filter panel: the columns' defaults, then those of the last search
    private List<QFilter> panelFilters = new ArrayList<>();

    public ListView(ListShowParameter parameter, Meta meta, FormView parent) {
        super(parameter, meta, parent);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    public IListModel getListModel() {
        return meta::entity;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The host's set-up of the list: its filter container, then the binding and the rows. */
    @Override
    public void bind() {
        List<FilterColumn> filterColumns = new ArrayList<>();
        for (Object name : meta.json.getJSONArray("filters") == null ? new ArrayList<>() : meta.json.getJSONArray("filters")) {
            filterColumns.add(new CommonBaseDataFilterColumn(String.valueOf(name)));
        }
        if (!filterColumns.isEmpty()) {
            FilterContainerInitArgs init = new FilterContainerInitArgs(this, filterColumns);
            each(AbstractListPlugin.class, p -> p.filterContainerInit(init));
            for (FilterColumn column : filterColumns) {
                log("filter " + column.getFieldName() + ": items " + Values.format(((CommonBaseDataFilterColumn) column).getComboItems())
                        + " defaults " + Values.format(column.getDefaultValues()));
                // as in the host, the column's defaults are the panel's first choice (a basedata column's by id):
                // the first load filters on them
                if (!column.getDefaultValues().isEmpty()) {
                    String name = column.getFieldName();
                    name = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) + ".id" : name;
                    panelFilters.add(new QFilter(name, "in", column.getDefaultValues()));
                }
            }
        }
        super.bind();
        if (meta.json.getBooleanValue("tree")) {
            List<String> lines = new ArrayList<>();
            treeModel.getRoot().describe("", lines);
            log("tree: " + String.join(" | ", lines));
        }
        loadRows();
    }

    /** Reads the rows through setFilter, the filter columns' filters and the tree's, and records them. */
    public void loadRows() {
        columns.clear();
        for (Object name : meta.json.getJSONArray("columns") == null ? new ArrayList<>() : meta.json.getJSONArray("columns")) {
            columns.add(new ListColumn(String.valueOf(name)));
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
        each(AbstractListPlugin.class, p -> p.beforeCreateListColumns(columnsArgs));
        List<String> plain = new ArrayList<>();
        columns.stream().filter(c -> !c.isHyperlink()).forEach(c -> plain.add(c.getListFieldKey()));
        if (!plain.isEmpty()) {
            log("list columns without hyperlink: " + String.join(", ", plain));
        }
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().all());
        panelFilters.forEach(f -> filters.add(new QFilter(f.getProperty(), f.getCP(), f.getValue())));
        List<QFilter> custom = new ArrayList<>();
        SetFilterEvent setFilter = new SetFilterEvent(this, null, filters, custom);
        each(AbstractListPlugin.class, p -> p.setFilter(setFilter));
        SetFilterEvent orgFilter = new SetFilterEvent(this, "org.id", new ArrayList<>(), new ArrayList<>());
        each(AbstractListPlugin.class, p -> p.filterColumnSetFilter(orgFilter));
        if (!orgFilter.getQFilters().isEmpty()) {
            // these narrow the org column's own choices, not the rows
            log("filter column org.id choices: " + Values.format(orgFilter.getQFilters()));
        }
        List<QFilter> all = new ArrayList<>(filters);
        all.addAll(custom);
        if (orgFilter.getMainOrgQFilter() != null) {
            all.add(prefixed(orgFilter.getMainOrgQFilter()));
        }
        if (meta.json.getBooleanValue("tree")) {
            List<QFilter> treeFilters = new ArrayList<>();
            BuildTreeListFilterEvent build = new BuildTreeListFilterEvent(this, treeModel.getCurrentNodeId(), treeFilters);
            each(StandardTreeListPlugin.class, p -> p.buildTreeListFilter(build));
            all.addAll(treeFilters);
        }
        log("list filters: " + Values.format(all));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        each(AbstractListPlugin.class, p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        if (setFilter.getOrderBy() != null) {
            log("list order: " + setFilter.getOrderBy());
        }
        provider.setRows(Query.records(meta.entity(), all.toArray(new QFilter[0]), setFilter.getOrderBy() == null ? "id" : setFilter.getOrderBy()));
        rows = provider.getData(0, 100);
        if (providerArgs.getListDataProvider() != null) {
            logColumns();
        }
        List<Object> pks = new ArrayList<>();
        rows.forEach(r -> pks.add(r.containsProperty("billno") && !r.getString("billno").isEmpty()
                ? r.getPkValue() + " " + r.getString("billno") : r.getPkValue()));
        log("list rows: " + Values.format(pks));
    }

    /** The declared columns that are fields, row by row, as a plug-in's data provider gave them. */
    private void logColumns() {
        for (DynamicObject row : rows) {
            List<String> cells = new ArrayList<>();
            for (IListColumn column : columns) {
                if (row.getDataEntityType().getProperty(column.getListFieldKey()) != null) {
                    cells.add(column.getListFieldKey() + "=" + Values.format(row.get(column.getListFieldKey())));
                }
            }
            log("list data " + row.getPkValue() + ": " + String.join(", ", cells));
        }
    }

    /** The main-org filter is on the org; the list's rows are filtered through their "org". */
    private static QFilter prefixed(QFilter orgFilter) {
        return new QFilter("org." + orgFilter.getProperty(), orgFilter.getCP(), orgFilter.getValue());
    }

    /** A search with the conditions chosen in the filter panel: the rows are read again through setFilter. */
    public void search(List<QFilter> chosen) {
        panelFilters = new ArrayList<>(chosen);
        loadRows();
    }

    /** The user ticks rows of the list. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(row(meta.entity(), pk));
        }
    }

    /** A row of an entity's list, with its number (or bill number) and status as the list shows them. */
    public static ListSelectedRow row(String entity, Object pk) {
        ListSelectedRow row = new ListSelectedRow(Values.pk(pk));
        DynamicObject record = Store.load(entity, row.getPrimaryKeyValue());
        if (record != null) {
            String billNo = record.containsProperty("billno") ? record.getString("billno") : null;
            row.setBillNo(billNo);
            row.setNumber(record.containsProperty("number") && !record.getString("number").isEmpty() ? record.getString("number") : billNo);
            row.setBillStatus(record.containsProperty("billstatus") ? record.getString("billstatus") : null);
        }
        return row;
    }

    /** A double click on a row: unless a plug-in cancels it, the row's bill opens. */
    public void doubleClick(Object pk) {
        ListRowClickEvent e = new ListRowClickEvent(this, new ListSelectedRow(Values.pk(pk)));
        each(AbstractListPlugin.class, p -> p.listRowDoubleClick(e));
        if (e.isCancel()) {
            log("double click cancelled");
            return;
        }
        showBill(Values.pk(pk));
    }

    /**
     * A click on a hyperlink cell of the list's row (one row per entry row when the metadata names a
     * "listEntry"): the list plug-ins hear it; unless one cancels, the row's bill opens.
     */
    public void hyperLinkClick(String fieldName, int index) {
        List<ListSelectedRow> shown = new ArrayList<>();
        String entry = meta.json.getString("listEntry");
        for (DynamicObject record : rows) {
            if (entry == null) {
                shown.add(new ListSelectedRow(record.getPkValue()));
                continue;
            }
            for (DynamicObject entryRow : record.getDynamicObjectCollection(entry)) {
                ListSelectedRow row = new ListSelectedRow(record.getPkValue());
                row.setEntryPrimaryKeyValue(entryRow.getPkValue());
                shown.add(row);
            }
        }
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(getControl("billlistap"), fieldName, index, shown.get(index));
        HyperLinkClickArgs args = new HyperLinkClickArgs(e);
        each(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
        if (args.isCancel()) {
            log("hyperlink " + fieldName + " cancelled");
            return;
        }
        showBill(shown.get(index).getPrimaryKeyValue());
    }

    /** Opens a bill of the list (new when pk is null) through beforeShowBill. */
    public void showBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pk);
        bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        bill.setAppId(parameter.getAppId());
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
        each(AbstractListPlugin.class, p -> p.beforeShowBill(e));
        if (e.isCancel()) {
            log("show bill cancelled");
            return;
        }
        // a callback a plug-in gave the bill is kept; otherwise the list hears the bill close
        if (bill.getCloseCallBack() == null) {
            bill.setCloseCallBack(new CloseCallBack("", BILL_CLOSED));
        }
        showForm(bill);
    }

    @Override
    public void closedCallBack(CloseCallBack callBack, Object data) {
        if (BILL_CLOSED.equals(callBack.getActionId())) {
            BillClosedCallBackEvent e = new BillClosedCallBackEvent(this, data);
            each(AbstractListPlugin.class, p -> p.billClosedCallBack(e));
            return;
        }
        super.closedCallBack(callBack, data);
    }
}
