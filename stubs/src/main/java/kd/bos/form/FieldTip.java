// Stand-in of the host platform: a tip shown at a field.
package kd.bos.form;

public class FieldTip implements java.io.Serializable {

    public enum FieldTipsLevel { Info, Warning, Error }

    public enum FieldTipsTypes { others, mustInput }

    private String fieldKey;
    private String tip;
    private boolean success;
    private FieldTipsLevel level = FieldTipsLevel.Info;
    private kd.bos.form.fieldtip.DeleteRule deleteRule;

    public kd.bos.form.fieldtip.DeleteRule getDeleteRule() {
        return deleteRule;
    }

    public void setDeleteRule(kd.bos.form.fieldtip.DeleteRule deleteRule) {
        this.deleteRule = deleteRule;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public FieldTipsLevel getLevel() {
        return level;
    }

    public void setLevel(FieldTipsLevel level) {
        this.level = level;
    }
}
