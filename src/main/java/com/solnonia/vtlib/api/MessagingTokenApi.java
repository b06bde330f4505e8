/*
 * Binds the generic ModelApi request flow to MessagingToken records at the given token path, using
 * JSON list encoding.
 */
package com.solnonia.vtlib.api;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.impl.MessagingToken;
import com.solnonia.vtlib.network.OkHttpHelper;

public class MessagingTokenApi extends ModelApi<MessagingToken> {
    public MessagingTokenApi(String tokenPath, OkHttpHelper okHttpHelper, Gson gson) {
        super(okHttpHelper, tokenPath, new ListConverter<>(MessagingToken.class, gson));
    }
}
