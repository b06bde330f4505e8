/*
 * Lists every row of the account table as JSON pairs of createdMillis and account token, and
 * broadcasts it with RESULT_OK and the echoed REQUEST_CODE. No session data is read here; only the
 * base-class authentication gate applies.
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java8.util.function.Function;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.IVtAccount;
import com.solnonia.vtlib.provider.adapters.AccountTable;

import java.util.ArrayList;
import java.util.List;

class GetLoggedInUsersReceiver extends AbstractReceiver {

    private final AccountTable loggedInUserDbHelper;
    private final Gson gson;

    GetLoggedInUsersReceiver(
            Context context,
            Gson gson,
            AccountTable loggedInUserDbHelper,
            Intent intent
    ) {
        super(context, intent);

        this.loggedInUserDbHelper = loggedInUserDbHelper;
        this.gson = gson;
    }

    public void handle() {
        // An empty table gives the JSON array "[]", and entries follow the order returned by
        // getAll().
        List<IVtAccount> loggedInUsers = loggedInUserDbHelper.getAll();
        // The value from getAccountToken is stored in the field named userEmail, so the JSON key
        // userEmail carries the token.
        List<LoggedInUserModel> resultUsers = StreamSupport.stream(loggedInUsers)
                .map((Function<IVtAccount, LoggedInUserModel>) u -> new LoggedInUserModel(u.getCreatedMillis(), u.getAccountToken()))
                .collect(Collectors.toCollection(ArrayList::new));

        Intent intent = new Intent(getIntent().getAction().concat("_RESULT"))
                .putExtra("RESULT_CODE", Activity.RESULT_OK)
                .putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", -1))
                .putExtra("HOS_EXTRA_LOGGED_IN_USERS_JSON", gson.toJson(resultUsers));

        getContext().sendBroadcast(intent);
    }

    private static class LoggedInUserModel {

        private final long userClientId;
        private final String userEmail;

        LoggedInUserModel(long userClientId, String userEmail) {
            this.userClientId = userClientId;
            this.userEmail = userEmail;
        }
    }
}
