/*
 * Checks what the asset map draws when opened from its home tile with no centre. The test
 * registers Play services and GL ES 2, signs in a driver, and stores one zone and five facts for
 * two assets. It then builds the map screen from the tile's recorded intent, obtains the map
 * through getMapAsync, and polls until both polygons and polylines appear. The assertions cover
 * the camera's default centre, the visible zone polygon, and the hidden path line and way point
 * markers.
 */
package com.solnonia.hvat.asset.map;

import static com.solnonia.hvat.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.solnonia.hos_integration.SignedIn;
import com.solnonia.hvat.main_activity.MainActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.model.impl.Zone;
import com.solnonia.vtlib.provider.adapters.FactTable;
import com.solnonia.vtlib.provider.adapters.ZoneAdapter;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The asset map from its home tile: without a centre it opens on the stored default; it draws the
 * zones, and each asset's path of the day with its way points (those layers start hidden).
 */
@RunWith(RobolectricTestRunner.class)
public class AssetMapTest {

    /**
     * The serverId argument is stored as the fact's updated millis, and setPosition takes
     * longitude before latitude.
     */
    private static void fact(long serverId, long assetId, DateTime when, double lat, double lng) {
        Fact fact = new Fact().setAssetId(assetId).setEventTime(when).setPosition(lng, lat);
        fact.setUpdatedMillis(serverId);
        new FactTable(RuntimeEnvironment.getApplication()).insert2(fact);
    }

    @Test
    public void theMapShowsZonesAndTheDaysPaths() {
        // The device has Play services and OpenGL ES 2, as a phone the map runs on does.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        FeatureInfo gles = new FeatureInfo();
        gles.reqGlEsVersion = 0x00020000;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(gles);
        SignedIn.driver("driver@example.com", 41L);
        GeometryFactory geometry = new GeometryFactory();
        // JTS coordinates are x then y, so longitude comes first; the ring repeats its first point
        // to close, and null means the polygon has no holes.
        Zone quarry = new Zone().setTitle("Quarry").setShape(geometry.createPolygon(geometry.createLinearRing(new Coordinate[]{
                new Coordinate(-87.6, 41.5), new Coordinate(-87.5, 41.5), new Coordinate(-87.5, 41.6), new Coordinate(-87.6, 41.5)}), null));
        new ZoneAdapter(RuntimeEnvironment.getApplication()).insert2(quarry);
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        // Asset 7's three facts with nonzero ids, at 01:00 to 03:00, become the three points of
        // its path.
        fact(11, 7, today.plusHours(1), 41.50, -87.50);
        fact(12, 7, today.plusHours(2), 41.51, -87.51);
        fact(13, 7, today.plusHours(3), 41.52, -87.52);
        fact(0, 7, today.plusHours(4), 41.53, -87.53);  // not yet on the server: no path point
        fact(14, 8, today.plusHours(1), 42.00, -88.00);  // a single point: no line

        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.map_icon).performClick();
        Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(AssetMapActivity.class.getName(), opened.getComponent().getClassName());
        Activity mapScreen = Robolectric.buildActivity(AssetMapActivity.class, opened).setup().get();
        settle();
        Fragment screen = mapScreen.getFragmentManager().findFragmentById(android.R.id.content);
        GoogleMap[] shown = new GoogleMap[1];
        ((MapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
        settle();
        GoogleMap map = shown[0];
        // The map's loaders deliver on their own threads.
        for (int i = 0; i < 30 && (map.getPolygons().isEmpty() || map.getPolylines().isEmpty()); i++) settle();

        // The expected 41.9, -87.3 matches neither the zone nor any fact, so the camera came from
        // the stored default rather than the data.
        assertEquals(41.9, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(-87.3, map.getCameraPosition().target.longitude, 1e-4);
        assertEquals(1, map.getPolygons().size());
        assertTrue(map.getPolygons().get(0).isVisible());
        // Only asset 7 has a line; asset 8's single point draws none.
        assertEquals(1, map.getPolylines().size());
        // The three points are the facts with ids 11, 12 and 13; the fact stored with 0 is left
        // out.
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertFalse(map.getPolylines().get(0).isVisible());
        // Two way point markers are drawn; the loop below checks that every one starts hidden.
        assertEquals(2, map.getMarkers().size());
        for (Marker wayPoint : map.getMarkers()) assertFalse(wayPoint.isVisible());
    }
}
