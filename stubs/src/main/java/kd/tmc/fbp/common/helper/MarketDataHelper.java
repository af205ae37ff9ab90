// Replacement of the outside shared library kd.tmc.fbp: yield curves (md_yieldline). A curve holds points
// "points" of zero rates (percent, continuously compounded, actual/365) by days from the reference day;
// between points the rate is linear, outside them flat.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.bean.tc.PriceRuleInfo;
import kd.tmc.fbp.common.bean.tc.YieldCurveInfo;
import kd.tmc.fbp.common.enums.ReturnValTypeEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;
import kd.tmc.fbp.common.util.TcDateUtils;

public class MarketDataHelper {

    /**
     * From the curve seen on the reference day: the simple forward rate (percent, actual/365) from start
     * to end, or the discount factor that brings an amount due at end back to start. Zero when the curve
     * has no points. The curve serves either use in a price rule (reference or discount) alike.
     */
    public static BigDecimal yieldCurve(Long curveId, YieldTypeEnum yieldType, ReturnValTypeEnum returnType, Date refDate, Date start, Date end) {
        DynamicObject curve = curveId == null ? null : BusinessDataServiceHelper.loadSingle(curveId, "md_yieldline");
        DynamicObjectCollection points = curve == null ? new DynamicObjectCollection() : curve.getDynamicObjectCollection("points");
        if (points.isEmpty()) {
            return BigDecimal.ZERO;
        }
        int s = TcDateUtils.getDiffDays(refDate, start);
        int e = TcDateUtils.getDiffDays(refDate, end);
        double dfStart = discount(points, s);
        double dfEnd = discount(points, e);
        if (returnType == ReturnValTypeEnum.disfactor) {
            return BigDecimal.valueOf(dfEnd / dfStart).setScale(10, RoundingMode.HALF_UP);
        }
        if (e <= s) {
            return BigDecimal.valueOf(zeroRate(points, s)).setScale(6, RoundingMode.HALF_UP);
        }
        return BigDecimal.valueOf((dfStart / dfEnd - 1) * 365 / (e - s) * 100).setScale(6, RoundingMode.HALF_UP);
    }

    /**
     * The discount factors of the dates seen on the reference day, one curve per market in the order
     * given: the price rule's discount curve of the market (its row "yield" of type disc). A market
     * without one gives factors of zero, as a curve without points does.
     */
    public static PriceRuleInfo getDiscfactor(IFormView view, Date referDate, DynamicObject priceRule, Long[] markets, Date[] dates) {
        YieldCurveInfo[] curves = new YieldCurveInfo[markets.length];
        for (int i = 0; i < markets.length; i++) {
            Long curveId = null;
            for (DynamicObject row : priceRule == null ? new DynamicObjectCollection() : priceRule.getDynamicObjectCollection("yield")) {
                DynamicObject market = row.getDynamicObject("market");
                if (curveId == null && market != null && market.getPkValue().equals(markets[i])
                        && YieldTypeEnum.disc.getValue().equals(row.getString("type")) && row.getDynamicObject("yields") != null) {
                    curveId = (Long) row.getDynamicObject("yields").getPkValue();
                }
            }
            java.util.Map<Date, BigDecimal> dfs = new java.util.LinkedHashMap<>();
            for (Date date : dates) {
                dfs.put(date, yieldCurve(curveId, YieldTypeEnum.disc, ReturnValTypeEnum.disfactor, referDate, referDate, date));
            }
            curves[i] = new YieldCurveInfo(dfs);
        }
        return new PriceRuleInfo(curves);
    }

    /** The discount factor of one date on the price rule's discount curve of the market, by the date. */
    public static java.util.Map<Date, BigDecimal> getDiscfactor(IFormView view, Date referDate, DynamicObject priceRule, Long market, Date date) {
        return getDiscfactor(view, referDate, priceRule, new Long[]{market}, new Date[]{date}).getYieldCurve()[0].getDfMap();
    }

    private static double discount(DynamicObjectCollection points, int days) {
        return Math.exp(-zeroRate(points, days) / 100 * days / 365);
    }

    /** The zero rate (percent) at the days, linear between the points and flat outside them. */
    private static double zeroRate(DynamicObjectCollection points, int days) {
        DynamicObject below = null;
        DynamicObject above = null;
        for (DynamicObject point : points) {
            int d = point.getInt("days");
            if (d <= days && (below == null || d > below.getInt("days"))) {
                below = point;
            }
            if (d >= days && (above == null || d < above.getInt("days"))) {
                above = point;
            }
        }
        if (below == null || above == null || below == above) {
            DynamicObject only = below != null ? below : above;
            return only.getBigDecimal("rate").doubleValue();
        }
        double r0 = below.getBigDecimal("rate").doubleValue();
        double r1 = above.getBigDecimal("rate").doubleValue();
        int d0 = below.getInt("days");
        int d1 = above.getInt("days");
        return r0 + (r1 - r0) * (days - d0) / (d1 - d0);
    }
}
