// Stand-in of the host platform: creates a page's controls, by the class its metadata declares, or by the
// kind of the field of the same key.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;

/**
 * Builds the control for a key, then sets its key and view. A class the metadata declares comes
 * first (short names go through the table, others load as full names), list views add two default
 * keys, and otherwise the property's type and kind pick the editor, or a plain Control.
 */
public final class Controls {

    private static final Map<String, String> CLASSES = new HashMap<>();

    static {
        CLASSES.put("DataGrid", "kd.bos.form.control.grid.DataGrid");
        CLASSES.put("BillList", "kd.bos.list.BillList");
        CLASSES.put("TreeView", "kd.bos.form.control.TreeView");
        CLASSES.put("Tab", "kd.bos.form.container.Tab");
        CLASSES.put("Container", "kd.bos.form.container.Container");
        CLASSES.put("TreeEntryGrid", "kd.bos.form.control.TreeEntryGrid");
        CLASSES.put("EntryGrid", "kd.bos.form.control.EntryGrid");
    }

    private Controls() {
    }

    public static Control create(IFormView view, Meta meta, String key) {
        Control control = createBare(view, meta, key);
        control.setKey(key);
        control.setView(view);
        return control;
    }

    private static Control createBare(IFormView view, Meta meta, String key) {
        IDataModel model = view.getModel();
        String declared = meta.control(key);
        if (declared == null && view instanceof kd.bos.list.IListView) {
            declared = "billlistap".equalsIgnoreCase(key) ? "BillList" : "treeview".equalsIgnoreCase(key) ? "TreeView" : null;
        }
        if (declared != null) {
            String name = CLASSES.getOrDefault(declared, declared);
            try {
                return (Control) Class.forName(name).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("unknown control class " + declared, e);
            }
        }
        DynamicProperty p = (DynamicProperty) model.getProperty(key);
        if (p == null) {
            return new Control();
        }
        if (p instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (p instanceof EntryProp) {
            return new kd.bos.form.control.EntryGrid();
        }
        switch (p.getKind()) {
            case "date":
                return new DateEdit();
            case "basedata":
                return new BasedataEdit();
            case "combo":
                return new ComboEdit();
            case "decimal":
                return new DecimalEdit();
            case "text":
                return new TextEdit();
            default:
                return new FieldEdit();
        }
    }
}
