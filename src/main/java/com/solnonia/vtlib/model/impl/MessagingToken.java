/*
 * A push-messaging token of a given type registered for a user. Token and type must be non-null,
 * and Gson sends the user id as userId.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class MessagingToken extends Model {
    private String token;
    private String type;
    @SerializedName("userId")
    private long userServerId;

    public MessagingToken(String token, String type, long userServerId) {
        Intrinsics.checkParameterIsNotNull(token, "token");
        Intrinsics.checkParameterIsNotNull(type, "type");
        this.token = token;
        this.type = type;
        this.userServerId = userServerId;
    }
}
