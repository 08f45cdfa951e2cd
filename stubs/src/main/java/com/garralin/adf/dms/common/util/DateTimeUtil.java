package com.garralin.adf.dms.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's date helpers.
 */
public class DateTimeUtil {

    public static String dateString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The time from start to end as text, e.g. "1小时2分3秒"; under a second in milliseconds, e.g. "350毫秒".
     */
    public static String getTimeIntervalStr(Date start, Date end) {
        long millis = Math.max(0, end.getTime() - start.getTime());
        if (millis < 1000) {
            return millis + "毫秒";
        }
        long seconds = millis / 1000;
        long[] values = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        String[] units = {"天", "小时", "分", "秒"};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] > 0) {
                text.append(values[i]).append(units[i]);
            }
        }
        return text.toString();
    }
}
