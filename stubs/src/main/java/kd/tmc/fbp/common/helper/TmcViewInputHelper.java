// Replacement of the outside shared library kd.tmc.fbp: setting values on a page without change events,
// and must-input marks.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Each model write here sits between beginInit and endInit, with endInit in a finally block so a
 * failing setValue still ends init. The view variants then refresh the field or entry.
 * setValWithoutDataChanged instead puts back the changed flag it read before writing, and a
 * negative row means a header field. Must-input marks reach only FieldEdit controls, and
 * checkMustInput stops at the first empty field.
 */
public class TmcViewInputHelper {

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
        view.updateView(key, row);
    }

    /** Sets each field to its value without change events. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, Map<String, Object> values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            setValWithoutPropChgEvt(view, model, value.getKey(), value.getValue());
        }
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(mustInput);
            }
        }
    }

    /** Sets a value without change events and without marking the bill as changed. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        setValWithoutDataChanged(model, key, value, -1);
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        boolean changed = model.getDataChanged();
        model.beginInit();
        try {
            if (row < 0) {
                model.setValue(key, value);
            } else {
                model.setValue(key, value, row);
            }
        } finally {
            model.endInit();
        }
        model.setDataChanged(changed);
    }

    /** Empties the fields without change events. */
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null);
        }
    }

    /** Whether the fields are filled; at the first empty one the view tells the user and marks it. */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean isEntry, String... keys) {
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                IDataEntityProperty p = model.getProperty(key);
                String caption = p == null ? key : p.getDisplayName().getLocaleValue();
                view.showTipNotification(String.format("请填写“%s”。", caption));
                registerMustInput(view, true, key);
                return false;
            }
        }
        return true;
    }

    /** Appends entry rows (field to value; basedata by pk) without change events. */
    public static void batchFillWithoutPropChg(IDataModel model, IFormView view, String entryKey, List<Map<String, Object>> rows, boolean updateView) {
        model.beginInit();
        try {
            for (Map<String, Object> values : rows) {
                int row = model.createNewEntryRow(entryKey);
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    model.setValue(value.getKey(), value.getValue(), row);
                }
            }
        } finally {
            model.endInit();
        }
        if (updateView) {
            view.updateView(entryKey);
        }
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }
}
