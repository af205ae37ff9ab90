// Replacement of the outside shared library kd.tmc.fbp: market data. A forex quote (md_forexquote) holds
// rows "define" of quoted prices: the pair as quoted (fquotetype), the quote date, the settle date of a
// forward price (empty for a spot price), and buy, sell and middle prices.
package kd.tmc.fbp.common.helper.service;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;

public class MarketDataServiceHelper {

    /**
     * The latest price of the quote for the pair (in either order) dated on or before the date (any date
     * when none is given): a forward price for the settle date when there is one, else the spot price.
     * Throws when the quote has none.
     */
    public static ForexQuoteInfo getForexQuoteInfo(Long forexQuoteId, String pair, Date date, Date settleDate) {
        DynamicObject quote = forexQuoteId == null ? null : BusinessDataServiceHelper.loadSingle(forexQuoteId, "md_forexquote");
        String[] parts = pair == null ? new String[0] : pair.split("/");
        String reverse = parts.length == 2 ? parts[1] + "/" + parts[0] : pair;
        DynamicObject forward = null;
        DynamicObject spot = null;
        if (quote != null) {
            for (DynamicObject row : quote.getDynamicObjectCollection("define")) {
                String quoted = row.getString("fquotetype");
                Date quoteDate = row.getDate("quotedate");
                if (!(quoted.equals(pair) || quoted.equals(reverse)) || (date != null && quoteDate != null && quoteDate.after(date))) {
                    continue;
                }
                Date rowSettle = row.getDate("settledate");
                if (rowSettle == null) {
                    spot = later(spot, row);
                } else if (settleDate != null && rowSettle.equals(settleDate)) {
                    forward = later(forward, row);
                }
            }
        }
        DynamicObject found = forward != null ? forward : spot;
        if (found == null) {
            throw new KDBizException(String.format("外汇报价%s中没有货币对%s的报价。", quote == null ? forexQuoteId : quote.getString("number"), pair));
        }
        return new ForexQuoteInfo(found.getString("fquotetype"), found.getBigDecimal("buyprice"), found.getBigDecimal("sellprice"),
                found.getBigDecimal("middleprice"), found.getDate("quotedate"));
    }

    /** As getForexQuoteInfo, but a quote without the pair answers an empty info (no pair, prices or time). */
    public static ForexQuoteInfo getForexQuoteInfoWithoutThrow(Long forexQuoteId, String pair, Date date, Date settleDate) {
        try {
            return getForexQuoteInfo(forexQuoteId, pair, date, settleDate);
        } catch (KDBizException e) {
            return new ForexQuoteInfo(null, null, null, null, null);
        }
    }

    private static DynamicObject later(DynamicObject current, DynamicObject row) {
        if (current == null) {
            return row;
        }
        Date a = current.getDate("quotedate");
        Date b = row.getDate("quotedate");
        return a == null || (b != null && b.after(a)) ? row : current;
    }

    /**
     * The rate of a reference index (md_rateindex, by number) in force on the date: its latest row
     * "rates" dated on or before it, or null.
     */
    public static BigDecimal referRate(String indexNumber, Date date) {
        DynamicObject index = BusinessDataServiceHelper.loadSingle("md_rateindex", "id,number,rates.date,rates.rate",
                new QFilter[]{new QFilter("number", "=", indexNumber)});
        DynamicObject found = null;
        for (DynamicObject row : index == null ? new DynamicObjectCollection() : index.getDynamicObjectCollection("rates")) {
            Date day = row.getDate("date");
            if (day != null && !day.after(date) && (found == null || day.after(found.getDate("date")))) {
                found = row;
            }
        }
        return found == null ? null : found.getBigDecimal("rate");
    }
}
