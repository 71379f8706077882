/*
 * Date and time formatting for a fixed +05:30 zone, with each thread holding its own set of
 * SimpleDateFormat objects through threadLocalInstance, because those formatters keep internal
 * state. Inputs use different units: fmt, isOld, getDateComponent, getMonthComponent and
 * getCurMins(int) take seconds; fmtLong, fmtVShort, convertFormat and getDayOfWeek take
 * milliseconds; the dateint methods take day numbers in units of 100,000 ms. A day number comes
 * from formatting an instant as its +05:30 calendar date and parsing that text back as GMT
 * midnight, so two instants on the same local date share one number and consecutive days differ by
 * exactly 864. Formatters that print day numbers use GMT, so the local date comes back unchanged.
 */
package org.renvolix.railcal.utilities;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MyISTTime {

    static final TimeZone gmtTZ = TimeZone.getTimeZone("GMT");
    /**
     * A fixed offset with no daylight-saving rules.
     */
    static final TimeZone istTZ = TimeZone.getTimeZone("GMT+05:30");

    /**
     * The constructor sets these date-only formats to GMT, because the dates they print are stored
     * as GMT midnights.
     */
    DateFormat FMT_LONGDATE = new SimpleDateFormat ("EEE MMM dd, yyyy");
    DateFormat FMT_MEDIUMDATE = new SimpleDateFormat ("EEE MMM dd");
    DateFormat FMT_SHORTDATE = new SimpleDateFormat ("MMM dd");
    DateFormat FMT_DATEUTC = new SimpleDateFormat ("yyyy-MM-dd");
    DateFormat FMT_TIMEUTC = new SimpleDateFormat ("HH:mm:ss");

    /**
     * The constructor sets this to +05:30; it turns an instant into its local calendar date for
     * the day-number conversion.
     */
    DateFormat FMT_YYYYMMDD = new SimpleDateFormat ("yyyy-MM-dd");
    DateFormat FMT_YYYYMM = new SimpleDateFormat ("yyyyMM");
    DateFormat FMT_MMMYYYY = new SimpleDateFormat ("MMM yyyy");

    DateFormat FMT_H = new SimpleDateFormat ("H");
    DateFormat FMT_M = new SimpleDateFormat ("m");
    DateFormat FMT_D = new SimpleDateFormat ("D");
    DateFormat FMT_Y = new SimpleDateFormat ("yyyy");

    DateFormat FMT_HHMM = new SimpleDateFormat ("HH:mm");
    DateFormat FMT_HH = new SimpleDateFormat ("HH");
    DateFormat FMT_MM = new SimpleDateFormat ("mm");

    DateFormat FMT_EEEMMMDDHHMM = new SimpleDateFormat ("EEE MMM dd (HH:mm)");
    DateFormat FMT_MMMDDYYYYHHMM = new SimpleDateFormat ("MMM dd yyyy (HH:mm)");
    DateFormat FMT_EEEMMMDDYYYYHHMM = new SimpleDateFormat ("EEE MMM dd yyyy @ HH:mm");
    DateFormat FMT_MMMDDYYYY = new SimpleDateFormat ("MMM dd yyyy");

    /**
     * Computed with the field initializers, before the constructor sets FMT_Y's zone, so the year
     * comes from the device's default zone.
     */
    int thisYear = MyOtherUtils.myTrimInt(FMT_Y.format(new Date()));

    DateFormat FMT_EEEHHMM = new SimpleDateFormat ("EEE@HH:mm");

    /**
     * Each thread gets its own instance and formatter set on its first get().
     */
    static final ThreadLocal<MyISTTime> threadLocalInstance = new ThreadLocal<MyISTTime>() {
        @Override
        protected MyISTTime initialValue() {
            return new MyISTTime();
        }
    };

    MyISTTime() {
        FMT_MMMYYYY.setTimeZone(gmtTZ);
        FMT_LONGDATE.setTimeZone(gmtTZ);
        FMT_MEDIUMDATE.setTimeZone(gmtTZ);
        FMT_SHORTDATE.setTimeZone(gmtTZ);
        FMT_DATEUTC.setTimeZone(gmtTZ);
        FMT_TIMEUTC.setTimeZone(gmtTZ);

        FMT_YYYYMMDD.setTimeZone(istTZ);
        FMT_YYYYMM.setTimeZone(istTZ);

        FMT_H.setTimeZone(istTZ);
        FMT_M.setTimeZone(istTZ);
        FMT_D.setTimeZone(istTZ);
        FMT_Y.setTimeZone(istTZ);

        FMT_HHMM.setTimeZone(istTZ);
        FMT_HH.setTimeZone(istTZ);
        FMT_MM.setTimeZone(istTZ);

        FMT_MMMDDYYYYHHMM.setTimeZone(istTZ);
        FMT_EEEMMMDDHHMM.setTimeZone(istTZ);
        FMT_EEEMMMDDYYYYHHMM.setTimeZone(istTZ);
        FMT_EEEHHMM.setTimeZone(istTZ);
        FMT_MMMDDYYYY.setTimeZone(istTZ);
    }

    /**
     * A timestamp of 0 means now. A new formatter is built from format on each call, so an invalid
     * pattern throws IllegalArgumentException to the caller.
     */
    public static String convertFormat(long utcTimestamp, String format) {
        Date utcDate = new Date();
        if(utcTimestamp != 0) {
            utcDate.setTime(utcTimestamp);
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(istTZ);
        return dateFormat.format(utcDate);
    }

    /**
     * Takes milliseconds, unlike fmt. Both 0 and a logged formatting error give an empty string.
     */
    public static String fmtLong(long ts) {
        if(ts == 0) {
            return "";
        }
        Date ud = new Date(ts);
        try {
            return threadLocalInstance.get().FMT_EEEMMMDDYYYYHHMM.format(ud);
        } catch (Exception e) {
            Log.e("EX", "Caught exception", e);
            return "";
        }
    }

    /**
     * Same handling as fmtLong, but prints only the weekday and time.
     */
    public static String fmtVShort(long ts) {
        if(ts == 0) {
            return "";
        }
        Date ud = new Date(ts);
        try {
            return threadLocalInstance.get().FMT_EEEHHMM.format(ud);
        } catch (Exception e) {
            Log.e("EX", "Caught exception", e);
            return "";
        }
    }

    /**
     * Takes seconds. Returns true for 0, for any parse failure, and when the local date is more
     * than one day before today; today, yesterday and future dates are not old. Example: two days
     * back gives a diff of 1728, which is over 864, so the result is true.
     */
    public static boolean isOld(long ts) {
        if(ts == 0) {
            return true;
        }
        Date utcdate = new Date(ts*1000L);
        int dateInISTNum, todaysDateIndiaNum;
        try {
            DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd");
            TimeZone tzUTC = TimeZone.getTimeZone("GMT");
            utcFormat.setTimeZone(tzUTC);

            String ymd = threadLocalInstance.get().FMT_YYYYMMDD.format(utcdate);
            // One day is 86,400,000 ms, so dividing GMT midnight by 100,000 makes each day 864
            // units.
            dateInISTNum = (int) (utcFormat.parse(ymd).getTime()/100000L);
            todaysDateIndiaNum = (int) (getTodaysDate().getTime() / 100000L);
        } catch (Exception e) {
            Log.e("ERROR", "Caught Exception.", e);
            return true;
        }
        int diff = todaysDateIndiaNum - dateInISTNum;
        return !(diff <= 864);
    }

    /**
     * Takes seconds. Labels stamps from today as Today and from the previous day as Yestrdy, with
     * the time. Anything else within 30 days either way gets weekday, month, day and time; stamps
     * further off also get the year. Returns an empty string for 0 or on failure.
     */
    public static String fmt(long ts) {
        if(ts == 0) {
            return "";
        }
        Date utcdate = new Date(ts*1000L);
        int dateInISTNum, todaysDateInISTNum;
        try {
            DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd");
            TimeZone tzUTC = TimeZone.getTimeZone("GMT");
            utcFormat.setTimeZone(tzUTC);

            String ymd = threadLocalInstance.get().FMT_YYYYMMDD.format(utcdate);
            dateInISTNum = (int) (utcFormat.parse(ymd).getTime()/100000L);
            todaysDateInISTNum = (int) (getTodaysDate().getTime() / 100000L);
            int diff = todaysDateInISTNum - dateInISTNum;

            if(diff == 0) {
                return "Today (" + threadLocalInstance.get().FMT_HHMM.format(utcdate) + ")";
            } else if(diff == 864) {
                return "Yestrdy (" + threadLocalInstance.get().FMT_HHMM.format(utcdate) + ")";
            }

            // 25920 is 30 days × 864 units; for example, 10 days back gives a diff of 8640 and the
            // weekday format.
            if(Math.abs(diff) <= 25920) {
                // within 30 days
                return threadLocalInstance.get().FMT_EEEMMMDDHHMM.format(utcdate);
            } else {
                return threadLocalInstance.get().FMT_MMMDDYYYYHHMM.format(utcdate);
            }
        } catch (Exception e) {
            Log.e("ERROR", "Caught Exception.", e);
            return "";
        }
    }

    /**
     * dateint is a day number, such as getDateComponent returns. Multiplying by the long 100000L
     * avoids int overflow, and the GMT formatter prints the calendar date the number encodes.
     */
    public static String fmtDateLong(int dateint) {
        if(dateint == 0) {
            return "";
        }
        Date ud = new Date(dateint*100000L);
        return threadLocalInstance.get().FMT_LONGDATE.format(ud);
    }

    /**
     * Same decoding as fmtDateLong, with a shorter pattern.
     */
    public static String fmtDateMedium(int dateint) {
        if(dateint == 0) {
            return "";
        }
        Date ud = new Date(dateint*100000L);
        return threadLocalInstance.get().FMT_MEDIUMDATE.format(ud);
    }

    /**
     * Same decoding as fmtDateLong, with only month and day.
     */
    public static String fmtDateShort(int dateint) {
        if(dateint == 0) {
            return "";
        }
        Date ud = new Date(dateint*100000L);
        return threadLocalInstance.get().FMT_SHORTDATE.format(ud);
    }

    /**
     * Current time in whole seconds since the epoch, cast to int.
     */
    public static int getUpdatedOnNum() {
        return (int) (new Date().getTime() / 1000L);
    }

    /**
     * Returns GMT midnight of today's +05:30 calendar date, or null if parsing fails. isOld and
     * fmt call getTime on the result inside their try blocks, so a null there ends in their error
     * path.
     */
    public static Date getTodaysDate() {
        try {
            Date now = new Date(new Date().getTime());
            String ymd = threadLocalInstance.get().FMT_YYYYMMDD.format(now);
            DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd");
            TimeZone tzUTC = TimeZone.getTimeZone("GMT");
            utcFormat.setTimeZone(tzUTC);

            return utcFormat.parse(ymd);
        } catch (Exception e) {
            Log.e("ERROR", "Caught Exception.", e);
            return null;
        }
    }

    /**
     * Takes milliseconds, with 0 meaning now. Returns a one-bit mask in the layout getDaysOfWeek
     * reads: Calendar's Sunday (1) gives 1, Monday (2) gives 2 and Saturday (7) gives 64.
     */
    public static int getDayOfWeek(long timeStamp) {
        Calendar cal = Calendar.getInstance(istTZ);
        if(timeStamp != 0) {
            Date utcDate = new Date(timeStamp);
            cal.setTime(utcDate);
        }
        return (int)Math.pow(2, cal.get(Calendar.DAY_OF_WEEK) - 1); // Sun: 1
    }

    /**
     * Entry i names bit i of a days mask, starting from Sunday.
     */
    static private final String[] daysOfWeek = {"Su", "M", "Tu", "W", "Th", "F", "Sa"};
    /**
     * Reads only the low seven bits of days, with bit 0 for Sunday. If all seven are set the
     * result is Daily; if exactly one is clear it is Ex plus that day; otherwise the set days are
     * listed. Example: 0x22 has bits 1 and 5 set and gives "M F"; 0x7E leaves only Sunday off and
     * gives "Ex Su". A mask with all seven low bits clear gives an empty string.
     */
    public static String getDaysOfWeek(int days) {
        if(days == 0) {
            return "";
        }
        StringBuilder onDays = new StringBuilder();
        StringBuilder offDays = new StringBuilder();
        int d = 0;
        while(d < daysOfWeek.length) {
            if((days & 0x01) == 0) {
                offDays.append(daysOfWeek[d]).append(" ");
            } else {
                onDays.append(daysOfWeek[d]).append(" ");
            }
            ++d;
            days >>>= 1 ;
        }

        String onDaysStr = onDays.toString().trim();
        String offDaysStr = offDays.toString().trim();
        if(offDaysStr.equals("")) {
            onDaysStr = "Daily";
        } else if(! offDaysStr.contains(" ")) {
            onDaysStr = "Ex " + offDaysStr;
        }
        return onDaysStr;
    }

    /**
     * Takes seconds and returns the local year times 100 plus the month, in the yyyyMM layout, or
     * 0 on failure.
     */
    public static int getMonthComponent(int dateval) {
        try {
            Date tempDate = new Date(dateval*1000L);
            return Integer.valueOf(threadLocalInstance.get().FMT_YYYYMM.format(tempDate));
        } catch (Exception e) {
            Log.e("EX", "Caught exception", e);
            return 0;
        }
    }

    /**
     * Takes seconds and returns the day number of the +05:30 calendar date, the same value
     * fmtDateLong decodes, or 0 on failure.
     */
    public static int getDateComponent(int timestamp) {
        try {
            String ymd = threadLocalInstance.get().FMT_YYYYMMDD.format(new Date(timestamp*1000L));
            DateFormat mystdutcdateformat = new SimpleDateFormat ("yyyy-MM-dd");
            TimeZone tzUTC = TimeZone.getTimeZone("GMT");
            mystdutcdateformat.setTimeZone (tzUTC);

            long myUTCdate = mystdutcdateformat.parse(ymd).getTime();
            return (int) (myUTCdate/100000L);
        } catch (Exception e) {
            Log.e("EX", "Caught exception", e);
            return 0;
        }
    }

    /**
     * Expects a yyyyMM number such as getMonthComponent returns. Appending 01 gives the first of
     * that month, which is parsed and printed in GMT so the month cannot shift.
     */
    public static String fmtMonthDescriptive(int monthComponent) {
        if(monthComponent == 0) {
            return "";
        }
        try {
            DateFormat utcFormat = new SimpleDateFormat("yyyyMMdd");
            TimeZone tzUTC = TimeZone.getTimeZone("GMT");
            utcFormat.setTimeZone(tzUTC);

            Date utcDate = utcFormat.parse(monthComponent+"01");

            return threadLocalInstance.get().FMT_MMMYYYY.format(utcDate);
        } catch (Exception e) {
            Log.e("EX", "Caught exception", e);
            return "";
        }
    }

    /**
     * Takes a day number despite the long type. It labels today and yesterday by comparing with
     * getTodaysDateNum and otherwise prints the long date.
     */
    public static String fmtDateDescriptive(long dateint) {
        if(dateint == 0) {
            return "";
        }
        Date utcdate = new Date(dateint*100000L);

        int dateInISTNum, todaysDateInISTNum;
        try {
            DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd");
            TimeZone tzUTC = TimeZone.getTimeZone("GMT");
            utcFormat.setTimeZone(tzUTC);

            // GMT midnight falls at 05:30 local time on the same date, so this round trip gives
            // back dateint unchanged.
            String ymd = threadLocalInstance.get().FMT_YYYYMMDD.format(utcdate);
            dateInISTNum = (int) (utcFormat.parse(ymd).getTime()/100000L);
            todaysDateInISTNum = getTodaysDateNum();

            int diff = todaysDateInISTNum - dateInISTNum;
            if(diff == 0) {
                return "Today";
            } else if(diff == 864) {
                return "Yesterday";
            }

            return threadLocalInstance.get().FMT_LONGDATE.format(utcdate);
        } catch (Exception e) {
            Log.e("EX", "Caught exception", e);
            return "";
        }
    }

    /**
     * Today's day number, built the same way as in getDateComponent; 0 on failure.
     */
    public static int getTodaysDateNum() {
        try {
            Date now = new Date();
            String ymd = threadLocalInstance.get().FMT_YYYYMMDD.format(now);
            DateFormat mystdutcdateformat = new SimpleDateFormat ("yyyy-MM-dd");
            TimeZone tzUTC = TimeZone.getTimeZone("GMT");
            mystdutcdateformat.setTimeZone (tzUTC);

            long myUTCdate = mystdutcdateformat.parse(ymd).getTime();
            return (int) (myUTCdate/100000L);
        } catch (Exception e) {
            Log.e("EX", "Caught exception", e);
            return 0;
        }
    }

    /**
     * Current minutes since local midnight in +05:30; for example, 14:05 gives 14×60+5 = 845.
     * Returns 0 on failure.
     */
    public static int getCurMins() {
        int curMins = 0;
        try {
            Date curDate = new Date();
            String cht = threadLocalInstance.get().FMT_HH.format(curDate);
            String cmt = threadLocalInstance.get().FMT_MM.format(curDate);

            curMins = MyOtherUtils.myTrimInt(cht)*60 + MyOtherUtils.myTrimInt(cmt);
        } catch (Exception e) {
            Log.e("EX", "Caught exception", e);
            curMins = 0;
        }
        return curMins;
    }

    /**
     * Same calculation for a timestamp in seconds.
     */
    public static int getCurMins(int timestamp) {
        int curMins = 0;
        try {
            Date curDate = new Date(timestamp*1000L);
            String cht = threadLocalInstance.get().FMT_HH.format(curDate);
            String cmt = threadLocalInstance.get().FMT_MM.format(curDate);

            curMins = MyOtherUtils.myTrimInt(cht)*60 + MyOtherUtils.myTrimInt(cmt);
        } catch (Exception e) {
            Log.e("EX", "Caught exception", e);
            curMins = 0;
        }
        return curMins;
    }
}
