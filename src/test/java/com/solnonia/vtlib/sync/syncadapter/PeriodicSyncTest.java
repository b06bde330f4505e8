/*
 * Runs the app end to end against a local backend. After the start it checks that automatic sync
 * is on and that exactly one periodic sync is registered for the account. It then records a duty
 * status while the server port points at a closed port, restores the port and runs that periodic
 * sync through HostSyncManager. A record counts as uploaded only when the backend lists its uuid
 * and its provider row is no longer DIRTY. Each check comes after awaitSyncsDone, so it sees the
 * state the preceding syncs left.
 */
package com.solnonia.vtlib.sync.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.OdometerSource;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.eld.event.DutyStatusEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.HostAccountManager;
import start.HostSyncManager;
import start.StartApp;

/**
 * The background sync: the app's start sets the driver's account up for a full sync every 12 hours,
 * which the host's sync manager runs when its time comes; a duty status recorded while the server
 * can't be reached stays on the device, unsent, and goes up with that sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAccountManager.class, HostSyncManager.class})
public class PeriodicSyncTest {

    // Robolectric's application; its preferences and content resolver are the ones the app under
    // test reads and writes.
    private final Context app = RuntimeEnvironment.getApplication();
    private LoggedInDriver driver;

    // Stops the driver the test started, after each run.
    @After
    public void stopBackend() throws Exception {
        driver.stop();
    }

    /** The communications setting's server port. */
    private void serverPort(int port) {
        // Stored as a string under the server-port preference key, and written with commit rather
        // than apply so the value is on disk before the next sync starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_server_port_key), String.valueOf(port)).commit();
    }

    private int unsent(IDriverHistory record) {
        // Counts the provider rows for this record's uuid still marked DIRTY: 1 while the record
        // waits to be uploaded, 0 once a sync has sent it. The cursor is closed because only the
        // count is needed.
        Cursor rows = app.getContentResolver().query(VtContract.DriverHistory2.CONTENT_URI, null,
                "uuid=? and rest_state='DIRTY'", new String[] {record.getUuid().toString()}, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    private boolean sent(IDriverHistory record) {
        // Looks through every object the local backend received at api/driver-history for one
        // whose uuid matches the record.
        for (JsonObject o : driver.backend.objects("api/driver-history")) {
            if (record.getUuid().toString().equals(o.get("uuid").getAsString())) return true;
        }
        return false;
    }

    @Test
    public void aDutyStatusRecordedWhileTheServerIsUnreachableGoesUpWithThePeriodicSync() throws Exception {
        driver = LoggedInDriver.startsTheApp(office -> StartApp.driverOfFleet(office, LoggedInDriver.NAME));
        // Lets the syncs set off by the start finish first, so the checks below see the
        // registration they made.
        driver.awaitSyncsDone();
        Account account = driver.session.getAccount();
        assertTrue(ContentResolver.getSyncAutomatically(account, VtContract.AUTHORITY));
        List<PeriodicSync> periodic = ContentResolver.getPeriodicSyncs(account, VtContract.AUTHORITY);
        assertEquals(1, periodic.size());
        // The period is in seconds: 12 * 3600 = 43200.
        assertEquals(12 * 3600, periodic.get(0).period);

        serverPort(1); // nothing answers there
        // Built from the data of the sticky VbusDataEvent and stored through record(); its uuid is
        // what unsent and sent match on.
        IDriverHistory record = new DutyStatusEvent(driver.session, EventBus.getDefault().getStickyEvent(VbusDataEvent.class)
                .getVbusData(), false, EventType.OnDuty, "", 0, 0, "Yard", "", 0, OdometerSource.ECU, DateTime.now()).record();
        driver.awaitSyncsDone();
        // The upload could not reach port 1, so the row keeps its DIRTY state.
        assertEquals(1, unsent(record));

        serverPort(driver.backend.getPort());
        // Runs the registered periodic sync with its own extras, as the host would when its period
        // is up.
        HostSyncManager.run(account, VtContract.AUTHORITY, periodic.get(0).extras); // its 12 hours are up
        driver.awaitSyncsDone();
        assertTrue(sent(record));
        // Both sides agree: the backend holds the record and the local row is no longer DIRTY.
        assertEquals(0, unsent(record));
    }
}
