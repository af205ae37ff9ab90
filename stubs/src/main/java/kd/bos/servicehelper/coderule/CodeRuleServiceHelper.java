// Stand-in of the host platform: code rules. A rule of the run's data (bos_coderule: billform, prefix,
// length, next) numbers the bills of its form; without one the number is empty.
package kd.bos.servicehelper.coderule;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class CodeRuleServiceHelper {

    /** The next number of the form's rule (prefix and zero-padded counter), or "" when it has none. */
    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        DynamicObject[] rules = Query.load("bos_coderule", null, new QFilter("billform", "=", entity).toArray(), null);
        if (rules.length == 0) {
            return "";
        }
        DynamicObject rule = rules[0];
        int next = Math.max(rule.getInt("next"), 1);
        Map<String, Object> raw = Store.raw("bos_coderule").get(rule.getPkValue());
        raw.put("next", next + 1);
        String counter = String.valueOf(next);
        while (counter.length() < rule.getInt("length")) {
            counter = "0" + counter;
        }
        return rule.getString("prefix") + counter;
    }
}
