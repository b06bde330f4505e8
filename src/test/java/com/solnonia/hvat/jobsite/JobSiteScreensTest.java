package com.solnonia.hvat.jobsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solnonia.hos_integration.SignedIn;
import com.solnonia.model.impl.RestState;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.provider.VtContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Job sites through the app's screens: an admin adds one from the list, edits it from its row and
 * deletes it after the confirmation; the rows live in the app's ContentProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class JobSiteScreensTest {

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the list's cursor loader run on its worker thread and deliver on the main thread. */
    private static ListView list(Activity activity) {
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
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Opens the editor with the list's intent, fills the form and taps OK. */
    private static Intent saveEditor(Intent opened, String address, String name) {
        assertEquals(AddOrEditJobSiteActivity.class.getName(), opened.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(AddOrEditJobSiteActivity.class, opened).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.add_jobsite_street_address)).setText(address);
        ((EditText) editor.findViewById(R.id.add_jobsite_name)).setText(name);
        editor.findViewById(R.id.add_jobsite_ok).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
        return Shadows.shadowOf(editor).getResultIntent();
    }

    private static String[] row(long id) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VtContract.Jobsite.CONTENT_URI,
                new String[]{"full_address", "name", "rest_state"}, "_id = ?", new String[]{Long.toString(id)}, null)) {
            assertTrue(c.moveToFirst());
            return new String[]{c.getString(0), c.getString(1), c.getString(2)};
        }
    }

    @Test
    public void anAdminAddsEditsAndDeletesAJobSite() {
        SignedIn.driver("admin@example.com", 41L, UserPermission.PERM_IS_ACCOUNT_ADMIN);
        Activity listScreen = Robolectric.buildActivity(JobSiteListActivity.class).setup().get();
        idle();

        listScreen.findViewById(R.id.add_jobsite_btn).performClick();
        long id = saveEditor(Shadows.shadowOf(listScreen).getNextStartedActivity(), "1 Main St", "Quarry").getLongExtra("jobSiteId", 0);
        assertEquals("1 Main St|Quarry|DIRTY", String.join("|", row(id)));

        ListView list = list(listScreen);
        assertEquals(1, list.getAdapter().getCount());
        View rowView = list.getChildAt(0);
        rowView.findViewById(R.id.jobsiteEditJobSiteBtn).performClick();
        Intent edit = Shadows.shadowOf(listScreen).getNextStartedActivity();
        assertEquals(id, edit.getLongExtra("jobSiteId", 0));
        saveEditor(edit, "2 Main St", "Quarry");
        assertEquals("2 Main St", row(id)[0]);

        list(listScreen).getChildAt(0).findViewById(R.id.jobsiteDeleteBtn).performClick();
        idle();
        DialogFragment confirm = null;
        for (android.app.Fragment f : listScreen.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) confirm = (DialogFragment) f;
        }
        assertNotNull(confirm);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(RestState.DELETING.name(), row(id)[2]);
        assertEquals(0, list(listScreen).getAdapter().getCount());
    }

    @Test
    public void aDriverWithoutAdminRightsCannotAdd() {
        SignedIn.driver("driver@example.com", 41L);
        Activity listScreen = Robolectric.buildActivity(JobSiteListActivity.class).setup().get();
        idle();

        assertEquals(View.GONE, listScreen.findViewById(R.id.add_jobsite_btn).getVisibility());
    }

    @Test
    public void anAddressIsRequired() {
        SignedIn.driver("admin@example.com", 41L, UserPermission.PERM_IS_ACCOUNT_ADMIN);
        Activity editor = Robolectric.buildActivity(AddOrEditJobSiteActivity.class).setup().get();
        idle();

        editor.findViewById(R.id.add_jobsite_ok).performClick();

        assertTrue(!editor.isFinishing());
    }
}
