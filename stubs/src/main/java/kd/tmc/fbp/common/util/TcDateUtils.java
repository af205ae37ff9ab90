// Replacement of the outside shared library kd.tmc.fbp: date helpers of the treasury apps.
package kd.tmc.fbp.common.util;

import java.util.Date;

public class TcDateUtils {

    public static Date getCurrentDate() {
        return DateUtils.getCurrentDate();
    }

    public static Date truncateDate(Date date) {
        return DateUtils.truncateDate(date);
    }
}
