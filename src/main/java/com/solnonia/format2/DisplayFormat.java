package com.solnonia.format2;

import com.solnonia.model.impl.UserPermission;

import java.util.EnumSet;
import java.util.Locale;

import org.joda.time.Duration;

/**
 * For formatting various log entry items
 *
 */
public class DisplayFormat {

    /**
     * Truncates a string at a word boundary up to 60 characters.
     *
     * @param input Input string
     * @return Truncated string
     */
    public static String truncateAtWord(String input) {
        // A null input is returned unchanged.
        if (input != null && input.length() > 60) {
            // The search starts at index 60 and runs backwards, so the result is at most 60
            // characters and excludes the space. A 70-character string with a space at 55 is cut
            // to 55 characters.
            int index = input.lastIndexOf(" ", 60);
            // If the first 61 characters hold no space, nothing is cut and the string keeps its
            // full length.
            if (index < 0) {
                index = input.length();
            }
            input = input.substring(0, index);
        }
        return input;
    }

    /**
     * Truncates a string at a word boundary up to 60 characters, or blanks it if shorter than 5 characters.
     *
     * @param input Input string
     * @return Truncated or empty string
     */
    public static String truncateOrBlank(String input) {
        if (input != null && input.length() >= 5) {
            if (input.length() > 60) {
                int index = input.lastIndexOf(" ", 60);
                if (index < 0) {
                    index = input.length();
                }
                input = input.substring(0, index);
            }
        } else {
            // Null or fewer than 5 characters gives "" and never null. Exactly 5 characters is
            // kept.
            input = "";
        }
        return input;
    }

    /**
     * Formats an integer as a hex byte (2 chars wide).
     *
     * @param input Integer to format
     * @return Hex byte string
     */
    public static String toHexByte(int input) {
        // A negative input keeps only its low byte, so -1 gives "FF".
        return String.format("%02X", input & 0xFF);
    }

    public static String toHexByteUnsigned(int input) {
        return String.format("%02X", (input & 0xFF));
    }

    /**
     * Formats the lower 16 bits of an integer as hex.
     *
     * @param input Integer to format
     * @return 4-character string
     */
    public static String toHexShort(int input) {
        // For example, 70000 is 0x11170, which gives "1170".
        return String.format("%04X", (input & 0xFFFF));
    }

    /**
     * Formats a string to 10 characters max.
     *
     * @param input Input string
     * @return String of 10 characters max
     */
    public static String firstTenChars(String input) {
        if (input != null && input.length() > 10) {
            return input.substring(0, 10);
        }
        return input;
    }

    /**
     * Converts kilometers to whole miles up to maximum of 9999.
     *
     * @param miles         Distance in kilometers to convert
     * @param isTransitting returns an empty string when true
     * @return Whole number of miles
     */
    public static String formatMiles(double miles, boolean isTransitting) {
        if (isTransitting) {
            return "";
        }

        if (miles < 0) {
            return "0";
        }

        // The input is kilometres and the cap applies after conversion. For example, 100 km gives
        // 62.137 and prints "62".
        return String.format(Locale.getDefault(), "%.0f", Math.min(miles * 0.621371192, 9999));
    }

    public static String formatLargeMiles(double miles, boolean isTransitting) {
        if (isTransitting) {
            return "";
        }

        if (miles < 0) {
            return "0";
        }

        return String.format(Locale.getDefault(), "%.0f", Math.min(miles * 0.621371192, 9999999));
    }

    /**
     * Converts a duration to hours up to a maximum of 99.9.
     *
     * @param hours         Duration to format
     * @param isTransitting returns an empty string when true
     * @return Formatted hours string
     */
    public static String formatHours(Duration hours, boolean isTransitting) {
        if (isTransitting) {
            return "";
        }

        if (hours.isShorterThan(Duration.ZERO)) {
            return "0.0";
        }

        // getStandardSeconds drops the milliseconds. For example, 5400 s gives "1.5", and anything
        // at or above 99.9 hours gives "99.9".
        return String.format(Locale.getDefault(), "%.1f", Math.min((double) hours.getStandardSeconds() / 3600, 99.9));
    }

    public static String formatLargeHours(Duration hours, boolean isTransitting) {
        if (isTransitting) {
            return "";
        }

        if (hours.isShorterThan(Duration.ZERO)) {
            return "0.0";
        }

        return String.format(Locale.getDefault(), "%.1f", Math.min((double) hours.getStandardSeconds() / 3600, 99999.9));
    }

    /**
     * Formats miles from kilometers, capping at 6 miles.
     *
     * @param kilometers Input kilometers
     * @return kilometers converted to miles, capped at 6
     */
    public static String formatCappedMiles(double kilometers) {
        if (kilometers < 0) {
            return "0";
        }

        // For example, 10 km converts to 6.21 miles, which is capped to "6".
        return String.format(Locale.getDefault(), "%.0f", Math.min(kilometers * 0.621371192, 6));
    }

    /**
     * Formats a boolean as an E if true and a 0 if false.
     *
     * @param input Boolean
     * @return E or 0
     */
    public static String formatEventFlag(boolean input) {
        return input ? "E" : "0";
    }

    /**
     * Formats a number with 1 or 2 decimal places; 1002, 1001 and 1000 become "E", "M" and "X".
     *
     * @param input   Number to format
     * @param tenthOR Single decimal point or two
     * @return Formatted number
     */
    public static String formatNumber(double input, boolean tenthOR) {
        String formatStr;

        if (tenthOR) {
            formatStr = "%.1f";
        } else {
            formatStr = "%.2f";
        }

        // Only exact 1000, 1001 and 1002 map to letters, so 1000.0 gives "X" and never "1000.00".
        // These checks run after the format is chosen.
        if(input == 1002){
            return "E";
        }else if(input == 1001){
            return "M";
        }else if(input == 1000){
            return "X";
        }
        // The result depends on the default locale. The decimal mark may be '.' or ','. Both weigh
        // 0 in LogChecksum.
        return String.format(Locale.getDefault(), formatStr, input);
    }

    /**
     * Formats a boolean as a "1" if true or "0" if false.
     *
     * @param input Boolean
     * @return "1" or "0"
     */
    public static String formatFlag(boolean input) {
        return input ? "1" : "0";
    }

    /**
     * Formats the lower 16 bits of a Long as hex.
     *
     * @param input Long to format
     * @return Hex string of up to 4 characters, or "0" for null
     */
    public static String formatHexLong(Long input) {
        if (input == null) {
            return "0";
        }

        String retval;
        // This unboxes, masks and reboxes the value. "%X" does not pad, so 0xAB gives "AB", unlike
        // the 4-character toHexShort.
        input &= 0x00FFFF;
        retval = String.format("%X", input);
        return retval;
    }

    /**
     * Formats the absolute value of a long to at least 2 characters with leading zeros.
     *
     * @param input Input long to format
     * @return Formatted string
     */
    public static String formatTwoDigits(long input) {
        // For example, -5 gives "05", and 123 gives "123" without truncation.
        return String.format(Locale.getDefault(), "%02d", Math.abs(input));
    }

    /**
     * Formats a driver type.
     *
     * @param permSet Set of user permissions
     * @return D when the driver permission is present, otherwise S
     */
    public static String formatDriverType(EnumSet<UserPermission> permSet) {
        return permSet.contains(UserPermission.PERM_IS_DRIVER) ? "D" : "S";
    }
}
