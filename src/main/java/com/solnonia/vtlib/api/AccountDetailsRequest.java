/*
 * Fetches account details, whose endpoint returns one JSON object rather than an array. The
 * anonymous converter reads that object with the shared Gson and wraps it in a one-element list,
 * so ModelApi's list-based calls still work. parse returns the same list.
 */
package com.solnonia.vtlib.api;

import com.google.gson.Gson;
import com.solnonia.vtlib.exception.ParsingException;
import com.solnonia.vtlib.model.impl.AccountDetails;
import com.solnonia.vtlib.network.OkHttpHelper;

import java.util.List;

import kotlin.collections.CollectionsKt;
import okhttp3.Response;

public final class AccountDetailsRequest extends ModelApi<AccountDetails> {

    public AccountDetailsRequest(
        String apiPath,
        OkHttpHelper okHttpHelper,
        Gson gson
    ) {
        super(
            okHttpHelper, apiPath,
            new ListConverter<AccountDetails>(AccountDetails.class, gson) {
                @Override
                public List<AccountDetails> parseList(Response response) {
                    try {
                        // Reads straight from the body stream. A malformed body becomes a
                        // ParsingException, and the finally block closes the response whether
                        // parsing succeeds or throws.
                        return CollectionsKt.listOf(getGson().fromJson(response.body().charStream(), AccountDetails.class));
                    } catch (com.google.gson.JsonParseException e) {
                        throw new ParsingException("Error parsing JSON.", e);
                    } finally {
                        response.close();
                    }
                }

                @Override
                public List<AccountDetails> parse(Response response) {
                    return parseList(response);
                }
            }
        );

    }
}
