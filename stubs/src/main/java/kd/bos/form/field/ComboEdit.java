// Stand-in of the host platform: the edit control of a field.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {

    public void setComboItems(java.util.List<ComboItem> items) {
        log("combo items " + key + " = " + items);
    }
}
