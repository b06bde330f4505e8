/*
 * Exposes DVIR form history records through the generic model API, parsed by a list converter
 * bound to DvirFormHistory, with no overridden behaviour.
 */
package com.solnonia.vtlib.api;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.impl.DvirFormHistory;
import com.solnonia.vtlib.network.OkHttpHelper;

public class DvirFormHistoryApi extends ModelApi<DvirFormHistory> {

    public DvirFormHistoryApi(String apiPath, OkHttpHelper okHttpHelper, Gson gson) {
        super(okHttpHelper, apiPath, new ListConverter<>(DvirFormHistory.class, gson));
    }
}
