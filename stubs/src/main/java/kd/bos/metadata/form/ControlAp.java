// Stand-in of the host platform: the design-time appearance of a control; createControl gives the
// control's description as the client gets it.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {

    private String id;
    private String key;
    private LocaleString name;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id == null ? key : id);
        control.put("key", key);
        if (name != null) {
            control.put("name", name.getLocaleValue());
        }
        return control;
    }
}
