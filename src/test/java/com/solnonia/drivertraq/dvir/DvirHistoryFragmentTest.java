/*
 * Checks the DVIR history screen against a backend seeded with inspections for a logged-in driver
 * who has a name and a chosen truck. inspection() stores a form and then a DVIR that lists the
 * form's id, so each history entry joins both records. openHistory reaches the history activity
 * through the start screen's button and then idles for a fixed three seconds while the pages load.
 * The backend started at login is stopped after each test.
 */
package com.solnonia.drivertraq.dvir;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The DVIR defect history of the driver's vehicle, opened from the DVIR start screen and paged
 * from the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class DvirHistoryFragmentTest {

    /**
     * The application context, used for resource strings and the connectivity service.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private LoggedInDriver driver;
    /**
     * Written into every stored form and DVIR as their user.
     */
    private long userId;
    /** The truck's server id */
    private long truck;

    @Before
    public void signIn() throws Exception {
        // Logs in with the helper's NAME and user id 0.
        driver = LoggedInDriver.login(LoggedInDriver.NAME, 0);
        userId = driver.userId;
        // The driver's name and the fleet's truck, which the driver picks, as the office keeps them.
        driver.name("Dana", "Reyes");
        // The chosen truck's server id is the equipmentId that inspections must carry to belong to
        // this truck.
        truck = DriverVehicle.chooseTruck(driver, "Truck 7", "", null, null, false).getServerId();
        // Refreshed so that the day's record includes the truck before any screen reads it.
        VtApplication.Companion.getAppComponent().getDriverDailyUtil().refreshDaily(driver.session);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopBackend() {
        driver.backend.stop();
    }

    /**
     * An inspection the server holds: the form (each point is {name, value}; value "false" is a
     * defect) and the DVIR that lists it, with the start time, the types and the user.
     */
    private void inspection(long equipmentId, int daysAgo, String inspector, boolean template, String... points) {
        // points alternates name and value, so it must have an even count; an odd count throws at
        // points[i + 1]. Strings are inserted unescaped, so they must not contain quotes. For
        // example, "Drums", "true" becomes {"name":"Drums","value":"true"}.
        StringBuilder dvirPoints = new StringBuilder();
        for (int i = 0; i < points.length; i += 2) {
            // Commas go only between entries.
            if (dvirPoints.length() > 0) dvirPoints.append(',');
            dvirPoints.append("{\"name\":\"").append(points[i]).append("\",\"value\":\"").append(points[i + 1]).append("\"}");
        }
        // The start time is now in UTC minus daysAgo days, in ISO form.
        String start = DateTime.now(DateTimeZone.UTC).minusDays(daysAgo).toString();
        // store returns the stored object; its id is what links the DVIR to this form.
        long form = driver.backend.store(app.getString(R.string.api_dvir_form), JsonParser.parseString("{\"equipmentId\":" + equipmentId
                + ",\"isTemplate\":" + template + ",\"userId\":" + userId + ",\"areas\":[{\"name\":\"Brakes\",\"points\":["
                + dvirPoints + "]}]}").getAsJsonObject()).get("id").getAsLong();
        driver.backend.store(app.getString(R.string.api_dvir), JsonParser.parseString("{\"startTime\":\"" + start
                + "\",\"inspectionType\":\"PRE_TRIP\",\"inspectorType\":\"" + inspector + "\",\"userId\":" + userId
                + ",\"dvirFormIds\":[" + form + "]}").getAsJsonObject());
    }

    /** The DVIR start screen's history button, then the history as it loads. */
    private Activity openHistory() throws Exception {
        Activity start = Robolectric.buildActivity(SelectDvirFormActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        start.findViewById(R.id.dvirHistoryBtn).performClick();
        // The history activity is built from the click's own intent, so it gets that intent's
        // extras.
        Intent open = Shadows.shadowOf(start).getNextStartedActivity();
        Activity history = Robolectric.buildActivity(DvirHistoryActivity.class, open).setup().get();
        // A fixed wait of 60 rounds of 50 ms, not a condition, so the loads must finish within it.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return history;
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theTrucksDefectsOfTheLast30DaysComeNewestFirstOverSeveralPages() throws Exception {
        // A page size of 1 forces the six inspections to come over several requests.
        driver.backend.setPageSize(1);
        inspection(truck, 5, "MECHANIC", false, "Pads", "false");
        inspection(truck, 2, "DRIVER", false, "Brake lines", "false", "Drums", "true");
        inspection(truck, 1, "DRIVER", false, "Drums", "true");        // no defect
        inspection(99, 1, "DRIVER", false, "Pads", "false");        // another truck
        inspection(truck, 40, "DRIVER", false, "Pads", "false");       // too old
        inspection(truck, 1, "DRIVER", true, "Pads", "false");         // a form template

        Activity history = openHistory();
        ExpandableListView list = history.findViewById(R.id.list);
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        // Only the truck's inspections from 5 and 2 days ago have a defect within 30 days.
        assertEquals(2, rows.getGroupCount());
        // Group 0 is the one from 2 days ago, because newest comes first; a DRIVER inspection
        // shows the driver's name.
        android.view.View newest = rows.getGroupView(0, false, null, list);
        assertEquals("Truck 7", text(newest, R.id.equipmentNameTv));
        assertEquals("Dana Reyes", text(newest, R.id.inspectorTv));
        // Only the point valued "false" is a child; the "true" one is left out.
        assertEquals(1, rows.getChildrenCount(0));
        assertEquals("Brake lines", text(rows.getChildView(0, 0, true, null, list), R.id.dvirPointNameTv));
        // A MECHANIC inspection shows the mechanic string instead of a name.
        assertEquals(app.getString(R.string.mechanic), text(rows.getGroupView(1, false, null, list), R.id.inspectorTv));
    }

    @Test
    public void offlineTheDriverIsToldAndNothingIsAsked() throws Exception {
        inspection(truck, 2, "DRIVER", false, "Brake lines", "false");
        // A null active network makes the device offline for the screen.
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        Activity history = openHistory();
        ExpandableListView list = history.findViewById(R.id.list);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals(app.getString(R.string.dvir_history_no_network_connection),
                ((TextView) history.findViewById(android.R.id.empty)).getText().toString());
    }
    @Test
    public void theDriverNarrowsTheHistoryToOneOfTheDaysEquipment() throws Exception {
        // The trailer's id is attached to the truck. The refresh adds it to the day's equipment
        // that the spinner lists.
        long trailer = DriverVehicle.addTrailer(driver, "Truck 7", "Trailer 3");
        VtApplication.Companion.getAppComponent().getDriverDailyUtil().refreshDaily(driver.session);
        inspection(truck, 3, "DRIVER", false, "Brake lines", "false");
        inspection(trailer, 2, "DRIVER", false, "Lights", "false");

        Activity history = openHistory();
        ExpandableListView list = history.findViewById(R.id.list);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        android.widget.Spinner equipment = history.findViewById(R.id.equipmentNameSpinner);
        assertEquals("All Equipment", equipment.getItemAtPosition(0));
        int position = -1;
        // position stays -1 if the trailer is missing. With duplicate entries the last one wins.
        for (int i = 0; i < equipment.getCount(); i++) if ("Trailer 3".equals(equipment.getItemAtPosition(i))) position = i;
        // Calling the listener directly applies the filter without needing a spinner selection
        // event.
        equipment.getOnItemSelectedListener().onItemSelected(equipment, null, position, position);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Lights", text(list.getExpandableListAdapter().getChildView(0, 0, true, null, list), R.id.dvirPointNameTv));
        // Position 0, all equipment, brings back both groups.
        equipment.getOnItemSelectedListener().onItemSelected(equipment, null, 0, 0);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
    }
}
