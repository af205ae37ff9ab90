// Stand-in of the host platform: a container of controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    /** The controls inside: the keys the metadata's "containers" names for this one (or the edited entity's form). */
    public java.util.List<Control> getItems() {
        java.util.List<Control> items = new java.util.ArrayList<>();
        kd.bos.standin.Meta meta = ((kd.bos.mvc.form.FormView) view).getMeta();
        com.alibaba.fastjson.JSONObject containers = meta.json.getJSONObject("containers");
        if (containers == null && kd.bos.standin.Meta.of(meta.entity()) != null) {
            containers = kd.bos.standin.Meta.of(meta.entity()).json.getJSONObject("containers");
        }
        if (containers != null && containers.getJSONArray(key) != null) {
            for (Object item : containers.getJSONArray(key)) {
                items.add(view.getControl(String.valueOf(item)));
            }
        }
        return items;
    }

    /** Adds controls built at run time (their descriptions); the view records them with what they hold. */
    public void addControls(java.util.List<java.util.Map<String, Object>> controls) {
        java.util.List<String> described = new java.util.ArrayList<>();
        controls.forEach(c -> described.add(describe(c)));
        log("add controls " + key + ": " + String.join(", ", described));
    }

    public void deleteControls(String... keys) {
        log("delete controls " + key + ": " + String.join(", ", keys));
    }

    /** A control's key, its name in quotes, then what it holds in brackets. */
    @SuppressWarnings("unchecked")
    private static String describe(java.util.Map<String, Object> control) {
        StringBuilder b = new StringBuilder(String.valueOf(control.get("key")));
        if (control.get("name") != null) {
            b.append(" \"").append(control.get("name")).append('"');
        }
        Object items = control.get("items");
        if (items instanceof java.util.List && !((java.util.List<?>) items).isEmpty()) {
            java.util.List<String> inner = new java.util.ArrayList<>();
            ((java.util.List<java.util.Map<String, Object>>) items).forEach(c -> inner.add(describe(c)));
            b.append(" [").append(String.join(", ", inner)).append(']');
        }
        return b.toString();
    }

    public void setCollapse(boolean collapse) {
        log("collapse " + key + " = " + collapse);
    }

    public void setCollapseable(boolean collapseable) {
        log("collapseable " + key + " = " + collapseable);
    }
}
