// Stand-in of the host platform: the edit control of a basedata field, with its selection list (F7).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.Pages;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> detailListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        detailListeners.add(listener);
    }

    /** The user opens the selection list of the field (in an entry row, or -1). */
    public void f7(int row) {
        f7(row, null);
    }

    /** The selection list asked for in the way the host names (null for the button). */
    public void f7(int row, String sourceMethod) {
        DynamicProperty p = (DynamicProperty) view.getModel().getProperty(key);
        ListShowParameter list = ShowFormHelper.createShowListForm(p.getRefEntity(), this instanceof MulBasedataEdit);
        list.setLookUp(true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, p, row, list);
        e.setSourceMethod(sourceMethod);
        for (BeforeF7SelectListener listener : f7Listeners) {
            listener.beforeF7Select(e);
        }
        // custom params travel as JSON, as with any shown form
        list.getCustomParams().replaceAll((k, v) -> v == null || v instanceof String || v instanceof Number
                || v instanceof Boolean ? v : JSON.toJSON(v));
        log(e.isCancel() ? "f7 " + key + " cancelled" : "f7 " + key + ": " + Pages.describe(list));
    }

    /** The user asks for the detail of the field's record. */
    public void viewDetail() {
        Object value = view.getModel().getValue(key);
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(this, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : null);
        for (BeforeF7ViewDetailListener listener : detailListeners) {
            listener.beforeF7ViewDetail(e);
        }
        if (!e.isCancel()) {
            log("view detail " + key + ": " + e.getPkId());
        }
    }
}
