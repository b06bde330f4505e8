package com.solnonia.vtlib.form.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.TextInputDialogFragment;
import com.solnonia.vtlib.form.model.DvirPointType;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.form.perform.DvirAreaListFragment;
import com.solnonia.vtlib.form.perform.DvirCache;
import com.solnonia.vtlib.form.perform.PerformDvirActivity;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.AssetGroup;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.util.DvirManager;

import java.util.Arrays;
import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** Editing a DVIR's areas and points from its area list's "manage DVIR" action. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class ManageDvirTest {

    @Test
    public void aPointAddedToAnAreaIsStoredOnceByName() throws Exception {
        DvirCache.clearInstance();
        LoggedInDriver.login("driver@example.com", 5L);
        DvirManager dvirs = VtApplication.Companion.getAppComponent().getDvirManager();
        Asset trailer = new Asset();
        trailer.setName2("Trailer 3");
        trailer.setAssetType(AssetType.Trailer);
        trailer.setVisibilitySetIds2(new long[] {1L});
        trailer.setAssetGroup(new AssetGroup());
        long trailerId = ContentUris.parseId(VtApplication.Companion.getAppComponent().getAssetProvider().insert2(trailer));
        DvirForm template = new DvirForm().setName("Trailer inspection").setTemplate(true)
                .setAreas(Collections.singletonList(new DvirArea().setName("Brakes").setDvirPoints(Arrays.asList(
                        new DvirPoint().setName("Air lines").setType(DvirPointType.TRISTATE)))));
        // as the DVIR start screen makes a DVIR from a template
        Dvir dvir = dvirs.createDvir(Collections.singletonList(dvirs.createDvirFormFromTemplate(template, trailerId, DateTime.now())),
                InspectionType.PRE_TRIP, InspectorType.DRIVER);
        dvir.setStartTime(DateTime.now());
        dvirs.saveDvir(dvir);
        Intent perform = new Intent().putExtra("dvirId", dvir.getCreatedMillis());
        Activity areas = Robolectric.buildActivity(PerformDvirActivity.class, perform).setup().get();
        DvirAreaListFragment list = (DvirAreaListFragment) areas.getFragmentManager().findFragmentById(R.id.dvirFormAreaListFragment);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.manageDvir));
        Intent manage = Shadows.shadowOf(areas).getNextStartedActivity();
        assertEquals(ManageDvirActivity.class.getName(), manage.getComponent().getClassName());

        Activity editor = Robolectric.buildActivity(ManageDvirActivity.class, manage).setup().get();
        ExpandableListView rows = editor.findViewById(R.id.expandableList);
        for (int i = 0; i < 50 && rows.getExpandableListAdapter().getGroupCount() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        long areaId = ((DvirArea) rows.getExpandableListAdapter().getGroup(0)).getCreatedMillis();
        addPoint(editor, rows, "Lights");
        assertNotNull(dvirs.getDvirPointDbHelper().findByAreaAndName(areaId, "Lights"));
        assertEquals(2, rows.getExpandableListAdapter().getChildrenCount(0));
        assertNull(editor.getFragmentManager().findFragmentByTag(ManageDvirFragment.class.getSimpleName()));

        // the same name again: an error, and no second point
        addPoint(editor, rows, "Lights");
        assertNotNull(editor.getFragmentManager().findFragmentByTag(ManageDvirFragment.class.getSimpleName()));
        assertEquals(2, dvirs.getDvir(dvir.getCreatedMillis()).getDvirForms().get(0).getAreas().get(0).getDvirPoints().size());
    }

    private static void addPoint(Activity editor, ExpandableListView rows, String name) throws InterruptedException {
        rows.getExpandableListAdapter().getGroupView(0, false, null, rows).findViewById(R.id.addDvirPoint).performClick();
        ShadowLooper.idleMainLooper();
        TextInputDialogFragment input = null;
        for (Fragment f : editor.getFragmentManager().getFragments()) {
            if (f instanceof TextInputDialogFragment && f.isAdded()) input = (TextInputDialogFragment) f;
        }
        assertNotNull(input);
        AlertDialog dialog = (AlertDialog) input.getDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        input.dismiss();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
