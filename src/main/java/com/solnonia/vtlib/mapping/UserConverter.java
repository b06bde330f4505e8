/*
 * Reads a User's permissions from a JSON array of objects, mapping each object's "name" string to
 * a UserPermission constant and adding it to the user. Names that match no constant are logged and
 * skipped, so one bad entry does not fail the whole user. Only the read direction is overridden
 * here.
 */
package com.solnonia.vtlib.mapping;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;

import java.util.Map;

public class UserConverter extends MappedTypeAdapterFactory<User> {

    public UserConverter() {
        super(User.class);

        addFieldNames("permissions");
    }

    @Override
    protected User applyValues(User user, Map<String, JsonElement> values) {
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            switch (entry.getKey()) {
                case "permissions":
                    JsonArray permArray = entry.getValue().getAsJsonArray();
                    for (int i = 0; i < permArray.size(); i++) {
                        JsonObject jPermission = permArray.get(i).getAsJsonObject();
                        // The name must match an enum constant exactly, case included, because
                        // parsePermission uses valueOf.
                        String permStr = jPermission.get("name").getAsString();
                        UserPermission permission = parsePermission(permStr);
                        if (permission != null) {
                            user.addPermission(permission);
                        }
                    }
                    break;
            }
        }

        return user;
    }

    /**
     * Returns null instead of throwing for an unknown name, which the caller then skips.
     */
    private UserPermission parsePermission(String permStr) {
        UserPermission permission = null;
        try {
            permission = UserPermission.valueOf(permStr);
        } catch (IllegalArgumentException ex) {
            Log.w(getClass().getSimpleName(), "Invalid UserPermission :" + permStr, ex);
        }
        return permission;
    }
}
