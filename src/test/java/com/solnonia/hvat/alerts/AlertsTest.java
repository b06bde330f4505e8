/*
 * Exercises the alerts screen end to end under Robolectric. Events are written straight into the
 * asset event table, the home screen's alert button is clicked, and the intent it recorded is
 * replayed into a built AlertActivity. The list helper settles the main looper, then measures and
 * lays out the ListView so its rows exist to be read, and names joins their asset names in display
 * order. The map test also registers Play services and an OpenGL ES 2 feature with the shadow
 * package manager, then waits for the map's async callback and its markers.
 */
package com.solnonia.hvat.alerts;

import static com.solnonia.hvat.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.solnonia.hos_integration.SignedIn;
import com.solnonia.hvat.asset.map.AssetMapActivity;
import com.solnonia.hvat.main_activity.MainActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.AssetEvent;
import com.solnonia.vtlib.provider.adapters.AssetEventTable;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Alerts as the driver reaches them from the home tile: the day's zone events in a sortable,
 * filterable list; a tapped alert opens the asset map centred on it with its marker.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /**
     * setPosition takes longitude first, then latitude, so lat and lng are passed in the reverse
     * of this method's order.
     */
    private static void event(String asset, String zone, String direction, DateTime when, double lat, double lng) {
        AssetEvent event = new AssetEvent().setAssetName(asset).setZoneName(zone).setZoneDir(direction)
                .setDate(when).setPosition(lng, lat);
        new AssetEventTable(RuntimeEnvironment.getApplication()).insert2(event);
    }

    private static ListView list(Activity activity) {
        // Settling first lets the list's loader deliver its rows before the view is read.
        settle();
        ListView list = activity.findViewById(android.R.id.list);
        // An unlaid-out ListView has no child views, so measuring and laying it out at 480 by 1600
        // pixels makes it create the rows that names reads.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * Joins the rows' asset names with commas and no trailing comma; an empty list gives an empty
     * string.
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (i > 0) names.append(',');
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.alertAssetName)).getText());
        }
        return names.toString();
    }

    private static Activity alertsFromTheHomeTile() {
        SignedIn.driver("driver@example.com", 41L);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.alert_button).performClick();
        // Under Robolectric the click only records the intent, so the alerts screen is built by
        // hand from that intent to receive the same extras.
        Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(AlertActivity.class, opened).setup().get();
    }

    @Test
    public void aTappedAlertOpensTheMapAtItsMarker() {
        // The device has Play services and OpenGL ES 2, as a phone the map runs on does.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        FeatureInfo gles = new FeatureInfo();
        // The GL ES version packs the major number in the upper 16 bits, so this value is version
        // 2.0.
        gles.reqGlEsVersion = 0x00020000;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(gles);
        // One o'clock today keeps the event inside the day's window the list shows.
        event("Truck 7", "Quarry", "IN", DateTime.now().withTimeAtStartOfDay().plusHours(1), 41.5, -87.5);

        Activity alerts = alertsFromTheHomeTile();
        ListView list = list(alerts);
        assertEquals("Truck 7", names(list));
        // Clicks row 0 with item id 0, the only alert.
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent opened = Shadows.shadowOf(alerts).getNextStartedActivity();
        assertEquals(AssetMapActivity.class.getName(), opened.getComponent().getClassName());
        Activity mapScreen = Robolectric.buildActivity(AssetMapActivity.class, opened).setup().get();
        settle();
        Fragment screen = mapScreen.getFragmentManager().findFragmentById(android.R.id.content);
        // A one-element array lets the lambda store the map it is handed, since a lambda can only
        // capture effectively final locals.
        GoogleMap[] shown = new GoogleMap[1];
        ((MapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
        // Settling runs the getMapAsync callback; without it shown[0] stays null.
        settle();
        GoogleMap map = shown[0];
        // The map's loaders deliver on their own threads.
        for (int i = 0; i < 30 && map.getMarkers().isEmpty(); i++) settle();
        // The camera target equals the event's 41.5, -87.5 within 1e-4, so the position survived
        // setPosition's longitude-first order.
        assertEquals(41.5, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(-87.5, map.getCameraPosition().target.longitude, 1e-4);
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals("Truck 7", marker.getTitle());
        // The snippet joins the zone name and the direction with " - ".
        assertEquals("Quarry - IN", marker.getSnippet());
        assertTrue(marker.isVisible());
    }

    @Test
    public void theListSortsByTheTappedColumnFiltersByNamePrefixAndKeepsToTheDay() {
        // Midnight today is the reference: the events at 01:00 and 02:00 are in the window, the
        // one eight days back is not.
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        event("Bravo", "Yard", "OUT", today.plusHours(1), 41.5, -87.5);
        event("alpha", "Quarry", "IN", today.plusHours(2), 41.6, -87.6);
        event("Charlie", "Depot", "IN", today.minusDays(8), 41.7, -87.7);

        Activity alerts = alertsFromTheHomeTile();
        // Newest first at the start; the week's window leaves out the 8-day-old alert.
        assertEquals("alpha,Bravo", names(list(alerts)));

        // Both rows already read alpha before Bravo when case is ignored, so the header click
        // alone leaves the shown order unchanged.
        alerts.findViewById(R.id.alert_asset).performClick();
        assertEquals("alpha,Bravo", names(list(alerts)));
        alerts.findViewById(R.id.btnAssetArrow).performClick();
        // The arrow click reverses the name order; "Bravo,alpha" here is descending ignoring case.
        assertEquals("Bravo,alpha", names(list(alerts)));
        // the sorted column's arrow shows its direction, with no image drawn over it
        ImageView arrow = alerts.findViewById(R.id.btnAssetArrow);
        // The arrow's direction is checked through the resource its background was created from.
        assertEquals(R.drawable.sorting_arrow_desc, Shadows.shadowOf(arrow.getBackground()).getCreatedFromResId());
        assertNull(arrow.getDrawable());

        ((EditText) alerts.findViewById(R.id.alertFilterText)).setText("AL");
        // "AL" keeps "alpha", so the prefix match ignores case, while "Bravo" has no such prefix.
        assertEquals("alpha", names(list(alerts)));
    }
}
