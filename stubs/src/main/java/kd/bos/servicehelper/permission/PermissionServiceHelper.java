// Stand-in of the host platform: permissions, granted unless the run's data denies them.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Grants;

public class PermissionServiceHelper {

    /** 1 when allowed, 0 when denied. */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItemId) {
        return Grants.denied(orgId, entity, permItemId) ? 0 : 1;
    }

    /** 1 when allowed, 0 when denied, for the org of the dimension. */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entity, String permItemId) {
        return checkPermission(userId, orgId, appId, entity, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItemId) {
        return Grants.permOrgs(entity, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entity, String permItemId) {
        return Grants.permOrgs(entity, permItemId);
    }
}
