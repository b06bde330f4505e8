package com.solnonia.vtlib.form.perform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.drivertraq.dvir.SelectDvirFormActivity;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.form.model.DvirPointType;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.view.TriStateCheckBox;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.AssetGroup;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirCondition;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.model.impl.DvirPointSeverity;
import com.solnonia.vtlib.signature.SignatureActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A driver inspects the attached trailer with a form template: the DVIR start screen creates the
 * DVIR, the area list takes the answers, the finish screen takes the condition and the signature
 * and certifies. (Robolectric's bitmaps decode any bytes, so every DVIR here starts with the
 * driver's stored signature, even an empty one: the rule that a DVIR without a signature can't be
 * finished can't be shown here.)
 *
 * The DVIR's PDF can't be rendered here (Robolectric has no PdfDocument: its native document is
 * closed at once), so the PDF task fails in its background thread, its onSuccess (which requests
 * the DVIR sync and closes the screen) and onError never run; these tests stop at the certified
 * record in the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class PerformDvirTest {

    private IUserSession session;
    private AppComponent app;
    private Intent perform;

    @Before
    public void aTrailerAndATemplate() {
        // a new process starts without the DVIR cache of an earlier test
        DvirCache.clearInstance();
        session = LoggedInDriver.login("driver@example.com", 5L);
        app = VtApplication.Companion.getAppComponent();
        Asset trailer = new Asset();
        trailer.setName2("Trailer 3");
        trailer.setAssetType(AssetType.Trailer);
        trailer.setUpdatedMillis(30L);
        trailer.setVisibilitySetIds2(new long[] {1L});
        trailer.setAssetGroup(new AssetGroup());
        app.getAssetProvider().insert2(trailer);
        DvirForm template = new DvirForm().setName("Trailer inspection").setTemplate(true)
                .setAreas(Collections.singletonList(new DvirArea().setName("Brakes").setDvirPoints(Arrays.asList(
                        new DvirPoint().setName("Air lines").setType(DvirPointType.TRISTATE),
                        new DvirPoint().setName("Slack adjusters").setType(DvirPointType.TRISTATE)))));
        app.getDvirManager().getDvirFormDbHelper().save(template);
        IDriverDaily today = session.getHosAlgorithm().getDailyAt(DateTime.now());
        today.setAttachedTrailerNames(Collections.singletonList("Trailer 3"));
        app.getDailyLogManager().saveDaily(session, today);
        // the storage permission the finish button asks for, granted by the driver earlier
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void aDriverFillsSignsAndCertifiesATrailerDvir() throws Exception {
        Activity areas = startInspection();
        ExpandableListView list = areas.findViewById(R.id.expandableAreaListView);
        answer(list, 0, 1);
        answer(list, 1, 1);
        Activity finish = openFinish(areas, list);
        finish.findViewById(R.id.conditionSatisfactory).performClick();
        sign(finish, true);
        assertTrue(finish.findViewById(R.id.btnFinish).isEnabled());

        finish.findViewById(R.id.btnFinish).performClick();
        ShadowLooper.idleMainLooper();
        yes(finish, "CertifyLogDialog");

        Dvir saved = app.getDvirManager().getDvir(dvirId());
        assertEquals(DvirStatus.CERTIFIED, saved.getStatus());
        assertEquals(DvirCondition.SATISFACTORY, saved.getEquipmentCondition());
        assertNotNull(saved.getEndTime());
        assertTrue(new File(saved.getSignature().getAbsolutePath()).length() > 0);
        DvirForm form = saved.getDvirForms().get(0);
        assertEquals("Trailer inspection", form.getName());
        for (DvirPoint point : form.getAreas().get(0).getDvirPoints()) {
            assertEquals(point.getName(), "true", point.getValue());
        }
        // the drawn signature becomes the driver's signature for the next DVIR
        assertFalse(session.getPreferenceUtil().getDriverSignature().isEmpty());
    }

    @Test
    public void finishingWaitsForEveryPointAndACondition() throws Exception {
        Activity areas = startInspection();
        ExpandableListView list = areas.findViewById(R.id.expandableAreaListView);
        answer(list, 0, 1);
        Activity finish = openFinish(areas, list);
        View finishButton = finish.findViewById(R.id.btnFinish);
        assertEquals("1/2", ((TextView) finish.findViewById(R.id.inspItemsInspectedTv)).getText().toString());
        ListView left = finish.findViewById(R.id.inspListMissed);
        assertEquals(1, left.getCount());
        assertEquals("Brakes - Slack adjusters", ((TextView) left.getAdapter().getView(0, null, left)
                .findViewById(android.R.id.text1)).getText().toString());
        finish.findViewById(R.id.conditionSatisfactory).performClick();
        assertFalse(finishButton.isEnabled());

        // the unanswered item leads back to its area in the list
        left.performItemClick(left.getAdapter().getView(0, null, left), 0, 0);
        assertEquals(101, Shadows.shadowOf(finish).getResultCode());
        Shadows.shadowOf(areas).receiveResult(Shadows.shadowOf(areas).getNextStartedActivityForResult().intent,
                101, Shadows.shadowOf(finish).getResultIntent());
        answer(list, 1, 1);

        finish = openFinish(areas, list);
        finishButton = finish.findViewById(R.id.btnFinish);
        assertEquals("2/2", ((TextView) finish.findViewById(R.id.inspItemsInspectedTv)).getText().toString());
        assertTrue(finishButton.isEnabled());
    }

    @Test
    public void anEmptySignaturePadLeavesTheDvirsSignature() throws Exception {
        Activity areas = startInspection();
        Activity finish = openFinish(areas, areas.findViewById(R.id.expandableAreaListView));
        String before = app.getDvirManager().getDvir(dvirId()).getSignature().getAbsolutePath();
        String driversBefore = session.getPreferenceUtil().getDriverSignature();

        sign(finish, false);
        assertEquals(finish.getString(R.string.no_signature_found), ShadowToast.getTextOfLatestToast());
        assertEquals(before, app.getDvirManager().getDvir(dvirId()).getSignature().getAbsolutePath());
        assertEquals(driversBefore, session.getPreferenceUtil().getDriverSignature());
    }

    @Test
    public void aDefectGetsALowSeverityThatAnotherAnswerClears() throws Exception {
        Activity areas = startInspection();
        ExpandableListView list = areas.findViewById(R.id.expandableAreaListView);
        // pass, then defective
        answer(list, 0, 2);
        DvirPoint airLines = app.getDvirManager().getDvir(dvirId()).getDvirForms().get(0).getAreas().get(0).getDvirPoints().get(0);
        assertEquals("false", airLines.getValue());
        assertEquals(DvirPointSeverity.LOW, airLines.getSeverity());
        // then not applicable
        answer(list, 0, 1);
        airLines = app.getDvirManager().getDvirPoint(airLines.getId());
        assertEquals("n/a", airLines.getValue());
        assertNull(airLines.getSeverity());
    }

    @Test
    public void aCertifiedDvirIsChangedOnlyOnceUncertified() throws Exception {
        Activity areas = startInspection();
        ExpandableListView list = areas.findViewById(R.id.expandableAreaListView);
        answer(list, 0, 1);
        answer(list, 1, 1);
        Activity finish = openFinish(areas, list);
        finish.findViewById(R.id.conditionSatisfactory).performClick();
        finish.findViewById(R.id.btnFinish).performClick();
        ShadowLooper.idleMainLooper();
        yes(finish, "CertifyLogDialog");
        assertEquals(DvirStatus.CERTIFIED, app.getDvirManager().getDvir(dvirId()).getStatus());
        // the driver leaves the DVIR and opens it again from the day's list
        DvirCache.clearInstance();
        areas = Robolectric.buildActivity(PerformDvirActivity.class, perform).setup().get();
        list = areas.findViewById(R.id.expandableAreaListView);
        for (int i = 0; i < 50 && list.getExpandableListAdapter().getGroupCount() < 2; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        View overlay = row.findViewById(R.id.uncertifyOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        ShadowLooper.idleMainLooper();
        yes(areas, "UnCertifyInspectionDialog");

        assertEquals(DvirStatus.IN_PROGRESS, app.getDvirManager().getDvir(dvirId()).getStatus());
        assertFalse(session.getHosAlgorithm().getDriverDaily(app.getDvirManager().getDvir(dvirId()).getDate()).isCertified());
        assertEquals(View.GONE, list.getExpandableListAdapter().getChildView(0, 0, false, null, list)
                .findViewById(R.id.uncertifyOverlay).getVisibility());
    }

    /** From the DVIR start screen: the trailer's form, inspect, go on duty; the area list opens. */
    private Activity startInspection() throws InterruptedException {
        Activity select = Robolectric.buildActivity(SelectDvirFormActivity.class).setup().get();
        ListView assets = select.findViewById(R.id.assetDvirSelectionListView);
        View row = assets.getAdapter().getView(0, null, assets);
        Spinner forms = row.findViewById(R.id.dvirFormSpinner);
        for (int i = 0; i < 50 && forms.getCount() < 2; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Trailer inspection", ((DvirForm) forms.getItemAtPosition(1)).getName());
        forms.setSelection(1);
        forms.getOnItemSelectedListener().onItemSelected(forms, null, 1, 1);
        row.findViewById(R.id.inspectAssetBtn).performClick();
        ShadowLooper.idleMainLooper();
        // a driver off duty since sign-in is asked to go on duty first
        yes(select, "ConfirmInspectVehicle");
        perform = Shadows.shadowOf(select).getNextStartedActivity();
        assertEquals(PerformDvirActivity.class.getName(), perform.getComponent().getClassName());
        Activity areas = Robolectric.buildActivity(PerformDvirActivity.class, perform).setup().get();
        ExpandableListView list = areas.findViewById(R.id.expandableAreaListView);
        for (int i = 0; i < 50 && list.getExpandableListAdapter().getGroupCount() < 2; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Finish", ((DvirArea) list.getExpandableListAdapter().getGroup(1)).getName());
        return areas;
    }

    private long dvirId() {
        return perform.getLongExtra("dvirId", 0L);
    }

    /** Taps the tri-state box of a point of the first area. */
    private static void answer(ExpandableListView list, int point, int taps) {
        ExpandableListAdapter areas = list.getExpandableListAdapter();
        TriStateCheckBox box = areas.getChildView(0, point, false, null, list).findViewById(R.id.editor);
        for (int i = 0; i < taps; i++) {
            box.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The list's last entry opens the finish screen (single pane). */
    private static Activity openFinish(Activity areas, ExpandableListView list) {
        list.expandGroup(list.getExpandableListAdapter().getGroupCount() - 1);
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(areas).getNextStartedActivity();
        assertEquals(DvirPointFinishActivity.class.getName(), next.getComponent().getClassName());
        Activity finish = Robolectric.buildActivity(DvirPointFinishActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return finish;
    }

    /** The finish screen's signature button, the pad (a stroke drawn or not), done. */
    private static void sign(Activity finish, boolean draw) {
        finish.findViewById(R.id.btnChangeSignature).performClick();
        Intent signing = Shadows.shadowOf(finish).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), signing.getComponent().getClassName());
        Activity pad = Robolectric.buildActivity(SignatureActivity.class, signing).setup().get();
        if (draw) {
            View gestures = pad.findViewById(R.id.signaturePad);
            long t = SystemClock.uptimeMillis();
            gestures.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            for (int i = 1; i <= 20; i++) {
                gestures.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * 10, 10 + i * 3, 0));
            }
            gestures.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 210, 70, 0));
        }
        pad.findViewById(R.id.signatureDoneBtn).performClick();
        ShadowActivity signed = Shadows.shadowOf(pad);
        assertTrue(pad.isFinishing());
        assertEquals(draw ? Activity.RESULT_OK : Activity.RESULT_CANCELED, signed.getResultCode());
        Shadows.shadowOf(finish).receiveResult(signing, signed.getResultCode(), signed.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static void yes(Activity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
