/*
 * Fetches driver calculation records through the generic model API, and after each list is parsed
 * it links every record to a locally stored driver history row. For each record, the history is
 * looked up by the value read from getDrivingMillis. If that history is not stored locally,
 * syncParent pulls it from the server through the history sync. The resulting change set goes to
 * the session's HOS algorithm update manager when one exists. Records whose history still cannot
 * be found are removed from the list in place, and the rest get the history's created millis
 * written into their elapsed field.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IDriverCalc;
import com.solnonia.vtlib.model.IHosAlgUpdateManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.sync.DriverHistorySync;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class DriverCalcApi extends ModelApi<IDriverCalc> {

    private final SessionManager appState;
    private final DriverHistoryTable driverHistoryDbHelper;
    private final DriverHistorySync driverHistorySync;

    public DriverCalcApi(
            String apiPath,
            OkHttpHelper okHttpHelper,
            Gson gson,
            SessionManager appState,
            DriverHistoryTable driverHistoryDbHelper,
            DriverHistorySync driverHistorySync) {
        super(okHttpHelper, apiPath, new ListConverter<>(IDriverCalc.class, gson));
        this.appState = appState;
        this.driverHistoryDbHelper = driverHistoryDbHelper;
        this.driverHistorySync = driverHistorySync;
    }

    @Override
    protected void onListParsed(List<IDriverCalc> driverCalcs, Account account) {

        for (Iterator<IDriverCalc> iterator = driverCalcs.iterator(); iterator.hasNext(); ) {

            IDriverCalc driverCalc = iterator.next();
            // The value returned by getDrivingMillis is used as the server id of the related
            // driver history row.
            long historyServerId = driverCalc.getDrivingMillis();
            IDriverHistory driverHistory = (IDriverHistory) driverHistoryDbHelper.getByServerId(historyServerId);

            if (driverHistory == null) {
                // Fetch the missing history from the server and report the changes.
                ModelChanges.Builder updateBuilder = new ModelChanges.Builder();
                // Fetches just this one history id from the server and stores it, recording what
                // changed in updateBuilder.
                driverHistory = (IDriverHistory) syncParent(
                        account,
                        driverHistorySync,
                        driverHistoryDbHelper,
                        CollectionsKt.listOf(historyServerId),
                        updateBuilder);

                String accountName = account.name;
                // The session is found by account name. With no session or no update manager, the
                // builder is never built and the fetched changes are not reported anywhere.
                IUserSession userSession = this.appState.findSession(accountName);

                if (userSession != null) {
                    IHosAlgUpdateManager hosAlgUpdateManager = userSession.getHosAlgUpdateManager();
                    if (hosAlgUpdateManager != null) {
                        ModelChanges changes = updateBuilder.build();
                        hosAlgUpdateManager.onHistoryChanged(changes);
                    }
                }
            }

            // Checked a second time because syncParent can also come back with nothing. Removing
            // through the iterator keeps the loop valid while it shrinks the caller's list.
            if (driverHistory == null) {
                iterator.remove();
                continue;
            }
            driverCalc.setElapsed(driverHistory.getCreatedMillis());
        }
    }
}
