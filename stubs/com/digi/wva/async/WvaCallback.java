/*
 * Stand-in for the Digi WVA client library (wvalib), which no registry serves: only the members
 * the app calls, written from those calls. Result callback of one WVA web-service request.
 */
package com.digi.wva.async;

public abstract class WvaCallback<T> {

    /** error is null on success; response is null on error. */
    public abstract void onResponse(Throwable error, T response);

    /** True: onResponse runs on the main thread; false: on the client's worker thread. */
    public boolean runsOnUiThread() {
        return true;
    }
}
