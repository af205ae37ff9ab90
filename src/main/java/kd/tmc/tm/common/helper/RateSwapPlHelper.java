package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ReturnValTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;

/**
 * Floating P&L of the two legs of an interest or currency swap: the present value, on the P&L bill's
 * update day, of the leg's cash flows (tm_cashflow) still to be paid, discounted on the leg's yield curve
 * (payyields, recyields; undiscounted without one). The pay leg's P&L is negative, the receive leg's
 * positive. A leg in another currency than the P&L currency is converted at the bill's reference rate
 * (referexrate, that currency into the P&L currency). Amounts are at the P&L currency's precision.
 */
public class RateSwapPlHelper {

    public static BigDecimal calPayFloatPlAmt(DynamicObject plInfo, DynamicObject rateSwapBill) {
        return legPresentValue(plInfo, rateSwapBill, true).negate();
    }

    public static BigDecimal calRecFloatPlAmt(DynamicObject plInfo, DynamicObject rateSwapBill) {
        return legPresentValue(plInfo, rateSwapBill, false);
    }

    private static BigDecimal legPresentValue(DynamicObject plInfo, DynamicObject rateSwapBill, boolean pay) {
        Date day = plInfo.getDate("updatedate");
        if (day == null || rateSwapBill == null) {
            return BigDecimal.ZERO;
        }
        // the swap's cash-flow plug-ins keep the pay leg under the buy direction and the receive leg under sell
        String direction = pay ? TradeDirectionEnum.buy.getValue() : TradeDirectionEnum.sell.getValue();
        DynamicObject curve = plInfo.getDynamicObject(pay ? "payyields" : "recyields");
        BigDecimal pv = BigDecimal.ZERO;
        for (DynamicObject cashFlow : QueryServiceHelper.query("tm_cashflow", "cfpayamount,cfpaydate",
                new QFilter[]{new QFilter("billid", "=", rateSwapBill.getPkValue()), new QFilter("cfdirection", "=", direction),
                        new QFilter("cfpaydate", ">", day)})) {
            BigDecimal factor = curve == null ? BigDecimal.ONE
                    : MarketDataHelper.yieldCurve(curve.getLong("id"), YieldTypeEnum.disc, ReturnValTypeEnum.disfactor, day, day, cashFlow.getDate("cfpaydate"));
            pv = pv.add(cashFlow.getBigDecimal("cfpayamount").multiply(factor));
        }
        DynamicObject legCurrency = rateSwapBill.getDynamicObject(pay ? "currency" : "reccurrency");
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        if (legCurrency != null && plCurrency != null && legCurrency.getLong("id") != plCurrency.getLong("id")) {
            pv = pv.multiply(plInfo.getBigDecimal("referexrate"));
        }
        return plCurrency == null ? pv : pv.setScale(plCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }
}
