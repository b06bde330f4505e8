/*
 * Turns date-time text in many layouts into a Joda DateTime, and prints a DateTime as UTC text
 * with milliseconds. parse hands the string to tryParse once per formatter, in a fixed order,
 * until one of them reads it. Layouts that carry an offset keep that offset as the result's zone.
 * Layouts without one are read as UTC. The three public formatters can also be used directly by
 * callers.
 */
package com.solnonia.vtlib.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateParser {

    /**
     * Date only, so a match becomes midnight UTC of that day.
     */
    public static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.UTC);
    /**
     * The quoted 'Z' is literal text; with the zone forced to UTC, printing shows UTC time and
     * parsing reads the clock time as UTC.
     */
    public static final DateTimeFormatter isoUtcFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(DateTimeZone.UTC);
    public static final DateTimeFormatter isoUtcMillisFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC);

    /**
     * withOffsetParsed makes the DateTime keep the offset written in the text as its zone, rather
     * than converting to the default zone.
     */
    private static final DateTimeFormatter spaceOffsetFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ").withOffsetParsed();
    private static final DateTimeFormatter spaceOffsetMillisFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSZ").withOffsetParsed();
    private static final DateTimeFormatter dateOffsetFormat = DateTimeFormat.forPattern("yyyy-MM-ddZ").withOffsetParsed();
    /**
     * The text has no offset, so withZone(UTC) makes its clock time count as UTC.
     */
    private static final DateTimeFormatter spaceUtcFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter spaceUtcMillisFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
    /**
     * hh is a 1 to 12 hour that needs the aa AM/PM marker to tell morning from afternoon; the
     * marker is matched in the JVM default locale.
     */
    private static final DateTimeFormatter usAmPmFormat = DateTimeFormat.forPattern("MM/dd/yyyy hh:mm:ss aa").withZone(DateTimeZone.UTC);
    /**
     * Day and month names are matched in the JVM default locale, because no locale is set on the
     * formatter.
     */
    private static final DateTimeFormatter rfc1123Format = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withZone(DateTimeZone.UTC);

    // format specified by ISO 8601 standard.
    private static final DateTimeFormatter isoLocalFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(DateTimeZone.UTC);
    /**
     * Same as isoLocalFormat but with milliseconds; there is no offset, so the text is read as
     * UTC.
     */
    private static final DateTimeFormatter isoLocalMillisFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter isoOffsetFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").withOffsetParsed();
    private static final DateTimeFormatter isoOffsetMillisFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withOffsetParsed();

    /**
     * Date digits with no separators, then a space and the time.
     */
    private static final DateTimeFormatter compactFormat = DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter compactMillisFormat = DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter compactOffsetFormat = DateTimeFormat.forPattern("yyyyMMdd HH:mm:ssZ").withOffsetParsed();
    private static final DateTimeFormatter compactOffsetMillisFormat = DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss.SSSZ").withOffsetParsed();

    /**
     * Day comes before month here, separated by dashes.
     */
    private static final DateTimeFormatter dayFirstFormat = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter dayFirstMillisFormat = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter dayFirstOffsetFormat = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ssZ").withOffsetParsed();
    private static final DateTimeFormatter dayFirstOffsetMillisFormat = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss.SSSZ").withOffsetParsed();

    /**
     * Month comes before day here, separated by slashes.
     */
    private static final DateTimeFormatter usSlashFormat = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter usSlashMillisFormat = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter usSlashOffsetFormat = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ssZ").withOffsetParsed();
    private static final DateTimeFormatter usSlashOffsetMillisFormat = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss.SSSZ").withOffsetParsed();

    /**
     * Day.month.year with a literal T before the time.
     */
    private static final DateTimeFormatter dotFormat = DateTimeFormat.forPattern("dd.MM.yyyy'T'HH:mm:ss").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter dotOffsetFormat = DateTimeFormat.forPattern("dd.MM.yyyy'T'HH:mm:ssZ").withOffsetParsed();


    // Tries each known format in turn; returns null if none of them matches.
    public static DateTime parse(String dateString) {
        // The first formatter that accepts the text wins. For example, "2015-03-04 10:00:00+0100"
        // fails the first formatter, which needs a 'T', and is taken by spaceOffsetFormat as 10:00
        // at +01:00. "2015-03-04" fails every earlier formatter and ends at dateFormat as midnight
        // UTC.
        DateTime result = tryParse(dateString, isoOffsetMillisFormat);
        if (result == null) result = tryParse(dateString, spaceOffsetFormat);
        if (result == null) result = tryParse(dateString, spaceOffsetMillisFormat);
        if (result == null) result = tryParse(dateString, dateOffsetFormat);
        if (result == null) result = tryParse(dateString, spaceUtcFormat);
        if (result == null) result = tryParse(dateString, spaceUtcMillisFormat);
        if (result == null) result = tryParse(dateString, dateFormat);
        if (result == null) result = tryParse(dateString, usAmPmFormat);
        if (result == null) result = tryParse(dateString, rfc1123Format);
        if (result == null) result = tryParse(dateString, isoLocalFormat);
        if (result == null) result = tryParse(dateString, isoLocalMillisFormat);
        if (result == null) result = tryParse(dateString, isoOffsetFormat);
        if (result == null) result = tryParse(dateString, isoUtcFormat);
        if (result == null) result = tryParse(dateString, isoUtcMillisFormat);
        if (result == null) result = tryParse(dateString, compactFormat);
        if (result == null) result = tryParse(dateString, compactMillisFormat);
        if (result == null) result = tryParse(dateString, compactOffsetFormat);
        if (result == null) result = tryParse(dateString, compactOffsetMillisFormat);
        if (result == null) result = tryParse(dateString, dayFirstFormat);
        if (result == null) result = tryParse(dateString, dayFirstMillisFormat);
        if (result == null) result = tryParse(dateString, dayFirstOffsetFormat);
        if (result == null) result = tryParse(dateString, dayFirstOffsetMillisFormat);
        if (result == null) result = tryParse(dateString, usSlashFormat);
        if (result == null) result = tryParse(dateString, usSlashMillisFormat);
        if (result == null) result = tryParse(dateString, usSlashOffsetFormat);
        if (result == null) result = tryParse(dateString, usSlashOffsetMillisFormat);
        if (result == null) result = tryParse(dateString, dotFormat);
        if (result == null) result = tryParse(dateString, dotOffsetFormat);
        return result;
    }

    /**
     * Gives the parsed DateTime, or null when the formatter rejects the text.
     */
    private static DateTime tryParse(String dateTimeString, DateTimeFormatter format) {
        DateTime result = null;
        try {
            // Joda throws IllegalArgumentException when the text does not match, has characters
            // left over, or holds an out-of-range field such as month 13. That exception stands
            // for "try the next format".
            result = format.parseDateTime(dateTimeString);
        } catch (IllegalArgumentException ignored) {
        }

        return result;
    }

    /**
     * A time as UTC text with milliseconds, e.g. "2015-03-04T10:00:00.000Z".
     */
    public static String formatIsoUtcMillis(DateTime time) {
        // The DateTime is converted to UTC before printing. For example, 11:00 at +01:00 prints as
        // "...T10:00:00.000Z".
        return isoUtcMillisFormat.print(time);
    }
}
