package kd.tmc.tm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.tm.common.enums.PlConfirmStatusEnum;

/**
 * P&L helpers of business bills.
 */
public class PlHelper {

    /**
     * Whether a locked business bill gets its P&L fields opened again: only while its P&L awaits
     * confirmation.
     */
    public static boolean isEnableCommonForPlConfirm(DynamicObject bill) {
        return PlConfirmStatusEnum.ToBeConfirmed.getValue().equals(bill.getString("plconfirmstatus"));
    }
}
