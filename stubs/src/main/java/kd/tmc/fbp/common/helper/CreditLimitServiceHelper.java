// Replacement of the outside shared library kd.tmc.fbp: occupying a credit limit (cfm_creditlimit): the
// bill's amount at the credit ratio is taken from the limit's available amount.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

public class CreditLimitServiceHelper {

    public static void autoUseCreditLimit(CreditLimitUseBean bean) {
        DynamicObject limit = BusinessDataServiceHelper.loadSingle(bean.getCreditLimitId(), "cfm_creditlimit");
        if (limit == null) {
            throw new KDBizException(String.format("授信额度%s不存在。", bean.getCreditLimitNo()));
        }
        BigDecimal used = bean.getBizAmt().multiply(bean.getCreditRatio()).divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
        BigDecimal available = limit.getBigDecimal("avaramt");
        if (used.compareTo(available) > 0) {
            throw new KDBizException(String.format("授信额度%s可用额度不足。", bean.getCreditLimitNo()));
        }
        limit.set("avaramt", available.subtract(used));
        SaveServiceHelper.save(new DynamicObject[]{limit});
    }
}
