// Stand-in of the host platform: the standard operations (save, submit, audit, unaudit, delete, refresh,
// close, donothing) run on the page's record, and push (a conversion, see Convert).
package kd.bos.standin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.form.FormView;

public final class Operations {

    private Operations() {
    }

    public static OperationResult run(FormView view, AbstractOperate operate) {
        OperationResult result = new OperationResult();
        String kind = operate.getKind();
        boolean list = view instanceof kd.bos.mvc.list.ListView;
        String entity = list ? ((kd.bos.mvc.list.ListView) view).getListModel().getEntityId() : view.getModel().getDataEntityType().getName();
        if (kind.startsWith("push:")) {
            List<Object> pks = list ? Convert.pks(view.getSelectedRows())
                    : java.util.Collections.singletonList(view.getModel().getDataEntity().getPkValue());
            return Convert.push(entity, pks, kind.substring("push:".length()), operate.getOption(), result);
        }
        if (kind.startsWith("class:")) {
            // the project's own server side of the operation: on the list's selected records, or the page's record
            List<DynamicObject> records = new java.util.ArrayList<>();
            if (list) {
                Convert.pks(view.getSelectedRows()).forEach(pk -> records.add(Store.load(entity, pk)));
            } else {
                records.add(view.getModel().getDataEntity());
            }
            return service(kind, records.toArray(new DynamicObject[0]), operate.getOption());
        }
        if (list && !"refresh".equals(kind) && !"donothing".equals(kind)) {
            return onRows((kd.bos.mvc.list.ListView) view, kind, result);
        }
        DynamicObject data = view.getModel().getDataEntity();
        switch (kind) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
                save(view, data, statusOf(kind), result);
                break;
            case "delete":
                Store.delete(data.getDataEntityType().getName(), data.getPkValue());
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            case "refresh":
                Pages.reload(view);
                break;
            case "close":
                view.close();
                break;
            case "donothing":
                break;
            default:
                throw new IllegalStateException("operation kind " + kind + " is not run by the stand-in");
        }
        opPlugins(view, operate, data, result);
        return result;
    }

    /**
     * The project's own server plug-ins of a form's operation, after its standard work ("opPlugins":
     * operation key to class names, each run as a "class:" service on the page's record with the option).
     */
    private static void opPlugins(FormView view, AbstractOperate operate, DynamicObject data, OperationResult result) {
        com.alibaba.fastjson.JSONObject plugins = view.getMeta().json.getJSONObject("opPlugins");
        com.alibaba.fastjson.JSONArray names = plugins == null ? null : plugins.getJSONArray(operate.getOperateKey());
        for (int i = 0; names != null && i < names.size() && result.isSuccess(); i++) {
            OperationResult done = service("class:" + names.getString(i), new DynamicObject[]{data}, operate.getOption());
            if (!done.isSuccess()) {
                result.setSuccess(false);
                result.setMessage(done.getMessage());
            }
        }
    }

    /**
     * An operation run on records without a page (OperationServiceHelper): its kind as the entity's metadata
     * declares it; save, delete and the project's own server sides.
     */
    public static OperationResult execute(String entity, String key, DynamicObject[] records, kd.bos.dataentity.OperateOption option) {
        Meta meta = Meta.of(entity);
        String kind = meta == null ? null : meta.operation(key);
        OperationResult result = new OperationResult();
        if (kind == null) {
            result.setSuccess(false);
            result.setMessage("operation " + key + " is not declared on " + entity);
        } else if (kind.startsWith("class:")) {
            result = service(kind, records, option);
        } else if ("delete".equals(kind) || "save".equals(kind)) {
            for (DynamicObject record : records) {
                if ("delete".equals(kind)) {
                    Store.delete(entity, record.getPkValue());
                } else {
                    Store.save(record);
                }
                result.getSuccessPkIds().add(record.getPkValue());
            }
        } else {
            throw new IllegalStateException("operation kind " + kind + " is not run without a page by the stand-in");
        }
        Journal.log(entity, "operation " + key + (option.getVariables().isEmpty() ? "" : " " + option) + " on " + records.length + " record(s): " + result);
        return result;
    }

    /**
     * The project's own server side of an operation ("class:<name>"): a class with a public no-argument
     * constructor that takes the records and the option and answers the result.
     */
    @SuppressWarnings("unchecked")
    private static OperationResult service(String kind, DynamicObject[] records, kd.bos.dataentity.OperateOption option) {
        String name = kind.substring("class:".length());
        try {
            return ((java.util.function.BiFunction<DynamicObject[], kd.bos.dataentity.OperateOption, OperationResult>)
                    Class.forName(name).newInstance()).apply(records, option);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create operation service " + name, e);
        }
    }

    /** A standard operation of a list acts on each selected record. */
    private static OperationResult onRows(kd.bos.mvc.list.ListView list, String kind, OperationResult result) {
        String entity = list.getListModel().getEntityId();
        String status = statusOf(kind);
        for (kd.bos.entity.datamodel.ListSelectedRow row : list.getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            if ("delete".equals(kind)) {
                Store.delete(entity, pk);
            } else if (status != null || "save".equals(kind)) {
                DynamicObject record = Store.load(entity, pk);
                if (record == null) {
                    continue;
                }
                if (status != null) {
                    record.set("billstatus", status);
                }
                Store.save(record);
            } else {
                throw new IllegalStateException("operation kind " + kind + " is not run on a list by the stand-in");
            }
            result.getSuccessPkIds().add(pk);
        }
        list.loadRows();
        return result;
    }

    /** The bill status an operation leaves: submitted B, audited C, unaudited A; none for the others. */
    private static String statusOf(String kind) {
        return "submit".equals(kind) ? "B" : "audit".equals(kind) ? "C" : "unaudit".equals(kind) ? "A" : null;
    }

    private static void save(FormView view, DynamicObject data, String status, OperationResult result) {
        if (status != null) {
            view.getFormModel().beginInit();
            view.getModel().setValue("billstatus", status);
            view.getFormModel().endInit();
        }
        result.getSuccessPkIds().add(Store.save(data));
        view.getModel().setDataChanged(false);
        // the saved record matches the store: no property counts as changed any more
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            data.getDataEntityState().setBizChanged(p.getOrdinal(), false);
        }
    }
}
