// Replacement of the outside shared library kd.tmc.fbp: the parameters of an app for an org, from the
// run's data (bos_appparameter: app, org, param, value).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcParameterHelper {

    /** The value of the app's parameter for the org, or null when it is not set. */
    public static String getAppStringParameter(String appId, long orgId, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparameter", "value",
                new QFilter[]{new QFilter("app", "=", appId), new QFilter("org", "=", orgId), new QFilter("param", "=", key)});
        return row == null ? null : row.getString("value");
    }
}
