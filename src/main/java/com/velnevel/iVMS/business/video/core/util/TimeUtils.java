/*
 * Converts a Calendar into the two time forms cloud playback uses: a compact text stamp and the
 * RTSP client's ABS_TIME. Both read the fields in the calendar's own time zone, so no zone
 * conversion happens.
 */
package com.velnevel.iVMS.business.video.core.util;

import com.hik.RtspClient.ABS_TIME;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 云回放的时间格式
 */
public class TimeUtils {

    /** 例：20240105T080000（放进以':'分隔的RTSP地址，所以不带':'） */
    public static String formatTime(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    public static ABS_TIME toAbsTime(Calendar calendar) {
        ABS_TIME time = new ABS_TIME();
        time.dwYear = calendar.get(Calendar.YEAR);
        // Calendar months count from 0 and ABS_TIME months from 1, so January becomes 1.
        time.dwMonth = calendar.get(Calendar.MONTH) + 1;
        time.dwDay = calendar.get(Calendar.DAY_OF_MONTH);
        time.dwHour = calendar.get(Calendar.HOUR_OF_DAY);
        time.dwMinute = calendar.get(Calendar.MINUTE);
        time.dwSecond = calendar.get(Calendar.SECOND);
        return time;
    }
}
