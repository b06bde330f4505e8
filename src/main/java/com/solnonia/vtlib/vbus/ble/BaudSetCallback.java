/*
 * Logs the outcome of the baud-rate setup jobs that Elm327Manager runs once each, writing each
 * command's formatted result under the manager's tag; onJobError fires only for unsupported
 * commands, and completion is ignored.
 */
package com.solnonia.vtlib.vbus.ble;

import android.util.Log;

import com.solnonia.vtlib.vbus.utils.requests.VbusRequest;

final class BaudSetCallback implements Elm327Manager.JobCallback {
    @Override
    public void onJobSuccess(VbusRequest job) {
        String tag = Elm327Manager.Companion.getTag();
        Log.d(tag, "Baud set successfully: " + job.getCommand().getFormattedResult());
    }

    @Override
    public void onJobError(VbusRequest job, Throwable exception) {
        String tag = Elm327Manager.Companion.getTag();
        Log.d(tag, "Baud set unsuccessfully " + job.getCommand().getFormattedResult());
    }

    @Override
    public void onComplete() {
    }
}
