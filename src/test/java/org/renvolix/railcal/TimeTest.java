/*
 * Checks the India-time helpers in MyISTTime and the schedule formatters in MyOtherUtils against
 * java.time results computed in the Asia/Kolkata zone. The helpers sec and dateNum build the two
 * inputs the app takes. sec gives the epoch seconds of an India wall-clock time. dateNum gives a
 * date number: the UTC-midnight epoch seconds of a calendar date, divided by 100. The
 * relative-timestamp test reads the wall clock and builds its expected strings from that same
 * reading.
 */
package org.renvolix.railcal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** India-time date numbers and the time and delay formats the trip and calendar screens show. */
@RunWith(RobolectricTestRunner.class)
public class TimeTest {
    static final ZoneId IST = ZoneId.of("Asia/Kolkata");

    static int sec(int y, int mo, int d, int h, int mi) {
        return (int) ZonedDateTime.of(y, mo, d, h, mi, 0, 0, IST).toEpochSecond();
    }

    /**
     * Dividing by 100 makes consecutive dates differ by 86400 / 100 = 864, as asserted below.
     * Present-day values, around 17 million, fit the int cast.
     */
    static int dateNum(int y, int mo, int d) {
        return (int) (LocalDate.of(y, mo, d).atStartOfDay(ZoneOffset.UTC).toEpochSecond() / 100);
    }

    /** Date numbers, months, weekdays and minutes follow the India calendar, also where the UTC day differs. */
    @Test
    public void dateNumbersFollowIndiaCalendar() {
        // 00:10 IST on Mar 5 is 18:40 UTC on Mar 4, so this case passes only if the date is taken
        // from India time.
        assertEquals(dateNum(2024, 3, 5), MyISTTime.getDateComponent(sec(2024, 3, 5, 0, 10)));
        assertEquals(dateNum(2024, 3, 5), MyISTTime.getDateComponent(sec(2024, 3, 5, 23, 50)));
        assertEquals(864, dateNum(2024, 3, 6) - dateNum(2024, 3, 5));
        assertEquals(202403, MyISTTime.getMonthComponent(sec(2024, 3, 31, 23, 50)));
        // 00:10 IST on Apr 1 is still Mar 31 in UTC. The month number is year * 100 + month.
        assertEquals(202404, MyISTTime.getMonthComponent(sec(2024, 4, 1, 0, 10)));
        // Days are bits, from Sunday 1 up to Saturday 64. Sat Mar 9 gives 64, Sun Mar 10 gives 1,
        // and Tue Mar 5 gives 1 << 2 = 4. This method takes milliseconds, hence the * 1000L.
        assertEquals(64, MyISTTime.getDayOfWeek(sec(2024, 3, 9, 23, 50) * 1000L));
        assertEquals(1, MyISTTime.getDayOfWeek(sec(2024, 3, 10, 0, 10) * 1000L));
        assertEquals(4, MyISTTime.getDayOfWeek(sec(2024, 3, 5, 12, 0) * 1000L));
        assertEquals(5, MyISTTime.getCurMins(sec(2024, 3, 10, 0, 5)));
        // Minutes since India midnight: 23 * 60 + 59 = 1439.
        assertEquals(1439, MyISTTime.getCurMins(sec(2024, 3, 9, 23, 59)));
        assertEquals(dateNum(LocalDate.now(IST).getYear(), LocalDate.now(IST).getMonthValue(), LocalDate.now(IST).getDayOfMonth()),
                MyISTTime.getTodaysDateNum());
        assertEquals("Tue Mar 05, 2024|Tue Mar 05|Mar 05", MyISTTime.fmtDateLong(dateNum(2024, 3, 5)) + "|"
                + MyISTTime.fmtDateMedium(dateNum(2024, 3, 5)) + "|" + MyISTTime.fmtDateShort(dateNum(2024, 3, 5)));
        assertEquals("Mar 2024", MyISTTime.fmtMonthDescriptive(202403));
    }

    /** Running-day masks: every day is Daily, all but one is "Ex" that day, otherwise the days in order. */
    @Test
    public void daysOfWeekMask() {
        // The bits are the same as getDayOfWeek's. 126 lacks Sunday's 1. 62 = 2+4+8+16+32 is
        // Monday to Friday. 65 = 1+64 lists Sunday before Saturday, and 0 gives an empty string.
        assertEquals("Daily", MyISTTime.getDaysOfWeek(127));
        assertEquals("Ex Su", MyISTTime.getDaysOfWeek(126));
        assertEquals("M Tu W Th F", MyISTTime.getDaysOfWeek(62));
        assertEquals("Su Sa", MyISTTime.getDaysOfWeek(65));
        assertEquals("", MyISTTime.getDaysOfWeek(0));
    }

    /** Timestamps shown relative to today: today, yesterday, within 30 days, older; posts older than yesterday are old. */
    @Test
    public void relativeTimestamps() {
        // The expected side and the code under test both use this one value, so they format the
        // same instant.
        long now = System.currentTimeMillis() / 1000;
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm").withZone(IST);
        assertEquals("Today (" + hm.format(Instant.ofEpochSecond(now)) + ")", MyISTTime.fmt(now));
        assertEquals("Yestrdy (" + hm.format(Instant.ofEpochSecond(now - 86400)) + ")", MyISTTime.fmt(now - 86400));
        assertEquals(DateTimeFormatter.ofPattern("EEE MMM dd (HH:mm)", Locale.US).withZone(IST).format(Instant.ofEpochSecond(now - 10 * 86400)),
                MyISTTime.fmt(now - 10 * 86400));
        assertEquals(DateTimeFormatter.ofPattern("MMM dd yyyy (HH:mm)", Locale.US).withZone(IST).format(Instant.ofEpochSecond(now - 40 * 86400)),
                MyISTTime.fmt(now - 40 * 86400));
        // A timestamp one day back is not old; two days back and epoch 0 are.
        assertFalse(MyISTTime.isOld(now - 86400));
        assertTrue(MyISTTime.isOld(now - 2 * 86400));
        assertTrue(MyISTTime.isOld(0));
        assertEquals("Today", MyISTTime.fmtDateDescriptive(MyISTTime.getTodaysDateNum()));
        // Subtracting 864 date-number units steps back exactly one day.
        assertEquals("Yesterday", MyISTTime.fmtDateDescriptive(MyISTTime.getTodaysDateNum() - 864));
    }

    /** Schedule times wrap around midnight (0 is no time); delays read as early, on time or late. */
    @Test
    public void arrDepTimeAndDelay() {
        // Minutes wrap by 1440 in both directions: 465 is 07:45, -30 is 23:30, 1500 - 1440 = 60 is
        // 01:00, and 1441 is 00:01. 0 gives an empty string.
        assertEquals("|07:45|23:30|01:00|00:01", MyOtherUtils.fmtArrDepTime(0) + "|" + MyOtherUtils.fmtArrDepTime(465) + "|"
                + MyOtherUtils.fmtArrDepTime(-30) + "|" + MyOtherUtils.fmtArrDepTime(1500) + "|" + MyOtherUtils.fmtArrDepTime(1441));
        // Negative minutes read as early. 135 splits into 2h 15m, and 120 keeps its "0m".
        assertEquals("5m early|on time|45m late|2h 15m late|2h 0m late", MyOtherUtils.fmtDelayDetail(-5) + "|"
                + MyOtherUtils.fmtDelayDetail(0) + "|" + MyOtherUtils.fmtDelayDetail(45) + "|" + MyOtherUtils.fmtDelayDetail(135)
                + "|" + MyOtherUtils.fmtDelayDetail(120));
    }
}
