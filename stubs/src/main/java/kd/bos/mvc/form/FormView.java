// Stand-in of the host platform: a page with its model, plug-ins and controls. It opens in the host's
// order, dispatches events to every plug-in, and records what the plug-ins tell it in the journal.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.grid.DataGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.standin.Controls;
import kd.bos.standin.Journal;
import kd.bos.standin.Meta;
import kd.bos.standin.Operations;
import kd.bos.standin.PageCache;
import kd.bos.standin.Pages;
import kd.bos.standin.Values;

public class FormView implements IFormView, AbstractFormDataModel.Listener {

    protected final FormShowParameter parameter;
    protected final Meta meta;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, ConfirmCallBackListener> confirms = new HashMap<>();
    private final Map<String, FormShowParameter> shownByAction = new HashMap<>();
    private final FormView parent;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter, Meta meta, FormView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        this.model = new AbstractFormDataModel(meta.type(), this);
    }

    public Meta getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Records a line under this page. */
    public void log(String text) {
        Journal.log(parameter.getFormId(), text);
    }

    /** Sends an event to every plug-in of the page, in order. */
    public void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Sends an event to the plug-ins of the page that are of the given kind, in order. */
    public <T> void each(Class<T> kind, Consumer<T> event) {
        each(p -> {
            if (kind.isInstance(p)) {
                event.accept(kind.cast(p));
            }
        });
    }

    @Override
    public void valueSet(String text) {
        log(text);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        each(p -> p.propertyChanged(args));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs args) {
        each(p -> p.afterAddRow(args));
    }

    /** The host's binding of the page: the events that end the opening, then the grids. */
    public void bind() {
        EventObject e = new EventObject(this);
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof DataGrid) {
                ((DataGrid) control).bind();
            } else if (control instanceof kd.bos.list.BillList && ((kd.bos.list.BillList) control).isEmbedded()) {
                ((kd.bos.list.BillList) control).refresh();
            }
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public AbstractFormDataModel getFormModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key.toLowerCase());
        if (control == null) {
            control = Controls.create(this, meta, key);
            controls.put(key.toLowerCase(), control);
        }
        return (T) control;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /**
     * Only the page cache is served here; any other service type gives null, while the platform's
     * view also supplies other services, such as its client proxy.
     */
    @Override
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? type.cast(pageCache) : null;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.entity();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Pages.find(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Pages.find(pageId);
    }

    /**
     * This method and the other notification and show methods below only record the text in the
     * journal under this page, while the platform displays it to the user on the client.
     */
    @Override
    public void showErrorNotification(String message) {
        log("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        log("tip: " + message);
    }

    /**
     * The duration is ignored, as nothing is displayed.
     */
    @Override
    public void showTipNotification(String message, Integer milliseconds) {
        log("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        log("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer milliseconds) {
        log("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        log("message: " + message);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        log("field tip " + tip.getFieldKey() + " (" + tip.getLevel() + "): " + tip.getTip());
    }

    @Override
    public void showForm(FormShowParameter shown) {
        shown.setParentPageId(getPageId());
        if (shown.getCloseCallBack() != null) {
            shownByAction.put(shown.getCloseCallBack().getActionId(), shown);
        }
        // custom params travel as JSON, as in the host: objects and lists arrive as JSONObject and
        // JSONArray, texts, numbers and booleans as they are
        Map<String, Object> params = new LinkedHashMap<>();
        shown.getCustomParams().forEach((k, v) -> params.put(k, v == null || v instanceof String || v instanceof Number
                || v instanceof Boolean ? v : JSON.toJSON(v)));
        shown.setCustomParams(params);
        // A form whose metadata is unknown is only journaled and never opens, while the platform
        // opens the form that was asked for.
        log("show form " + Pages.describe(shown));
        // a list shown as the host's list form (bos_list) opens by its bill form
        if (Meta.of(shown.getFormId()) != null || "bos_list".equals(shown.getFormId())
                && Meta.of(((kd.bos.list.ListShowParameter) shown).getBillFormId()) != null) {
            Pages.open(shown, this);
        }
    }

    /**
     * No dialog opens here: the listener is kept under its callback id and the prompt is journaled
     * until answerConfirm plays the user's answer, and the confirm types are ignored.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirms.put(listener.getCallBackId(), listener);
        log("confirm " + listener.getCallBackId() + " (" + options + "): " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    /** The user answers a confirmation: the plug-in that asked hears it. */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.remove(callBackId);
        String className = listener == null ? null : listener.getClassName();
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
        each(p -> {
            if (className == null || p.getClass().getName().equals(className)) {
                p.confirmCallBack(e);
            }
        });
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        log("return to parent: " + Values.format(data));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        log("closed");
        Pages.remove(this);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.closedCallBack(callBack, returnData);
        }
    }

    /** The form shown last with a close callback of the action, or null. */
    public FormShowParameter shownFor(String actionId) {
        return shownByAction.get(actionId);
    }

    /** A child page closed: the plug-in named in its callback (all plug-ins if none is) hears it. */
    public void closedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        boolean named = false;
        for (AbstractFormPlugin p : plugins) {
            named |= p.getClass().getName().equals(callBack.getClassName());
        }
        boolean any = !named;
        each(p -> {
            if (any || p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(e);
            }
        });
    }

    /**
     * Visibility and enabling are only journaled and no control's state changes, while the
     * platform updates the page on the client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        log("visible " + visible + ": " + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        log("enable " + enable + ": " + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        log("enable " + enable + " row " + row + ": " + String.join(", ", keys));
    }

    /** The rows an operation acts on: none on a form, the selected rows on a list. */
    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String kind = meta.operation(operateKey);
        if (kind == null) {
            log("operation " + operateKey + ": not declared on this form");
            OperationResult none = new OperationResult();
            none.setSuccess(false);
            return none;
        }
        // as in the host, the operations on the records are entity operations; refresh and close act on the page
        FormOperate operate = "refresh".equals(kind) || "close".equals(kind) ? new FormOperate(operateKey, kind, option, this)
                : new kd.bos.form.operate.EntityOperate(operateKey, kind, option, this);
        ListSelectedRowCollection selected = getSelectedRows();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                log("operation " + operateKey + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
                OperationResult cancelled = new OperationResult();
                cancelled.setSuccess(false);
                return cancelled;
            }
        }
        OperationResult result = Operations.run(this, operate);
        log("operation " + operateKey + (option.getVariables().isEmpty() ? "" : " " + option) + ": " + result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result, selected);
        each(p -> p.afterDoOperation(after));
        return result;
    }

    /**
     * The body is empty here, while the platform's view pushes the model's data to the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * The key is only journaled and nothing is sent to the client.
     */
    @Override
    public void updateView(String key) {
        log("update view: " + key);
    }

    @Override
    public void updateView(String key, int row) {
        log("update view: " + key + "[" + row + "]");
    }
}
