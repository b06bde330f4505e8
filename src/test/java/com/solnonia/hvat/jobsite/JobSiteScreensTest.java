/*
 * Covers the job site screens against a fake backend and sync. The admin test seeds a site on the
 * server, syncs, and opens the list. It then adds, edits and deletes sites through the screens,
 * each time waiting for the sync and reading back what the server holds, and ends by starting a
 * work order from a row. Two short tests check that a plain driver has no add button and that the
 * editor will not close without an address. Helpers settle the list's loader, find a row by name,
 * fill and save the editor, and look up a sent site by address.
 */
package com.solnonia.hvat.jobsite;

import static com.solnonia.hvat.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.solnonia.hos_integration.SignedIn;
import com.solnonia.hvat.workorder.AddOrEditWorkOrderActivity;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.services.LoggedInDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import start.HostSyncManager;

/**
 * Job sites through the app's screens: a signed-in admin sees the office's sites, adds one from the
 * list, edits one from its row and deletes one after the confirmation, each change sent to the
 * server, and starts a work order at a site from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class JobSiteScreensTest {

    /**
     * Runs only what is already queued on the main looper, without waiting for other threads.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the list's cursor loader run on its worker thread and deliver on the main thread. */
    private static ListView list(Activity activity) {
        // Thirty rounds of 10 ms give the loader's worker about 300 ms to deliver.
        for (int i = 0; i < 30; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        ListView list = activity.findViewById(android.R.id.list);
        list.measure(0, 0);
        // Layout at 480 by 800 makes the list create the row views read by the callers.
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Opens the editor with the list's intent, fills the form and taps OK. */
    private static void saveEditor(Intent opened, String address, String name) {
        assertEquals(AddOrEditJobSiteActivity.class.getName(), opened.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(AddOrEditJobSiteActivity.class, opened).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.add_jobsite_street_address)).setText(address);
        ((EditText) editor.findViewById(R.id.add_jobsite_name)).setText(name);
        editor.findViewById(R.id.add_jobsite_ok).performClick();
        // A finishing editor shows the form was accepted and saved.
        assertTrue(editor.isFinishing());
    }

    /** The list's row of the job site with this name, once the list's loader has delivered it. */
    private static View row(Activity listScreen, String name) {
        // Up to 20 tries, each waiting about 300 ms in list, before concluding the row never
        // appeared.
        for (int tries = 0; tries < 20; tries++) {
            ListView list = list(listScreen);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.jobsiteName)).getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The job site the server keeps under this address, once the app's sync has sent it. */
    private static JsonObject sent(LoggedInDriver admin, String address) throws InterruptedException {
        // Waits for the app's syncs before reading the server, then returns the first site with
        // this full address.
        admin.awaitSyncsDone();
        for (JsonObject site : admin.backend.objects("api/jobsites")) {
            if (address.equals(site.get("fullAddress").getAsString())) return site;
        }
        throw new AssertionError("not sent: " + address);
    }

    @Test
    @Config(shadows = HostSyncManager.class)
    public void anAdminSeesTheOfficesSitesAddsEditsDeletesThemAndOrdersWorkAtOne() throws Exception {
        LoggedInDriver admin = new LoggedInDriver("PERM_IS_DRIVER", "PERM_IS_ACCOUNT_ADMIN");
        try {
            // The office's job site, and the fleet's setting for the admin: job sites shown.
            JsonObject quarry = new JsonObject();
            quarry.addProperty("fullAddress", "5 Quarry Rd");
            quarry.addProperty("name", "Quarry");
            quarry.addProperty("location", "POINT (-87.5 41.5)");
            admin.backend.store("api/jobsites", quarry);
            // The office setting turns job sites on for the admin; the sync below pulls it and the
            // seeded site.
            admin.office(R.string.preference_show_jobsite_key, "true");
            admin.syncAsAtStart();
            Activity listScreen = Robolectric.buildActivity(JobSiteListActivity.class).setup().get();
            admin.awaitSyncsDone();
            assertEquals("5 Quarry Rd", ((TextView) row(listScreen, "Quarry").findViewById(R.id.jobsiteFullAddress)).getText().toString());
            // The row's create-work-order, edit and delete buttons each show their own icon.
            assertEquals(3, java.util.stream.IntStream.of(R.id.jobsiteCreateWorkOrderBtn, R.id.jobsiteEditJobSiteBtn, R.id.jobsiteDeleteBtn)
                    .map(b -> Shadows.shadowOf(((ImageView) row(listScreen, "Quarry").findViewById(b)).getDrawable()).getCreatedFromResId())
                    .distinct().count());

            listScreen.findViewById(R.id.add_jobsite_btn).performClick();
            saveEditor(Shadows.shadowOf(listScreen).getNextStartedActivity(), "1 Main St", "Depot");
            assertEquals("Depot", sent(admin, "1 Main St").get("name").getAsString());

            row(listScreen, "Quarry").findViewById(R.id.jobsiteEditJobSiteBtn).performClick();
            // Editing keeps the address and renames the site; the server's location is expected
            // unchanged below.
            saveEditor(Shadows.shadowOf(listScreen).getNextStartedActivity(), "5 Quarry Rd", "Quarry North");
            JsonObject edited = sent(admin, "5 Quarry Rd");
            assertEquals("Quarry North", edited.get("name").getAsString());
            assertEquals("POINT (-87.5 41.5)", edited.get("location").getAsString());

            row(listScreen, "Depot").findViewById(R.id.jobsiteDeleteBtn).performClick();
            idle();
            DialogFragment confirm = null;
            // Takes the last DialogFragment on the list screen as the delete confirmation.
            for (android.app.Fragment f : listScreen.getFragmentManager().getFragments()) {
                if (f instanceof DialogFragment) confirm = (DialogFragment) f;
            }
            ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A deletion reaches the server as a deletedAt field on the record.
            assertTrue(sent(admin, "1 Main St").has("deletedAt"));
            // Waits until the deleted row leaves the adapter, leaving only the renamed site.
            for (int i = 0; i < 20 && list(listScreen).getAdapter().getCount() > 1; i++) idle();
            assertEquals(1, list(listScreen).getAdapter().getCount());

            // A work order from the site's row starts at that site.
            row(listScreen, "Quarry North").findViewById(R.id.jobsiteCreateWorkOrderBtn).performClick();
            Intent order = Shadows.shadowOf(listScreen).getNextStartedActivity();
            assertEquals(AddOrEditWorkOrderActivity.class.getName(), order.getComponent().getClassName());
            Activity editor = Robolectric.buildActivity(AddOrEditWorkOrderActivity.class, order).setup().get();
            Spinner jobSite = editor.findViewById(R.id.workOrderJobSiteSp);
            // The spinner fills asynchronously; the loop waits until it holds at least two
            // entries.
            for (int i = 0; i < 30 && jobSite.getCount() < 2; i++) settle();
            // The site chosen from the row is preselected by its address, with its name shown
            // beside it.
            assertEquals("5 Quarry Rd", jobSite.getSelectedItem());
            assertEquals("Quarry North", ((TextView) editor.findViewById(R.id.workOrderJobSiteName)).getText().toString());
        } finally {
            admin.stop();
        }
    }

    @Test
    public void aDriverWithoutAdminRightsCannotAdd() {
        SignedIn.driver("driver@example.com", 41L);
        Activity listScreen = Robolectric.buildActivity(JobSiteListActivity.class).setup().get();
        idle();

        // GONE means the add button takes no space, not just that it is hidden.
        assertEquals(View.GONE, listScreen.findViewById(R.id.add_jobsite_btn).getVisibility());
    }

    @Test
    public void anAddressIsRequired() {
        // An admin signs in, so only the empty address can stop the save.
        SignedIn.driver("admin@example.com", 41L, UserPermission.PERM_IS_ACCOUNT_ADMIN);
        Activity editor = Robolectric.buildActivity(AddOrEditJobSiteActivity.class).setup().get();
        idle();

        editor.findViewById(R.id.add_jobsite_ok).performClick();

        // With no address entered, OK leaves the editor open.
        assertTrue(!editor.isFinishing());
    }
}
