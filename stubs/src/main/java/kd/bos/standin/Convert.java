// Stand-in of the host platform: conversions (push). A rule, botp/<source>-<target>.json, names the target
// entity, an optional source entry (one target per row of it) and the field map (target field: source field,
// "entry.field" for a row's field); fields of the same name are copied where the map is silent. The targets
// are saved and linked to their source bill.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;

public final class Convert {

    private Convert() {
    }

    /** Pushes each source bill to the target entity; the targets' pks are the result's success pks. */
    public static OperationResult push(String source, List<Object> sourcePks, String target, OperationResult result) {
        String text = Meta.resource("botp/" + source + "-" + target + ".json");
        JSONObject rule = text == null ? new JSONObject() : JSON.parseObject(text);
        JSONObject map = rule.getJSONObject("map") == null ? new JSONObject() : rule.getJSONObject("map");
        String entry = rule.getString("entry");
        DynamicObjectType targetType = Meta.require(target).type();
        for (Object pk : sourcePks) {
            DynamicObject bill = Store.load(source, pk);
            if (bill == null) {
                continue;
            }
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : bill.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                DynamicObject built = new DynamicObject(targetType);
                fill(built, bill, row, entry, map);
                Object targetPk = Store.save(built);
                Store.link(source, pk, target, targetPk);
                result.getSuccessPkIds().add(targetPk);
            }
        }
        return result;
    }

    private static void fill(DynamicObject built, DynamicObject bill, DynamicObject row, String entry, Map<String, Object> map) {
        for (IDataEntityProperty p : built.getDataEntityType().getProperties()) {
            String name = p.getName().toLowerCase();
            if ("id".equals(name) || "billno".equals(name) || "billstatus".equals(name) || p instanceof EntryProp) {
                continue;
            }
            String from = map.containsKey(name) ? String.valueOf(map.get(name)) : name;
            Object value = null;
            if (entry != null && from.startsWith(entry + ".")) {
                String field = from.substring(entry.length() + 1);
                value = row.containsProperty(field) ? row.get(field) : null;
            } else if (bill.containsProperty(from)) {
                value = bill.get(from);
            }
            if (value != null && !(value instanceof DynamicObjectCollection)) {
                built.set(p, value instanceof DynamicObject && "basedata".equals(((DynamicProperty) p).getKind())
                        ? ((DynamicObject) value).getPkValue() : value);
            }
        }
    }

    static List<Object> pks(List<kd.bos.entity.datamodel.ListSelectedRow> rows) {
        List<Object> pks = new ArrayList<>();
        rows.forEach(r -> pks.add(r.getPrimaryKeyValue()));
        return pks;
    }
}
