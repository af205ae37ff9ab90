// Stand-in of the host platform: conversions (push, and the runner's "convert" block). A rule,
// botp/<source>-<target>.json, names the source and target entities, an optional source entry (one target
// per row of it) with a row condition (source field key: value), the rule's plug-ins, the field map (target
// field: source field key; a key is a header field, "entry.field" or a field of the rule's entry row, of another
// entry its first row's, "a.b" walks references), constant target values, and further source field keys the
// plug-ins read; fields of the same name (also multi-basedata) are copied where the map is silent. A push may
// name several targets, each with its own rule.
// The conversion fires the plug-ins' events in the host's order (beforeBuildRowCondition,
// beforeGetSourceData, the field map, afterFieldMapping), hands each target its "ConvertSource" rows (one flat
// row of the source field keys, basedata as pk) and the field properties, then saves the targets and links
// them to their source bill. A business error of a plug-in fails the conversion: nothing is saved.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

public final class Convert {

    private Convert() {
    }

    /**
     * Pushes each source bill to the target entity with the caller's option (the plug-ins' variables); the
     * targets' pks are the result's success pks. One operation may push to several targets ("tm_a,tm_b"), each
     * by its own rule; a missing rule or a plug-in's business error fails the push and nothing is saved.
     */
    public static OperationResult push(String source, List<Object> sourcePks, String target, OperateOption option, OperationResult result) {
        String[] names = target.split(",");
        List<JSONObject> rules = new ArrayList<>();
        for (String name : names) {
            String text = Meta.resource("botp/" + source + "-" + name + ".json");
            if (text == null) {
                result.setSuccess(false);
                result.setMessage("no conversion rule " + source + "-" + name);
                return result;
            }
            rules.add(JSON.parseObject(text));
        }
        List<DynamicObject> targets = new ArrayList<>();
        List<Object> targetSources = new ArrayList<>();
        try {
            for (int i = 0; i < rules.size(); i++) {
                build(rules.get(i), source, sourcePks, names[i], option, targets, targetSources);
            }
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
        for (int i = 0; i < targets.size(); i++) {
            Object targetPk = Store.save(targets.get(i));
            Store.link(source, targetSources.get(i), targets.get(i).getDataEntityType().getName(), targetPk);
            result.getSuccessPkIds().add(targetPk);
        }
        return result;
    }

    /** Builds the targets of one rule (adding each with its source bill's pk) and fires the rule's plug-ins. */
    private static void build(JSONObject rule, String source, List<Object> sourcePks, String target, OperateOption option,
                              List<DynamicObject> targets, List<Object> targetSources) {
        JSONObject map = rule.getJSONObject("map") == null ? new JSONObject() : rule.getJSONObject("map");
        JSONObject constants = rule.getJSONObject("values") == null ? new JSONObject() : rule.getJSONObject("values");
        JSONObject condition = rule.getJSONObject("condition") == null ? new JSONObject() : rule.getJSONObject("condition");
        String entry = rule.getString("entry");
        MainEntityType sourceType = (MainEntityType) Meta.typeOf(source);
        MainEntityType targetType = Meta.require(target).type();
        List<AbstractConvertPlugIn> plugins = plugins(rule, sourceType, targetType, option);
        // the source field keys of the ConvertSource rows: the pk, the keys the map reads and the rule's fields
        Set<String> keys = new LinkedHashSet<>();
        keys.add("id");
        map.values().forEach(v -> keys.add(String.valueOf(v)));
        JSONArray fields = rule.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            keys.add(fields.getString(i));
        }
        DynamicObjectType rowType = new DynamicObjectType(source);
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (String key : keys) {
            DynamicProperty p = new DynamicProperty(key, kindOf(sourceType, entry, key));
            rowType.addProperty(p);
            fldProperties.put(key, p);
        }
        plugins.forEach(p -> p.beforeBuildRowCondition(new BeforeBuildRowConditionEventArgs()));
        plugins.forEach(p -> p.beforeGetSourceData(new BeforeGetSourceDataEventArgs()));
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (Object pk : sourcePks) {
            DynamicObject bill = Store.load(source, pk);
            if (bill == null) {
                continue;
            }
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : bill.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                if (!meets(bill, row, entry, condition)) {
                    continue;
                }
                DynamicObject built = new DynamicObject(targetType);
                fill(built, bill, row, entry, map);
                constants.forEach(built::set);
                DynamicObject sourceRow = new DynamicObject(rowType);
                for (String key : keys) {
                    Object value = value(bill, row, entry, key);
                    sourceRow.set(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                ExtendedDataEntity extended = new ExtendedDataEntity(built);
                extended.setValue("ConvertSource", new ArrayList<>(Collections.singletonList(sourceRow)));
                set.add(target, extended);
                targets.add(built);
                targetSources.add(pk);
            }
        }
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(set, fldProperties);
        plugins.forEach(p -> p.afterFieldMapping(mapped));
    }

    /**
     * The runner's "convert" block: the rule ("source-target"), the source bills' pks ("source") and the
     * caller's option variables ("options"); the result and the targets are printed.
     */
    public static OperationResult run(JSONObject block) {
        String name = block.getString("rule");
        String text = Meta.resource("botp/" + name + ".json");
        if (text == null) {
            throw new IllegalArgumentException("no conversion rule " + name);
        }
        JSONObject rule = JSON.parseObject(text);
        OperateOption option = OperateOption.create();
        JSONObject options = block.getJSONObject("options");
        if (options != null) {
            options.forEach((k, v) -> option.setVariableValue(k, v == null ? null : String.valueOf(v)));
        }
        List<Object> pks = new ArrayList<>();
        JSONArray sources = block.getJSONArray("source");
        for (int i = 0; sources != null && i < sources.size(); i++) {
            pks.add(Values.pk(sources.get(i)));
        }
        OperationResult result = push(rule.getString("source"), pks, rule.getString("target"), option, new OperationResult());
        Journal.log("convert", "convert " + name + (option.getVariables().isEmpty() ? "" : " " + option) + ": " + result
                + (result.getSuccessPkIds().isEmpty() ? "" : ", targets " + result.getSuccessPkIds()));
        return result;
    }

    private static List<AbstractConvertPlugIn> plugins(JSONObject rule, MainEntityType sourceType, MainEntityType targetType, OperateOption option) {
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        JSONArray names = rule.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(names.getString(i)).newInstance();
                plugin.setContext(sourceType, targetType, option);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create convert plug-in " + names.getString(i), e);
            }
        }
        return plugins;
    }

    private static void fill(DynamicObject built, DynamicObject bill, DynamicObject row, String entry, Map<String, Object> map) {
        for (IDataEntityProperty p : built.getDataEntityType().getProperties()) {
            String name = p.getName().toLowerCase();
            if ("id".equals(name) || "billno".equals(name) || "billstatus".equals(name) || p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                continue;
            }
            Object value = null;
            if (map.containsKey(name)) {
                value = value(bill, row, entry, String.valueOf(map.get(name)));
            } else if (bill.containsProperty(name)) {
                value = bill.get(name);
            }
            if (value instanceof DynamicObjectCollection) {
                // a multi-basedata value: its references, in the target's own rows
                if (p instanceof MulBasedataProp) {
                    DynamicObjectCollection rows = built.getDynamicObjectCollection(p.getName());
                    ((DynamicObjectCollection) value).forEach(r -> rows.addNew().set("fbasedataid", r.get("fbasedataid")));
                }
            } else if (value != null) {
                built.set(p, value instanceof DynamicObject && "basedata".equals(((DynamicProperty) p).getKind())
                        ? ((DynamicObject) value).getPkValue() : value);
            }
        }
    }

    /** Whether the bill and row meet the rule's row condition: each source field key has the given value. */
    private static boolean meets(DynamicObject bill, DynamicObject row, String entry, Map<String, Object> condition) {
        for (Map.Entry<String, Object> c : condition.entrySet()) {
            if (!String.valueOf(c.getValue()).equals(String.valueOf(value(bill, row, entry, c.getKey())))) {
                return false;
            }
        }
        return true;
    }

    /** The value of a source field key on the bill and the row of the rule's entry (see the header). */
    private static Object value(DynamicObject bill, DynamicObject row, String entry, String key) {
        String head = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
        if (entry != null && head.equalsIgnoreCase(entry) && key.length() > head.length()) {
            return row == null ? null : row.get(key.substring(head.length() + 1));
        }
        if (bill.containsProperty(head)) {
            Object rows = bill.get(head);
            if (rows instanceof DynamicObjectCollection && key.length() > head.length()) {
                // a field of another entry (or of a multi-basedata): its first row's, as a header value
                List<DynamicObject> list = (DynamicObjectCollection) rows;
                return list.isEmpty() ? null : list.get(0).get(key.substring(head.length() + 1));
            }
            return bill.get(key);
        }
        return row != null && row.containsProperty(head) ? row.get(key) : null;
    }

    /** The kind of a source field key's column in the ConvertSource rows: a basedata value is its pk. */
    private static String kindOf(DynamicObjectType sourceType, String entry, String key) {
        String[] parts = key.split("\\.");
        DynamicObjectType type = sourceType;
        int i = 0;
        DynamicProperty head = sourceType.getProperty(parts[0]);
        DynamicProperty entryProp = entry == null ? null : sourceType.getProperty(entry);
        if (head instanceof EntryProp && !(head instanceof MulBasedataProp) && parts.length > 1) {
            type = ((EntryProp) head).getItemType();
            i = 1;
        } else if (head == null && entryProp instanceof EntryProp) {
            type = ((EntryProp) entryProp).getItemType();
        }
        DynamicProperty p = null;
        for (; i < parts.length; i++) {
            p = type == null ? null : type.getProperty(parts[i]);
            if (p == null) {
                return "value";
            }
            type = "basedata".equals(p.getKind()) ? Meta.typeOf(p.getRefEntity()) : null;
        }
        return "basedata".equals(p.getKind()) ? "long" : p instanceof EntryProp ? "value" : p.getKind();
    }

    static List<Object> pks(List<kd.bos.entity.datamodel.ListSelectedRow> rows) {
        List<Object> pks = new ArrayList<>();
        rows.forEach(r -> pks.add(r.getPrimaryKeyValue()));
        return pks;
    }
}
