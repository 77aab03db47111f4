/*
 * Time helpers that work in one of three zones: UTC, the conference zone named by the TIMEZONE
 * define, or the device default. GetTimezone resolves the zone. GetTimeMs returns current epoch
 * milliseconds shifted by that zone's offset, while the day-position and formatting methods take
 * the unshifted UTC value and let a Calendar or SimpleDateFormat apply the zone. GetUtcMs goes the
 * other way, parsing a conference-zone date-time string into epoch milliseconds.
 */
package com.norbera.common.Utils;

import com.norbera.common.App;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EPTime {
    private static final String TAG = "EPTime";

    public static int LOC_UTC      = 0;
    public static int LOC_CONF     = 1;
    public static int LOC_DEVICE   = 2;
    public static String FORMAT_HH_MM = "HH:mm";
    public static String FORMAT_HH_MM_SS = "HH:mm:ss";
    public static String FORMAT_MM_DD_YYYY = "MM/dd/yyyy";
    public static String FORMAT_MM_DD_YYYY_HH_MM = "MM/dd/yyyy h:mm";
    public static String FORMAT_YYYY_MM_DD = "yyyy-MM-dd";
    public static String FORMAT_YYYY_MM_DD_HH_MM = "yyyy-MM-dd h:mm";
    public static String FORMAT_MM_DD_YYYY_HH_MM_SS = "MM/dd/yyyy HH:mm:ss";
    public static String FORMAT_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    public static String FORMAT_EP_TIME = "EP_TIME";
    public static String FORMAT_EP_DATE = "EP_DATE";
    public static String FORMAT_EP_DATE_LONG = "EP_DATE_LONG";

    /*
     GetTimeMs:
     returns the time in milliseconds
     in the desired location
     possible locations:
         LOC_UTC     = 0:    GMT
         LOC_CONF    = 1:    GMT + conference timezone offset
         LOC_DEVICE  = 2:    GMT + device timezone offset
     */
    private static TimeZone GetTimezone(int location) {

        String timezone;
        if (location == LOC_CONF) {
            timezone = App.data().getDefine("TIMEZONE");
        }
        else if (location == LOC_DEVICE){
            TimeZone tz = TimeZone.getDefault();
            return tz;
        }
        else {
            timezone = "GMT";
        }
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown TIMEZONE
        // define behaves like LOC_UTC.
        TimeZone tz = TimeZone.getTimeZone(timezone);
        return tz;
    }

    public static long GetTimeMs(int location) {
        long utc_offset_millisecs;

        // Specify Location
        TimeZone tz = GetTimezone(location);
        Calendar offsetCal = Calendar.getInstance(tz);

        // UTC offset of the location, including daylight saving time
        utc_offset_millisecs = offsetCal.get(Calendar.ZONE_OFFSET) + offsetCal.get(Calendar.DST_OFFSET);
        long utcTime = System.currentTimeMillis() + utc_offset_millisecs;


        long nowmils = utcTime;

        return nowmils;
    }

    public static long GetTimeSec(int location) {
        return GetTimeMs(location)/1000;
    }

    public static int GetSecondOfDay(int location) {
        // The UTC value is passed because the Calendar applies the zone itself, and a shifted
        // value would apply the offset twice.
        long now = GetTimeMs(LOC_UTC);
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(GetTimezone(location));
        cal.setTimeInMillis(now);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        // 14:05:09 in the chosen zone gives 14*3600 + 5*60 + 9 = 50709.
        int secondOfDay = hour*60*60+min*60+sec;
        return secondOfDay;
    }

    public static int GetMinuteOfDay(int location) {
        long now = GetTimeMs(LOC_UTC);
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(GetTimezone(location));
        cal.setTimeInMillis(now);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        // 14:05 in the chosen zone gives 14*60 + 5 = 845.
        int minuteOfDay = hour*60+min;
        return minuteOfDay;
    }

    public static String GetDateTime(int location, String format) {
        long now = GetTimeMs(LOC_UTC);
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(GetTimezone(location));
        cal.setTimeInMillis(now);
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        // The formatter's zone decides the printed fields, because format works from the Date
        // instant and not from the Calendar's zone.
        formatter.setTimeZone(GetTimezone(location));
        return formatter.format(cal.getTime());
    }

    public static String GetDateTimePlus(int location, String format, int plus_milli) {
        // plus_milli moves the instant before formatting, so 3600000 prints the time one hour
        // ahead and a negative value prints an earlier time.
        long now = GetTimeMs(LOC_UTC) + plus_milli;
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(GetTimezone(location));
        cal.setTimeInMillis(now);
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(GetTimezone(location));
        return formatter.format(cal.getTime());
    }

    public static long GetUtcMs(String datetime) {
        // Input is read as wall-clock time in the conference zone, so in a zone at UTC+2 a time of
        // 12:00:00 maps to 10:00:00 UTC that day; text that does not match the pattern returns -1.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String tzStr = App.data().getDefine("TIMEZONE");
        TimeZone tz = TimeZone.getTimeZone(tzStr);
        formatter.setTimeZone(tz);

        long millis = -1;
        Date date;
        try {
            date = formatter.parse(datetime);
            millis = date.getTime();
        } catch (ParseException e) {
            LogUtil.d(TAG, e.getLocalizedMessage());
        }
        return millis;
    }
}
