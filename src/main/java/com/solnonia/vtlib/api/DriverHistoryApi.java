/*
 * Lists driver history records with a plain GET on the configured path and converts the response
 * body into a list. It runs the parsed-list hook on that list and wraps the list together with the
 * HTTP response.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.model.IDriverHistory;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.network.OkHttpHelper;

import java.util.List;
import java.util.Map;

import okhttp3.Response;

public final class DriverHistoryApi extends ModelApi<IDriverHistory> {

    public DriverHistoryApi(String apiPath, OkHttpHelper okHttpHelper, Gson gson) {
        super(okHttpHelper, apiPath, new ListConverter<>(DriverHistory.class, gson));
    }

    @Override
    public VtResponse<List<IDriverHistory>> listAll(Account account, Map<String, String> queryStringParams) {

        OkHttpHelper okHttpHelper = getHttpHelper();
        OkHttpHelper okHttpHelper1 = getHttpHelper();
        String apiRequestPath = getPath();

        // The GET is built from the account, the API path and the caller's query parameters, and
        // executeAndCheck runs it before the body is parsed.
        Response response = okHttpHelper.executeAndCheck(okHttpHelper1.newGetCall(account, apiRequestPath, queryStringParams));
        Object parseAndClose = getConverter().parseAndClose(response);
        List postProcessedResults = (List) parseAndClose;

        // The hook runs before the VtResponse is built, so any in-place changes it makes to the
        // list are what the caller receives.
        onListParsed(postProcessedResults, account);
        VtResponse<List<IDriverHistory>> vtResponse = new VtResponse<>(response, postProcessedResults);

        return vtResponse;
    }
}
