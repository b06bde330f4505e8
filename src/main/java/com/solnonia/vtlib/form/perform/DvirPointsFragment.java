/*
 * Lists the points of one inspection area, loading them with a CursorLoader that filters the point
 * content URI by area id and draws each row through the inherited getPointView. The form id from
 * the arguments is turned into an equipment id for the rows, and its version number seeds a
 * ModelObserver that is registered only while the fragment is resumed. When the form changes, the
 * shared cache is marked dirty, the user is warned unless a PDF is being generated, and the point
 * query is run again.
 */
package com.solnonia.vtlib.form.perform;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.hvat.dao.ModelObserver;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.form.pdf.DvirPdfFragment;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.contract.DvirPointAdapter;

public class DvirPointsFragment extends DvirPerformFragment
        implements LoaderManager.LoaderCallbacks, ModelObserver.Listener {

    /**
     * Used both to create the loader and to pick the matching branch in onCreateLoader and
     * showPoints.
     */
    private static final int DVIR_POINT_LOADER_ID = 1;
    private ListView pointsList;
    TextView emptyText;

    private PointCursorAdapter adapter;
    private ModelObserver<DvirForm> formSyncer;
    private long dvirAreaId;
    private String dvirAreaName;
    /**
     * Holds the equipment id returned by the form helper for the form id, not the form id itself;
     * it is passed to every row.
     */
    private long resolvedFormId;
    /**
     * The last known version of the form; when the helper returns null, the observer starts from
     * 0.
     */
    private Long syncVersion;

    public static DvirPointsFragment newInstance(
            long dvirId, long areaId, String areaName, long formId) {
        Bundle args = new Bundle();
        args.putLong("dvirId", dvirId);
        args.putLong("dvirAreaId", areaId);
        args.putString("dvirAreaName", areaName);
        args.putLong("dvirFormId", formId);
        // This fragment is always created for multi-pane use.
        args.putBoolean("isMultiPane", true);

        DvirPointsFragment fragment = new DvirPointsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dvir_points_fragment, container, false);
        pointsList = (ListView) view.findViewById(R.id.itemsList);
        emptyText = (TextView) view.findViewById(android.R.id.empty);
        dvirAreaId = getArguments().getLong("dvirAreaId", 0);
        dvirAreaName = getArguments().getString("dvirAreaName", "");

        long formId = getArguments().getLong("dvirFormId", 0L);
        // The equipment id is looked up once here and reused for every bound row.
        this.resolvedFormId = getController().getDvirFormDbHelper().getEquipmentId(formId);

        adapter = new PointCursorAdapter(getActivity(), null);
        pointsList.setAdapter(adapter);

        // The stored version lets the observer tell later changes from the state already shown.
        syncVersion = getController().getDvirFormDbHelper().getVersionNum(formId);
        formSyncer =
                new ModelObserver<>(getActivity().getContentResolver(),
                        getController().getDvirFormDbHelper(), formId, syncVersion != null ? syncVersion : 0, this);

        // initLoader reuses an existing loader with this id, so a recreated view gets the cursor
        // already loaded.
        getLoaderManager().initLoader(DVIR_POINT_LOADER_ID, null, this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        formSyncer.register();
    }

    @Override
    public void onPause() {
        super.onPause();
        formSyncer.unregister();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The area id is bound to the single placeholder in the "area_id =?" selection.
        String[] args = { String.valueOf(dvirAreaId) };
        CursorLoader pointsLoader = null;

        switch (i) {
            case DVIR_POINT_LOADER_ID:
                pointsLoader =
                        new CursorLoader(getAppContext(),
                                VtContract.DvirPoint2.CONTENT_URI, null, "area_id =?",
                                args, null);
                break;
        }

        // An unknown loader id yields null.
        return pointsLoader;
    }

    public void showPoints(Loader<Cursor> cursorLoader, Cursor formCursor) {
        switch (cursorLoader.getId()) {
            case DVIR_POINT_LOADER_ID:
                // changeCursor closes the previous cursor once the new one is in place.
                adapter.changeCursor(formCursor);
                emptyText.setText("No DVIR Points");

                // An empty result shows the empty text and hides the list; otherwise the list is
                // shown and the text hidden.
                if (formCursor.getCount() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                    pointsList.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.GONE);
                    pointsList.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader idLoader) {
        // Dropping the cursor releases it when the loader is reset.
        adapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(Loader objectLoader, Object o) {
        // The callbacks are untyped, so the loader and result are cast to the cursor types used by
        // showPoints.
        showPoints((Loader<Cursor>) objectLoader, (Cursor) o);
    }

    @Override
    public void onValueChanged(long lId, long newValue) {
        // The new version is kept so that it is the known version from now on.
        syncVersion = newValue;
        // Marks the shared cache dirty so other screens know their data is out of date.
        this.getDvirCache().setDirty(true);

        DvirPdfFragment pdfFragment =
                (DvirPdfFragment) getFragmentManager().findFragmentByTag("pdfDvirFragment");
        boolean isPdfGenerating = pdfFragment != null && pdfFragment.isGenerating();

        if (!isPdfGenerating) {
            ActionDialog.newInstance(
                    getString(R.string.warning_dvir_updated_title),
                    getString(R.string.warning_dvir_updated_message),
                    getString(R.string.ok),
                    null).show(getFragmentManager(), null);
        }

        // The loader manager is used only while the fragment is added to an activity.
        if (isAdded()) {
            getLoaderManager().restartLoader(DVIR_POINT_LOADER_ID, null, this);
        }
    }

    @Override
    public void reloadDvir() {
        // After the base class reloads the record, the point query is rerun so the list matches
        // it.
        super.reloadDvir();

        if (isAdded()) {
            getLoaderManager().restartLoader(DVIR_POINT_LOADER_ID, null, this);
        }
    }

    private class PointCursorAdapter extends CursorAdapter {
        private LayoutInflater inflater;
        private DvirPointAdapter pointMapper;

        PointCursorAdapter(Context context, Cursor c) {
            super(context, c, 0);
            inflater = LayoutInflater.from(context);
            pointMapper = getController().getDvirPointDbHelper();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Each row is parsed into a DvirPoint, and its cursor position is passed along for the
            // row view.
            DvirPoint item = pointMapper.parsePoint(cursor);
            int pos = cursor.getPosition();
            getPointView(view, item, pos, dvirAreaName, resolvedFormId);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.dvir_point_row, parent, false);
        }
    }
}
