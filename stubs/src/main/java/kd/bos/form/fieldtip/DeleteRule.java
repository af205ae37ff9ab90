// Stand-in of the host platform: the fields whose filling removes a field tip.
package kd.bos.form.fieldtip;

import java.util.List;

public class DeleteRule implements java.io.Serializable {

    private List<String> fields;

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
