/*
 * Runs a device reader on a thread of its own. start launches a Runnable that sets the device up
 * once, then on each pass fills the inherited current record through the read and populate hooks
 * and stores processData's result back, until the thread is interrupted. An IOException ends the
 * loop after it is logged, reported and passed to the error listener; an InvalidVbusDataException
 * only logs, and the loop goes on. stop interrupts the thread, runs the shutdown hook and closes
 * the stream. Subclasses override the empty hooks.
 */
package com.solnonia.vtlib.vbus.ble;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.exception.InvalidVbusDataException;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.FileUtils;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;
import com.solnonia.vtlib.vbus.stream.SerialStreamAdapter;

import io.reactivex.Observer;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.Arrays;

public abstract class DataReader extends AbstractVbusManager {

    /**
     * The loop owns the stream adapter. The thread is created here but started only by start, so
     * each reader instance can be started once; Thread.start on a started thread throws
     * IllegalThreadStateException.
     */
    private final ReadLoop readLoop;
    private final Thread thread;

    private final String TAG = DataReader.class.getSimpleName();

    public DataReader(@NotNull Context appContext,
                      @NotNull AppPreferences devicePreferences,
                      @NotNull IUserSession userSession,
                      @NotNull Handler workerHandler,
                      @NotNull IAsset selectedVehicle,
                      @NotNull String managerName,
                      @NotNull SerialStreamAdapter streamAdapter,
                      @NotNull Observer<VbusData> vbusDataObserver,
                      @NotNull ConnectionErrorListener errorHandler)
    {
        super(appContext, devicePreferences, userSession, workerHandler, selectedVehicle,
                managerName, vbusDataObserver, errorHandler);
        readLoop = new ReadLoop(streamAdapter);
        thread = new Thread(readLoop);
    }

    protected final SerialStreamAdapter getStreamAdapter() {
        return readLoop.getStreamAdapter();
    }

    @Override
    public void start() {
        // Returns at once; setUpDevice and every read run on the new thread, not on the caller's.
        thread.start();
    }

    @Override
    public void stop() {
        // The loop checks this flag only at the top of each pass, so a pass already running
        // finishes first; closing the stream below is the other way the loop is brought down.
        thread.interrupt();
        shutdown();
        readLoop.closeStream();
    }

    /**
     * Runs once on the loop thread before the first read, so initialize always comes before
     * configureDevice and both come before any readData.
     */
    protected void setUpDevice() {
        initialize();
        configureDevice();
    }

    /**
     * readData fills the record from the device first, then populateVbusData works on that same
     * filled record; the loop passes the result on to processData afterwards.
     */
    protected void handleVbusData(VbusData vbusData) throws IOException {
        readData(vbusData);
        populateVbusData(vbusData);
    }

    // The readers' hooks under their own names: set the device up once before the first read, fill
    // the record on each pass, and shut the device side down on stop.

    protected void initialize() {
    }

    protected void configureDevice() {
    }

    protected void readData(VbusData vbusData) throws IOException {
    }

    protected void populateVbusData(VbusData vbusData) throws IOException {
    }

    protected void shutdown() {
    }

    protected final SerialStreamAdapter getStream() {
        return getStreamAdapter();
    }

    private final class ReadLoop implements Runnable {

        private final SerialStreamAdapter streamAdapter;

        public ReadLoop(SerialStreamAdapter streamAdapter) {
            this.streamAdapter = streamAdapter;
        }

        public final SerialStreamAdapter getStreamAdapter() {
            return streamAdapter;
        }

        @Override
        public void run() {
            setUpDevice();

            // Each pass works on the inherited current record and replaces it with processData's
            // result, so the next pass starts from the processed record.
            while (true) {
                Thread t = Thread.currentThread();
                if (t.isInterrupted()) {
                    break;
                }
                try {
                    handleVbusData(getCurrentData());
                    setCurrentData(processData(getCurrentData()));
                } catch (IOException e) {
                    Log.e(getClass().getSimpleName(), "Error retrieving data:", e);
                    EldDeviceType2 device =
                            AssetRepository.Companion.getEldDeviceType(getSelectedVehicle());
                    String message = "StreamReader.run.IOException " +
                            "e=" + e.getMessage() + " device=" + device.getLabel();
                    // The crash logger copies are written only in debug mode; the report below is
                    // sent in every case.
                    if (getDevicePrefs().isDebugMode()) {
                        CrashLogger.logMessage(TAG, message);
                        CrashLogger.logException(e);
                    }
                    FirebaseCrash.report(new ReportException(TAG + "." + message ,e));
                    Object[] args = new Object[]{getManagerName()};
                    // With manager name "Geotab" the message reads "Request time out. Geotab
                    // connection will be reset.", sent with the flag set to true.
                    String errorMessage = String.format("Request time out. %s connection will be reset.",
                            Arrays.copyOf(args, args.length));
                    getErrorHandler().onConnectionError(errorMessage, true);
                    // There is no retry on this thread; leaving the loop goes straight to closing
                    // the stream.
                    break;
                } catch (InvalidVbusDataException e) {
                    Log.e(getClass().getSimpleName(), "Invalid Vbus Data", e);
                }
            }

            // Reached both after an interrupt and after an I/O error.
            closeStream();
        }

        /**
         * Called from the loop thread at exit and from stop, so one stream can be closed twice.
         */
        public final void closeStream() {
            FileUtils.closeQuietly(streamAdapter);
        }
    }
}
