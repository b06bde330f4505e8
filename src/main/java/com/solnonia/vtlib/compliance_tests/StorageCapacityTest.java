/*
 * Records a MalRecord malfunction when the device's data partition is short of free space,
 * checking once per hour on a handler. start posts the periodic runnable one interval later. Each
 * run calls recordIfNeeded and then reposts itself, and stop removes any pending run. Recording is
 * skipped while a MalRecord malfunction for the same vehicle is still open.
 */
package com.solnonia.vtlib.compliance_tests;

import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;

import java.io.File;

import org.joda.time.Duration;

public final class StorageCapacityTest extends ComplianceTest implements DataTransferMonitor {
    private final Handler workerHandler;
    private final Runnable periodicCheck;

    public static final Companion companion = new Companion();


    public static final class Companion {
        private Companion() {
        }

        private final Duration getCheckInterval() {
            return StorageCapacityTest.checkInterval;
        }

        private final long getMinFreeBytesLow() {
            return StorageCapacityTest.minFreeBytesLow;
        }

        private final long getMinFreeBytesMid() {
            return StorageCapacityTest.minFreeBytesMid;
        }

        private final long getMinFreeBytesHigh() {
            return StorageCapacityTest.minFreeBytesHigh;
        }

    }

    @Override
    protected boolean shouldRecord() {
        // This test itself records MalRecord, so the open-MalRecord check keeps a new event from
        // being written every hour while the first one is unresolved.
        return super.shouldRecord() && !this.getMalfunctionDbHelper().hasOpenByType(this.getSavedTimestamp().longValue(), EventType.MalRecord);
    }

    // Storage is low when the data partition has less free space than the threshold
    @Override
    protected boolean matches(VbusData vbusData) {
        File internalDir = Environment.getDataDirectory();
        StatFs stat = new StatFs(internalDir.getAbsolutePath());
        // The threshold is minFreeBytesHigh, which is 500 × 1,048,576 = 524,288,000 bytes. For
        // example, 524,287,999 available bytes would match.
        return stat.getAvailableBytes() < companion.getMinFreeBytesHigh();
    }

    @Override
    public void start() {
        // The first check happens one interval after start, not immediately.
        this.workerHandler.postDelayed(this.periodicCheck, companion.getCheckInterval().getMillis());
    }

    @Override
    public void stop() {
        this.workerHandler.removeCallbacks(this.periodicCheck);
    }

    private static final Duration checkInterval = Duration.standardHours(1L);
    // 1 KB, 1 MB, 1 GB and 500 MB
    private static long minFreeBytesLow = 1024L;
    private static long minFreeBytesMid = companion.getMinFreeBytesLow() * 1024;
    private static final long minFreeBytes = companion.getMinFreeBytesMid() * 1024;
    private static long minFreeBytesHigh = 500 * companion.getMinFreeBytesMid();

    public StorageCapacityTest(IUserSession userSession, Handler workerHandler, MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs) {
        super(userSession, EventType.MalRecord, eldMalfunctionDbHelper, devicePrefs);
        this.workerHandler = workerHandler;
        // Runs the check, then schedules itself again after the check interval
        this.periodicCheck = (Runnable) (new Runnable() {
            @Override
            public void run() {
                try {
                    StorageCapacityTest.this.recordIfNeeded();
                } finally {
                    // Removing pending copies before reposting leaves a single pending run even if
                    // start was called more than once. The finally block keeps the schedule going
                    // when recordIfNeeded throws.
                    StorageCapacityTest.this.workerHandler.removeCallbacks((Runnable) this);
                    StorageCapacityTest.this.workerHandler.postDelayed((Runnable) this, StorageCapacityTest.companion.getCheckInterval().getMillis());
                }

            }
        });
    }
}
