/*
 * Checks the debug review screens under Robolectric against a driver signed in before each test.
 * Each test writes rows straight into the app's store or posts data on the default EventBus,
 * builds the review activity, and reads back its list, labels or exported file. logIn builds the
 * driver on StartApp.backend() and stopBackend stops that backend after the test. The data usage
 * test also goes through the Debugging settings and a real sync, so the rows it checks come from
 * the requests that sync made.
 */
package com.solnonia.vtlib.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.hvat.MainLooper;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.hvat.main_activity.MainActivity;
import com.solnonia.vtlib.events.VbusDataFlagEvent;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.AssetGroup;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.service_malfunction.MalfunctionReviewActivity;
import com.solnonia.vtlib.services.service_vbus.VbusServiceDebugActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The debug reviews of the settings: today's malfunctions of the driver's vehicle, the driver's
 * vehicle-bus disconnections of the day, the live vehicle-bus values, and the data usage of the app's server requests,
 * logged once the Debugging settings' switch turns it on, listed and exported as CSV.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugReviewsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set in logIn; its session supplies the user server id that the malfunction and connection
     * rows are written for.
     */
    private LoggedInDriver driver;

    /**
     * The LoggedInDriver constructor used here passes no settings, so it requests no sync itself,
     * and it adds the driver's session directly rather than going through the start screen.
     */
    @Before
    public void logIn() throws Exception {
        driver = new LoggedInDriver("PERM_IS_DRIVER");
    }

    @After
    public void stopBackend() {
        driver.backend.stop();
    }

    /**
     * Inserts a vehicle asset with the given name, no visibility sets and a new AssetGroup, and
     * returns the row id that parseId reads from the last segment of the inserted URI.
     */
    private static long vehicle(AppComponent graph, String name) {
        Asset asset = new Asset();
        asset.setAssetType(AssetType.Vehicle);
        asset.setName(name);
        asset.setVisibilitySetIds(new long[0]);
        asset.setAssetGroup(new AssetGroup());
        return ContentUris.parseId(graph.getEldEventDao().insert(asset));
    }

    @Test
    public void malfunctionReviewListsTodaysMalfunctionsOfTheVehicle() throws Exception {
        AppComponent graph = VtApplication.Companion.getAppComponent();
        long truck = vehicle(graph, "Truck 12");
        long other = vehicle(graph, "Truck 13");
        graph.getPreferencesStore().setVehicleAssetId(truck);
        long user = driver.session.getPreferenceUtil().getUserServerId();
        // The two malfunctions differ only in vehicle; with truck as the selected vehicle asset,
        // the review must list exactly the first one.
        graph.getRouteDao().insert(new EldMalfunction.Builder().setEventType(EventType.MalPower)
                .setUserServerId(user).setVehicleAssetId(truck).setBeginTimestamp(DateTime.now().minusMinutes(5)).build());
        graph.getRouteDao().insert(new EldMalfunction.Builder().setEventType(EventType.MalPower)
                .setUserServerId(user).setVehicleAssetId(other).setBeginTimestamp(DateTime.now().minusMinutes(5)).build());

        Activity review = Robolectric.buildActivity(MalfunctionReviewActivity.class).setup().get();
        MainLooper.settle(400);

        assertEquals(1, ((ListView) review.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void connectivityReviewListsTheDriversDisconnectionsOfTheDay() throws Exception {
        AppComponent graph = VtApplication.Companion.getAppComponent();
        long truck = vehicle(graph, "Truck 12");
        long user = driver.session.getPreferenceUtil().getUserServerId();
        // Both statuses are for the same user and vehicle, connected first and then disconnected,
        // and the review must make a single listed disconnection of them.
        DeviceManagerConnectionTable connections = new DeviceManagerConnectionTable(app);
        connections.insertStatus(ConnectionStatus.CONNECTED, user, truck);
        connections.insertStatus(ConnectionStatus.DISCONNECTED, user, truck);

        Activity review = Robolectric.buildActivity(VbusConnectivityReviewActivity.class).setup().get();
        MainLooper.settle(400);

        assertEquals(1, ((ListView) review.findViewById(R.id.list)).getAdapter().getCount());
        // disconnected for less than a minute so far
        assertEquals("Total Time Disconnected: 0 minutes", ((TextView) review.findViewById(R.id.viewLogDurationTv)).getText().toString());
    }

    /**
     * Reads the value text of the container's third child (index 2), the row the VIN is shown in.
     */
    private static String vinShown(Activity screen, int container) {
        View vinRow = ((ViewGroup) screen.findViewById(container)).getChildAt(2);
        return String.valueOf(((TextView) vinRow.findViewById(R.id.fieldValue)).getText());
    }

    @Test
    public void liveVehicleValuesShowTheVehicleBusDataAsItArrives() throws Exception {
        // Without this flag the screen finishes at once and opens MainActivity, as the next test
        // shows, so it is set before the activity is built.
        VtApplication.Companion.getAppComponent().getPreferencesStore().setVbusPreviouslyStarted(true);
        Activity live = Robolectric.buildActivity(VbusServiceDebugActivity.class).setup().get();
        VbusData data = new VbusData();
        data.setVin("1FUJGLDR5CLBP8834");
        data.setVehicleSpeedKph(60.0);
        data.setVehicleSpeedKphTimestamp(DateTime.now());

        // With the flag false the VIN appears only in fieldContainer; completeFieldContainer stays
        // empty until the same data is posted again with the flag true.
        EventBus.getDefault().post(new VbusDataFlagEvent(data, false));
        MainLooper.settle(400);
        assertEquals("1FUJGLDR5CLBP8834", vinShown(live, R.id.fieldContainer));
        assertEquals("", vinShown(live, R.id.completeFieldContainer));
        // the speed row: its value in km/h (and mph), labelled as a speed
        View speedRow = ((ViewGroup) live.findViewById(R.id.fieldContainer)).getChildAt(7);
        assertEquals("Speed (km/h):", String.valueOf(((TextView) speedRow.findViewById(R.id.fieldName)).getText()));
        // 60 km/h is 37.28 mph, so the expected text shows it rounded to one decimal.
        assertEquals("60.0 (37.3 mph)", String.valueOf(((TextView) speedRow.findViewById(R.id.fieldValue)).getText()));

        EventBus.getDefault().post(new VbusDataFlagEvent(data, true));
        MainLooper.settle(400);
        assertEquals("1FUJGLDR5CLBP8834", vinShown(live, R.id.completeFieldContainer));
    }

    @Test
    public void liveVehicleValuesHandALoggedInUserToTheMainScreenWhileNoVehicleBusWasStarted() {
        // logIn has signed the driver in, but the vehicle bus was never marked as started, so the
        // screen must finish and start MainActivity, read as the next intent Robolectric recorded.
        Activity live = Robolectric.buildActivity(VbusServiceDebugActivity.class).setup().get();

        assertTrue(live.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dataUsageLoggedFromTheDebuggingSettingsListsAndExportsTheSyncsRequests() throws Exception {
        // The Log data usage row is clicked before the sync, so that sync's requests are logged
        // when the review reads them.
        AppPreferencesActivity debugging = AppPreferencesActivityTest.open(DebuggingPreferenceFragment.class.getName());
        AppPreferencesActivityTest.row(debugging, DebuggingPreferenceFragment.class, "Log data usage").performClick();
        driver.sync(SyncObjectType.USER_PREFERENCE);

        Activity review = Robolectric.buildActivity(DataUsageReviewActivity.class).setup().get();
        MainLooper.settle(400);
        ListView usage = review.findViewById(R.id.lv_data_usage);
        assertTrue(usage.getAdapter().getCount() > 0);
        View request = usage.getAdapter().getView(0, null, usage);
        assertTrue(((TextView) request.findViewById(R.id.tv_url)).getText().toString().contains("/api/"));
        // The value is two integers joined by " / ", and the first may be negative: "-1 / 230" and
        // "512 / 230" both match.
        assertTrue(((TextView) request.findViewById(R.id.tv_response_length)).getText().toString().matches("-?\\d+ / \\d+"));

        review.findViewById(R.id.bt_export).performClick();
        MainLooper.settle(400);

        // The export is read from SolnoNia/data_usage.csv under external storage: a quoted header
        // starting with User and Url, then one line per request.
        List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(),
                "SolnoNia/data_usage.csv").toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.get(0).startsWith("\"User\",\"Url\""));
        assertTrue(String.valueOf(lines), lines.size() > 1);
        assertTrue(lines.get(1), lines.get(1).contains("/api/"));
    }
}
