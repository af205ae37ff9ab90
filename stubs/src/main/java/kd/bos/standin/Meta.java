// Stand-in of the host platform: form metadata read from metadata/<id>.json on the classpath
// (entity, parent, plug-ins, fields, entries, controls, operations).
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {

    private static final Map<String, Meta> CACHE = new HashMap<>();
    private static final Meta NONE = new Meta("", new JSONObject());

    public final String id;
    public final JSONObject json;
    private MainEntityType type;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    /** The metadata of a form or entity, or null when none is on the classpath. */
    public static synchronized Meta of(String id) {
        if (id == null) {
            return null;
        }
        Meta meta = CACHE.get(id);
        if (meta == null) {
            meta = NONE;
            String text = resource("metadata/" + id + ".json");
            if (text != null) {
                meta = new Meta(id, JSON.parseObject(text));
            }
            CACHE.put(id, meta);
        }
        return meta == NONE ? null : meta;
    }

    public static Meta require(String id) {
        Meta meta = of(id);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + id);
        }
        return meta;
    }

    /** A text resource of the classpath, or null when there is none. */
    static String resource(String path) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    /** The entity whose records the form edits. */
    public String entity() {
        return json.getString("entity") != null ? json.getString("entity") : id;
    }

    /** This form laid over the records of another entity (one layout serving two entities). */
    public Meta over(String entity) {
        if (entity.equals(entity())) {
            return this;
        }
        JSONObject copy = (JSONObject) json.clone();
        copy.put("entity", entity);
        return new Meta(id, copy);
    }

    /** The entity whose records this one shares, or null. */
    public String parent() {
        return json.getString("parent");
    }

    /** The form this one builds on: the entity it edits when that is another one, else its parent, or null. */
    private String base() {
        return !entity().equals(id) ? entity() : parent();
    }

    /** The entity of the store table that holds this entity's records (the root of its parents). */
    public static String table(String entity) {
        String current = entity;
        for (int i = 0; i < 10; i++) {
            Meta meta = of(current);
            if (meta == null) {
                return current;
            }
            String next = meta.base();
            if (next == null) {
                return current;
            }
            current = next;
        }
        return current;
    }

    public List<String> plugins() {
        return strings("plugins");
    }

    public List<String> listPlugins() {
        return strings("listPlugins");
    }

    private List<String> strings(String key) {
        return json.containsKey(key) ? json.getJSONArray(key).toJavaList(String.class) : Collections.<String>emptyList();
    }

    /** The kind of an operation ("save", "push:tm_x", a class name, ...), or null when the form has none. */
    public String operation(String key) {
        JSONObject ops = json.getJSONObject("operations");
        return ops == null ? null : ops.getString(key);
    }

    /** The class (simple name) of a declared control (here or in the forms this one builds on), or null. */
    public String control(String key) {
        JSONObject controls = json.getJSONObject("controls");
        if (controls != null && controls.containsKey(key)) {
            return controls.getString(key);
        }
        Meta baseMeta = base() == null ? null : of(base());
        return baseMeta == null ? null : baseMeta.control(key);
    }

    public String caption() {
        return json.getString("caption");
    }

    public synchronized MainEntityType type() {
        if (type == null) {
            type = new BillEntityType(entity());
            type.setDisplayName(new LocaleString(caption() == null ? entity() : caption()));
            addBase(type);
            addFields(type, json);
        }
        return type;
    }

    /** The type of any entity: its metadata's, or a bare one holding only the implicit fields. */
    public static DynamicObjectType typeOf(String entity) {
        Meta meta = of(entity);
        if (meta != null) {
            return meta.type();
        }
        MainEntityType bare = new MainEntityType(entity);
        addImplicit(bare);
        return bare;
    }

    private void addBase(MainEntityType target) {
        Meta baseMeta = base() == null ? null : of(base());
        if (baseMeta == null) {
            if (!json.getBooleanValue("dynamic")) {
                addImplicit(target);
            }
            return;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : baseMeta.type().getProperties()) {
            target.addProperty(copy((DynamicProperty) p));
        }
    }

    public static DynamicProperty copy(DynamicProperty p) {
        DynamicProperty c;
        if (p instanceof MulBasedataProp) {
            c = new MulBasedataProp(p.getName(), p.getRefEntity());
        } else if (p instanceof EntryProp) {
            c = new EntryProp(p.getName(), ((EntryProp) p).getItemType());
        } else if (p instanceof BasedataProp) {
            c = new BasedataProp(p.getName(), p.getRefEntity());
        } else {
            c = new DynamicProperty(p.getName(), p.getKind());
        }
        c.setDisplayName(p.getDisplayName());
        return c;
    }

    private static void addImplicit(DynamicObjectType type) {
        type.addProperty(new DynamicProperty("id", "long"));
        type.addProperty(new DynamicProperty("billno", "text"));
        type.addProperty(new DynamicProperty("billstatus", "combo"));
        type.addProperty(new DynamicProperty("number", "text"));
        type.addProperty(new DynamicProperty("name", "text"));
    }

    private static void addFields(DynamicObjectType type, JSONObject spec) {
        JSONObject fields = spec.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                Object def = fields.get(name);
                String kind = def instanceof JSONObject ? ((JSONObject) def).getString("kind") : String.valueOf(def);
                DynamicProperty p = property(name, kind);
                if (def instanceof JSONObject && ((JSONObject) def).containsKey("caption")) {
                    p.setDisplayName(new LocaleString(((JSONObject) def).getString("caption")));
                }
                type.addProperty(p);
            }
        }
        JSONObject entries = spec.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                DynamicObjectType item = new DynamicObjectType(name);
                item.addProperty(new DynamicProperty("id", "long"));
                item.addProperty(new DynamicProperty("seq", "integer"));
                addFields(item, entries.getJSONObject(name));
                type.addProperty(new EntryProp(name, item));
            }
        }
    }

    private static DynamicProperty property(String name, String kind) {
        switch (kind) {
            case "text":
            case "combo":
            case "decimal":
            case "integer":
            case "long":
            case "date":
            case "boolean":
                return new DynamicProperty(name, kind);
            case "datetime":
                return new DynamicProperty(name, "date");
            default:
                if (kind.startsWith("mul:")) {
                    return new MulBasedataProp(name, kind.substring(4));
                }
                return new BasedataProp(name, kind);
        }
    }

    /**
     * Entry names of the type, with the entry each field key belongs to; a row's own id and seq, which
     * every entry has, are no field keys of the form.
     */
    public static Map<String, String> entryOfFields(DynamicObjectType type) {
        Map<String, String> map = new HashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                for (kd.bos.dataentity.metadata.IDataEntityProperty f : ((EntryProp) p).getItemType().getProperties()) {
                    if ("id".equalsIgnoreCase(f.getName()) || "seq".equalsIgnoreCase(f.getName())) {
                        continue;
                    }
                    map.putIfAbsent(f.getName().toLowerCase(), p.getName());
                }
            }
        }
        return map;
    }
}
