/*
 * Holds a frame's date and time parameters as strings, taken from the DATE and TIME keys of a
 * request or status, or from the current clock in UTC. Missing keys become empty strings.
 */
package com.pt.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The D (yyyyMMdd) and T (HHmmss) parameters of a frame, in UTC. Without a frame it holds the
 * current time. toString gives "yyyy-MM-dd HH:mm:ss".
 */
public class DateTimeParam {

    public final String date;
    public final String time;

    public DateTimeParam() {
        Date now = new Date();
        date = format("yyyyMMdd", now);
        time = format("HHmmss", now);
    }

    public DateTimeParam(BaseRequest request) {
        this(request.getValue(BaseRequest.Key.DATE), request.getValue(BaseRequest.Key.TIME));
    }

    public DateTimeParam(BaseStatus status) {
        this(status.getValue(BaseStatus.Key.DATE), status.getValue(BaseStatus.Key.TIME));
    }

    private DateTimeParam(String d, String t) {
        date = d == null ? "" : d;
        time = t == null ? "" : t;
    }

    private static String format(String pattern, Date d) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        // Pins the zone to UTC; without it the current time would be formatted in the device's
        // local zone.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    @Override
    public String toString() {
        // Shorter values, such as the empty ones from a missing key, would make substring throw,
        // so they are joined unformatted.
        if (date.length() < 8 || time.length() < 6) {
            return date + " " + time;
        }
        return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8) + " "
                + time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
    }
}
