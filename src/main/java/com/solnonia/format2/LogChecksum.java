package com.solnonia.format2;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;

import org.joda.time.Duration;

/**
 * Driver HoS Log checksum calculation.
 *
 */
public class LogChecksum {

    /**
     * Computes a checksum for a log record.
     *
     * @param item        Current history item
     * @param prevItem    Previous history item
     * @param isIntersect Flag passed to the formatting of the record's fields
     * @return 8-bit checksum as an integer
     */
    public int computeChecksum(IDriverHistory item, IDriverHistory prevItem, boolean isIntersect) {
        int checksum = 0;

        // Checksum is based on the log entry type
        checksum += item.getEventType().getType();
        // For Certify, the certification count (getEventCode) is capped at 9 and replaces the type's code.
        checksum += (item.getEventType() == EventType.Certify) ? Math.min(item.getEventCode(), 9) : item.getEventType().getCode();

        // Date/time
        checksum += checksumString(item.getUpdatedAt().toString("MMddyy"));    // MMddyy
        checksum += checksumString(item.getUpdatedAt().toString("HHmmss"));    // HHmmss

        checksum += checksumString(DisplayFormat.formatNumber(item.getLatitude(), isIntersect));
        checksum += checksumString(DisplayFormat.formatNumber(item.getLongitude(), isIntersect));

        // Event type code 6 is never treated as transitioning. For other types, when isIntersect
        // is set the miles and hours strings are empty and add 0.
        boolean isTransitioning = isIntersect && (item.getEventType().getType() != 6);
        // Types 1 to 3 sum the change since prevItem. A null prevItem counts from zero, so the
        // item's own totals are used. A negative change formats as "0" or "0.0" and adds 0.
        if (item.getEventType().getType() == 1 || item.getEventType().getType() == 2 || item.getEventType().getType() == 3) {
            // Event types 1-3: difference from the previous item
            double prevTotMi = (prevItem == null) ? 0 : prevItem.getAccuracy();
            Duration prevTotHr = (prevItem == null) ? Duration.ZERO : prevItem.getDuration();

            double totMi = item.getAccuracy() - prevTotMi;
            Duration totHr = item.getDuration().minus(prevTotHr);

            checksum += checksumString(DisplayFormat.formatMiles(totMi, isTransitioning));
            checksum += checksumString(DisplayFormat.formatHours(totHr, isTransitioning));
        } else {
            // Other event types: totals
            checksum += checksumString(DisplayFormat.formatLargeMiles(item.getAccuracy(), isTransitioning));
            checksum += checksumString(DisplayFormat.formatLargeHours(item.getDuration(), isTransitioning));
        }

        checksum += checksumByte(item.isDeleted() ? 1 : 0);
        checksum += checksumByte(item.isSynced() ? 1 : 0);

        return checksumTail(checksum);
    }

    private byte rotateByte(byte inVal, int cnt) {
        // Subtraction binds before the shift, so this rotates left by cnt within 8 bits. For
        // example, rotating 0x81 by 3 gives 0x0C. It is only called here with 3.
        return (byte) (((inVal & 0xFF) << cnt) | ((inVal & 0xFF) >>> 8 - cnt));
    }

    /**
     * Calculates the checksum for a String.
     *
     * @param checkString String to calculate checksum
     * @return Checksum for the input String
     */
    public int checksumString(String checkString) {
        int csCount = 0;

        for (int charNum = 0; charNum < checkString.length(); charNum++) {
            csCount += charWeight(checkString.charAt(charNum));
        }

        return csCount;
    }

    private int charWeight(char c) {
        if (Character.isDigit(c)) {
            return c - '0';
        } else if ((Character.isLetter(c)) && (Character.isUpperCase(c))) {
            // 'A' weighs 17, 'a' weighs 49 and '7' weighs 7. Separators such as '.', ',', ':' and
            // '-' weigh 0.
            return (c - 'A') + 17;
        } else if ((Character.isLetter(c)) && (Character.isLowerCase(c))) {
            return (c - 'a') + 49;
        } else {
            return 0;
        }
    }

    /**
     * Masks off lower 8-bits, rotates the checksum and XORs it with 0xC3
     *
     * @param checksum Checksum value
     * @return Final 8-bit checksum
     */
    private int checksumTail(int checksum) {
        // Only the low 8 bits of the running sum are kept, so a total above 255 wraps. For
        // example, 0x12 rotates to 0x90, and 0x90 XOR 0xC3 gives 0x53.
        checksum = checksum & 0xFF;
        return ((rotateByte((byte) checksum, 3) ^ 0xC3) & 0xFF);
    }

    /**
     * Calculates 8-bit checksum for an integer.  The lower 8 bits are masked off, then rotated and XORed.
     *
     * @param unchecksummed Value to checksum
     * @return Checksummed value
     */
    public int checksumByte(int unchecksummed) {
        int checksum = unchecksummed & 0xFF;
        return ((rotateByte((byte) checksum, 3) ^ 0x96) & 0xFF);
    }

    /**
     * Calculates 16-bit checksum for an integer.  The lower 16 bits are masked off, then rotated and XORed
     *
     * @param unchecksummed Integer value
     * @return Checksummed value
     */
    public int checksumShort(int unchecksummed) {
        short shortVal = (short) (unchecksummed & 0xFFFF);  // 16-bit masked value

        int lowVal = rotateByte((byte) (shortVal & 0xFF), 3);
        // Each byte is rotated on its own, not the 16-bit word. For example, 0x0102 becomes
        // 0x0810, and 0x0810 XOR 0x969C gives 0x9E8C.
        int highVal = rotateByte((byte) (shortVal >> 8), 3);

        // lowVal is a sign-extended byte and needs the mask. The high byte's extra bits are
        // dropped by the short cast.
        shortVal = (short) (highVal << 8 | (lowVal & 0xFF));
        shortVal = (short) (shortVal ^ 0x969C);

        return shortVal & 0xFFFF;
    }
}
