/*
 * Reports how many pending driver history change requests each session has, for every session the
 * session manager lists as logged in. The result is a JSON list of account name and count, sent
 * with RESULT_OK and the echoed REQUEST_CODE. With no logged-in sessions the list is "[]".
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class PendingHistoryUpdatesReciever extends AbstractReceiver {

    private final SessionManager appState;
    private final DriverHistoryTable driverHistoryDbHelper;
    private final Gson gson;

    public PendingHistoryUpdatesReciever(
            Context context,
            Intent intent,
            SessionManager appState,
            DriverHistoryTable driverHistoryDbHelper,
            Gson gson
    ) {
        super(context, intent);
        this.appState = appState;
        this.driverHistoryDbHelper = driverHistoryDbHelper;
        this.gson = gson;
    }

    public void handle() {
        // Entries appear in the set's iteration order, which this code does not fix.
        Set<IUserSession> loggedInSessions = appState.getLoggedInSessions();
        List<PendingRequestsModel> pendingRequests = new ArrayList<>();

        for (IUserSession session : loggedInSessions) {
            // Requests are looked up by each session's getRefreshMillis value, and only their
            // number is kept.
            int pendingCount = driverHistoryDbHelper
                    .findPendingChangeRequests(session.getPreferenceUtil().getRefreshMillis()).size();
            // The session id is what the JSON reports as accountName.
            String accountName = session.getSessionId();
            pendingRequests.add(new PendingRequestsModel(accountName, pendingCount));
        }

        Intent intent = new Intent(getIntent().getAction() + "_RESULT")
                .putExtra("RESULT_CODE", Activity.RESULT_OK)
                .putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", -1))
                .putExtra("HOS_EXTRA_NUMBER_OF_PENDING_REQUESTS_JSON", gson.toJson(pendingRequests));

        getContext().sendBroadcast(intent);
    }

    /**
     * Value holder compared by name and count; a null name is allowed.
     */
    public static final class PendingRequestsModel {

        private final String accountName;
        private final int pendingRequestCount;


        public PendingRequestsModel(String accountName, int pendingRequestCount) {
            this.accountName = accountName;
            this.pendingRequestCount = pendingRequestCount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PendingRequestsModel)) {
                return false;
            }
            PendingRequestsModel other = (PendingRequestsModel) o;
            // Objects.equals treats two null names as equal.
            return Objects.equals(accountName, other.accountName)
                    && pendingRequestCount == other.pendingRequestCount;
        }

        @Override
        public int hashCode() {
            // A null name hashes as 0, so a null name with count 3 gives 0 * 31 + 3 = 3.
            return (accountName != null ? accountName.hashCode() : 0) * 31 + pendingRequestCount;
        }

        @Override
        public String toString() {
            return "PendingRequestsModel(accountName=" + accountName
                    + ", pendingRequestCount=" + pendingRequestCount + ")";
        }
    }

}
