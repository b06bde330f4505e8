/*
 * Turns a DriverReport into carriage-return-terminated, comma-separated text made of titled
 * sections. Each data line ends with a comma and a checksum byte of its fields. The constructor
 * sorts the report's HOS event and history lists in place. render then runs the section writers in
 * a fixed order; each appends to the shared buffer and returns the sum of its line checksums, and
 * the grand total is folded into the end-of-file checksum. The user and CMV lists must be written
 * before the event sections, because they fill the index maps that those lines look up, while
 * getFileName works independently of rendering.
 */
package com.solnonia.report;

import com.solnonia.format2.DisplayFormat;
import com.solnonia.format2.LogChecksum;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IUser;
import com.solnonia.model.impl.EventType;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Renders a driver report as an ELD output file.
 */
public class ReportWriter {

    /**
     * Never cleared, so each further render call appends another full copy and returns all of
     * them.
     */
    private StringBuilder buffer;

    public ReportWriter(DriverReport report) {
        buffer = new StringBuilder();
        this.report = report;

        // Typed on IDriverHistory yet also used for the List<IDriverHos>, which compiles only
        // because IDriverHistory is a supertype of IDriverHos. Every comparison is right-hand
        // against left-hand, so each key sorts descending.
        Comparator<IDriverHistory> comp = new Comparator<IDriverHistory>() {
            @Override
            public int compare(IDriverHistory lhs, IDriverHistory rhs) {
                // newest first, then by end time, then by event type
                int result = rhs.getUpdatedAt().compareTo(lhs.getUpdatedAt());
                if (result == 0) {
                    result = rhs.getEndTime().compareTo(lhs.getEndTime());
                    if (result == 0)
                        result = rhs.getEventType().compareTo(lhs.getEventType());
                }
                return result;
            }
        };
        // Sorting mutates the report's own lists, so they must be mutable; afterwards the first
        // element is the newest event, which the header uses.
        Collections.sort(report.getDriverHosEvents(), comp);
        Collections.sort(report.getDriverHistories(), comp);
    }

    private final DriverReport report;
    private final LogChecksum checksum = new LogChecksum();
    /**
     * Maps a user's updated-millis value to its 1-based line number in the user list; a duplicate
     * key keeps the later number.
     */
    private final Map<Long, Integer> userIndexes = new HashMap<>();
    /**
     * Maps an asset's created-millis value to its 1-based CMV line number; event lines that find
     * no entry fall back to 1.
     */
    private Map<Long, Integer> assetIndexes = new HashMap<>();


    public void writeTo(OutputStream output) throws IOException {
        // US-ASCII cannot encode other characters, so the encoder writes its replacement character
        // for them; closing the writer also closes the given stream.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, Charset.forName("US-ASCII")));
        writer.write(render());
        writer.flush();
        writer.close();
    }

    public String render() {
        writeSections();
        return buffer.toString();
    }

    /**
     * Order matters: writeUserList and writeAssetList fill userIndexes and assetIndexes before
     * writeEventList and the later sections read them. Section titles are written with writeFields
     * and add nothing to sum.
     */
    private void writeSections() {
        int sum = 0;
        sum += writeHeaderSegment();
        sum += writeUserList();
        sum += writeAssetList();
        sum += writeEventList();
        sum += writeAnnotations();
        sum += writeCertifications();
        sum += writeMalfunctions();
        sum += writeLoginLogout();
        sum += writePowerUps();
        sum += writeUnidentifiedProfiles();
        writeEndOfFile(sum);
    }

    private int writeHeaderSegment() {
        int sum = 0;
        List<IDriverHos> events = report.getDriverHosEvents();

        writeFields("ELD File Header Segment:");
        // The vehicle name is added only when non-blank, and escapeField then turns its comma into
        // a semicolon, so "ELD1" with vehicle " Truck 7 " becomes the field "ELD1; Truck 7".
        int subTotal = writeFieldsCounted(
                report.getEldIdentifier() + (report.getVehicleName() == null || report.getVehicleName().trim().isEmpty() ? "" : ", " + report.getVehicleName().trim()),
                report.getEldSerialNumber(),
                report.getDisplayName(),
                report.getCarrierName(),
                report.getEldVersionCode());
        // A counted line ends with a comma and the line's checksum byte; this comma is not part of
        // the checksum.
        buffer.append(",");
        writeChecksum(subTotal);
        buffer.append("\r");
        sum += subTotal;

        String firstName = "";
        String lastName = "";
        String username = "";

        // Takes the first asset id from the first sorted event that has any, or -1 when none does.
        // The user whose updated-millis value equals it supplies the second line's names; with no
        // match they stay empty.
        long currentAssetId = -1;
        for (IDriverHos event : events) {
            if (event.getAssetIds() != null && event.getAssetIds().size() > 0) {
                currentAssetId = event.getAssetIds().get(0);
                break;
            }
        }

        for (IUser user : report.getUsers()) {
            if (user.getUpdatedMillis() == currentAssetId) {
                firstName = user.getFirstName();
                lastName = user.getLastName();
                username = user.getUsername();
                break;
            }
        }

        subTotal = writeFieldsCounted(
                lastName,
                firstName,
                username);
        buffer.append(",");
        writeChecksum(subTotal);
        buffer.append("\r");
        sum += subTotal;

        // Build the carrier string
        StringBuilder sb = new StringBuilder();
        // Each entry after the first adds a space, even when the entry is "None", so ["A", "None",
        // "B"] gives "A  B" with two spaces. A leading "None" adds nothing, so ["None", "B"] gives
        // "B".
        for (String carrier : report.getCarrierList()) {
            if (sb.length() != 0)
                sb.append(" ");
            if (!carrier.equals("None"))
                sb.append(carrier);
        }

        subTotal = writeFieldsCounted(
                DisplayFormat.firstTenChars(report.getLicenseNumber()),
                report.getLicenseState(), sb.toString().trim());
        buffer.append(",");
        writeChecksum(subTotal);
        buffer.append("\r");
        sum += subTotal;

        // Takes the zone's offset at the current instant, not at the report date, and truncates it
        // to whole hours, so -18000000 ms becomes -5.
        long tz = report.getTimeZone().getOffset(DateTime.now());
        String tzText = DisplayFormat.formatTwoDigits(TimeUnit.MILLISECONDS.toHours(tz));
        subTotal = writeFieldsCounted(
                report.getLastName(),
                report.getFirstName(),
                report.getVehicleId(),
                report.getTimeOfDay().toString("HHmmss"),
                tzText);
        buffer.append(",");
        writeChecksum(subTotal);
        buffer.append("\r");
        sum += subTotal;

        subTotal = writeFieldsCounted(
                report.getEldSync(),
                DisplayFormat.formatEventFlag(report.isExempt())
        );
        buffer.append(",");
        writeChecksum(subTotal);
        buffer.append("\r");
        sum += subTotal;

        // After the constructor's sort this is the newest event; with no events both coordinates
        // are written as empty fields.
        IDriverHos hos = events.size() > 0 ? events.get(0) : null;
        String lat = hos == null ? "" : DisplayFormat.formatNumber(hos.getLatitude(), hos.isInViolation());
        String lon = hos == null ? "" : DisplayFormat.formatNumber(hos.getLongitude(), hos.isInViolation());

        Duration duration = Duration.ZERO;
        double accuracy = 0;
        // Takes accuracy and duration from the first event whose timestamp is not the epoch
        // instant and whose type is 1 (other than Remark), 2 or 3. When no event qualifies, both
        // stay zero.
        for (int i = 0, len = events.size(); i < len; ++i) {
            IDriverHistory item = events.get(i);
            if (item.getUpdatedAt().isEqual(new DateTime(0)))
                continue;
            EventType eventType = item.getEventType();
            if ((eventType.getType() == 1
                    && eventType != EventType.Remark) || eventType.getType() == 2 || eventType.getType() == 3) {
                duration = item.getDuration();
                accuracy = item.getAccuracy();
                break;
            }
        }

        subTotal = writeFieldsCounted(
                report.getReportDate().withZone(report.getTimeZone()).toString("MMddyy"),
                report.getReportDate().withZone(report.getTimeZone()).toString("HHmmss"),
                lat, lon,
                DisplayFormat.formatLargeMiles(accuracy, false),
                DisplayFormat.formatLargeHours(duration, false));
        buffer.append(",");
        writeChecksum(subTotal);
        buffer.append("\r");
        sum += subTotal;

        subTotal = writeFieldsCounted(
                report.getFileComment(),
                report.getMainOffice(),
                report.getHomeTerminal(),
                DisplayFormat.truncateAtWord(report.getDataDiagnostic())
        );
        buffer.append(",");
        writeChecksum(subTotal);
        buffer.append("\r");
        sum += subTotal;

        return sum;
    }

    private int writeUserList() {
        int sum = 0;
        writeFields("User List:");

        // Each user by last and first name (an office editor of an accepted edit request has only
        // the name that the request carries).
        int i = 0;
        // Numbers start at 1 in the set's iteration order; the same numbers are stored for lookup
        // by event lines.
        for (IUser user : report.getUsers()) {
            int subTotal = writeFieldsCounted(
                    String.valueOf(++i),
                    DisplayFormat.formatDriverType(user.getPermissions()),
                    user.getLastName(),
                    user.getFirstName()
            );
            buffer.append(",");
            writeChecksum(subTotal);
            buffer.append("\r");
            sum += subTotal;

            userIndexes.put(user.getUpdatedMillis(), i);
        }

        return sum;
    }

    private int writeAssetList() {
        int sum = 0;
        writeFields("CMV List:");

        int i = 0;
        // Same numbering as the user list, keyed by created-millis; writePowerUps relies on this
        // order when it reads assets by position.
        for (IAsset asset : report.getAssets()) {
            int subTotal = writeFieldsCounted(
                    String.valueOf(++i),
                    DisplayFormat.firstTenChars(asset.getDescription()),
                    asset.getSerial()
            );
            buffer.append(",");
            writeChecksum(subTotal);
            buffer.append("\r");
            sum += subTotal;

            assetIndexes.put(asset.getCreatedMillis(), i);
        }

        return sum;
    }

    private int writeEventList() {
        int sum = 0;
        writeFields("ELD Event List:");

        // Writes only the events the header's accuracy loop accepts: epoch timestamps are skipped,
        // and the filter below is that loop's type test negated.
        for (IDriverHos event : report.getDriverHosEvents()) {

            if (event.getUpdatedAt().isEqual(new DateTime(0)))
                continue;

            EventType eventType = event.getEventType();
            if ((eventType.getType() != 1
                    || eventType == EventType.Remark)
                    && eventType.getType() != 2
                    && eventType.getType() != 3) {
                continue;
            }

            // The user is looked up by the event's sequence id and the asset by its owner id;
            // either falls back to 1 when unknown.
            int userIndex = 1;
            if (userIndexes.containsKey(event.getSequenceId()))
                userIndex = userIndexes.get(event.getSequenceId());

            int assetIndex = 1;
            if (assetIndexes.containsKey(event.getOwnerId()))
                assetIndex = assetIndexes.get(event.getOwnerId());
            int subTotal = writeFieldsCounted(
                    DisplayFormat.formatHexLong(event.getParentId()),
                    String.valueOf(event.getRecordStatus().getCode()),
                    String.valueOf(event.getRecordOrigin().getCode()),
                    String.valueOf(event.getEventType().getType()),
                    String.valueOf(event.getEventType().getCode()),
                    event.getUpdatedAt().withZone(report.getTimeZone()).toString("MMddyy"),
                    event.getUpdatedAt().withZone(report.getTimeZone()).toString("HHmmss"),
                    DisplayFormat.formatMiles(event.getDriveHours(), event.isInViolation()),
                    DisplayFormat.formatHours(event.getRemainingDrive(), event.isInViolation()),
                    DisplayFormat.formatNumber(event.getLatitude(), event.isInViolation()),
                    DisplayFormat.formatNumber(event.getLongitude(), event.isInViolation()),
                    DisplayFormat.formatCappedMiles(event.getSpeed()),
                    String.valueOf(assetIndex),
                    String.valueOf(userIndex),
                    DisplayFormat.formatFlag(event.isDeleted()),
                    DisplayFormat.formatFlag(event.isSynced()),
                    DisplayFormat.toHexByte(event.getSegment()));
            buffer.append(",");
            writeChecksum(subTotal);
            buffer.append("\r");
            sum += subTotal;
        }

        return sum;
    }

    private int writeAnnotations() {
        int sum = 0;
        writeFields("ELD Event Annotations or Comments:");

        // Walks the HOS event list through its IDriverHistory type, with the same timestamp and
        // type filter as writeEventList.
        for (IDriverHistory history : report.getDriverHosEvents()) {

            if (history.getUpdatedAt().isEqual(new DateTime(0)))
                continue;

            EventType eventType = history.getEventType();
            if ((eventType.getType() != 1
                    || eventType == EventType.Remark)
                    && eventType.getType() != 2
                    && eventType.getType() != 3) {
                continue;
            }

            // skip events without a comment unless both coordinates are 1001
            if (history.getDriverName().trim().isEmpty() &&
                    (history.getLatitude() != 1001d || history.getLongitude() != 1001d)) {
                continue;
            }

            int subTotal = writeFieldsCounted(
                    DisplayFormat.formatHexLong(history.getParentId()),
                    history.getLocationCode(),
                    DisplayFormat.truncateAtWord(history.getDriverName()),
                    history.getUpdatedAt().withZone(report.getTimeZone()).toString("MMddyy"),
                    history.getUpdatedAt().withZone(report.getTimeZone()).toString("HHmmss"),
                    DisplayFormat.truncateOrBlank(history.getCarrier()));
            buffer.append(",");
            writeChecksum(subTotal);
            buffer.append("\r");
            sum += subTotal;
        }
        return sum;
    }

    private int writeCertifications() {
        int sum = 0;
        writeFields("Driver's Certification/Recertification Actions:");

        // Only type 4 entries with a non-null local date are written; that date is printed as
        // MMddyy without a zone shift.
        for (IDriverHistory event : report.getDriverHosEvents()) {
            if (event.getEventType().getType() != 4 ||
                    event.getLocalDate() == null) {
                continue;
            }

            int assetIndex = 1;
            if (assetIndexes.containsKey(event.getOwnerId()))
                assetIndex = assetIndexes.get(event.getOwnerId());

            int subTotal = writeFieldsCounted(
                    DisplayFormat.formatHexLong(event.getParentId()),
                    String.valueOf(event.getEventCode()),
                    event.getUpdatedAt().withZone(report.getTimeZone()).toString("MMddyy"),
                    event.getUpdatedAt().withZone(report.getTimeZone()).toString("HHmmss"),
                    event.getLocalDate().toString("MMddyy"),
                    String.valueOf(assetIndex));
            buffer.append(",");
            writeChecksum(subTotal);
            buffer.append("\r");
            sum += subTotal;
        }
        return sum;
    }

    private int writeMalfunctions() {
        int sum = 0;
        writeFields("Malfunctions and Data Diagnostic Events:");

        // Only type 7 entries appear here, with the type's malfunction or diagnostic code in the
        // third field.
        for (IDriverHos event : report.getDriverHosEvents()) {
            EventType eventType = event.getEventType();
            if (eventType.getType() != 7) {
                continue;
            }

            int assetIndex = 1;
            if (assetIndexes.containsKey(event.getOwnerId()))
                assetIndex = assetIndexes.get(event.getOwnerId());

            int subTotal = writeFieldsCounted(
                    DisplayFormat.formatHexLong(event.getParentId()),
                    String.valueOf(eventType.getCode()),
                    String.valueOf(eventType.getMalDiagCode()),
                    event.getUpdatedAt().withZone(report.getTimeZone()).toString("MMddyy"),
                    event.getUpdatedAt().withZone(report.getTimeZone()).toString("HHmmss"),
                    DisplayFormat.formatLargeMiles(event.getAccuracy(), event.isInViolation()),
                    DisplayFormat.formatLargeHours(event.getDuration(), event.isInViolation()),
                    String.valueOf(assetIndex));
            buffer.append(",");
            writeChecksum(subTotal);
            buffer.append("\r");
            sum += subTotal;
        }
        return sum;
    }

    private int writeLoginLogout() {
        int sum = 0;
        writeFields("ELD Login/Logout Report:");

        for (IDriverHos event : report.getDriverHosEvents()) {

            // Only type 5 entries are written, and their lines carry no asset or user index.
            if (event.getEventType().getType() != 5)
                continue;

            int subTotal = writeFieldsCounted(
                    DisplayFormat.formatHexLong(event.getParentId()),
                    String.valueOf(event.getEventType().getCode()),
                    event.getLocationCode(),
                    event.getUpdatedAt().withZone(report.getTimeZone()).toString("MMddyy"),
                    event.getUpdatedAt().withZone(report.getTimeZone()).toString("HHmmss"),
                    DisplayFormat.formatLargeMiles(event.getAccuracy(), event.isInViolation()),
                    DisplayFormat.formatLargeHours(event.getDuration(), event.isInViolation()));
            buffer.append(",");
            writeChecksum(subTotal);
            buffer.append("\r");
            sum += subTotal;
        }
        return sum;
    }

    private int writePowerUps() {
        int sum = 0;
        writeFields("CMV Engine Power-Up and Shut Down Activity:");

        // Copied into a list so an asset can be read by position; the set's iteration order must
        // match the one writeAssetList numbered.
        List<IAsset> assets = new ArrayList<>(report.getAssets());

        for (IDriverHos event : report.getDriverHosEvents()) {

            if (event.getEventType().getType() != 6)
                continue;

            // An owner id with no entry in assetIndexes is written as index 1.
            int assetIndex = 1;
            if (assetIndexes.containsKey(event.getOwnerId()))
                assetIndex = assetIndexes.get(event.getOwnerId());
            // Converts the 1-based index to a list position; with an empty asset set this throws
            // IndexOutOfBoundsException.
            IAsset asset = assets.get(assetIndex - 1);

            int subTotal = writeFieldsCounted(
                    DisplayFormat.formatHexLong(event.getParentId()),
                    String.valueOf(event.getEventType().getCode()),
                    event.getUpdatedAt().withZone(report.getTimeZone()).toString("MMddyy"),
                    event.getUpdatedAt().withZone(report.getTimeZone()).toString("HHmmss"),
                    DisplayFormat.formatLargeMiles(event.getAccuracy(), false),
                    DisplayFormat.formatLargeHours(event.getDuration(), false),
                    DisplayFormat.formatNumber(event.getLatitude(), event.isInViolation()),
                    DisplayFormat.formatNumber(event.getLongitude(), event.isInViolation()),
                    DisplayFormat.firstTenChars(asset.getDescription()),
                    event.getVehicleName(),
                    event.getRecordNote(),
                    event.getLocationText());
            buffer.append(",");
            writeChecksum(subTotal);
            buffer.append("\r");
            sum += subTotal;
        }
        return sum;
    }

    private int writeUnidentifiedProfiles() {
        int sum = 0;
        writeFields("Unidentified Driver Profile Records:");

        // Holds the power-on event that later rows measure from; it is cleared when the current
        // row is itself a power-on.
        IDriverHistory lastNonDrivingEvent = null;
        int len = report.getDriverHistories().size();
        for (int i = 0; i < len; ++i) {
            IDriverHistory current = report.getDriverHistories().get(i);
            // Accepts type 1 (other than Remark), type 2 and type 6 from the history list, not
            // from the HOS event list.
            if (!(
                    (current.getEventType().getType() == 1 && current.getEventType() != EventType.Remark) ||
                            current.getEventType().getType() == 2 ||
                            current.getEventType().getType() == 6)) {
                continue;
            }

            // Find the next power-on event from here on, unless one is already held
            int m = i;
            // Runs only while nothing is held, and stops just after the first PowerOn or PowerOnRP
            // at or after i. Because the list is sorted newest first, that event's updatedAt is no
            // later than current's.
            for (; lastNonDrivingEvent == null && m < len; ++m) {
                IDriverHistory potentialNextPowerOn = report.getDriverHistories().get(m);
                if ((potentialNextPowerOn.getEventType() == EventType.PowerOn) ||
                        (potentialNextPowerOn.getEventType() == EventType.PowerOnRP)) {
                    lastNonDrivingEvent = potentialNextPowerOn;
                }
            }

            // A power-on row clears what the search just found, so it measures from nothing and
            // gets zero miles and hours; the next accepted row searches again.
            if (current.getEventType() == EventType.PowerOn || current.getEventType() == EventType.PowerOnRP) {
                lastNonDrivingEvent = null;
            }

            double miles = 0;
            Duration hours = Duration.ZERO;

            if (lastNonDrivingEvent != null) {
                // Both values are differences from the held event; for example, accuracy 1250.0
                // against 1200.0 gives 50.0 miles.
                miles = current.getAccuracy() - lastNonDrivingEvent.getAccuracy();
                hours = current.getDuration().minus(lastNonDrivingEvent.getDuration());
            }

            int assetIndex = 1;
            if (assetIndexes.containsKey(current.getOwnerId()))
                assetIndex = assetIndexes.get(current.getOwnerId());

            int subTotal = writeFieldsCounted(
                    DisplayFormat.formatHexLong(current.getParentId()),
                    String.valueOf(current.getRecordStatus().getCode()),
                    String.valueOf(current.getRecordOrigin().getCode()),
                    String.valueOf(current.getEventType().getType()),
                    String.valueOf(current.getEventType().getCode()),
                    current.getUpdatedAt().withZone(report.getTimeZone()).toString("MMddyy"),
                    current.getUpdatedAt().withZone(report.getTimeZone()).toString("HHmmss"),
                    DisplayFormat.formatMiles(miles, false),
                    DisplayFormat.formatHours(hours, false),
                    DisplayFormat.formatNumber(current.getLatitude(), false),
                    DisplayFormat.formatNumber(current.getLongitude(), false),
                    DisplayFormat.formatCappedMiles(current.getSpeed()),
                    String.valueOf(assetIndex),
                    DisplayFormat.formatFlag(current.isDeleted()),
                    DisplayFormat.toHexByte(current.getSegment())
            );
            buffer.append(",");
            writeChecksum(subTotal);
            buffer.append("\r");
            sum += subTotal;
        }

        return sum;
    }

    private void writeChecksum(int eventValue) {
        buffer.append(DisplayFormat.toHexByteUnsigned(eventValue));
    }

    /**
     * The file checksum is the sum of every section's line checksums, reduced by checksumShort;
     * section titles are not included.
     */
    private void writeEndOfFile(int sum) {
        writeFields("End of File:");
        buffer.append(DisplayFormat.toHexShort(checksum.checksumShort(sum)));
        buffer.append("\r");
    }

    /**
     * Used for section titles: fields are escaped and joined but contribute no checksum.
     */
    private void writeFields(String... fields) {
        int len = fields.length;
        for (int i = 0; i < len; ++i) {
            if (i != 0)
                buffer.append(",");
            buffer.append(escapeField(fields[i]));
        }
        buffer.append("\r");
    }

    /**
     * Sums the checksum of each escaped field and reduces the total with checksumByte. The
     * separating commas are therefore not counted, but a semicolon produced by escaping is.
     */
    private int writeFieldsCounted(String... fields) {
        int sum = 0;
        int len = fields.length;
        for (int i = 0; i < len; ++i) {
            if (i != 0)
                buffer.append(",");
            final String field = escapeField(fields[i]);
            buffer.append(field);
            sum += checksum.checksumString(field);
        }
        return checksum.checksumByte(sum);
    }

    /**
     * Null becomes an empty field and commas become semicolons, so one value never splits into two
     * fields; "Main St, Unit 4" becomes "Main St; Unit 4".
     */
    private String escapeField(String field) {
        if (field == null) {
            field = "";
        }
        return field.replace(",", ";");
    }

    /**
     * @return The file name of the report, including the current date
     */
    public String getFileName() {
        // Uses report values and the current clock but not the rendered text, so it can be called
        // before or after render.
        return buildFilePrefix() + buildFileSerial() + buildFileChecksum() + buildFileDate() + fileSeparator() + buildFileVehicle();
    }


    private String buildFilePrefix() {
        String eldId = report.getEldIdentifier();
        // Spaces are removed and underscores pad to five characters, so "AB C" gives "ABC__" and
        // "ABCDEFG" gives "ABCDE"; a null identifier throws NullPointerException.
        return (eldId.replace(" ", "") + "_____").substring(0, 5);
    }

    private String buildFileSerial() {
        String versionCode = report.getEldVersionCode();
        // Keeps the last two characters of the version code, or the whole code when it is shorter;
        // "v1.23" gives "23".
        return versionCode.substring(Math.max(versionCode.length() - 2, 0));
    }

    private String buildFileChecksum() {
        String versionCode = report.getEldVersionCode();
        String fileChecksumString;
        int len = versionCode.length();
        int sum = 0;

        // Adds up the decimal digits of the version code, so "v1.23" gives 6, written "06". A sum
        // above 99 keeps its last two digits, so 123 gives "23".
        for (int i = 0; i < len; ++i) {
            char c = versionCode.charAt(i);
            if (Character.isDigit(c)) {
                sum += Integer.parseInt(String.valueOf(c));
            }
        }

        if (sum > 99) {
            String sumString = String.valueOf(sum);
            fileChecksumString = sumString.substring(Math.max(sumString.length() - 2, 0));
        } else if (sum < 10) {
            fileChecksumString = String.format(Locale.getDefault(), "%02d", sum);
        } else {
            fileChecksumString = String.valueOf(sum);
        }

        return fileChecksumString;
    }

    private String buildFileDate() {
        // Formatted in the default time zone with Joda's "MMddYY" pattern, not in the report's
        // zone.
        return DateTime.now().toString("MMddYY");
    }

    private String fileSeparator() {
        return "-";
    }

    private String buildFileVehicle() {
        String tripId = report.getTripId();

        // A null trip id is replaced by nine zeros.
        if (tripId == null)
            tripId = "000000000";

        return tripId;
    }
}
