/*
 * Appends crash reports and tagged messages to a weekly text file in a FleetLogs folder on
 * external storage, and removes old files from that folder. getLogFile builds the path with
 * buildFileName, which names the file after the Monday of the current week, so every entry written
 * in one week lands in the same file. logException formats a throwable through writeReport, adding
 * the app header, stack traces and device and firmware fields; logMessage writes one dated line
 * between separator lines. Both are synchronized on the class, so their appends do not interleave
 * within the process. deleteOldLogs reads the date back out of each file name to decide what to
 * remove.
 */
package com.solnonia.vtlib.crashreports;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.util.AppUtil;
import com.solnonia.vtlib.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class CrashLogger {
    private static final String TAG = CrashLogger.class.getSimpleName();
    /**
     * Built once, when the class is first loaded, so VtApplication.instance must already be set by
     * then; later reports reuse this header without rereading the version name.
     */
    private static String appHeader = VtApplication.instance.getString(R.string.app_name) + " Version " + AppUtil.instance.getVersionName(VtApplication.instance);

    private CrashLogger() {
    }

    private static void writeReport(PrintWriter writer, Throwable throwable) {
        writer.print("--------------------------\r\n");
        writer.print(appHeader);
        writer.print('\n');
        writer.print("Exception Time: ");
        writer.print(DateTime.now());
        writer.print('\n');
        writer.print("Exception: ");
        writer.print(throwable.toString());
        writer.print("\r\n\r\n");
        writer.print("--------- Stack trace ----\r\n");
        // printStackTrace already prints any Caused by chain, so the direct cause printed below
        // appears a second time with its own full trace.
        throwable.printStackTrace(writer);
        writer.print("--------------------------\r\n");
        writer.print("--------- Cause ----------\r\n");
        Throwable cause = throwable.getCause();
        if (cause != null) {
            writer.print(cause.toString());
            writer.print("\r\n\r\n");
            cause.printStackTrace(writer);
        }

        writer.print("\r\n\r\n");
        writer.print("--------- Device ---------\r\n");
        writer.print("Brand: ");
        writer.print(android.os.Build.BRAND);
        writer.print("\r\n");
        writer.print("Device: ");
        writer.print(android.os.Build.DEVICE);
        writer.print("\r\n");
        writer.print("Model: ");
        writer.print(android.os.Build.MODEL);
        writer.print("\r\n");
        writer.print("Id: ");
        writer.print(android.os.Build.ID);
        writer.print("\r\n");
        writer.print("Product: ");
        writer.print(android.os.Build.PRODUCT);
        writer.print("\r\n\r\n");
        writer.print("--------- Firmware -------\r\n");
        writer.print("SDK: ");
        writer.print(android.os.Build.VERSION.SDK_INT);
        writer.print("\r\n");
        writer.print("Release: ");
        writer.print(android.os.Build.VERSION.RELEASE);
        writer.print("\r\n");
        writer.print("Incremental: ");
        writer.print(android.os.Build.VERSION.INCREMENTAL);
        writer.print("\r\n");
        writer.print("VersionName: ");
        writer.print(AppUtil.instance.getVersionName(VtApplication.instance));
        writer.print("\r\n");
        writer.print("VersionCode: ");
        // Read from the PackageManager; the field shows unknown if the package lookup fails.
        writer.print(getVersionCode());
        writer.print("\r\n");
        writer.print("--------------------------\r\n");
        writer.print("\r\n\r\n");
    }

    public synchronized static boolean logException(Throwable throwable) {
        // A null file means the folder or file could not be created; the method then writes
        // nothing and returns false.
        File logFile = getLogFile();
        boolean success = false;

        if (logFile != null) {
            FileOutputStream logWriter = null;
            PrintWriter printer = null;

            try {
                // Passing true opens in append mode, so earlier entries in this week's file are
                // kept.
                logWriter = new FileOutputStream(logFile, true);
                printer = new PrintWriter(logWriter);
                writeReport(printer, throwable);
                printer.flush();
                // Set only after the report has been written and flushed; a FileNotFoundException
                // while opening leaves it false.
                success = true;
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Unable to open file: " + logFile.getAbsolutePath(), e);
            } finally {
                // Closes the printer and then the stream, whether or not opening succeeded.
                FileUtils.closeQuietly(printer);
                FileUtils.closeQuietly(logWriter);
            }
        }

        return success;
    }

    public synchronized static boolean logMessage(String tag, String message) {
        File logFile = getLogFile();
        boolean success = false;

        if (logFile != null) {
            FileOutputStream logWriter = null;
            PrintWriter printer = null;

            try {
                logWriter = new FileOutputStream(logFile, true);
                printer = new PrintWriter(logWriter);
                DateTime now = DateTime.now();

                printer.print("--------------------------\r\n");
                // The entry starts with the local date, then the full ISO date-time with its zone
                // offset, then the tag and the message.
                printer.print(now.toLocalDate());
                printer.print("   ");
                printer.print(now.toDateTime());
                printer.print("   ");

                printer.print(tag);
                printer.print(" ");
                printer.print(message);
                printer.print("\r\n");
                printer.print("--------------------------\r\n");

                printer.print("\r\n\r\n");
                printer.flush();
                success = true;
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Unable to open file: " + logFile.getAbsolutePath(), e);
            } finally {
                FileUtils.closeQuietly(printer);
                FileUtils.closeQuietly(logWriter);
            }
        }

        return success;
    }

    /**
     * Returns this week's log file, creating it if needed, or null if it cannot be created.
     */
    public static File getLogFile() {
        File sdcard = Environment.getExternalStorageDirectory();
        File dir = new File(sdcard.getAbsolutePath() + File.separator + "FleetLogs");
        // mkdir creates only the last folder level, so this relies on the external storage root
        // already existing.
        if (dir.exists() || dir.mkdir()) {
            File logFile = new File(dir.getAbsolutePath() + File.separator + buildFileName());
            try {
                // createNewFile returns false without throwing when the file already exists, so an
                // existing weekly file is reused rather than replaced.
                logFile.createNewFile();
                return logFile;
            } catch (IOException e) {
                Log.e(TAG, "Unable to create file: " + logFile.getAbsolutePath(), e);
            }
        }
        return null;
    }

    /**
     * Deletes files in the log folder dated more than 60 days ago, as well as files whose names carry no date.
     */
    public static void deleteOldLogs() {
        final Pattern datePattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

        File sdcard = Environment.getExternalStorageDirectory();
        File dir = new File(sdcard.getAbsolutePath() + File.separator + "FleetLogs");
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        Matcher m = datePattern.matcher(f.getName());
                        // A name with no date keeps this epoch date, which lies before today, so
                        // such files are deleted.
                        LocalDate date = new LocalDate(0l);
                        if (m.find()) {
                            // Only the first date-shaped run in the name is used. A file dated 61
                            // days ago gives yesterday and is deleted; one dated 60 days ago gives
                            // today, which is not before today, so it is kept one more day.
                            date = new LocalDate(m.group()).plusDays(60);
                        }
                        if (date.isBefore(LocalDate.now())) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    private static String getVersionCode() {
        try {
            return String.valueOf(VtApplication.instance.getPackageManager()
                    .getPackageInfo(VtApplication.instance.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    private static String buildFileName() {
        LocalDate localDate = LocalDate.now();
        // Joda weeks start on Monday, so withMinimumValue moves any day back to that week's
        // Monday. The name therefore changes once a week and carries the yyyy-MM-dd date that
        // deleteOldLogs matches, so each weekly file is aged from its Monday.
        localDate = localDate.dayOfWeek().withMinimumValue();
        return "exceptions_" + localDate.toString("yyyy-MM-dd") + ".txt";
    }

}
