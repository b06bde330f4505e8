/*
 * Drives the logs card screen under Robolectric, with dialogs opened by clicking buttons on a
 * day's card. Setup moves Joda's clock to noon and records a driving event two hours back and an
 * auto on-duty event thirty minutes back. It then chooses Truck 7, saves today and yesterday with
 * that remark, and builds DriverLogsCardActivity with its list laid out by hand. Each test opens a
 * dialog with open, fills it with set and confirms it with save. It then reads the stored daily
 * back through day, or reopens the dialog to see the values reloaded. Teardown restores the system
 * clock and stops the driver.
 */
package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.event.auto.AutoOnDutyEvent;
import com.solnonia.vtlib.event.auto.DrivingEvent;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.form.pdf.PdfInspXmlSerializer;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import start.HostSyncManager;

/**
 * The dialogs a day's card in the driver's logs opens: the log form, shipments, miles driven by
 * state and the daily recap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class, shadows = HostSyncManager.class)
public class LogCardDialogsTest {

    /**
     * Built in setup and stopped in teardown; its session is copied into session for the rest of
     * the class.
     */
    private LoggedInDriver driver;
    private IUserSession session;
    private Activity activity;
    /**
     * The card list, measured and laid out by hand at 480 by 40000 pixels so its cards exist as
     * child views that getChildAt can reach.
     */
    private RecyclerView list;

    @Before
    public void openLogs() throws Exception {
        // Joda's clock from noon today, so the day's two hours of duty fall on today's log at any hour
        org.joda.time.DateTimeUtils.setCurrentMillisOffset(DateTime.now().withTimeAtStartOfDay().plusHours(12).getMillis() - System.currentTimeMillis());
        // The string passed here is the permission the signed-in user is given.
        driver = new LoggedInDriver("PERM_IS_DRIVER");
        session = driver.session;
        DateTime now = DateTime.now();
        // With the clock at noon, driving starts at 10:00 and auto on-duty follows at 11:30. That
        // leaves two hours of duty on today's log for the recap test to count.
        new DrivingEvent(session, new VbusData(), now.minusHours(2)).record();
        new AutoOnDutyEvent(session, new VbusData(), now.minusMinutes(30)).record();
        // Truck 7 was driven yesterday and today, as the vehicle switch lists it on each day.
        DriverVehicle.choose(driver, "Truck 7", RegulationMode.ELD);
        // daysAgo 0 is today and 1 is yesterday, the same numbering as the card index used by
        // open.
        for (int daysAgo = 0; daysAgo < 2; daysAgo++) {
            IDriverDaily daily = day(daysAgo);
            // The singleton list is wrapped in an ArrayList so the stored remark list is mutable.
            daily.setRemarkList(new ArrayList<>(Collections.singletonList("Truck 7")));
            // Each day is saved before the activity is built, so the list loads both days with
            // their remark.
            VtApplication.Companion.getAppComponent().getDriverDailyUtil().saveDaily(session, daily);
        }
        // setup runs the activity through create, start and resume; idling the looper then lets
        // its posted loading work finish.
        activity = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        list = activity.findViewById(R.id.recyclerView);
        // Measuring with 0, 0 before the fixed layout binds the cards into child views.
        list.measure(0, 0);
        list.layout(0, 0, 480, 40000);
    }

    @After
    public void stopBackend() throws Exception {
        // Undoes the offset from setup so the shifted clock cannot leak into later tests.
        org.joda.time.DateTimeUtils.setCurrentMillisSystem();
        driver.stop();
    }

    /** Card 0 is today, card 1 yesterday. */
    private AlertDialog open(int card, int buttonId, String tag) {
        // One second of looper time lets delayed posts run, such as the list redraw after a save.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A saved day redraws the list.
        list.measure(0, 0);
        list.layout(0, 0, 480, 40000);
        // Child index equals card index because layout fills from the top: 0 is today, 1 is
        // yesterday.
        list.getChildAt(card).findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a missing dialog is named in the report.
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Casts to EditText, so an id that names another view type throws ClassCastException.
     */
    private static void set(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String get(Dialog dialog, int id) {
        // Reads any TextView, which covers EditText fields and plain labels alike.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void save(AlertDialog dialog) {
        // Idling after the click lets the save's posted work finish before a test reads the day
        // back.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private IDriverDaily day(int daysAgo) {
        // The HOS algorithm maps the current time to its log date, and daysAgo is subtracted from
        // that date rather than from the calendar date.
        LocalDate today = session.getHosAlgorithm().getLogDate(DateTime.now());
        return session.getHosAlgorithm().getDailyForDate(today.minusDays(daysAgo));
    }

    @Test
    public void theLogFormKeepsTheDayAndOnlyTodaysShippingDocsBecomeTheDriversOwn() {
        // Edits yesterday's form, where a save is expected to stay on that day only.
        AlertDialog form = open(1, R.id.editDriverLogFormBtn, "LogFormDialog");
        set(form, R.id.etCarrier, "Acme Freight");
        set(form, R.id.etCarrierDotNumber, "1234567");
        set(form, R.id.etShippingDocsManifest, "M-1");
        set(form, R.id.etDriver, "Dana Driver");
        save(form);
        // The carrier field is stored as the day's signature name.
        assertEquals("Acme Freight", day(1).getSignatureName());
        assertEquals("1234567", day(1).getCarrierDotNumber());
        assertEquals("M-1", day(1).getShippingDocsManifest());
        // The day's inspection report names that carrier, its DOT number and the day's driver
        Dvir dvir = new Dvir().setStatus(DvirStatus.CERTIFIED).setInspectionType(InspectionType.PRE_TRIP)
                .setInspectorType(InspectorType.DRIVER).setStartTime(DateTime.now()).setEndTime(DateTime.now())
                .setOdometerKm(10).setDvirForms(Collections.emptyList());
        // Builds the inspection XML from a certified pre-trip report and yesterday's daily. The
        // checks below need carrier and DOT number written next to each other in that order.
        String xml = new PdfInspXmlSerializer(activity, session, VtApplication.Companion.getAppComponent().getEventBus(),
                Collections.singletonList(dvir), day(1), "token-1", "(c) test").toXmlString();
        assertTrue(xml, xml.contains("<carrier>Acme Freight</carrier><carrierDotNumber>1234567</carrierDotNumber>"));
        assertTrue(xml, xml.contains("<driverName>Dana Driver</driverName>"));
        // Editing a past day leaves the driver's manifest preference empty; only today's edit
        // below copies the value into preferences.
        assertEquals("", session.getPreferenceUtil().getShipmentDocsManifest());

        form = open(0, R.id.editDriverLogFormBtn, "LogFormDialog");
        set(form, R.id.etShippingDocsManifest, "M-2");
        save(form);
        assertEquals("M-2", day(0).getShippingDocsManifest());
        assertEquals("M-2", session.getPreferenceUtil().getShipmentDocsManifest());

        // Reopening yesterday shows its own values (M-1), not today's M-2, so the form loads from
        // the chosen day.
        form = open(1, R.id.editDriverLogFormBtn, "LogFormDialog");
        assertEquals("Acme Freight", get(form, R.id.etCarrier));
        assertEquals("M-1", get(form, R.id.etShippingDocsManifest));
    }

    @Test
    public void shipmentsAreKeptOnTheDay() {
        // Shipment values end up in the daily's fields map, keyed by the id name of their view.
        AlertDialog shipments = open(0, R.id.editShipmentsBtn, "ShipmentChangeDialog");
        set(shipments, R.id.etOrder1, "PO-77");
        set(shipments, R.id.etWeight1, "12000");
        set(shipments, R.id.etSecondMailedCollectedFrom3, "Reno");
        save(shipments);
        assertEquals("PO-77", day(0).getFields().get("etOrder1"));
        assertEquals("Reno", day(0).getFields().get("etSecondMailedCollectedFrom3"));

        shipments = open(0, R.id.editShipmentsBtn, "ShipmentChangeDialog");
        // Weight was not checked in the map, but it must come back into the reopened dialog.
        assertEquals("12000", get(shipments, R.id.etWeight1));
    }

    @Test
    public void milesByStateAreTotalledAndKept() {
        // Totals update as the fields change, before saving. Loaded is 120 + 45 = 165, and empty
        // is only row 2, giving 30.
        AlertDialog miles = open(0, R.id.editMilesDrivenBtn, "MdtbsChangeDialog");
        set(miles, R.id.etState1, "NV");
        set(miles, R.id.etLoaded1, "120");
        set(miles, R.id.etLoaded3, "45");
        set(miles, R.id.etEmpty2, "30");
        assertEquals("165", get(miles, R.id.etLoadedTotal));
        assertEquals("30", get(miles, R.id.etEmptyTotal));
        save(miles);
        assertEquals("NV", day(0).getFields().get("etState1"));

        // Reopening restores the rows from the saved fields, and the total is worked out again
        // from them (165).
        miles = open(0, R.id.editMilesDrivenBtn, "MdtbsChangeDialog");
        assertEquals("120", get(miles, R.id.etLoaded1));
        assertEquals("165", get(miles, R.id.etLoadedTotal));
    }

    @Test
    public void theDailyRecapCountsTheDaysDutyHours() {
        // Driving from 10:00 to 11:30 plus on-duty to noon gives 02:00. The check accepts any
        // 02:0x value, or 01:59 in case the minutes round down.
        AlertDialog recap = open(0, R.id.recapBT, "DailyRecapDialog");
        assertTrue(get(recap, R.id.etOnDutyHoursToday), get(recap, R.id.etOnDutyHoursToday).startsWith("02:0")
                || get(recap, R.id.etOnDutyHoursToday).startsWith("01:59"));
        // The header must equal the recapHeader string formatted with 70 and 8.
        assertEquals(activity.getString(R.string.recapHeader, 70, 8), get(recap, R.id.tvRecapHeader));
    }
}
