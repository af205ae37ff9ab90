package kd.tmc.tm.common.helper;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.tm.common.enums.ConfigPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;

/**
 * Rate swap helpers: the first rate-fixing date of a leg, and terms that divide into pay periods.
 */
public class RateSwapHelper {

    private static final Pattern TERM_PART = Pattern.compile("(\\d+)([dDwWmMyY])");

    /**
     * Writes the first fixing date of the pay leg (firstfixeddate) or the receive leg
     * (recfirstfixeddate). Only a floating leg fixes a rate: it fixes the reset offset in working days
     * (on the leg's calendar) before the start of its first period when reset in advance (forward),
     * else before the end of that period (the first pay date of a front stub, or the value date plus
     * one pay frequency). A fixed leg, a delayed reset, or a leg without a value date (or without the
     * end of its first period) has none.
     *
     * @param withEvent  whether the change fires the form's change events
     * @param updateView whether the field is redrawn
     */
    public static void calFirstComfirmDate(IDataModel model, IFormView view, boolean isPay, boolean withEvent, boolean updateView) {
        String leg = isPay ? "" : "rec";
        Date valueDate = (Date) model.getValue(leg + "valuedate");
        Date fixedDate = null;
        if (RateTypeEnum.rate_float.getValue().equals(model.getValue(leg + "ratetype")) && valueDate != null
                && !"delay".equals(model.getValue(leg + "rateresettype"))) {
            Date periodDate = valueDate;
            if (!ConfigPayTypeEnum.forward.getValue().equals(model.getValue(leg + "rateresettype"))) {
                Date firstPayDate = (Date) model.getValue(leg + "firstpaycopdate");
                periodDate = firstPayDate != null ? firstPayDate : TermUtils.getDateByTerm((String) model.getValue(leg + "payfrequency"), valueDate);
            }
            Object offset = model.getValue(leg + "rateresetoffset");
            DynamicObjectCollection calendars = (DynamicObjectCollection) model.getValue(isPay ? "payworkcalendar" : "recworkcalendar");
            fixedDate = periodDate == null ? null
                    : TradeBusinessHelper.callSettleDelayDate(calendars, periodDate, -(offset == null ? 0 : (Integer) offset));
        }
        String key = leg + "firstfixeddate";
        if (withEvent) {
            model.setValue(key, fixedDate);
        } else {
            TmcViewInputHelper.setValWithoutDataChanged(model, key, fixedDate);
        }
        if (updateView) {
            view.updateView(key);
        }
    }

    /** Whether the term is a whole number of the frequency's periods ("1y" of "3m": yes; "1y3d": no). */
    public static boolean isIntMultiple(String term, String frequency) {
        int[] t = monthsAndDays(term);
        int[] f = monthsAndDays(frequency);
        if (f[0] > 0 && f[1] == 0) {
            return t[1] == 0 && t[0] % f[0] == 0;
        }
        if (f[0] == 0 && f[1] > 0) {
            return t[0] == 0 && t[1] % f[1] == 0;
        }
        return false;
    }

    private static int[] monthsAndDays(String term) {
        int[] parts = new int[2];
        Matcher part = TERM_PART.matcher(term == null ? "" : term);
        while (part.find()) {
            int count = Integer.parseInt(part.group(1));
            switch (Character.toLowerCase(part.group(2).charAt(0))) {
                case 'y':
                    parts[0] += 12 * count;
                    break;
                case 'm':
                    parts[0] += count;
                    break;
                case 'w':
                    parts[1] += 7 * count;
                    break;
                default:
                    parts[1] += count;
                    break;
            }
        }
        return parts;
    }
}
