// Stand-in of the host platform: the configuration of a form.
package kd.bos.form;

public class FormConfig implements java.io.Serializable {

    private String appId;
    private String formId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The entity the form edits (a layout's is the entity it lays out). */
    public String getEntityTypeId() {
        kd.bos.standin.Meta meta = kd.bos.standin.Meta.of(formId);
        return meta == null ? formId : meta.entity();
    }
}
