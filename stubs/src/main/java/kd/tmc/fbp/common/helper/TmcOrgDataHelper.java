// Replacement of the outside shared library kd.tmc.fbp: org permission checks, handed on to the host.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TmcOrgDataHelper {

    /** Throws when the user lacks the permission item on the entity in the org. */
    public static void checkFunctionPermission(String appId, long userId, Long orgId, String entity, String permItemId) {
        if (PermissionServiceHelper.checkPermission(userId, orgId == null ? 0L : orgId, appId, entity, permItemId) == 0) {
            throw new KDBizException("没有该组织的功能权限。");
        }
    }

    /** The bank orgs (bos_org) on which the user holds the permission item of the entity (their ids, Long). */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItemId) {
        List<T> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            if (PermissionServiceHelper.checkPermission(userId, org.getLong("id"), appId, entity, permItemId) == 1) {
                ids.add((T) Long.valueOf(org.getLong("id")));
            }
        }
        return ids;
    }

    /** The current org of the request, when it is a bank org; else null. */
    public static DynamicObject checkCurrentBankOrg() {
        return BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "=", RequestContext.get().getOrgId())});
    }

    /** The current org when the user holds the permission there, else the first org where the user does. */
    public static DynamicObject getCurrentPermOrg(String appId, String entity, String permItemId) {
        List<Long> ids = getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, entity, permItemId);
        long current = RequestContext.get().getOrgId();
        Object pk = ids.contains(current) ? current : ids.isEmpty() ? null : ids.get(0);
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, "bos_org", "id,number,name");
    }
}
