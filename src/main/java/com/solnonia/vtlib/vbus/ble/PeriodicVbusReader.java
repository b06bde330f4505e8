/*
 * Runs a self-rescheduling poll on the worker handler. start posts the poll once. Each run makes a
 * record, stamps it with the manager name, passes it through processData into the current data,
 * and then reposts itself. stop clears the running flag and removes the pending run.
 */
package com.solnonia.vtlib.vbus.ble;

import android.content.Context;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;
import com.solnonia.vtlib.vbus.utils.PollIntervalConfig;
import com.solnonia.vtlib.vbus.utils.RandomVbusSimulator;

import io.reactivex.Observer;

/**
 * The simulator's reader (no hardware): every period it takes a record from the scripted
 * simulation (power on, driving, off duty, on duty, power off; see PollIntervalConfig) and hands
 * it on like a device reader does.
 */
public class PeriodicVbusReader extends AbstractVbusManager {

    /**
     * This is the delay from the end of one poll to the next, so the real period is 2000 ms plus
     * the time a poll takes. The first record comes at once on start.
     */
    static final long PERIOD_MILLIS = 2000L;

    private final RandomVbusSimulator simulator;
    private volatile boolean running;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // A run that is already executing when stop is called ends here instead of
            // rescheduling, which removeCallbacks alone cannot prevent.
            if (!running) {
                return;
            }
            VbusData data = simulator.generateVbusData();
            data.setManagerName(getManagerName());
            setCurrentData(processData(data));
            getWorkerHandler().postDelayed(this, PERIOD_MILLIS);
        }
    };

    public PeriodicVbusReader(Context appContext, AppPreferences devicePrefs, IUserSession userSession,
                              Handler workerHandler, IAsset selectedVehicle, String managerName,
                              Observer<VbusData> vbusDataObserver, ConnectionErrorListener errorHandler) {
        super(appContext, devicePrefs, userSession, workerHandler, selectedVehicle, managerName,
                vbusDataObserver, errorHandler);
        this.simulator = new PollIntervalConfig();
    }

    @Override
    public void start() {
        // This guard keeps a second start from adding a second poll chain, which would double the
        // rate.
        if (!running) {
            running = true;
            getWorkerHandler().post(poll);
        }
    }

    @Override
    public void stop() {
        running = false;
        getWorkerHandler().removeCallbacks(poll);
        super.stop();
    }
}
