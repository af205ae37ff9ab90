package kd.tmc.tm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Settlement information of bills.
 */
public class SettleInfoHelper {

    /**
     * The settlement configuration (tbd_settleconfig) of the org with the counterparty in the currency:
     * its settlement type and bank account; null when there is none or a key is missing.
     */
    public static DynamicObject getSettleConfig(DynamicObject org, DynamicObject counterparty, DynamicObject currency) {
        if (EmptyUtil.isAnyoneEmpty(org, counterparty, currency)) {
            return null;
        }
        return TmcDataServiceHelper.loadSingle("tbd_settleconfig", "settletype,bankaccount", new QFilter[]{
            new QFilter("org", "=", org.getPkValue()), new QFilter("counterparty", "=", counterparty.getPkValue()),
            new QFilter("currency", "=", currency.getPkValue())});
    }
}
