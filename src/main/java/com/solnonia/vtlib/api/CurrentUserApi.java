/*
 * Reads the signed-in user's record through the shared ModelApi request flow. The server answers
 * with a single JSON object rather than an array, so the converter wraps the one decoded User in a
 * one-element list. ListConverter's parse and parseAndClose both end in parseList, so every read
 * path goes through this single-object decoding, while serialize keeps the inherited list form.
 */
package com.solnonia.vtlib.api;

import com.google.gson.Gson;
import com.solnonia.vtlib.exception.ParsingException;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.network.OkHttpHelper;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import okhttp3.Response;

public final class CurrentUserApi extends ModelApi<User> {

    public CurrentUserApi(String apiPath, OkHttpHelper okHttpHelper, final Gson gson) {
        super(okHttpHelper, apiPath, new ListConverter<User>(User.class, gson) {

            @Override
            public List<User> parseList(Response response) {
                try {
                    // Malformed JSON becomes a ParsingException, and the finally block closes the
                    // response whether decoding succeeds or not.
                    return CollectionsKt.listOf(getGson().fromJson(response.body().charStream(), User.class));
                } catch (com.google.gson.JsonParseException e) {
                    throw new ParsingException("Error parsing MyUser JSON.", e);
                } finally {
                    response.close();
                }
            }

            @Override
            public List<User> parse(Response response) {
                return parseList(response);
            }
        });
        // These null checks run only after super() has already stored the arguments.
        Intrinsics.checkParameterIsNotNull(apiPath, "apiPath");
        Intrinsics.checkParameterIsNotNull(okHttpHelper, "okHttpHelper");
        Intrinsics.checkParameterIsNotNull(gson, "gson");
    }
}
