package com.pt.sdk;

import android.content.Context;

/**
 * Receives the tracker's status reply (S... frame) to a request sent with
 * {@link TrackerService#sendRequest}, or onError when none arrives in time.
 */
public interface StatusHandler {

    void onRecv(Context context, BaseStatus status);

    void onError(Context context);
}
