// Stand-in of the host platform: plays one step of a scenario on a page, as the user's action reaches the host.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.filter.FilterContainer;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Steps {

    private Steps() {
    }

    public static void play(Runner.Run run, JSONObject step) {
        FormView view = run.root;
        if (step.containsKey("page")) {
            view = Pages.latest(step.getString("page"));
            if (view == null) {
                throw new IllegalStateException("no open page of " + step.getString("page"));
            }
        }
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        if (step.containsKey("set")) {
            set(view, step.getString("set"), step.get("value"), row);
        } else if (step.containsKey("postback")) {
            postBack(view, step.getString("postback"), step.get("value"), row);
        } else if (step.containsKey("click")) {
            clickItem(view, step.getString("click"));
        } else if (step.containsKey("clickControl")) {
            clickControl(view, step.getString("clickControl"));
        } else if (step.containsKey("operate")) {
            OperateOption option = OperateOption.create();
            JSONObject options = step.getJSONObject("options");
            if (options != null) {
                options.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
            }
            view.invokeOperation(step.getString("operate"), option);
        } else if (step.containsKey("closed")) {
            Object data = step.get("data");
            if (step.containsKey("rows")) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                FormShowParameter shown = view.shownFor(step.getString("closed"));
                step.getJSONArray("rows").forEach(pk -> rows.add(listRow(shown, pk)));
                data = rows;
            }
            view.closedCallBack(new CloseCallBack(step.getString("plugin") == null ? "" : step.getString("plugin"), step.getString("closed")), data);
        } else if (step.containsKey("confirm")) {
            view.answerConfirm(step.getString("confirm"), MessageBoxResult.valueOf(step.getString("result")));
        } else if (step.containsKey("list")) {
            // a list embedded in a bill page: tick its rows, or click a hyperlink cell of a row
            kd.bos.list.BillList list = view.getControl(step.getString("list"));
            if (step.containsKey("select")) {
                list.select(step.getJSONArray("select"));
            } else {
                list.hyperLinkClick(step.getString("hyperlink"), row);
            }
        } else if (step.containsKey("select")) {
            ((ListView) view).select(step.getJSONArray("select"));
            view.log("selected " + step.getJSONArray("select"));
        } else if (step.containsKey("open")) {
            ((ListView) view).doubleClick(step.get("open"));
        } else if (step.containsKey("new")) {
            ((ListView) view).showBill(null);
        } else if (step.containsKey("node")) {
            clickNode((ListView) view, step.getString("node"));
        } else if (step.containsKey("filterF7")) {
            filterF7((ListView) view, step.getString("filterF7"), step.getJSONArray("filters"));
        } else if (step.containsKey("search")) {
            FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(view);
            view.each(AbstractListPlugin.class, p -> p.filterContainerSearchClick(args));
            if (step.containsKey("filters")) {
                // the conditions chosen in the filter panel, as [property, compare, value]
                ((ListView) view).search(filters(step.getJSONArray("filters")));
            }
        } else if (step.containsKey("f7")) {
            if (row >= 0) {
                view.getModel().setEntryCurrentRowIndex(entryOf(view, step.getString("f7")), row);
            }
            ((BasedataEdit) view.getControl(step.getString("f7"))).f7(row, step.getString("method"));
        } else if (step.containsKey("f7detail")) {
            ((BasedataEdit) view.getControl(step.getString("f7detail"))).viewDetail();
        } else if (step.containsKey("hyperlink")) {
            hyperlink(view, step.getString("hyperlink"), row);
        } else if (step.containsKey("rowClick")) {
            ((EntryGrid) view.getControl(step.getString("rowClick"))).rowClick(row);
        } else if (step.containsKey("upload")) {
            ((kd.bos.form.control.AttachmentPanel) view.getControl(step.getString("upload")))
                    .upload(step.getString("name"), step.getString("description"), !Boolean.FALSE.equals(step.getBoolean("done")));
        } else if (step.containsKey("removeFile")) {
            ((kd.bos.form.control.AttachmentPanel) view.getControl(step.getString("removeFile"))).remove(step.getString("name"));
        } else if (step.containsKey("deleteRow")) {
            deleteRow(view, step.getString("deleteRow"), row);
        } else if (step.containsKey("chart")) {
            ((kd.bos.form.chart.Chart) view.getControl(step.getString("chart"))).click(step.getString("name"), step.getBigDecimal("value"));
        } else if (step.containsKey("tab")) {
            ((Tab) view.getControl(step.getString("tab"))).select(step.getString("key"));
        } else {
            throw new IllegalArgumentException("unknown step " + step.toJSONString());
        }
    }

    /** The user deletes an entry row: beforeDeleteRow of every plug-in, then the row goes unless one cancels. */
    private static void deleteRow(FormView view, String entry, int row) {
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(
                (kd.bos.entity.property.EntryProp) view.getModel().getProperty(entry));
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.beforeDeleteRow(e);
        }
        if (e.isCancel()) {
            view.log("delete row " + entry + "[" + row + "] cancelled");
            return;
        }
        view.getModel().deleteEntryRow(entry, row);
        view.log("deleted row " + entry + "[" + row + "]");
    }

    /** A row the user picked in a shown list, with its number (or bill number) and status as the list shows them. */
    private static ListSelectedRow listRow(FormShowParameter shown, Object pk) {
        Meta meta = shown instanceof ListShowParameter ? Meta.of(((ListShowParameter) shown).getBillFormId()) : null;
        return meta == null ? new ListSelectedRow(Values.pk(pk)) : ListView.row(meta.entity(), pk);
    }

    /** A hyperlink cell of a list's row, or of an entry grid: its listeners hear the click. */
    private static void hyperlink(FormView view, String field, int row) {
        if (view instanceof ListView) {
            ((ListView) view).hyperLinkClick(field, row);
            return;
        }
        ((EntryGrid) view.getControl(entryOf(view, field))).hyperLinkClick(field, row);
    }

    /**
     * The F7 of a filter-panel column ("org.name"): the list plug-ins hear it with the filters the column's
     * selection list already has (given as [property, compare, value]) and may add filters and params.
     */
    private static void filterF7(ListView list, String field, JSONArray given) {
        List<QFilter> filters = filters(given);
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(list, field, filters);
        list.each(AbstractListPlugin.class, p -> p.filterContainerBeforeF7Select(e));
        Control container = list.getControl("filtercontainerap");
        if (container instanceof FilterContainer) {
            ((FilterContainer) container).beforeF7Select(e);
        }
        list.log("filter f7 " + field + (e.isCancel() ? " cancelled" : ": params " + Values.format(e.getCustomParams())
                + " filters " + Values.format(e.getQfilters())));
    }

    /** Filters given as [property, compare, value]. */
    private static List<QFilter> filters(JSONArray given) {
        List<QFilter> filters = new ArrayList<>();
        for (int i = 0; given != null && i < given.size(); i++) {
            JSONArray f = given.getJSONArray(i);
            filters.add(new QFilter(f.getString(0), f.getString(1), f.get(2)));
        }
        return filters;
    }

    /** A node of a tree list: treeNodeClick, then the rows read again with the node's filter. */
    private static void clickNode(ListView list, String nodeId) {
        String parent = ListView.TREE_ROOT.equals(nodeId) ? null : ListView.TREE_ROOT;
        list.getTreeModel().setCurrentNodeId(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(list, parent, nodeId);
        list.each(StandardTreeListPlugin.class, p -> p.treeNodeClick(e));
        list.loadRows();
    }

    private static void set(FormView view, String key, Object value, int row) {
        if (row >= 0) {
            view.getModel().setEntryCurrentRowIndex(entryOf(view, key), row);
            view.getModel().setValue(key, value, row);
        } else {
            view.getModel().setValue(key, value);
        }
    }

    private static String entryOf(FormView view, String key) {
        String entry = Meta.entryOfFields(view.getModel().getDataEntityType()).get(key.toLowerCase());
        return entry == null ? key : entry;
    }

    /** The raw posted value reaches beforeFieldPostBack; unless cancelled, it is set. */
    private static void postBack(FormView view, String key, Object value, int row) {
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(view.getControl(key), key, value == null ? null : String.valueOf(value), row);
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.beforeFieldPostBack(e);
        }
        if (e.isCancel()) {
            view.log("post back " + key + " cancelled");
            return;
        }
        set(view, key, value, row);
    }

    /** A toolbar item: beforeItemClick and itemClick of every plug-in, then its operation if it names one. */
    private static void clickItem(FormView view, String itemKey) {
        String operation = view.getMeta().json.getJSONObject("items") == null ? null
                : view.getMeta().json.getJSONObject("items").getString(itemKey);
        Control toolbar = view.getControl("toolbarap");
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operation);
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.beforeItemClick(before);
            if (before.isCancel()) {
                view.log("click " + itemKey + " cancelled");
                return;
            }
        }
        ItemClickEvent click = new ItemClickEvent(toolbar, itemKey, operation);
        view.each(p -> p.itemClick(click));
        if (operation != null) {
            view.invokeOperation(operation);
        }
    }

    /** A button: beforeClick then click of the plug-ins that listen to it. */
    private static void clickControl(FormView view, String key) {
        Control control = view.getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : control.getClickListeners()) {
            listener.beforeClick(before);
            if (before.isCancel()) {
                view.log("click " + key + " cancelled");
                return;
            }
        }
        java.util.EventObject click = new java.util.EventObject(control);
        for (ClickListener listener : control.getClickListeners()) {
            listener.click(click);
        }
    }
}
