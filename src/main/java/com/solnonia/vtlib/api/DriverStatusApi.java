/*
 * Exposes driver status records through the generic model API, parsed by a list converter bound to
 * DriverStatus, with no overridden behaviour.
 */
package com.solnonia.vtlib.api;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.impl.DriverStatus;
import com.solnonia.vtlib.network.OkHttpHelper;

public final class DriverStatusApi extends ModelApi<DriverStatus> {

    public DriverStatusApi(String apiPath, OkHttpHelper okHttpHelper, Gson gson) {
        super(okHttpHelper, apiPath, new ListConverter<>(DriverStatus.class, gson));
    }
}
