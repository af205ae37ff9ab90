// Replacement of the outside shared library kd.tmc.fbp: terms such as 7d, 2w, 3m, 1y, 1y2m3d.
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TermUtils {

    private static final String TERM = "(\\d+[dDwWmMyY])+";

    /** Whether the term is a count and a unit (d, w, m, y); if not, the view tells the user. */
    public static boolean isRightFormat(IDataModel model, IFormView view, String term) {
        if (term == null || term.isEmpty() || term.matches(TERM)) {
            return true;
        }
        view.showTipNotification("期限格式不正确，请输入数字加单位（d、w、m、y），例如 3m。");
        return false;
    }

    /** The day a term (such as 3m, 1y2m, 10d) after the base day. */
    public static Date getDateByTerm(String term, Date base) {
        return move(term, base, 1);
    }

    /** The day a term of years, months and days after the base day. */
    public static Date getDateByBaseDate4ymd(String term, Date base) {
        return getDateByTerm(term, base);
    }

    /** The day a term of years, months and days before the base day. */
    public static Date getLastDateByBaseDate4ymd(String term, Date base) {
        return move(term, base, -1);
    }

    /** The base day moved by each part of the term, forwards (1) or backwards (-1); a negative part (-1d) the other way. */
    private static Date move(String term, Date base, int direction) {
        if (term == null || base == null) {
            return null;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(base);
        Matcher part = Pattern.compile("(-?\\d+)([dDwWmMyY])").matcher(term);
        while (part.find()) {
            int count = direction * Integer.parseInt(part.group(1));
            switch (Character.toLowerCase(part.group(2).charAt(0))) {
                case 'y':
                    day.add(Calendar.YEAR, count);
                    break;
                case 'm':
                    day.add(Calendar.MONTH, count);
                    break;
                case 'w':
                    day.add(Calendar.DAY_OF_MONTH, 7 * count);
                    break;
                default:
                    day.add(Calendar.DAY_OF_MONTH, count);
                    break;
            }
        }
        return day.getTime();
    }

    /** The next day that a term of years, months and days reaches from the base day. */
    public static Date getNextDateByBaseDate4ymd(String term, Date base) {
        return getDateByTerm(term, base);
    }
}
