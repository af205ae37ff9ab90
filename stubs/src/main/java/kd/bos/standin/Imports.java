// Stand-in of the host platform: the host's import of bills. Each row is loaded into a new bill of the
// form (basedata given by {"number": ...}, multi-basedata by a list of numbers), then afterImportData runs
// in the bill plug-ins; unless one throws, the bill is saved. No page is shown and values (the new bill's
// defaults too) change without change events.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public final class Imports {

    private Imports() {
    }

    public static void row(String formId, JSONObject row, int number) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setPageId("import" + number);
        FormView view = new BillView(parameter, Meta.require(formId), null);
        view.getPlugins().addAll(Pages.plugins(view.getMeta(), false));
        view.log("import row " + number + " " + Values.format(row));
        try {
            // a new bill with its defaults, without a page to bind; the defaults, the row's values and
            // the import plug-ins' fill-in change the model without change events
            view.each(p -> p.setView(view));
            view.each(AbstractFormPlugin::initialize);
            Pages.load(view);
            IDataModel model = view.getModel();
            model.beginInit();
            EventObject created = new EventObject(view);
            view.each(p -> p.afterCreateNewData(created));
            for (Map.Entry<String, Object> e : row.entrySet()) {
                DynamicProperty p = (DynamicProperty) model.getProperty(e.getKey());
                if (p == null) {
                    throw new IllegalArgumentException("the form " + formId + " has no field " + e.getKey());
                }
                model.setValue(e.getKey(), value(p, e.getValue()));
            }
            ImportDataEventArgs args = new ImportDataEventArgs(view, row);
            view.each(AbstractBillPlugIn.class, p -> p.afterImportData(args));
            model.endInit();
            Object pk = Store.save(model.getDataEntity());
            view.log("import row " + number + " saved as " + formId + "#" + pk);
        } catch (RuntimeException e) {
            view.log("import row " + number + " refused: " + Runner.describe(e));
        }
    }

    /** A basedata value by its number (or pk); multi-basedata by a list of them. */
    private static Object value(DynamicProperty p, Object value) {
        if (p instanceof MulBasedataProp) {
            List<Object> records = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                records.add(find(p.getRefEntity(), item));
            }
            return records;
        }
        if ("basedata".equals(p.getKind())) {
            return find(p.getRefEntity(), value);
        }
        return value;
    }

    private static DynamicObject find(String entity, Object value) {
        Object number = value instanceof JSONObject ? ((JSONObject) value).get("number") : value;
        if (number instanceof Number) {
            return Store.load(entity, number);
        }
        List<DynamicObject> found = Query.records(entity, new QFilter("number", "=", number).toArray(), null);
        return found.isEmpty() ? null : found.get(0);
    }
}
