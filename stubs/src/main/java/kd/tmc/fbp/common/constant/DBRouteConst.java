// Replacement of the outside shared library kd.tmc.fbp: the database routes.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute TC = DBRoute.of("tc");
}
