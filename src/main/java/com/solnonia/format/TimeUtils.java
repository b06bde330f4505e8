/*
 * Shared date, time and duration helpers for HOS code, reached through one instance exposed under
 * several names. Apart from a handful of fixed Joda formatters and the open-record sentinel, the
 * methods keep no state. Date output goes through formatDateTime, which picks a 12-hour or 24-hour
 * pattern and prints in the JVM's default time zone. formatHoursMinutesSeconds,
 * formatDurationShort and formatMinutesSeconds clamp negative durations to zero, and
 * Duration.toPeriod fills hours rather than days, so hours can pass 24. The record-duration checks
 * treat a record whose next reset equals maxTime as open and never match it.
 */
package com.solnonia.format;

import com.solnonia.model.IDriverHos;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public final class TimeUtils {

    /**
     * The constructor is private and every field read is static, so any of the alias names reaches
     * the same behaviour.
     */
    public static final TimeUtils instance = new TimeUtils();

    /** The same instance under the names its Kotlin-style callers use. */
    public static final TimeUtils Companion = instance;
    public static final TimeUtils companion = instance;
    public static final TimeUtils INSTANCE = instance;

    /**
     * Year 10000 in the default zone, later than any real timestamp. It is compared with isEqual,
     * so only this exact instant marks an open record.
     */
    private static final DateTime maxTime = new DateTime(10000, 1, 1, 0, 0);

    private static final Duration maxDuration = Duration.standardDays(100000L);

    /**
     * Joda formatters are immutable and thread-safe, so these shared instances are reused on every
     * call; withZone returns a new formatter rather than changing this one.
     */
    private static final DateTimeFormatter dayMmDdFormatter = DateTimeFormat.forPattern("EEE MMM dd");

    private static final DateTimeFormatter dayMmDdYyFormatter = DateTimeFormat.forPattern("EEE MMM dd, yyyy");

    private static final DateTimeFormatter shortDateTimeFormatter = DateTimeFormat.forPattern("d-MMM-yy HH:mm");

    /**
     * Days, hours, minutes and seconds each take a singular or plural suffix. With the builder's
     * default zero handling, zero fields are left out unless all are zero, and the inner suffixes
     * end in a space, so output can carry a trailing space.
     */
    private static final PeriodFormatter tripTimeFormatter =
            new PeriodFormatterBuilder()
            .appendDays()
                .appendSuffix(" day ", " days ")
            .appendHours()
                .appendSuffix(" hour ", " hours ")
            .appendMinutes()
                .appendSuffix(" min ", " min ")
            .appendSeconds()
                .appendSuffix(" sec", " sec").toFormatter();

    /**
     * Prints 150 minutes as "2 hours and 30 minutes" and 45 minutes as "45 minutes"; the separator
     * appears only when fields on both sides are printed.
     */
    private static final PeriodFormatter hourMinuteFormatter =
            new PeriodFormatterBuilder()
            .appendHours()
                .appendSuffix(" hour", " hours")
            .appendSeparator(" and ")
            .appendMinutes()
                .appendSuffix(" minute", " minutes")
            .printZeroNever().toFormatter();

    private TimeUtils() {}

    public final DateTime getMaxTime() {
        return maxTime;
    }

    public final Duration getMaxDuration() {
        return maxDuration;
    }

    public final Duration truncateDurationToMinute(Duration duration) {
        Intrinsics.checkParameterIsNotNull(duration, "duration");
        // The sum is discarded, so the duration is truncated rather than rounded
        duration.plus(new Duration((long)30000));
        // Java's remainder keeps the sign, so 150,500 ms loses 30,500 ms to give 120,000 ms, and
        // -90,000 ms becomes -60,000 ms, moving toward zero in both cases.
        duration = duration.minus(new Duration(duration.getMillis() % DateTimeConstants.MILLIS_PER_MINUTE));
        Intrinsics.checkExpressionValueIsNotNull(duration, "duration.minus(Duration(\u2026on.millis % (60 * 1000)))");
        return duration;
    }

    public final DateTime truncateToMinute(DateTime ts) {
        Intrinsics.checkParameterIsNotNull(ts, "ts");
        // Works on epoch milliseconds, so for instants before the epoch the remainder is negative
        // and the result moves to the following minute boundary instead of the preceding one.
        ts = ts.minus(new Duration(ts.getMillis() % DateTimeConstants.MILLIS_PER_MINUTE));
        Intrinsics.checkExpressionValueIsNotNull(ts, "ts.minus(Duration(ts.millis % 60000))");
        return ts;
    }

    public final DateTime truncateToSecond(DateTime ts) {
        Intrinsics.checkParameterIsNotNull(ts, "ts");
        // Same approach at one-second resolution, with the same sign behaviour before the epoch.
        ts = ts.minus(new Duration(ts.getMillis() % DateTimeConstants.MILLIS_PER_SECOND));
        Intrinsics.checkExpressionValueIsNotNull(ts, "ts.minus(Duration(ts.millis % 1000))");
        return ts;
    }

    public final DateTime earlierOf(DateTime a, DateTime b) {
        Intrinsics.checkParameterIsNotNull(a, "a");
        Intrinsics.checkParameterIsNotNull(b, "b");
        // On equal instants b is returned; laterOf returns a in that case.
        return !a.isBefore(b) ? b : a;
    }

    public final DateTime laterOf(DateTime a, DateTime b) {
        Intrinsics.checkParameterIsNotNull(a, "a");
        Intrinsics.checkParameterIsNotNull(b, "b");
        return !a.isBefore(b) ? a : b;
    }

    public final Duration minDuration(Duration a, Duration b) {
        Intrinsics.checkParameterIsNotNull(a, "a");
        Intrinsics.checkParameterIsNotNull(b, "b");
        // Ties return b; the three- and four-argument overloads fold left through this one.
        return !a.isShorterThan(b) ? b : a;
    }

    public final Duration minDuration(Duration a, Duration b, Duration c) {
        Intrinsics.checkParameterIsNotNull(a, "a");
        Intrinsics.checkParameterIsNotNull(b, "b");
        Intrinsics.checkParameterIsNotNull(c, "c");
        return minDuration(minDuration(a, b), c);
    }

    public final Duration minDuration(Duration a, Duration b, Duration c, Duration d) {
        Intrinsics.checkParameterIsNotNull(a, "a");
        Intrinsics.checkParameterIsNotNull(b, "b");
        Intrinsics.checkParameterIsNotNull(c, "c");
        Intrinsics.checkParameterIsNotNull(d, "d");
        return minDuration(minDuration(minDuration(a, b), c), d);
    }

    public final Duration maxDuration(Duration a, Duration b) {
        Intrinsics.checkParameterIsNotNull(a, "a");
        Intrinsics.checkParameterIsNotNull(b, "b");
        // Ties return b, as in minDuration.
        return !a.isLongerThan(b) ? b : a;
    }

    public final boolean exceedsDuration(IDriverHos hos, Duration dur) {
        Intrinsics.checkParameterIsNotNull(dur, "dur");
        // False for a null record or an open one. Otherwise the span from updatedAt to nextReset
        // is compared with dur: 08:00 to 18:00 against ten hours gives false here and true in
        // hasDuration.
        return hos != null && !hos.getNextReset().isEqual(maxTime)
                ? (new Duration(hos.getUpdatedAt(), hos.getNextReset()))
                .isLongerThan(dur) : false;
    }

    public final boolean hasDuration(IDriverHos hos, Duration dur) {
        Intrinsics.checkParameterIsNotNull(dur, "dur");
        return hos != null && !hos.getNextReset().isEqual(maxTime)
                ? (new Duration(hos.getUpdatedAt(), hos.getNextReset()))
                .isEqual(dur) : false;
    }

    public final boolean isAtLeastDuration(IDriverHos hos, Duration dur) {
        Intrinsics.checkParameterIsNotNull(dur, "dur");
        // The null and open checks repeat those inside the two calls, so the result is true when
        // the record's span is equal to or longer than dur.
        return hos != null && !hos.getNextReset().isEqual(maxTime) ?
                (this.hasDuration(hos, dur) || this.exceedsDuration(hos, dur)) : false;
    }

    public final String formatHoursMinutesSeconds(Duration duration, boolean seconds) {
        Intrinsics.checkParameterIsNotNull(duration, "duration");
        // Hours, then minutes, each zero-padded to two digits; a separator with no field printed
        // after it is left out.
        PeriodFormatterBuilder fmtBuilder = (new PeriodFormatterBuilder()).printZeroAlways().minimumPrintedDigits(2).appendHours().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSeparator(":");
        if (seconds) {
            fmtBuilder.printZeroAlways().minimumPrintedDigits(2).appendSeconds().appendSeparator(":");
            duration = this.maxDuration(duration, Duration.ZERO);
        } else {
            // Without seconds the clamped value is cut to whole minutes, so 5,400,500 ms prints
            // "01:30". With seconds it prints "01:30:00" and the millis are not shown. Thirty
            // hours prints "30:00", since toPeriod yields no days.
            duration = this.truncateDurationToMinute(this.maxDuration(duration, Duration.ZERO));
        }

        String formatted = fmtBuilder.toFormatter().print(duration.toPeriod());
        Intrinsics.checkExpressionValueIsNotNull(formatted, "sFormatter.print(dur.toPeriod())");
        return formatted;
    }

    public final String formatDateTime(String format12Hr, String format24Hr, DateTime dateTime, boolean is24Hr) {
        Intrinsics.checkParameterIsNotNull(format12Hr, "format12Hr");
        Intrinsics.checkParameterIsNotNull(format24Hr, "format24Hr");
        Intrinsics.checkParameterIsNotNull(dateTime, "dateTime");
        // Both patterns are compiled on each call. The text is printed in the JVM default zone
        // whatever zone dateTime carries.
        DateTimeFormatter format12 = DateTimeFormat.forPattern(format12Hr);
        DateTimeFormatter format24 = DateTimeFormat.forPattern(format24Hr);
        String formatted;
        if (is24Hr) {
            formatted = format24.withZone(DateTimeZone.getDefault()).print(dateTime);
            Intrinsics.checkExpressionValueIsNotNull(formatted, "format24.withZone(DateTi\u2026efault()).print(dateTime)");
        } else {
            formatted = format12.withZone(DateTimeZone.getDefault()).print(dateTime);
            Intrinsics.checkExpressionValueIsNotNull(formatted, "format12.withZone(DateTi\u2026efault()).print(dateTime)");
        }

        return formatted;
    }

    public final String formatDurationShort(Duration duration) {
        Intrinsics.checkParameterIsNotNull(duration, "duration");
        PeriodFormatterBuilder fmtBuilder = new PeriodFormatterBuilder();
        // From one hour up the layout is hours and minutes, e.g. 90 minutes gives "1h 30m". Below
        // an hour it is minutes and two-digit seconds, e.g. 307 seconds gives "5m 07s". A negative
        // duration takes the short layout and prints "0m 00s" after clamping.
        if (!duration.isShorterThan(Duration.standardHours(1L))) {
            fmtBuilder.appendHours().appendSuffix("h ");
        }

        fmtBuilder.printZeroAlways().appendMinutes().appendSuffix("m");
        if (duration.isShorterThan(Duration.standardHours(1L))) {
            fmtBuilder.printZeroAlways().minimumPrintedDigits(2).appendPrefix(" ").appendSeconds().appendSuffix("s");
        }

        PeriodFormatter sFormatter = fmtBuilder.toFormatter();
        String formatted = sFormatter.print(this.maxDuration(duration, Duration.ZERO).toPeriod());
        Intrinsics.checkExpressionValueIsNotNull(formatted, "sFormatter.print(dur.toPeriod())");
        return formatted;
    }

    public final String formatMinutesSeconds(Duration duration) {
        Intrinsics.checkParameterIsNotNull(duration, "duration");
        // Minutes then two-digit seconds, so 125 seconds prints "2m 05s" and negative input prints
        // "0m 00s".
        PeriodFormatter sFormatter = (new PeriodFormatterBuilder()).printZeroAlways().appendMinutes().appendSuffix("m ").printZeroAlways().minimumPrintedDigits(2).appendSeconds().appendSuffix("s").toFormatter();
        String formatted = sFormatter.print(this.maxDuration(duration, Duration.ZERO).toPeriod());
        Intrinsics.checkExpressionValueIsNotNull(formatted, "sFormatter.print(duration.toPeriod())");
        return formatted;
    }

    public final String formatTime(DateTime dateTime, boolean is24Hr) {
        Intrinsics.checkParameterIsNotNull(dateTime, "dateTime");
        // "hh" with "a" gives a 12-hour clock with an AM/PM marker; "HH" gives a 24-hour clock.
        return this.formatDateTime("hh:mm a", "HH:mm", dateTime, is24Hr);
    }

    public final String formatTimeWithSeconds(DateTime dateTime, boolean is24Hr) {
        Intrinsics.checkParameterIsNotNull(dateTime, "dateTime");
        return this.formatDateTime("hh:mm:ss a", "HH:mm:ss", dateTime, is24Hr);
    }

    public final String formatDayAndTime(DateTime dateTime, boolean is24Hr) {
        Intrinsics.checkParameterIsNotNull(dateTime, "dateTime");
        return this.formatDateTime("EEE hh:mm a", "EEE HH:mm", dateTime, is24Hr);
    }

    public final String formatDayMmDd(LocalDate date) {
        Intrinsics.checkParameterIsNotNull(date, "date");
        String formatted = dayMmDdFormatter.withZone(DateTimeZone.getDefault()).print(date);
        Intrinsics.checkExpressionValueIsNotNull(formatted, "fmtDayOfWeekMmDd.withZon\u2026getDefault()).print(date)");
        return formatted;
    }

    public final String formatDayMmDdYy(LocalDate date) {
        Intrinsics.checkParameterIsNotNull(date, "date");
        String formatted = dayMmDdYyFormatter.withZone(DateTimeZone.getDefault()).print(date);
        Intrinsics.checkExpressionValueIsNotNull(formatted, "fmtDayOfWeekMmDdYy.withZ\u2026getDefault()).print(date)");
        return formatted;
    }

    public final String formatDateYy(DateTime date, boolean is24Hr) {
        Intrinsics.checkParameterIsNotNull(date, "date");
        return this.formatDateTime("MM/dd/yy hh:mm:ss a", "MM/dd/yy HH:mm:ss", date, is24Hr);
    }

    public final String formatDateWithZone(DateTime date, boolean is24Hr) {
        Intrinsics.checkParameterIsNotNull(date, "date");
        // "zzz" adds the short name of the default zone the text is printed in.
        return this.formatDateTime("MM/dd/yyyy hh:mm:ss a zzz", "MM/dd/yyyy HH:mm:ss zzz", date, is24Hr);
    }

    public final String formatDate(DateTime date, boolean is24Hr) {
        Intrinsics.checkParameterIsNotNull(date, "date");
        return this.formatDateTime("MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss", date, is24Hr);
    }

    public final String formatShortDateTime(DateTime dateTime) {
        Intrinsics.checkParameterIsNotNull(dateTime, "dateTime");
        // Always a 24-hour clock; unlike the other date helpers it takes no is24Hr flag.
        String formatted = shortDateTimeFormatter.withZone(DateTimeZone.getDefault()).print(dateTime);
        Intrinsics.checkExpressionValueIsNotNull(formatted, "fmtdMMMyyHHmm.withZone(D\u2026efault()).print(dateTime)");
        return formatted;
    }

    public final String formatDateTimeSeconds(DateTime dateTime, boolean is24Hr) {
        Intrinsics.checkParameterIsNotNull(dateTime, "dateTime");
        return this.formatDateTime("d-MMM-yy hh:mm:ss a", "d-MMM-yy HH:mm:ss", dateTime, is24Hr);
    }

    public final String formatDateTimeComma(DateTime dateTime, boolean is24Hr) {
        Intrinsics.checkParameterIsNotNull(dateTime, "dateTime");
        return this.formatDateTime("MMM dd, yyyy  hh:mm a", "MMM dd, yyyy  HH:mm", dateTime, is24Hr);
    }

    public final String formatTripTime(Duration timeWorked) {
        Intrinsics.checkParameterIsNotNull(timeWorked, "timeWorked");
        // normalizedStandard moves whole days out of the hour total, so 90,061 seconds prints "1
        // day 1 hour 1 min 1 sec"; negative input is not clamped here.
        Period p = new Period(timeWorked);
        String formatted = tripTimeFormatter.print(p.normalizedStandard());
        Intrinsics.checkExpressionValueIsNotNull(formatted, "fmtTripTime.print(p.normalizedStandard())");
        return formatted;
    }

    public final String formatHourMinute(Duration dur) {
        Intrinsics.checkParameterIsNotNull(dur, "dur");
        // Whole minutes only, and hours are not capped at 24, so 26 hours 5 minutes prints "26
        // hours and 5 minutes".
        String formatted = hourMinuteFormatter.print(instance.truncateDurationToMinute(dur).toPeriod());
        Intrinsics.checkExpressionValueIsNotNull(formatted, "fmtHourMin.print(JodaUti\u2026stMinute(dur).toPeriod())");
        return formatted;
    }

    /** Without the seconds, as the PDF recap and the malfunction review print durations. */
    public final String formatHoursMinutesSeconds(Duration duration) {
        return this.formatHoursMinutesSeconds(duration, false);
    }

    public final String formatDuration(Duration duration) {
        // Gives the same output as formatHoursMinutesSeconds(duration): negatives clamped and the
        // value cut to whole minutes.
        return this.formatHoursMinutesSeconds(duration, false);
    }

    /*
     * The names the HOS rules use for the helpers above.
     */

    /** The end given to a record that is still open: the maxTime sentinel. */
    public final DateTime getOpenEndTime() {
        return maxTime;
    }

    /** A record's end capped at the instant being evaluated. */
    public final DateTime capEndTime(DateTime endTime, DateTime time) {
        // Equal instants return time, the second argument.
        return earlierOf(endTime, time);
    }

    /** True when the record lasts the given duration or longer; see isAtLeastDuration. */
    public final boolean lastsAtLeast(IDriverHos hos, Duration dur) {
        return isAtLeastDuration(hos, dur);
    }

    /** Hours and whole minutes of a duration, for formatPeriod. */
    public final Period toPeriod(Duration duration) {
        // Unlike the clamping formatters above, a negative duration is not raised to zero here.
        return truncateDurationToMinute(duration).toPeriod();
    }

    /** "2 hours and 30 minutes", as formatHourMinute prints it. */
    public final String formatPeriod(Period period) {
        return hourMinuteFormatter.print(period);
    }

    /** The short date and time of a violation, as formatShortDateTime prints it. */
    public final String formatTime(DateTime dateTime) {
        // Prints the fixed 24-hour short pattern, not the "hh:mm" or "HH:mm" text of
        // formatTime(DateTime, boolean).
        return formatShortDateTime(dateTime);
    }
}
