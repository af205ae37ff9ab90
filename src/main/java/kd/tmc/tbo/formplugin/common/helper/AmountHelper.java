package kd.tmc.tbo.formplugin.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额精度处理工具类
 */
public class AmountHelper {

    /**
     * 精度处理 HALF_UP model
     * @param currencyObj 单据
     * @param currencyProp  币种字段
     * @param amountObj 单据
     * @param amountProp    金额字段
     */
    public static void setScale(DynamicObject currencyObj, String currencyProp,
                                DynamicObject amountObj, String amountProp){
        DynamicObject currency = currencyObj.getDynamicObject(currencyProp);
        int precision = currency.getInt("amtprecision");
        BigDecimal amount = amountObj.getBigDecimal(amountProp);
        // Rounds to the currency's amount precision using HALF_UP. For example, at precision 2,
        // 12.345 becomes 12.35 and -12.345 becomes -12.35. The rounded value overwrites the amount
        // field.
        BigDecimal newAmount = amount.setScale(precision, RoundingMode.HALF_UP);
        amountObj.set(amountProp,newAmount);
    }
}
