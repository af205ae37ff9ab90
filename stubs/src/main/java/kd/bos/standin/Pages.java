// Stand-in of the host platform: opens pages in the host's order and keeps the open ones.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Pages {

    private static final List<FormView> OPEN = new ArrayList<>();
    private static int nextPage = 1;
    private static JSONObject newData;

    private Pages() {
    }

    public static synchronized void reset() {
        OPEN.clear();
        nextPage = 1;
        newData = null;
    }

    /** The header values the next new bill opens with, as the host shows a bill a conversion built (push and show). */
    public static synchronized void fillNextNew(JSONObject values) {
        newData = values;
    }

    /**
     * Opens a page: preOpenForm, then the view with its plug-ins; setView, initialize, the record loaded
     * (an opened bill), registerListener, afterCreateNewData or afterLoadData, beforeBindData, afterBindData.
     */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        boolean list = parameter instanceof ListShowParameter;
        Meta meta = list && Meta.of(parameter.getFormId()) == null
                ? Meta.require(((ListShowParameter) parameter).getBillFormId()) : Meta.require(parameter.getFormId());
        List<AbstractFormPlugin> plugins = plugins(meta, list);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(pre);
            if (pre.isCancel()) {
                Journal.log(parameter.getFormId(), "open cancelled" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
                return null;
            }
        }
        if (!list && !meta.id.equals(parameter.getFormId())) {
            // the layout preOpenForm chose shows the record of the entity first shown (a layout may serve two)
            String entity = meta.entity();
            meta = Meta.require(parameter.getFormId()).over(entity);
            parameter.getFormConfig().setEntityTypeId(entity);
            plugins = plugins(meta, false);
        }
        parameter.setPageId("page" + nextPage++);
        FormView view = list ? new ListView((ListShowParameter) parameter, meta, parent) : new BillView(parameter, meta, parent);
        view.getPlugins().addAll(plugins);
        OPEN.add(view);
        view.log("open " + describe(parameter));
        view.each(p -> p.setView(view));
        try {
            view.each(AbstractFormPlugin::initialize);
            kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(view);
            view.each(p -> p.loadCustomControlMetas(metas));
            if (!metas.getItems().isEmpty()) {
                view.log("custom controls: " + Values.format(metas.getItems()));
            }
            boolean loaded = !list && load(view);
            EventObject e = new EventObject(view);
            view.each(p -> p.registerListener(e));
            if (loaded) {
                view.each(p -> p.afterLoadData(e));
            } else {
                view.each(p -> p.afterCreateNewData(e));
            }
            view.bind();
        } catch (RuntimeException ex) {
            // as in the host, the error is shown and the page stays open
            view.log("exception " + Runner.describe(ex));
        }
        return view;
    }

    static List<AbstractFormPlugin> plugins(Meta meta, boolean list) {
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String name : list ? meta.listPlugins() : meta.plugins()) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(name).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        return plugins;
    }

    /** Loads the record of an opened bill into the model, or fills a new one's defaults. */
    static boolean load(FormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        Object pk = parameter instanceof BaseShowParameter ? Values.pk(((BaseShowParameter) parameter).getPkId()) : null;
        // a bill shown by its pk opens that record, unless shown as new (its status, or its bill status, ADDNEW)
        kd.bos.bill.BillOperationStatus billStatus = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getBillStatus() : null;
        if (!Values.isEmptyPk(pk) && (parameter.getStatus() != OperationStatus.ADDNEW
                || billStatus != null && billStatus != kd.bos.bill.BillOperationStatus.ADDNEW)) {
            DynamicObject record = Store.loadAs(view.getModel().getDataEntityType(), pk);
            if (record != null) {
                view.getFormModel().setDataEntity(record);
                return true;
            }
            view.log("no record " + view.getEntityId() + "#" + pk);
        }
        DynamicObject data = new DynamicObject(view.getModel().getDataEntityType());
        JSONObject fields = view.getMeta().json.getJSONObject("fields");
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            Object spec = fields == null ? null : fields.get(p.getName());
            if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("default")) {
                // "@org" is the user's current org, as the host defaults a bill's main org; "@today" today's date
                Object value = ((JSONObject) spec).get("default");
                data.set(p, "@org".equals(value) ? kd.bos.context.RequestContext.get().getOrgId() : "@today".equals(value) ? Clock.today() : value);
            } else if ("billstatus".equals(p.getName()) && "combo".equals(((DynamicProperty) p).getKind())) {
                data.set(p, "A");
            }
        }
        // a new bill starts with the entries' default rows ("newRows": entry to count)
        JSONObject newRows = view.getMeta().json.getJSONObject("newRows");
        if (newRows != null) {
            newRows.forEach((entry, count) -> {
                for (int i = 0; i < ((Number) count).intValue(); i++) {
                    data.getDynamicObjectCollection(entry).addNew();
                }
            });
        }
        if (newData != null) {
            newData.forEach(data::set);
            newData = null;
        }
        view.getFormModel().setDataEntity(data);
        return false;
    }

    /** Reads the page's record again from the store, and binds it. */
    public static void reload(FormView view) {
        if (view instanceof ListView) {
            ((ListView) view).loadRows();
        } else if (load(view)) {
            view.bind();
        }
    }

    public static synchronized FormView find(String pageId) {
        for (FormView view : OPEN) {
            if (view.getPageId().equals(pageId)) {
                return view;
            }
        }
        return null;
    }

    /** The most recently opened page of a form that is still open. */
    public static synchronized FormView latest(String formId) {
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            if (OPEN.get(i).getFormShowParameter().getFormId().equals(formId)) {
                return OPEN.get(i);
            }
        }
        return null;
    }

    public static synchronized void remove(FormView view) {
        OPEN.remove(view);
    }

    /** Plain text of what is shown: form id, style, status, pk, caption, params and callback. */
    public static String describe(FormShowParameter p) {
        StringBuilder b = new StringBuilder(p instanceof ListShowParameter ? "list " + ((ListShowParameter) p).getBillFormId() : p.getFormId());
        b.append(" (").append(p.getOpenStyle().getShowType());
        if (p.getOpenStyle().getTargetKey() != null) {
            b.append(" in ").append(p.getOpenStyle().getTargetKey());
        }
        if (!(p instanceof ListShowParameter)) {
            b.append(", ").append(p.getStatus());
        }
        if (p instanceof BaseShowParameter && ((BaseShowParameter) p).getPkId() != null) {
            b.append(", pk ").append(((BaseShowParameter) p).getPkId());
        }
        if (p instanceof BaseShowParameter && ((BaseShowParameter) p).getBillStatus() != null) {
            b.append(", bill status ").append(((BaseShowParameter) p).getBillStatus());
        }
        b.append(')');
        if (p.getCaption() != null) {
            b.append(" caption \"").append(p.getCaption()).append('"');
        }
        if (!p.getCustomParams().isEmpty()) {
            b.append(" params ").append(Values.format(p.getCustomParams()));
        }
        if (p instanceof ListShowParameter && !((ListShowParameter) p).getListFilterParameter().all().isEmpty()) {
            b.append(" filters ").append(Values.format(((ListShowParameter) p).getListFilterParameter().all()));
        }
        if (p instanceof ListShowParameter && !((ListShowParameter) p).getTreeFilterParameter().all().isEmpty()) {
            b.append(" tree filters ").append(Values.format(((ListShowParameter) p).getTreeFilterParameter().all()));
        }
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getSelectedRows() != null && !((ListShowParameter) p).getSelectedRows().isEmpty()) {
            b.append(" selected ").append(Values.format(((ListShowParameter) p).getSelectedRows()));
        }
        if (p.getCloseCallBack() != null && !p.getCloseCallBack().getClassName().isEmpty()) {
            b.append(" callback ").append(p.getCloseCallBack());
        }
        return b.toString();
    }
}
