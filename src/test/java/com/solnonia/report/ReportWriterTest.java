/*
 * Builds a one-driver DriverReport from map-backed model records and checks what ReportWriter
 * renders from it. The first case checks the segment headers and the check byte at the end of each
 * line, and recomputes the trailing file check value from those lines with LogChecksum. The second
 * puts a power-on event on a vehicle missing from the asset set and checks which vehicle
 * description the power-up line carries. The third checks the output file name built from the ELD
 * identifier, the version code and a two-digit digit sum. The default locale is pinned to US for
 * each test and restored afterwards.
 */
package com.solnonia.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnonia.format2.LogChecksum;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IUser;
import com.solnonia.model.Records;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.UserPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The FMCSA ELD output file: sections, line checksums and the end-of-file checksum. */
public class ReportWriterTest {

    /**
     * The default locale in force before the test, put back in tearDown so later tests in the same
     * JVM see it unchanged.
     */
    private Locale saved;

    @Before
    public void setUp() {
        saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    /**
     * Shorthand for a report with no vehicles and only the built-in driving event.
     */
    private DriverReport report(String versionCode) {
        return report(versionCode, new HashSet<IAsset>());
    }

    /**
     * Assembles the report from one user with the driver permission and one active Driving event
     * at 03:04:05 UTC on 2 Jan 2026, with any extra events appended after it in the order given.
     * Getters left out of the maps answer zero, false or null through Records.of.
     */
    private DriverReport report(String versionCode, Set<IAsset> assets, IDriverHos... more) {
        Map<String, Object> user = new HashMap<>();
        user.put("getUsername", "jdoe");
        user.put("getLastName", "Doe");
        user.put("getFirstName", "John");
        user.put("getPermissions", EnumSet.of(UserPermission.PERM_IS_DRIVER));
        user.put("getUpdatedMillis", 7L);
        DateTime at = new DateTime(2026, 1, 2, 3, 4, 5, DateTimeZone.UTC);
        IDriverHos driving = Records.hos(EventType.Driving, at, "getParentId", 26L,
                "getRecordOrigin", RecordOrigin.values()[0], "getSequenceId", 7L,
                "getRemainingDrive", Duration.standardHours(2), "getDuration", Duration.ZERO,
                "getDriverName", "", "getEndTime", at, "getAssetIds", Collections.singletonList(7L));
        // Copied into an ArrayList because singletonList is fixed-size and addAll on it would
        // throw.
        List<IDriverHos> events = new ArrayList<>(Collections.singletonList(driving));
        events.addAll(Arrays.asList(more));
        return new DriverReport.Builder()
                .withEldIdentifier("AB C")
                .withEldVersionCode(versionCode)
                .withUsers(new HashSet<>(Collections.singletonList(Records.of(IUser.class, user))))
                .withAssets(assets)
                .withDriverHosEvents(events)
                .withDriverHistories(new ArrayList<IDriverHistory>())
                .withCarrierList(Arrays.asList("Acme", "None"))
                .withReportDate(at)
                .withTimeOfDay(new LocalTime(0, 0))
                .withTimeZone(DateTimeZone.UTC)
                .withExempt(false)
                .build();
    }

    @Test
    public void rendersSectionsWithLineAndFileChecksums() {
        // The assertions read the rendered file as carriage-return separated lines, so the last
        // line is the file check value and the one before it is the end marker.
        String file = new ReportWriter(report("1.0.17")).render();
        List<String> lines = Arrays.asList(file.split("\r"));

        // User list line, last name then first name: 1 + D + Doe + John weigh 364 -> check byte 0xF5.
        assertTrue(lines.contains("1,D,Doe,John,F5"));
        // The co-driver line (the record's co-driver 7): last name, first name, ELD username.
        assertTrue(lines.get(2), lines.get(2).startsWith("Doe,John,jdoe,"));
        int events = lines.indexOf("ELD Event List:");
        // The first event line follows its header directly and holds the Driving record.
        assertTrue(lines.get(events + 1).startsWith("1A,1,"));
        assertEquals("End of File:", lines.get(lines.size() - 2));

        // The file check value is taken over the sum of every line's check byte.
        int sum = 0;
        // Only lines whose last comma has exactly two characters after it count as carrying a
        // check byte. Section headers and the final four-digit value have no such tail and are
        // skipped. Example: "1,D,Doe,John,F5" has its last comma three from the end and adds 0xF5
        // = 245.
        for (String line : lines) {
            int comma = line.lastIndexOf(',');
            if (comma >= 0 && line.length() - comma == 3) sum += Integer.parseInt(line.substring(comma + 1), 16);
        }
        // Zero-padded to four uppercase hex digits, the form the file's last line must match
        // exactly.
        String expected = String.format("%04X", new LogChecksum().checksumShort(sum));
        assertEquals(expected, lines.get(lines.size() - 1));
    }

    @Test
    public void aPowerUpOnAVehicleNotListedIsWrittenWithTheFirstListedVehicle() {
        // The only listed vehicle, with created-millis 5 and description "Truck 7".
        Map<String, Object> truck = new HashMap<>();
        truck.put("getCreatedMillis", 5L);
        truck.put("getDescription", "Truck 7");
        // A power-on recorded on vehicle 9, which the device no longer lists (only vehicle 5).
        IDriverHos powerOn = Records.hos(EventType.PowerOn, new DateTime(2026, 1, 2, 4, 4, 5, DateTimeZone.UTC),
                "getParentId", 27L, "getOwnerId", 9L, "getDuration", Duration.ZERO);
        String file = new ReportWriter(report("1.0.17", Collections.singleton(Records.of(IAsset.class, truck)), powerOn)).render();
        List<String> lines = Arrays.asList(file.split("\r"));
        String powerUp = lines.get(lines.indexOf("CMV Engine Power-Up and Shut Down Activity:") + 1);
        // 010226 and 040405 are the power-on's 04:04:05 UTC on 2 Jan 2026, written as MMddyy and
        // HHmmss because the report's time zone is UTC.
        assertTrue(powerUp, powerUp.startsWith("1B,1,010226,040405,") && powerUp.contains(",Truck 7,"));
    }

    @Test
    public void fileNameCarriesIdentifierVersionAndDigitSum() {
        // "AB C" -> "ABC__", "1.0.17" -> "17", digits 1+0+1+7 = 9 -> "09"; no trip id -> zeros.
        String name = new ReportWriter(report("1.0.17")).getFileName();
        assertTrue(name, name.startsWith("ABC__1709"));
        assertTrue(name, name.endsWith("-000000000"));
        // A digit sum above 99 keeps its last two digits.
        assertTrue(new ReportWriter(report("99999999999999")).getFileName().startsWith("ABC__9926"));
    }
}
