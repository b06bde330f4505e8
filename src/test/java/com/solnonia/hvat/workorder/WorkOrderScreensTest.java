package com.solnonia.hvat.workorder;

import static com.solnonia.hvat.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.solnonia.hos_integration.SignedIn;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Work orders through the app's screens: added from the list for a synced job site, shown in the
 * driver's list, edited from its row and checked in on the check-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderScreensTest {

    /** Lets the screens' cursor loaders run on their worker threads and deliver. */
    private static ListView list(Activity activity) {
        settle();
        ListView list = activity.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static Activity saveEditor(Intent opened, String description) {
        assertEquals(AddOrEditWorkOrderActivity.class.getName(), opened.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(AddOrEditWorkOrderActivity.class, opened).setup().get();
        settle();
        ((EditText) editor.findViewById(R.id.workOrderTaskDescriptionEt)).setText(description);
        editor.findViewById(R.id.workOrderOkBtn).performClick();
        return editor;
    }

    private static String stored(String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VtContract.Workorder.CONTENT_URI,
                new String[]{column}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void aWorkOrderIsAddedEditedAndCheckedIn() {
        SignedIn.driver("admin@example.com", 41L, UserPermission.PERM_IS_ACCOUNT_ADMIN, UserPermission.PERM_IS_WORK_ORDER_ASSIGNEE);
        JobSite site = new JobSite();
        site.setFullAddress("1 Main St");
        site.setName("Quarry");
        new JobSiteTable(RuntimeEnvironment.getApplication()).insert2(site);
        Activity listScreen = Robolectric.buildActivity(WorkOrderListActivity.class).setup().get();
        settle();

        listScreen.findViewById(R.id.workorderAddNewBtn).performClick();
        assertTrue(saveEditor(Shadows.shadowOf(listScreen).getNextStartedActivity(), "Pour slab").isFinishing());
        assertEquals("Pour slab", stored("description"));
        assertEquals("41", stored("user_id"));

        ListView list = list(listScreen);
        assertEquals(1, list.getAdapter().getCount());
        list.getChildAt(0).findViewById(R.id.workorderActionEditBtn).performClick();
        assertTrue(saveEditor(Shadows.shadowOf(listScreen).getNextStartedActivity(), "Pour slab 2").isFinishing());
        assertEquals("Pour slab 2", stored("description"));

        list(listScreen).getChildAt(0).findViewById(R.id.workorderActionCheckInBtn).performClick();
        Intent checkIn = Shadows.shadowOf(listScreen).getNextStartedActivity();
        assertEquals(CheckInActivity.class.getName(), checkIn.getComponent().getClassName());
        Activity checkInScreen = Robolectric.buildActivity(CheckInActivity.class, checkIn).setup().get();
        settle();
        checkInScreen.findViewById(R.id.checkInButton).performClick();
        settle();

        assertTrue(Long.parseLong(stored("actual_start_time")) > 0);
    }

    @Test
    public void aWorkOrderNeedsAJobSiteAndADescription() {
        SignedIn.driver("admin@example.com", 41L, UserPermission.PERM_IS_ACCOUNT_ADMIN);

        Activity noSite = saveEditor(new Intent(RuntimeEnvironment.getApplication(), AddOrEditWorkOrderActivity.class), "Pour slab");
        JobSite site = new JobSite();
        site.setFullAddress("1 Main St");
        new JobSiteTable(RuntimeEnvironment.getApplication()).insert2(site);
        Activity noText = saveEditor(new Intent(RuntimeEnvironment.getApplication(), AddOrEditWorkOrderActivity.class), "");

        assertTrue(!noSite.isFinishing());
        assertTrue(!noText.isFinishing());
    }
}
