// Stand-in of the host platform: the accounting facts of an org (its base currency, from bos_org).
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    /** {"baseCurrencyID": the org's base currency}, or an empty map when it has none. */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "id,basecurrency");
        if (org != null && org.getDynamicObject("basecurrency") != null) {
            info.put("baseCurrencyID", (Long) org.getDynamicObject("basecurrency").getPkValue());
        }
        return info;
    }
}
