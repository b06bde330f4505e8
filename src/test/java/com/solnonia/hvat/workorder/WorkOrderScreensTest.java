/*
 * Drives the work-order screens end to end under Robolectric. Each test builds activities, presses
 * their views and follows the intents each screen starts into the next screen. Most tests sign in
 * a LoggedInDriver whose backend stores JSON objects under API paths. Helpers settle the main
 * looper, or poll with await until loaders and syncs bring a condition about. Results are read
 * back either from the content provider's work-order table (stored, rows) or from what the backend
 * holds (sent). openList seeds a job site and two display settings on the backend, waits for the
 * sign-in sync to bring the settings down, then opens the list and waits for its own sync to bring
 * the job site.
 */
package com.solnonia.hvat.workorder;

import static com.solnonia.hvat.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import com.solnonia.vtlib.gcm.FcmService;
import org.robolectric.shadows.ShadowNotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solnonia.hos_integration.SignedIn;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.signature.SignatureActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import start.HostCamera;
import start.HostSyncManager;
import start.StartApp;

/**
 * Work orders through the app's screens: a driver who may add work orders adds one from the list
 * for the office's job site; it is the driver's, shown in the driver's list, edited from its row
 * (where the driver is offered as assignee), checked in, signed and closed on the check-in screen
 * and sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderScreensTest {

    /** Lets the screens' cursor loaders run on their worker threads and deliver. */
    private static ListView list(Activity activity) {
        // Settles first so that delivered cursors reach the adapter. The list is then measured
        // with zero specs (UNSPECIFIED) and laid out at 480 by 1600, because a ListView creates
        // its row views only during layout, and callers read rows through getChildAt.
        settle();
        ListView list = activity.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Lets the main looper run until the workers (loaders, syncs) have brought the condition about. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 600 times: each pass sleeps 25 ms to give worker threads time, then runs the
        // main looper's work due within 25 ms. Sleeping is capped at about 15 seconds, and the
        // final assertion fails the test if the condition never held.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Activity openEditor(Intent opened) {
        // Checks the started intent targets the editor before building it, so a wrong screen fails
        // here rather than at a missing view; settle runs the work the editor queued during setup.
        assertEquals(AddOrEditWorkOrderActivity.class.getName(), opened.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(AddOrEditWorkOrderActivity.class, opened).setup().get();
        settle();
        return editor;
    }

    /**
     * Returns the same editor so callers can assert isFinishing, which an accepted save sets; a
     * refused save leaves the editor open, as aWorkOrderNeedsAJobSiteAndADescription relies on.
     */
    private static Activity save(Activity editor, String description) {
        ((EditText) editor.findViewById(R.id.workOrderTaskDescriptionEt)).setText(description);
        editor.findViewById(R.id.workOrderOkBtn).performClick();
        return editor;
    }

    private static Activity saveEditor(Intent opened, String description) {
        return save(openEditor(opened), description);
    }

    /**
     * Reads one column of the only work-order row. The count assertion makes every call also prove
     * that no second row was written. Values come back as text, so callers parse times themselves.
     */
    private static String stored(String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VtContract.Workorder.CONTENT_URI,
                new String[]{column}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * The work orders the backend holds under api/workorders, whether the test stored them as the
     * office or the app sent them up.
     */
    private static List<JsonObject> sent(LoggedInDriver driver) {
        return driver.backend.objects("api/workorders");
    }

    /**
     * Counts the rows of any provider table; a null projection asks for all columns.
     */
    private static int rows(Uri table) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The driver's signature button, a stroke on the pad, done. */
    private static void sign(Activity screen) {
        // The signature screen is started for a result, so its result code and intent are handed
        // back to the check-in screen through receiveResult before settling.
        screen.findViewById(R.id.changeWorkerSignatureBtn).performClick();
        Intent signing = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SignatureActivity.class.getName(), signing.getComponent().getClassName());
        Activity pad = Robolectric.buildActivity(SignatureActivity.class, signing).setup().get();
        StartApp.sign(pad);
        pad.findViewById(R.id.signatureDoneBtn).performClick();
        ShadowActivity signed = Shadows.shadowOf(pad);
        Shadows.shadowOf(screen).receiveResult(signing, signed.getResultCode(), signed.getResultIntent());
        settle();
    }

    private static void confirm(Activity screen, String tag) {
        // Finds the confirmation by its fragment tag and presses its positive button. The cast is
        // to the platform AlertDialog and throws if the fragment built another dialog type.
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * The office's job site, and the fleet's settings for the driver (user preferences): job sites
     * and work orders shown; then the driver opens the work-order list.
     */
    /** The office shows work orders to the driver, who has synced, and gives them new ones at one job site. */
    private static void officeGivesWorkOrders(LoggedInDriver driver, String... descriptions) throws Exception {
        // The work-order setting goes up and the start-up sync runs before the job site and orders
        // are stored, so those reach the device only with a later sync.
        driver.office(R.string.preference_show_workorder_key, "true");
        driver.syncAsAtStart();
        JsonObject site = new JsonObject();
        site.addProperty("fullAddress", "1 Main St");
        site = driver.backend.store("api/jobsites", site);
        for (String description : descriptions) {
            JsonObject order = new JsonObject();
            order.addProperty("description", description);
            // Each order is assigned to the driver and points at the site's server id, which store
            // returned on the object.
            order.addProperty("userId", driver.userId);
            order.addProperty("jobSiteId", site.get("id").getAsLong());
            driver.backend.store("api/workorders", order);
        }
    }

    private static ActivityController<WorkOrderListActivity> openList(LoggedInDriver driver, String driverId) throws InterruptedException {
        JsonObject site = new JsonObject();
        site.addProperty("fullAddress", "1 Main St");
        site.addProperty("name", "Quarry");
        driver.backend.store("api/jobsites", site);
        // Two boolean settings, one for job sites and one for work orders, stored as user
        // preferences under the driver's id. The key is the resource string, the same string the
        // wait below looks up.
        for (int key : new int[] {R.string.preference_show_jobsite_key, R.string.preference_show_workorder_key}) {
            JsonObject setting = new JsonObject();
            setting.addProperty("userId", Long.parseLong(driverId));
            setting.addProperty("prefType", "BOOL_PREF");
            setting.addProperty("stringVal", "true");
            setting.addProperty("key", RuntimeEnvironment.getApplication().getString(key));
            driver.backend.store("api/user-preference", setting);
        }
        // The sync that follows the sign-in brings the settings down.
        String shown = RuntimeEnvironment.getApplication().getString(R.string.preference_show_workorder_key);
        // Waits until the work-order setting is in the local preference store before the list is
        // opened.
        await(() -> VtApplication.instance.getAppComponent().getUserPreferenceDao().findByKey(Long.parseLong(driverId), shown) != null);
        ActivityController<WorkOrderListActivity> listing = Robolectric.buildActivity(WorkOrderListActivity.class).setup();
        // The list's sync brings the users and job sites.
        await(() -> rows(VtContract.Jobsite.CONTENT_URI) == 1);
        return listing;
    }

    @Test
    @Config(shadows = HostSyncManager.class)
    public void aDriversWorkOrderIsTheirsAndIsListedCheckedInSignedClosedAndSent() throws Exception {
        // The assignee permission is the one the editor later needs before it offers the driver as
        // assignee.
        LoggedInDriver driver = new LoggedInDriver("PERM_IS_DRIVER", "PERM_IS_ACCOUNT_ADMIN", "PERM_IS_WORK_ORDER_ASSIGNEE");
        try {
            // The driver's server user id, read from the account's user data as a string. It is
            // compared with the user_id stored and sent.
            String driverId = AccountManager.get(RuntimeEnvironment.getApplication())
                    .getUserData(driver.session.getAccount(), AccountHelper.keys.getUserIdKey());
            ActivityController<WorkOrderListActivity> listing = openList(driver, driverId);
            Activity listScreen = listing.get();

            // Added before any users have come down, the new work order is the driver's.
            listScreen.findViewById(R.id.workorderAddNewBtn).performClick();
            // The editor finishing shows the save passed validation.
            assertTrue(saveEditor(Shadows.shadowOf(listScreen).getNextStartedActivity(), "Pour slab").isFinishing());
            assertEquals("Pour slab", stored("description"));
            assertEquals(driverId, stored("user_id"));

            ListView list = list(listScreen);
            assertEquals(1, list.getAdapter().getCount());
            // The row's check-in, navigate, edit and delete buttons each show their own icon.
            assertEquals(4, java.util.stream.IntStream.of(R.id.workorderActionCheckInBtn, R.id.workorderActionNavigateBtn,
                    R.id.workorderActionEditBtn, R.id.workorderActionDeleteBtn).map(b -> Shadows.shadowOf(
                    ((ImageView) list.getChildAt(0).findViewById(b)).getDrawable()).getCreatedFromResId()).distinct().count());
            list.getChildAt(0).findViewById(R.id.workorderActionEditBtn).performClick();
            Activity editor = openEditor(Shadows.shadowOf(listScreen).getNextStartedActivity());
            // Refreshed, the users come down with their permissions: the driver, whom the office
            // lets take work orders, is offered and chosen as assignee.
            Shadows.shadowOf(editor).clickMenuItem(R.id.menu_refresh);
            Spinner assignee = editor.findViewById(R.id.workOrderResourceSp);
            // Polls until the refresh has filled the spinner with two entries, then expects the
            // second entry to be selected.
            await(() -> assignee.getCount() == 2);
            assertEquals(1, assignee.getSelectedItemPosition());
            assertTrue(save(editor, "Pour slab 2").isFinishing());
            assertEquals("Pour slab 2", stored("description"));
            assertEquals(driverId, stored("user_id"));

            // The list is laid out again so the row reflects the edited order before its check-in
            // button is checked.
            View checkInRow = list(listScreen).getChildAt(0).findViewById(R.id.workorderActionCheckInBtn);
            assertTrue(checkInRow.isEnabled());
            checkInRow.performClick();
            Intent checkIn = Shadows.shadowOf(listScreen).getNextStartedActivity();
            assertEquals(CheckInActivity.class.getName(), checkIn.getComponent().getClassName());
            Activity checkInScreen = Robolectric.buildActivity(CheckInActivity.class, checkIn).setup().get();
            settle();
            checkInScreen.findViewById(R.id.checkInButton).performClick();
            settle();
            // Check-in writes a start time into actual_start_time, read back as text and parsed.
            assertTrue(Long.parseLong(stored("actual_start_time")) > 0);
            // A photo of the work goes up with the work order.
            checkInScreen.findViewById(R.id.btnCamera).performClick();
            HostCamera.takePhoto(checkInScreen);
            sign(checkInScreen);
            // Close is checked to be enabled once the photo and signature are in. Pressing it
            // opens the ConfirmActionClose dialog, and complete_time is asserted only after that
            // dialog is confirmed.
            assertTrue(checkInScreen.findViewById(R.id.workOrderCloseBtn).isEnabled());
            checkInScreen.findViewById(R.id.workOrderCloseBtn).performClick();
            settle();
            confirm(checkInScreen, "ConfirmActionClose");
            assertTrue(Long.parseLong(stored("complete_time")) > 0);

            // Back on the list, the closed work order goes up.
            listing.pause().resume();
            await(() -> sent(driver).size() == 1 && !sent(driver).get(0).get("completedTime").getAsString().startsWith("1970"));
            JsonObject sent = sent(driver).get(0);
            assertEquals(driverId, sent.get("userId").getAsString());
            assertEquals("Pour slab 2", sent.get("description").getAsString());
            // The uploaded order carries the photo as a media entry with a server id. The closed
            // order is no longer listed, so the adapter is empty.
            assertTrue(sent.getAsJsonArray("media").get(0).getAsJsonObject().get("id").getAsLong() > 0);
            assertEquals(0, list(listScreen).getAdapter().getCount());
        } finally {
            driver.backend.stop();
        }
    }

    @Test
    @Config(shadows = HostSyncManager.class)
    public void theTodayFilterShowsTheWorkOrdersRequestedToday() throws Exception {
        LoggedInDriver driver = new LoggedInDriver("PERM_IS_DRIVER", "PERM_IS_ACCOUNT_ADMIN");
        try {
            String driverId = AccountManager.get(RuntimeEnvironment.getApplication())
                    .getUserData(driver.session.getAccount(), AccountHelper.keys.getUserIdKey());
            Activity listScreen = openList(driver, driverId).get();
            // One work order requested now, one whose requested start the driver sets two days on.
            listScreen.findViewById(R.id.workorderAddNewBtn).performClick();
            saveEditor(Shadows.shadowOf(listScreen).getNextStartedActivity(), "Pour slab");
            listScreen.findViewById(R.id.workorderAddNewBtn).performClick();
            Activity later = openEditor(Shadows.shadowOf(listScreen).getNextStartedActivity());
            later.findViewById(R.id.workOrderRequestedStartTime).performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            // DatePicker months run from 0 and Joda's from 1 to 12, hence the minus one: a day in
            // March is passed as month 2.
            LocalDate day = LocalDate.now().plusDays(2);
            ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
            // the picker's Select keeps its place below the date and time
            settle();
            // A positive height after settling shows the button was laid out inside the dialog.
            assertTrue(picker.findViewById(R.id.requestedDateTimeBtn).getHeight() > 0);
            picker.findViewById(R.id.requestedDateTimeBtn).performClick();
            save(later, "Strip forms");
            // Both orders must be listed before the filter is applied, so the single row
            // afterwards comes from the filter.
            await(() -> list(listScreen).getAdapter().getCount() == 2);

            Shadows.shadowOf(listScreen).clickMenuItem(R.id.menu_workorders_display_today);
            await(() -> list(listScreen).getAdapter().getCount() == 1);
            ListView today = list(listScreen);
            assertEquals("Pour slab", ((TextView) today.getChildAt(0).findViewById(R.id.workOrderDescTv)).getText().toString());

            // the day chosen in the list's date picker, whose Display keeps its place below it
            Shadows.shadowOf(listScreen).clickMenuItem(R.id.menu_workorders_display_date);
            Dialog chooser = ShadowDialog.getLatestDialog();
            settle();
            ((DatePicker) chooser.findViewById(R.id.datePicker2)).updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
            assertTrue(chooser.findViewById(R.id.displayDateBtn).getHeight() > 0);
            chooser.findViewById(R.id.displayDateBtn).performClick();
            // Polls until exactly one row is shown and it holds the order dated two days on.
            await(() -> list(listScreen).getChildCount() == 1 && "Strip forms".equals(((TextView) list(listScreen).getChildAt(0).findViewById(R.id.workOrderDescTv)).getText().toString()));
        } finally {
            driver.stop();
        }
    }

    /**
     * The office's work order with a custom field that needs the customer's signature: the driver
     * edits its field and description, and the work order still needs the signature on the device
     * and on the server.
     */
    @Test
    @Config(shadows = HostSyncManager.class)
    public void anEditedWorkOrderKeepsTheOfficesSignatureRequirement() throws Exception {
        LoggedInDriver driver = new LoggedInDriver("PERM_IS_DRIVER", "PERM_IS_ACCOUNT_ADMIN");
        try {
            String driverId = AccountManager.get(RuntimeEnvironment.getApplication())
                    .getUserData(driver.session.getAccount(), AccountHelper.keys.getUserIdKey());
            ActivityController<WorkOrderListActivity> listing = openList(driver, driverId);
            JsonObject order = new JsonObject();
            order.addProperty("description", "Pour slab");
            order.addProperty("userId", driver.userId);
            // The office's order uses the job site openList stored, read back from the backend
            // with its server id.
            order.addProperty("jobSiteId", driver.backend.objects("api/jobsites").get(0).get("id").getAsLong());
            JsonObject fields = new JsonObject();
            fields.addProperty("Unit", "12");
            // The signature flag sits among the custom fields, beside the Unit field the driver
            // edits, so the edit must carry it along.
            fields.addProperty("__signatureRequired", "true");
            order.add("fields", fields);
            driver.backend.store("api/workorders", order);
            // Refresh syncs the new order down; the wait ends once the list shows its one row.
            Shadows.shadowOf(listing.get()).clickMenuItem(R.id.menu_refresh);
            await(() -> list(listing.get()).getChildCount() == 1);

            list(listing.get()).getChildAt(0).findViewById(R.id.workorderActionEditBtn).performClick();
            Activity editor = openEditor(Shadows.shadowOf(listing.get()).getNextStartedActivity());
            // The field's row: its name, then its value's input.
            ((EditText) ((android.view.ViewGroup) ((android.view.ViewGroup) editor.findViewById(R.id.customFieldContainer))
                    .getChildAt(0)).getChildAt(1)).setText("14");
            assertTrue(save(editor, "Pour slab 2").isFinishing());

            listing.pause().resume();
            // Waits until the uploaded copy carries the new description. It then checks that Unit
            // went up as 14 and that the signature flag stayed.
            await(() -> sent(driver).get(0).get("description").getAsString().equals("Pour slab 2"));
            JsonObject sentFields = sent(driver).get(0).getAsJsonObject("fields");
            assertEquals("14", sentFields.get("Unit").getAsString());
            assertTrue(sentFields.has("__signatureRequired"));
        } finally {
            driver.stop();
        }
    }

    /**
     * The office gives the driver a new work order at its job site and pushes the change: the sync
     * it brings raises the new-work-order alert, whose tap opens the list; opening the work order
     * (check-in) marks it viewed, and the view goes up with the list's next sync.
     */
    @Test
    @Config(shadows = HostSyncManager.class)
    public void anOfficesNewWorkOrderIsAlertedAndItsViewGoesUp() throws Exception {
        LoggedInDriver driver = new LoggedInDriver("PERM_IS_DRIVER");
        try {
            officeGivesWorkOrders(driver, "Pour slab");
            Bundle push = new Bundle();
            // The push is addressed to the driver's account name and reports a change to
            // work_order objects. FcmService is created directly and handed the message as if it
            // had arrived from the messaging service.
            push.putString("to", LoggedInDriver.NAME);
            push.putString("type", "change");
            push.putString("objectType", "work_order");
            Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(push));

            ShadowNotificationManager alerts = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE));
            // The alert follows the sync the push starts, so it is polled for. Its text is the job
            // site's address and its subtext the order's description.
            await(() -> alerts.size() == 1);
            Notification alert = alerts.getAllNotifications().get(0);
            assertEquals("1 Main St", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("Pour slab", alert.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
            // The list is opened with the intent saved in the alert's pending intent, as a tap on
            // it would.
            ActivityController<WorkOrderListActivity> listing = Robolectric.buildActivity(WorkOrderListActivity.class,
                    Shadows.shadowOf(alert.contentIntent).getSavedIntent()).setup();
            await(() -> list(listing.get()).getChildCount() == 1);
            // Pressing check-in is what stamps the view; the check-in screen itself is never built
            // here.
            list(listing.get()).getChildAt(0).findViewById(R.id.workorderActionCheckInBtn).performClick();
            settle();

            listing.pause().resume();
            // The has check comes first so that an order without viewTimestamp keeps polling
            // rather than failing. A value starting with 1970 is treated as unset.
            await(() -> sent(driver).get(0).has("viewTimestamp")
                    && !sent(driver).get(0).get("viewTimestamp").getAsString().startsWith("1970"));
        } finally {
            driver.stop();
        }
    }

    /** Several new work orders that one sync brings each raise their own alert. */
    @Test
    @Config(shadows = HostSyncManager.class)
    public void eachNewWorkOrderOfOneSyncIsAlerted() throws Exception {
        LoggedInDriver driver = new LoggedInDriver("PERM_IS_DRIVER");
        try {
            officeGivesWorkOrders(driver, "Pour slab", "Strip forms", "Seal joints");
            // One full sync brings all three orders; a size of 3 shows one notification per order
            // rather than one combined alert.
            driver.sync(com.solnonia.vtlib.sync2.SyncObjectType.ALL);

            ShadowNotificationManager alerts = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE));
            assertEquals(3, alerts.size());
        } finally {
            driver.stop();
        }
    }

    @Test
    public void aWorkOrderNeedsAJobSiteAndADescription() {
        // Signed in through SignedIn without a backend, so the job site is written straight into
        // the provider.
        SignedIn.driver("admin@example.com", 41L, UserPermission.PERM_IS_ACCOUNT_ADMIN);

        // The first save runs with no job site in the table, the second with a site but an empty
        // description; each editor staying open shows its save was refused.
        Activity noSite = saveEditor(new Intent(RuntimeEnvironment.getApplication(), AddOrEditWorkOrderActivity.class), "Pour slab");
        JobSite site = new JobSite();
        site.setFullAddress("1 Main St");
        new JobSiteTable(RuntimeEnvironment.getApplication()).insert2(site);
        Activity noText = saveEditor(new Intent(RuntimeEnvironment.getApplication(), AddOrEditWorkOrderActivity.class), "");

        assertTrue(!noSite.isFinishing());
        assertTrue(!noText.isFinishing());
    }

    @Test
    public void aDoubleTapOnOkSavesOneWorkOrder() {
        SignedIn.driver("admin@example.com", 41L, UserPermission.PERM_IS_ACCOUNT_ADMIN);
        JobSite site = new JobSite();
        site.setFullAddress("1 Main St");
        new JobSiteTable(RuntimeEnvironment.getApplication()).insert2(site);

        // save on the editor that saveEditor already saved presses OK a second time; a single row
        // shows the second press inserted nothing more.
        Activity editor = save(saveEditor(new Intent(RuntimeEnvironment.getApplication(), AddOrEditWorkOrderActivity.class), "Pour slab"), "Pour slab");

        assertTrue(editor.isFinishing());
        assertEquals(1, rows(VtContract.Workorder.CONTENT_URI));
    }
}
