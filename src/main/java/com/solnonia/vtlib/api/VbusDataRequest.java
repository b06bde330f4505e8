/*
 * Binds VbusData to ModelApi with a Gson list converter on the given path; all request behaviour
 * is inherited unchanged.
 */
package com.solnonia.vtlib.api;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.network.OkHttpHelper;

public final class VbusDataRequest extends ModelApi<VbusData> {
    public VbusDataRequest(
        String apiPath,
        OkHttpHelper okHttpHelper,
        Gson gson
    ) {
        super(okHttpHelper, apiPath, new ListConverter<VbusData>(VbusData.class, gson));
    }
}
