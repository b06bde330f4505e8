/*
 * Stand-in for the Digi WVA client library (wvalib): only the members the app calls. Receives the
 * samples of one vehicle data endpoint.
 */
package com.digi.wva.async;

public abstract class VehicleDataListener {

    public abstract void onEvent(VehicleDataEvent event);

    public boolean runsOnUiThread() {
        return true;
    }
}
