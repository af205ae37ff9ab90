// Stand-in of the host platform: the control tree of a form, from its metadata ("controls" with their
// classes, "containers" with the keys they hold), including the forms it builds on.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.standin.Meta;

public class FormMetadataCache {

    /** A container of the tree, holding its built children. */
    private static final class Node extends Container {
        private final List<Control> items = new ArrayList<>();

        @Override
        public List<Control> getItems() {
            return items;
        }
    }

    /** The root of the form's controls: those no container holds, each with what it holds. */
    public static Container getRootControl(String formId) {
        Map<String, String> classes = new LinkedHashMap<>();
        Map<String, List<String>> containers = new LinkedHashMap<>();
        for (Meta meta = Meta.require(formId); meta != null; meta = next(meta)) {
            JSONObject declared = meta.json.getJSONObject("controls");
            if (declared != null) {
                declared.forEach((k, v) -> classes.putIfAbsent(k, String.valueOf(v)));
            }
            JSONObject held = meta.json.getJSONObject("containers");
            if (held != null) {
                held.forEach((k, v) -> containers.putIfAbsent(k, ((JSONArray) v).toJavaList(String.class)));
            }
        }
        Set<String> inner = new LinkedHashSet<>();
        containers.values().forEach(inner::addAll);
        Node root = new Node();
        Set<String> tops = new LinkedHashSet<>(classes.keySet());
        tops.addAll(containers.keySet());
        for (String key : tops) {
            if (!inner.contains(key)) {
                root.items.add(build(key, classes, containers));
            }
        }
        return root;
    }

    private static Meta next(Meta meta) {
        String base = !meta.entity().equals(meta.id) ? meta.entity() : meta.parent();
        return base == null ? null : Meta.of(base);
    }

    private static Control build(String key, Map<String, String> classes, Map<String, List<String>> containers) {
        Control control;
        if (containers.containsKey(key)) {
            Node node = new Node();
            containers.get(key).forEach(k -> node.items.add(build(k, classes, containers)));
            control = node;
        } else if (classes.containsKey(key) && classes.get(key).contains(".")) {
            try {
                control = (Control) Class.forName(classes.get(key)).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("unknown control class " + classes.get(key), e);
            }
        } else {
            control = new Control();
        }
        control.setKey(key);
        return control;
    }
}
