/*
 * Checks the asset list reached from the home screen's asset icon. Rows are inserted through the
 * content resolver with only a name, the icon's recorded intent is replayed into AssetActivity,
 * and the rows are sorted by the name header and then reversed by its arrow. Tapping a row whose
 * asset has no location shows a dialog, and its positive button starts the asset map with no
 * extras.
 */
package com.solnonia.hvat.asset.lastreport;

import static com.solnonia.hvat.MainLooper.settle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.hos_integration.SignedIn;
import com.solnonia.hvat.asset.map.AssetMapActivity;
import com.solnonia.hvat.main_activity.MainActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.provider.VtContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The asset list from the (hidden) asset tile's icon: the synced assets by name; an asset without a
 * reported location offers the map anyway.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetListTest {

    private static void asset(String name) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        // Only the name column is set, so the stored asset has no reported location.
        RuntimeEnvironment.getApplication().getContentResolver().insert(VtContract.Asset2.CONTENT_URI, row);
    }

    /**
     * Settles the loader, then lays out the list at 480 by 1600 so its rows exist as child views.
     */
    private static ListView list(Activity activity) {
        settle();
        ListView list = activity.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (i > 0) names.append(',');
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.assetName)).getText());
        }
        return names.toString();
    }

    @Test
    public void assetsAreListedByNameAndOneWithoutLocationOffersTheMap() {
        SignedIn.driver("driver@example.com", 41L);
        asset("Truck 2");
        // "truck 1" is lowercase: ascending by code point would put "Truck 2" first, so the
        // expected "truck 1,Truck 2" shows the sort ignores case.
        asset("truck 1");
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.asset_icon).performClick();
        Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(AssetActivity.class.getName(), opened.getComponent().getClassName());
        Activity assets = Robolectric.buildActivity(AssetActivity.class, opened).setup().get();

        assets.findViewById(R.id.header_name).performClick();
        ListView list = list(assets);
        assertEquals("truck 1,Truck 2", names(list));
        // The arrow reverses the name order, putting "Truck 2" on row 0.
        assets.findViewById(R.id.btnNameArrow).performClick();
        list = list(assets);
        assertEquals("Truck 2,truck 1", names(list));

        // Taps "Truck 2", which has no location, so the dialog offering the map appears.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent map = Shadows.shadowOf(assets).getNextStartedActivity();
        assertEquals(AssetMapActivity.class.getName(), map.getComponent().getClassName());
        // No extras means the map is opened without a centre to move to.
        assertEquals(null, map.getExtras());
    }
}
