/*
 * Reads a UserPermission from a JSON object by its "name" property and maps it to the enum
 * constant with that exact name.
 */
package com.solnonia.vtlib.serialization.adapter;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.solnonia.model.impl.UserPermission;

import java.lang.reflect.Type;

/**
 * Custom adapter to deserialize UserPermission objects from embedded JSONObject fields.
 *
 */
public class UserPermissionAdapter implements JsonDeserializer<UserPermission> {

    private static final String LOG_TAG = UserPermissionAdapter.class.getSimpleName();

    @Override
    public UserPermission deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return parseUserPermission(json, typeOfT, context);
    }

    public UserPermission parseUserPermission(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The value must be an object with a non-null "name"; a missing key throws here, before
        // the try below.
        final String enumName = json.getAsJsonObject().get("name").getAsString();

        UserPermission permission;
        try {
            // valueOf needs an exact, case-sensitive match; an unknown name is logged and gives
            // null instead of failing the parse.
            permission = UserPermission.valueOf(enumName);
        } catch (IllegalArgumentException | NullPointerException e) {
            permission = null;
            Log.w(LOG_TAG, "Error parsing enum UserPermission from name '" + enumName + "'", e);
        }
        return permission;
    }
}
