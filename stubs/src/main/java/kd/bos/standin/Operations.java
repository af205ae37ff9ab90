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
        if (kind.startsWith("push:")) {
            List<Object> pks = view instanceof kd.bos.mvc.list.ListView ? Convert.pks(view.getSelectedRows())
                    : java.util.Collections.singletonList(view.getModel().getDataEntity().getPkValue());
            String source = view instanceof kd.bos.mvc.list.ListView ? ((kd.bos.mvc.list.ListView) view).getListModel().getEntityId()
                    : view.getModel().getDataEntityType().getName();
            return Convert.push(source, pks, kind.substring("push:".length()), result);
        }
        if (view instanceof kd.bos.mvc.list.ListView && !"refresh".equals(kind) && !"donothing".equals(kind)) {
            return onRows((kd.bos.mvc.list.ListView) view, kind, result);
        }
        DynamicObject data = view.getModel().getDataEntity();
        switch (kind) {
            case "save":
                save(view, data, null, result);
                break;
            case "submit":
                save(view, data, "B", result);
                break;
            case "audit":
                save(view, data, "C", result);
                break;
            case "unaudit":
                save(view, data, "A", result);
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
        return result;
    }

    /** A standard operation of a list acts on each selected record. */
    private static OperationResult onRows(kd.bos.mvc.list.ListView list, String kind, OperationResult result) {
        String entity = list.getListModel().getEntityId();
        String status = "submit".equals(kind) ? "B" : "audit".equals(kind) ? "C" : "unaudit".equals(kind) ? "A" : null;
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

    private static void save(FormView view, DynamicObject data, String status, OperationResult result) {
        if (status != null) {
            view.getFormModel().beginInit();
            view.getModel().setValue("billstatus", status);
            view.getFormModel().endInit();
        }
        result.getSuccessPkIds().add(Store.save(data));
        view.getModel().setDataChanged(false);
    }
}
