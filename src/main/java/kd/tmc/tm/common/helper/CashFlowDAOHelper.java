package kd.tmc.tm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads saved cash flows (tm_cashflow).
 */
public class CashFlowDAOHelper {

    /**
     * The cash flows that pass the filters, with the listed fields (names tm_cashflow lacks are left
     * out) and always their entries, by pay day and then in the order they were saved.
     */
    public static DynamicObject[] loadAsc(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load("tm_cashflow", selectFields + ",entrys", filters, "cfpaydate,id");
    }
}
