/*
 * Stand-in for the Digi WVA client library (wvalib): only the members the app calls.
 */
package com.digi.wva.async;

public abstract class FaultCodeListener {

    public abstract void onEvent(FaultCodeEvent event);

    public boolean runsOnUiThread() {
        return true;
    }
}
