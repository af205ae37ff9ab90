// Replacement of the outside shared library kd.tmc.fbp: org permission checks, handed on to the host.
package kd.tmc.fbp.common.helper;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TmcOrgDataHelper {

    /** Throws when the user lacks the permission item on the entity in the org. */
    public static void checkFunctionPermission(String appId, long userId, Long orgId, String entity, String permItemId) {
        if (PermissionServiceHelper.checkPermission(userId, orgId == null ? 0L : orgId, appId, entity, permItemId) == 0) {
            throw new KDBizException("没有该组织的功能权限。");
        }
    }
}
