/*
 * Reads User records and looks up a user's permissions from a separate endpoint. fetchPermissions
 * decodes a JSON array of permission values into an EnumSet and always closes the response. After
 * each list of users is decoded, onListParsed may copy the account owner's phone number into the
 * Android account's user data, using AccountHelper to read the account's visibility ids and user
 * id.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;

import java8.util.stream.StreamSupport;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.util.FileUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class UserAccountApi extends ModelApi<User> {

    private final String endpointPath;
    private final AccountHelper authenticator;
    private final Gson gson;

    public UserAccountApi(String apiPath, String permissionsEndpointPath, AccountHelper authenticator, OkHttpHelper okHttpHelper, Gson gson) {
        super(okHttpHelper, apiPath, new ListConverter<>(User.class, gson));
        this.endpointPath = permissionsEndpointPath;
        this.authenticator = authenticator;
        this.gson = gson;
    }


    public EnumSet<UserPermission> fetchPermissions(long userId, Account account) {
        Map<String, String> params = new HashMap<>();
        params.put("user-id", String.valueOf(userId));
        Response response = null;
        Call call = getHttpHelper().newGetCall(account, endpointPath, params);
        try {
            response = getHttpHelper().executeAndCheck(call);
            // The anonymous TypeToken subclass keeps the List<UserPermission> generic type, so
            // Gson builds enum constants rather than plain strings.
            List<UserPermission> parsed = gson.fromJson(response.body().charStream(), new TypeToken<List<UserPermission>>() {
            }.getType());
            // Gson's enum adapter yields null for names it does not know. Those nulls must be
            // dropped, because EnumSet rejects null elements. Collecting into an EnumSet also
            // removes duplicates.
            return java8.util.stream.StreamSupport.stream(parsed)
                    .filter((java8.util.function.Predicate<UserPermission>) java8.util.Objects::nonNull)
                    .collect(java8.util.stream.Collectors.toCollection(() -> EnumSet.noneOf(UserPermission.class)));
        } finally {
            // Runs on every exit; response is still null here if executeAndCheck threw.
            FileUtils.closeQuietly(response);
        }
    }

    @Override
    protected void onListParsed(List<User> result, Account account) {
        // The phone is stored only when the account has no visibility set ids at all.
        if (authenticator.getVisibilitySetIds(account).length == 0) {
            long userServerId = authenticator.getUserId(account);
            for (User user : result) {
                // Matches the account's own user by server id; break stops after the first match,
                // so later duplicates are ignored.
                if (user.getServerId() == userServerId) {
                    //store the phone
                    authenticator.getAccountManager().setUserData(account, AccountHelper.AccountGeneralKeys.getPhoneKey(), user.getPhone());
                    break;
                }
            }
        }
    }
}
