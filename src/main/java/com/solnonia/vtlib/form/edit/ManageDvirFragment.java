/*
 * Lets a user build the structure of one DVIR (forms, their areas and each area's points) as an
 * expandable list in which each group row is an area and its children are points. A background
 * task flattens the cached forms into one area list, inserting a placeholder area with id -1 for
 * any form that has no areas; the adapter draws a form header wherever the form changes between
 * consecutive rows. Row buttons open text-input or confirm dialogs that target this fragment with
 * a request code, and their results come back through onActivityResult, which dispatches to add,
 * rename or delete helpers. Each helper writes through the repository's database helpers, saves
 * the DVIR, then refreshes the cache and reruns the area task. Only one group is kept expanded at
 * a time, and its position survives recreation through the saved state.
 */
package com.solnonia.vtlib.form.edit;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.dialogs.TextInputDialogFragment;
import com.solnonia.vtlib.form.model.DvirPointType;
import com.solnonia.vtlib.form.perform.DvirCache;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DvirManager;

import java.util.ArrayList;
import java.util.List;

public class ManageDvirFragment extends BaseFragment implements ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {

    /**
     * The DVIR id goes into the arguments bundle so it survives fragment recreation; onCreate
     * reads it back under the same key.
     */
    public static ManageDvirFragment newInstance(long id) {
        Bundle b = new Bundle();
        b.putLong("dvirId", id);
        ManageDvirFragment fragment = new ManageDvirFragment();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Persistence access for the DVIR and for the form, area and point database helpers used by
     * every write below.
     */
    private DvirManager dvirRepository;
    private long dvirId;
    /**
     * Cache obtained for this dvirId; it supplies the forms, areas and points shown and looked up
     * by id, and reloadDvir refreshes it after every change.
     */
    private DvirCache dvirManager;
    /**
     * Backing list shared with the adapter, which holds this same instance, so the load task
     * clears and refills it in place instead of replacing it.
     */
    private List<DvirArea> areas = new ArrayList<>();
    private DvirAreaAdapter adapter;
    private ExpandableListView expandableListView;
    /**
     * Position of the single expanded group, or -1 when none is open; restored from saved state
     * and reapplied after each load.
     */
    private int expandedPosition = -1;
    /**
     * Kept so that a newer load can cancel one that is still running.
     */
    private LoadAreasTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dvirRepository = getAppComponent().getDvirManager();
        dvirId = getArguments().getLong("dvirId");
        dvirManager = DvirCache.getInstance(dvirId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.manage_dvir_fragment, container, false);
        expandableListView = (ExpandableListView) v.findViewById(R.id.expandableList);
        Button addDvirFormButton = (Button) v.findViewById(R.id.addDvirForm);
        // The dvirId travels in the dialog's bundle and comes back in the result extras, where
        // addForm needs it.
        addDvirFormButton.setOnClickListener(view -> {
            Bundle b = new Bundle();
            b.putLong("dvirId", dvirId);
            showTextInputDialog("Add DVIR Form", "Enter name here", "", DVIR_FORM_ID, b);
        });

        // onResume sets up the adapter and loads again, cancelling this task if it has not
        // finished.
        loadAreas();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("CURRENT_POSITION")) {
            expandedPosition = savedInstanceState.getInt("CURRENT_POSITION");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupAdapter();
        loadAreas();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a real position is stored; with -1 the key is absent and onViewCreated keeps the
        // default.
        if (expandedPosition != -1) {
            outState.putInt("CURRENT_POSITION", expandedPosition);
        }
    }

    /**
     * Refreshes the cache from the stored DVIR, then rebuilds the area list from it, so after
     * every write the list shows what was persisted.
     */
    private void reloadDvir() {
        dvirManager.loadDvir(dvirRepository.getDvir(dvirId));
        loadAreas();
    }

    /**
     * Writes the stored DVIR back through updateDvir after one of its forms, areas or points has
     * been written.
     */
    private void saveDvir() {
        Dvir dvir = dvirRepository.getDvir(dvirId);
        dvirRepository.updateDvir(dvir);
    }

    /**
     * A new adapter over the shared areas list is built on each resume, and this fragment is
     * registered for expand and collapse so that expandedPosition stays in step.
     */
    private void setupAdapter() {
        adapter = new DvirAreaAdapter(areas);
        expandableListView.setAdapter(adapter);
        expandableListView.setOnGroupExpandListener(this);
        expandableListView.setOnGroupCollapseListener(this);
    }

    private void loadAreas() {
        // AsyncTask skips onPostExecute for a cancelled task, so an older load cannot overwrite
        // the list after a newer one starts.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new LoadAreasTask();
        loadTask.execute();
    }

    /**
     * Keeps one group open. For example, with group 2 open, expanding 5 sets expandedPosition to 5
     * and then collapses 2. The position is set before collapseGroup, so the collapse callback for
     * 2 sees that 2 is no longer current and leaves 5 recorded. Expanding the same group again
     * does nothing.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        if (groupPosition != expandedPosition) {
            int prevGroup = expandedPosition;
            expandedPosition = groupPosition;
            expandableListView.collapseGroup(prevGroup);
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // Collapsing a group other than the tracked one, such as the one closed by onGroupExpand,
        // leaves the position unchanged.
        if (groupPosition == expandedPosition) {
            expandedPosition = -1;
        }
    }

    /**
     * Builds the flat group list from the cache off the main thread, then swaps it into the shared
     * list on the main thread.
     */
    private class LoadAreasTask extends AsyncTask<Void, Void, List<DvirArea>> {

        @Override
        protected List<DvirArea> doInBackground(Void... params) {
            List<DvirArea> areas = new ArrayList<>();

            for (DvirForm form : dvirManager.getForms()) {

                if (form.getAreas().isEmpty()) {
                    // Placeholder row so that a form without areas is still listed
                    DvirArea area = new DvirArea();
                    // The -1 id makes addPoint and deleteArea ignore a request that carries it,
                    // and the form id lets the row find and show its form.
                    area.setId(-1L);
                    area.setDvirFormId(form.getId());
                    areas.add(area);
                } else {
                    areas.addAll(form.getAreas());
                }
            }

            return areas;
        }

        @Override
        protected void onPostExecute(List<DvirArea> areas) {
            super.onPostExecute(areas);
            showAreas(areas);
        }

        protected void showAreas(List<DvirArea> areas) {
            ManageDvirFragment.this.areas.clear();
            ManageDvirFragment.this.areas.addAll(areas);
            adapter.notifyDataSetChanged();
            // Re-expands the remembered group only if it still exists after the reload. For
            // example, position 4 with only 3 rows stays collapsed, but the value 4 is kept.
            // Expanding the tracked group triggers onGroupExpand with the same position, which
            // does nothing.
            if (expandedPosition < ManageDvirFragment.this.areas.size() && expandedPosition != -1) {
                expandableListView.expandGroup(expandedPosition, true);
            }
        }

    }

    /**
     * Maps each area to a group and its points to children, reading through the list it was given,
     * which is the fragment's shared list.
     */
    private class DvirAreaAdapter extends BaseExpandableListAdapter {

        private List<DvirArea> areas;

        DvirAreaAdapter(List<DvirArea> areas) {
            this.areas = areas;
        }

        @Override
        public int getGroupCount() {
            return areas.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return areas.get(groupPosition).getDvirPoints().size();
        }

        @Override
        public DvirArea getGroup(int groupPosition) {
            return areas.get(groupPosition);
        }

        @Override
        public DvirPoint getChild(int groupPosition, int childPosition) {
            return areas.get(groupPosition).getDvirPoints().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return getGroup(groupPosition).getId();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return getChild(groupPosition, childPosition).getId();
        }

        @Override
        public boolean hasStableIds() {
            // Placeholder groups all report id -1, so group ids are not unique across rows.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            DvirArea area = getGroup(groupPosition);
            DvirForm form = dvirManager.getForm(area.getDvirFormId());
            // A form header shows on the first row and wherever the form id differs from the
            // previous row. For example, rows with form ids 7, 7, 9 show headers on rows 0 and 2
            // only. This works because doInBackground adds each form's areas together.
            boolean anotherForm = groupPosition <= 0 || area.getDvirFormId() != getGroup(groupPosition - 1).getDvirFormId();

            AreaViewHolder holder;

            // A row is inflated only when none is offered for reuse; otherwise the holder stored
            // in its tag is reused, so every field below is reset for the new area.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.manage_dvir_area_list_row, null);
                holder = new AreaViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AreaViewHolder) convertView.getTag();
            }

            holder.formName.setText(form.getName());
            holder.formNameWrapper.setVisibility(anotherForm ? View.VISIBLE : View.GONE);
            // For a placeholder row the form has no areas, so the no-area legend shows and the
            // area section below is hidden, leaving only the form header.
            holder.noAreaLegend.setVisibility(form.getAreas().isEmpty() ? View.VISIBLE : View.GONE);
            holder.groupIndicator.setImageResource(isExpanded ? R.drawable.ic_minus_white_24dp : R.drawable.ic_plus_white_24dp);
            holder.areaName.setText(area.getName());
            holder.noPointLegend.setVisibility(area.getDvirPoints().isEmpty() ? View.VISIBLE : View.GONE);
            holder.areaWrapper.setVisibility(!form.getAreas().isEmpty() ? View.VISIBLE : View.GONE);
            // Listeners are rebound on every call because a reused row would otherwise act on the
            // area or form it showed before.
            holder.addAreaButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                // Each key placed in these bundles is read back by onActivityResult under the same
                // name.
                b.putLong("dvirFormId", area.getDvirFormId());
                String title = "Add DVIR Area to " + form.getName();
                showTextInputDialog(title, "Enter name here", "", DVIR_AREA_ID, b);
            });
            holder.addPointButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                b.putLong("dvirAreaId", area.getId());
                String title = "Add DVIR Point to " + area.getName();
                showTextInputDialog(title, "Enter name here", "", DVIR_POINT_ID, b);
            });

            holder.deleteAreaButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                b.putLong("dvirAreaId", area.getId());
                String title = "Are you sure to delete \"" + area.getName() + "\"?";
                showConfirmDialog("Delete DVIR Area", title, DELETE_DVIR_AREA_ID, b);
            });

            holder.deleteFormButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                // Form-level buttons use the form's own id, which is set even on a placeholder
                // row.
                b.putLong("dvirFormId", form.getId());
                String title = "Are you sure to delete \"" + form.getName() + "\"?";
                showConfirmDialog("Delete DVIR Form", title, DELETE_DVIR_FORM_ID, b);
            });

            holder.editAreaButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                b.putLong("dvirAreaId", area.getId());
                String title = "Edit " + area.getName();
                showTextInputDialog(title, "Enter new name here", area.getName(), RENAME_DVIR_AREA_ID, b);
            });

            holder.editFormButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                b.putLong("dvirFormId", form.getId());
                String title = "Edit " + form.getName();
                showTextInputDialog(title, "Enter new name here", form.getName(), RENAME_DVIR_FORM_ID, b);
            });

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            final DvirPoint point = getChild(groupPosition, childPosition);

            PointViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.manage_divr_point_list_row, null);
                holder = new PointViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PointViewHolder) convertView.getTag();
            }

            holder.pointName.setText(point.getName());

            holder.deletePointButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                b.putLong("dvirPointId", point.getId());
                String title = "Are you sure to delete \"" + point.getName() + "\"?";
                showConfirmDialog("Delete DVIR Point", title, DELETE_DVIR_POINT_ID, b);
            });

            holder.editPointButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                b.putLong("dvirPointId", point.getId());
                String title = "Edit " + point.getName();
                showTextInputDialog(title, "Enter new name here", point.getName(), RENAME_DVIR_POINT_ID, b);
            });

            // The background is set on every bind because rows are reused: even child positions
            // are grey, odd positions use the odd-row color.
            if (childPosition % 2 == 0) {
                convertView.setBackgroundColor(ContextCompat.getColor(getAppContext(), R.color.grey300));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(getAppContext(), R.color.odd_row));
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Point rows cannot be selected; they are acted on only through their edit and delete
            // buttons.
            return false;
        }
    }

    /**
     * Looks up a group row's views once per inflated row, so rebinding avoids repeated
     * findViewById calls.
     */
    private class AreaViewHolder {

        LinearLayout formNameWrapper;
        LinearLayout areaWrapper;
        TextView formName;
        TextView areaName;
        TextView noPointLegend;
        TextView noAreaLegend;
        Button deleteFormButton;
        Button deleteAreaButton;
        Button editAreaButton;
        Button editFormButton;
        Button addAreaButton;
        Button addPointButton;
        ImageView groupIndicator;

        AreaViewHolder(View view) {
            formName = (TextView) view.findViewById(R.id.dvirFormName);
            formNameWrapper = (LinearLayout) view.findViewById(R.id.dvirFormNameWrapper);
            areaWrapper = (LinearLayout) view.findViewById(R.id.dvirAreaWrapper);
            areaName = (TextView) view.findViewById(R.id.dvirAreaName);
            noPointLegend = (TextView) view.findViewById(R.id.noDvirPointLegend);
            noAreaLegend = (TextView) view.findViewById(R.id.noDvirAreaLegend);
            deleteFormButton = (Button) view.findViewById(R.id.deleteDvirForm);
            deleteAreaButton = (Button) view.findViewById(R.id.deleteDvirArea);
            editAreaButton = (Button) view.findViewById(R.id.editDvirArea);
            editFormButton = (Button) view.findViewById(R.id.editDvirForm);
            addAreaButton = (Button) view.findViewById(R.id.addDvirArea);
            addPointButton = (Button) view.findViewById(R.id.addDvirPoint);
            groupIndicator = (ImageView) view.findViewById(R.id.groupIndicator);
        }
    }

    /**
     * Same lookup for point rows: the name label and the edit and delete buttons.
     */
    private class PointViewHolder {

        TextView pointName;
        Button deletePointButton;
        Button editPointButton;

        PointViewHolder(View view) {
            pointName = (TextView) view.findViewById(R.id.dvirPointName);
            deletePointButton = (Button) view.findViewById(R.id.deleteDvirPoint);
            editPointButton = (Button) view.findViewById(R.id.editDvirPoint);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Dialogs
    //----------------------------------------------------------------------------------------------

    private static final int DVIR_FORM_ID = 1;
    /**
     * Request codes given to dialogs as their target request code; onActivityResult switches on
     * them, so each value must stay distinct.
     */
    private static final int DVIR_AREA_ID = 2;
    private static final int DVIR_POINT_ID = 3;
    private static final int DELETE_DVIR_FORM_ID = 4;
    private static final int DELETE_DVIR_AREA_ID = 5;
    private static final int DELETE_DVIR_POINT_ID = 6;
    private static final int RENAME_DVIR_FORM_ID = 7;
    private static final int RENAME_DVIR_AREA_ID = 8;
    private static final int RENAME_DVIR_POINT_ID = 9;

    /**
     * The dialog reports to this fragment's onActivityResult with id as the request code. The code
     * there expects the result extras to carry b's keys along with "text" and, for renames,
     * "old_value".
     */
    private void showTextInputDialog(String title, String desc, String value, int id, Bundle b) {
        DialogFragment df = TextInputDialogFragment.newInstance(title, desc, value, b);
        df.setTargetFragment(this, id);
        df.show(getFragmentManager(), null);
    }

    private void showConfirmDialog(String title, String msg, int id, Bundle b) {
        // Yes and No labels come from platform string resources.
        DialogFragment df = ConfirmDialog.newInstance(title, msg, getString(android.R.string.yes), getString(android.R.string.no), b);
        df.setTargetFragment(this, id);
        df.show(getFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK is ignored, as is an unknown request code.
        if (resultCode == Activity.RESULT_OK) {

            // A missing id reads as -1, and each helper below treats -1 as a reason to do nothing.
            switch (requestCode) {
                case DVIR_FORM_ID:
                    addForm(data.getStringExtra("text"),
                            data.getExtras().getLong("dvirId", -1));
                    break;
                case DVIR_AREA_ID:
                    addArea(data.getStringExtra("text"),
                            data.getExtras().getLong("dvirFormId", -1));
                    break;
                case DVIR_POINT_ID:
                    addPoint(data.getStringExtra("text"),
                            data.getExtras().getLong("dvirAreaId", -1));
                    break;
                case DELETE_DVIR_FORM_ID:
                    deleteForm(data.getExtras().getLong("dvirFormId", -1));
                    break;
                case DELETE_DVIR_AREA_ID:
                    deleteArea(data.getExtras().getLong("dvirAreaId", -1));
                    break;
                case DELETE_DVIR_POINT_ID:
                    deletePoint(data.getExtras().getLong("dvirPointId", -1));
                    break;
                case RENAME_DVIR_FORM_ID:
                    // The old name is passed so that renameForm can skip a rename that changes
                    // nothing.
                    String formValue = data.getStringExtra("text");
                    String formOldValue = data.getStringExtra("old_value");
                    renameForm(formOldValue, formValue, data.getExtras().getLong("dvirFormId", -1));
                    break;
                case RENAME_DVIR_AREA_ID:
                    String areaValue = data.getStringExtra("text");
                    String areaOldValue = data.getStringExtra("old_value");
                    renameArea(areaOldValue, areaValue, data.getExtras().getLong("dvirAreaId", -1));
                    break;
                case RENAME_DVIR_POINT_ID:
                    String areaPoint = data.getStringExtra("text");
                    String areaOldPoint = data.getStringExtra("old_value");
                    renamePoint(areaOldPoint, areaPoint, data.getExtras().getLong("dvirPointId", -1));
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Rejects empty names and -1 form ids, then refuses a name already used by an area in the same
     * form, checked through the database helper.
     */
    private void addArea(String areaName, long formId) {

        if (!TextUtils.isEmpty(areaName) && formId != -1L) {

            DvirArea area = dvirRepository.getDvirAreaDbHelper().findArea(formId, areaName);

            if (area != null) {
                showError("Area name already exist in this Form");
            } else {
                // The new area's position is one past the cached count. For example, a form with 3
                // areas gives position 4, and a form with none gives position 1.
                int currentSize = dvirManager.getForm(formId).getAreas().size() + 1;
                area = new DvirArea().setDvirFormId(formId).setPosition(currentSize).setName(areaName);
                dvirRepository.getDvirAreaDbHelper().save(area);
                saveDvir();
                // Both writes happen before the reload, so the refreshed cache and list include
                // the new area.
                reloadDvir();
            }
        }
    }

    private void renameArea(String oldName, String newName, long areaId) {

        // An unchanged name is skipped; the duplicate check searches only the area's own form,
        // taken from the cached area.
        if (!TextUtils.isEmpty(newName) && areaId != -1L && !oldName.equals(newName)) {

            DvirArea oldArea = dvirManager.getArea(areaId);
            DvirArea area = dvirRepository.getDvirAreaDbHelper().findArea(oldArea.getDvirFormId(), newName);

            if (area != null) {
                showError("Area name already exist in this Form");
            } else {
                // The cached area object is renamed in place, then persisted through the area
                // helper.
                oldArea.setName(newName);
                dvirRepository.getDvirAreaDbHelper().update(oldArea);
                saveDvir();
                reloadDvir();
            }
        }
    }

    private void deleteArea(long areaId) {

        if (areaId != -1L) {

            // Removed by id through the area helper, then the DVIR is saved and the list reloaded.
            dvirRepository.getDvirAreaDbHelper().deleteById(areaId);
            saveDvir();
            reloadDvir();
        }
    }

    private void addForm(String formName, long dvirId) {

        // Unlike the other adds, the new form is attached to the cached DVIR and persisted through
        // updateDvir, with no duplicate-name check.
        if (!TextUtils.isEmpty(formName) && dvirId != -1L) {
            DvirForm dvirForm = new DvirForm();
            dvirForm.setName(formName);
            Dvir dvir = dvirManager.getDvir();
            dvir.addDvirForm(dvirForm);
            dvirRepository.updateDvir(dvir);
            reloadDvir();
        }
    }

    private void renameForm(String oldName, String formName, long formId) {

        // An unchanged name is skipped; the cached form is renamed in place, then updated through
        // the form helper.
        if (!TextUtils.isEmpty(formName) && formId != -1L && !oldName.equals(formName)) {

            DvirForm form = dvirManager.getForm(formId);
            form.setName(formName);
            dvirRepository.getDvirFormDbHelper().update(form);
            saveDvir();
            reloadDvir();
        }
    }

    private void deleteForm(long formId) {

        if (formId != -1L) {
            DvirForm form = dvirManager.getForm(formId);
            // The form is not deleted here; it is marked DELETING and updated in place.
            form.setRestState(RestState.DELETING);
            dvirRepository.getDvirFormDbHelper().update(form);
            saveDvir();
            reloadDvir();
        }
    }

    private void addPoint(String pointName, long areaId) {

        // Rejects empty names and -1 area ids, then refuses a name already used in the same area.
        if (!TextUtils.isEmpty(pointName) && areaId != -1L) {

            DvirPoint point = dvirRepository.getDvirPointDbHelper().findByAreaAndName(areaId, pointName);

            if (point != null) {
                showError("Point name already exist in Area");
            } else {
                int currentAreaSize = dvirManager.getArea(areaId).getDvirPoints().size() + 1;
                // New points are TRISTATE, placed one past the cached count. For example, an area
                // with 2 points gives position 3.
                point = new DvirPoint().setDvirAreaId(areaId).setPosition(currentAreaSize).setName(pointName).setType(DvirPointType.TRISTATE);
                dvirRepository.getDvirPointDbHelper().save(point);
                saveDvir();
                reloadDvir();
            }
        }
    }

    private void renamePoint(String oldName, String newName, long pointId) {

        // An unchanged name is skipped; duplicates are checked in the point's own area, taken from
        // the cached point.
        if (!TextUtils.isEmpty(newName) && pointId != -1L && !oldName.equals(newName)) {
            DvirPoint point = dvirManager.getPoint(pointId);

            DvirPoint oldPoint = dvirRepository.getDvirPointDbHelper().findByAreaAndName(point.getDvirAreaId(), newName);

            if (oldPoint != null) {
                showError("Point name already exist in Area");
            } else {
                point.setName(newName);
                dvirRepository.getDvirPointDbHelper().update(point);
                saveDvir();
                reloadDvir();
            }
        }
    }

    private void deletePoint(long pointId) {

        if (pointId != -1L) {
            // Removed by id through the point helper, followed by the same save and reload as the
            // other changes.
            dvirRepository.getDvirPointDbHelper().deleteById(pointId);
            saveDvir();
            reloadDvir();
        }
    }

    private void showError(String message) {
        // The message is shown in an error dialog tagged with this class's simple name.
        ErrorDialog.newInstance(message).show(getFragmentManager(), ManageDvirFragment.class.getSimpleName());
    }

}
