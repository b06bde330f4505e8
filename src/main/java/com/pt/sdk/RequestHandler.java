package com.pt.sdk;

import android.content.Context;

/**
 * Receives the requests (R... frames) that the tracker sends, registered per type with
 * {@link TrackerService#setReqHandler}.
 */
public interface RequestHandler {

    void onRecv(Context context, BaseRequest request);
}
