/*
 * Robolectric tests of the history suggestions dialog, which lists records for the driver to
 * accept. The first test stores an office edit request for off duty and hands it to the HOS update
 * manager, then opens the dialog through the certify button on the driver log cards. It checks
 * that accepting needs a note: without one an ActionAnnotationEmpty fragment appears and the
 * request stays InactiveChangeRequested; with one the request turns Active and becomes the last
 * status. The second test stores a driving row with no later event and checks the miles shown when
 * it is accepted. Both tests sign the driver in with the driver permission and stop it at the end.
 */
package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.event.auto.AutoOnDutyEvent;
import com.solnonia.vtlib.event.auto.DrivingEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import start.HostSyncManager;
import start.StartApp;

/**
 * An edit request from the office, reviewed when the driver goes to certify the day: it is
 * listed, and accepting it needs an annotation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class, shadows = HostSyncManager.class)
public class HistorySuggestionsDialogTest {

    /**
     * The trip DAO holds the driver history rows; both tests insert and read through it.
     */
    private DriverHistoryTable history() {
        return VtApplication.Companion.getAppComponent().getTripDao();
    }

    private IDriverHistory request(long userId, UUID uuid) {
        // Finds a row by UUID among all of the user's rows; it returns null when none matches, so
        // a missing request makes the caller's getRecordStatus throw.
        for (IDriverHistory row : history().getAllForUser(userId)) {
            if (uuid.equals(row.getUuid())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void anAcceptedEditRequestIsAnnotatedAndTakesEffect() throws Exception {
        // signed in on a new device: the start screen sets up the device's own account
        LoggedInDriver driver = LoggedInDriver.signIn(LoggedInDriver.NAME, 0, true, new int[] {R.string.preference_show_driverlogs_key}, "PERM_IS_DRIVER");
        IUserSession session = driver.session;
        DateTime now = DateTime.now();
        DriverVehicle.choose(driver, "Truck 7", RegulationMode.ELD);
        // Driving three hours ago, then auto on duty two hours ago, give the request from one hour
        // ago a status to replace.
        new DrivingEvent(session, new VbusData(), now.minusHours(3)).record();
        new AutoOnDutyEvent(session, new VbusData(), now.minusHours(2)).record();
        // The office asks for off duty from one hour ago, as the history sync stores such a request
        // and hands it to the driver's HOS updates.
        UUID uuid = UUID.randomUUID();
        IDriverHistory requested = new DriverHistory.Builder()
                .withUuid(uuid)
                .withEventType(EventType.OffDuty)
                .withEventTime(now.minusHours(1))
                .withRecordOrigin(RecordOrigin.EditRequest)
                .withRecordStatus(RecordStatus.InactiveChangeRequested)
                .withUserServerId(driver.userId)
                .withNote("Loading dock")
                .build();
        history().insert2(requested);
        session.getHosAlgUpdateManager().onDriverHistoryChanges(new ModelChanges.Builder<IDriverHistory>().addCreated(requested).build());
        ShadowLooper.idleMainLooper();

        Activity activity = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView cards = activity.findViewById(R.id.recyclerView);
        // Robolectric does not lay views out by itself; measuring and laying out within a tall
        // frame makes the RecyclerView bind its first card, so that getChildAt(0) is not null.
        cards.measure(0, 0);
        cards.layout(0, 0, 480, 40000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Tapping Certify on the first card brings up the suggestions dialog, because a request is
        // pending.
        cards.getChildAt(0).findViewById(R.id.certifyBT).performClick();
        ShadowLooper.idleMainLooper();

        DialogFragment suggestions = (DialogFragment) activity.getFragmentManager().findFragmentByTag("HistorySuggestionsDialog");
        assertNotNull(suggestions);
        ListView rows = suggestions.getDialog().findViewById(android.R.id.list);
        // The list is laid out by hand so that its first row view exists; getCount is the
        // adapter's count, which is one for the single request.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        assertEquals(1, rows.getCount());
        // a tap on the row (its number) shows the request
        View number = rows.getChildAt(0).findViewById(R.id.listViewRowNumTV);
        // The tap is aimed at the middle of the row-number view in list coordinates: the row's
        // top, plus the view's top within the row, plus half its height; x is fixed at 100.
        float y = rows.getChildAt(0).getTop() + number.getTop() + number.getHeight() / 2f;
        StartApp.tap(rows, 100, y);
        // One second of looper time lets the tap be handled and the EditSuggestionView transaction
        // commit.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("EditSuggestionView"));
        rows.getChildAt(0).findViewById(R.id.listViewAcceptBtn).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment accept = (DialogFragment) activity.getFragmentManager().findFragmentByTag("EditSuggestionAccept");
        assertNotNull(accept);
        AlertDialog dialog = (AlertDialog) accept.getDialog();
        // A new event asked for: no original record, so no original-against-requested columns.
        assertEquals(View.GONE, dialog.findViewById(R.id.eventHeaderLL).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.eventTypeOriginalTV).getVisibility());

        // The first attempt is made with the note still empty.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("ActionAnnotationEmpty"));
        assertTrue(dialog.isShowing());
        // The refused attempt leaves the request unaccepted.
        assertEquals(RecordStatus.InactiveChangeRequested, request(driver.userId, uuid).getRecordStatus());

        ((EditText) dialog.findViewById(R.id.noteET)).setText("Agreed, was loading");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(RecordStatus.Active, request(driver.userId, uuid).getRecordStatus());
        assertEquals(EventType.OffDuty, session.getHosAlgorithm().getLastHos().getEventType());
        driver.stop();
    }

    @Test
    public void unidentifiedDrivingWithNothingAfterItShowsTheMilesUpToNow() throws Exception {
        LoggedInDriver driver = LoggedInDriver.signIn(LoggedInDriver.NAME, 0, true, new int[] {R.string.preference_show_driverlogs_key}, "PERM_IS_DRIVER");
        DriverVehicle.choose(driver, "Truck 7", RegulationMode.ELD);
        // The truck's odometer shows 500 km more than its bus reads; on the bus it drove 100 km
        // under the unidentified driver and reads 1100 km now.
        ((Asset) VtApplication.Companion.getAppComponent().getAppConfig().getAsset()).setOdometerOffsetKm(500);
        IDriverHistory driving = new DriverHistory.Builder()
                .withUuid(UUID.randomUUID())
                .withEventType(EventType.Driving)
                .withEventTime(DateTime.now().minusHours(1))
                .withRecordOrigin(RecordOrigin.Auto)
                .withRecordStatus(RecordStatus.Active)
                .withUserServerId(VtApplication.Companion.getAppComponent().getAppConfig().getPrimarySession().getUser().getUserId())
                .withVehicleAssetId(VtApplication.Companion.getAppComponent().getPreferencesStore().getVehicleAssetId())
                .withVin("1FTFW1E50KFA00001")
                .withOdometerKm(1000)
                .build();
        history().insert2(driving);
        VbusData now = new VbusData();
        now.setOdometerKm(1100.0);
        // Posted as a sticky event, so the dialog created afterwards still receives this reading
        // as the current bus data.
        EventBus.getDefault().postSticky(new VbusDataEvent(now));

        Activity activity = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
        // Shown directly, without the certify path that the first test uses.
        HistorySuggestionsDialog.newInstance().show(activity.getFragmentManager(), "HistorySuggestionsDialog");
        ShadowLooper.idleMainLooper();
        ListView rows = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("HistorySuggestionsDialog")).getDialog().findViewById(android.R.id.list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        rows.getChildAt(0).findViewById(R.id.listViewAcceptBtn).performClick();
        ShadowLooper.idleMainLooper();
        Dialog accept = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("EditSuggestionAccept")).getDialog();
        // 62 is 100 km in whole miles (1100 on the bus now minus 1000 at the row, about 62.1
        // miles); the test expects the 500 km offset not to change this value.
        assertEquals("62", ((TextView) accept.findViewById(R.id.eventVehicleMilesTV)).getText().toString());
        // Removed so that this sticky reading does not reach later tests that share the default
        // EventBus.
        EventBus.getDefault().removeStickyEvent(VbusDataEvent.class);
        driver.stop();
    }
}
