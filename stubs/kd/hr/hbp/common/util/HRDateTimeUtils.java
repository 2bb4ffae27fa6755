// Stand-in for the platform's HRDateTimeUtils: now, the system's latest date (2999-12-31), and formatting/parsing by pattern.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class HRDateTimeUtils {

    public static Date getNowDate() {
        return new Date();
    }

    public static Date getSysMaxDate() {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Parses "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss".
     */
    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
    }
}
