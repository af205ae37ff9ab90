// Stand-in of the host platform: the configuration of a form.
package kd.bos.form;

public class FormConfig implements java.io.Serializable {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
