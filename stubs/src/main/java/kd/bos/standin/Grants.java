// Stand-in of the host platform: the permissions of the run. Everything is granted but what the run's
// "denied" list names (each entry may give org, entity and perm; a missing one matches any).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;

public final class Grants {

    private static JSONArray denied = new JSONArray();

    private Grants() {
    }

    public static void reset(JSONArray deniedList) {
        denied = deniedList == null ? new JSONArray() : deniedList;
    }

    public static boolean denied(long orgId, String entity, String permItemId) {
        for (Object item : denied) {
            JSONObject d = (JSONObject) item;
            if ((!d.containsKey("org") || d.getLongValue("org") == orgId)
                    && (!d.containsKey("entity") || d.getString("entity").equals(entity))
                    && (!d.containsKey("perm") || d.getString("perm").equals(permItemId))) {
                return true;
            }
        }
        return false;
    }

    /** All orgs when none is denied; otherwise the bos_org records not denied. */
    public static HasPermOrgResult permOrgs(String entity, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        boolean all = true;
        for (DynamicObject org : Store.all("bos_org")) {
            long id = (Long) Values.pk(org.getPkValue());
            if (denied(id, entity, permItemId)) {
                all = false;
            } else {
                orgs.add(id);
            }
        }
        return new HasPermOrgResult(all, all ? null : orgs);
    }
}
