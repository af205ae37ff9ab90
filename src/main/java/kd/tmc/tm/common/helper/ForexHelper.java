package kd.tmc.tm.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.common.enums.DeliveryWayEnum;

/**
 * Forex helpers.
 */
public class ForexHelper {

    /**
     * The P&L currency a business bill has by default: the settlement currency of a non-deliverable
     * trade, else the trade's sell currency.
     */
    public static DynamicObject getDefaultPlCurrency(DynamicObject bill) {
        DynamicObject tradebill = bill.getDynamicObject("tradebill");
        if (DeliveryWayEnum.non_deliverable.getValue().equals(tradebill.getString("deliveryway"))) {
            return tradebill.getDynamicObject("settlecurrency");
        }
        return tradebill.getDynamicObject("sellcurrency");
    }

    /**
     * The ids of the org's forex base currencies: those of its enabled tbd_excurrency configuration,
     * or none when it has none.
     */
    public static Set<Long> getExCurrency(long orgId) {
        Set<Long> ids = new HashSet<>();
        DynamicObject config = TmcDataServiceHelper.loadSingle("tbd_excurrency", "excurrency",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", '1')});
        if (config != null) {
            for (DynamicObject row : config.getDynamicObjectCollection("excurrency")) {
                ids.add(row.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        return ids;
    }
}
