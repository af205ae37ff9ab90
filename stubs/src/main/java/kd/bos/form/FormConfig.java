// Stand-in of the host platform: the configuration of a form.
package kd.bos.form;

public class FormConfig implements java.io.Serializable {

    private String appId;
    private String formId;
    private String entityTypeId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** The entity the form edits (a layout's is the entity it lays out, or the one it was opened for). */
    public String getEntityTypeId() {
        if (entityTypeId != null) {
            return entityTypeId;
        }
        kd.bos.standin.Meta meta = kd.bos.standin.Meta.of(formId);
        return meta == null ? formId : meta.entity();
    }
}
