/*
 * Shows the areas of one report either as a plain selectable list (multi-pane) or as an expandable
 * list whose children are each area's points (single pane). onResume starts an AreaLoadTask that
 * reads areas from the cache off the main thread. It then fills the shared areas list in place,
 * appends the finish area, notifies whichever adapter is active and calls syncSelection.
 * selectedPosition is the one piece of selection state shared by the click, expand, collapse and
 * save paths, and changeSelection reports a change to the AreaSelectListener. Both adapters wrap
 * the same list object.
 */
package com.solnonia.vtlib.form.perform;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.form.edit.ManageDvirActivity;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirPoint;

import java.util.ArrayList;
import java.util.List;

public class DvirAreaListFragment extends DvirPerformFragment
        implements AdapterView.OnItemClickListener,
        ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupExpandListener {

    /**
     * Created in onCreateView and handed to both adapters, so AreaLoadTask mutates it in place;
     * assigning a new list later would leave the adapters showing the old one.
     */
    private List<DvirArea> areas;
    private TextView emptyView;
    private ExpandableListView expandableListView;
    private ListView areaListView;
    /**
     * Index into areas of the current selection, or -1 for none; in single pane it is normally the
     * one expanded group.
     */
    private int selectedPosition = -1;
    private boolean detailsFirstLoad = true;
    private AreaExpandableAdapter expandableAdapter;
    private AreaListAdapter listAdapter;
    private AreaSelectListener areaListener;
    /**
     * The load in flight, kept so a newer load or onPause can cancel it; a cancelled AsyncTask
     * skips onPostExecute, so stale results never reach the list.
     */
    private AreaLoadTask loadTask;

    /**
     * Packs the report id and layout mode into the arguments bundle, which survives re-creation by
     * the fragment manager through the empty constructor.
     */
    public static DvirAreaListFragment newInstance(long dvirId, boolean isMultiPane) {
        Bundle base = new Bundle();
        base.putLong("dvirId", dvirId);
        base.putBoolean("isMultiPane", isMultiPane);

        DvirAreaListFragment fragment = new DvirAreaListFragment();
        fragment.setArguments(base);

        return fragment;
    }


    /**
     * Sets the selection listener
     */
    public void setAreaSelectListener(AreaSelectListener listener) {
        // The listener is not saved anywhere, so the host must set it again after re-creation, as
        // PerformDvirActivity does in each onCreate.
        areaListener = listener;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DvirAreaListFragment() {
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and can show the manage item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dvir_area_fragment, container, false);

        expandableListView = (ExpandableListView) view.findViewById(R.id.expandableAreaListView);
        areaListView = (ListView) view.findViewById(R.id.areaListView);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        // Starts empty; the first load fills it asynchronously.
        areas = new ArrayList<>();

        return view;
    }

    @Override public void onResume() {
        super.onResume();
        // execute runs onPreExecute at once (loading text), but the result is delivered later on
        // the main thread, after updateAdapters below has built the adapter that showAreas
        // notifies.
        loadAreas();
        updateAdapters();
    }

    @Override public void onPause() {
        super.onPause();

        if (loadTask != null) {
            // Stops a pending load so showAreas does not touch the views of a paused fragment.
            loadTask.cancel(true);
        }
    }

    @Override public void reloadDvir() {
        super.reloadDvir();
        // The adapters already exist here, so the reload only refreshes them through showAreas.
        loadAreas();
    }

    private void updateAdapters() {
        // Exactly one of the two list views is visible, chosen by layout mode; the empty view
        // shows while areas is empty, which is the case until the first load finishes.
        expandableListView.setVisibility((isMultiPane()) ? View.GONE : View.VISIBLE);
        areaListView.setVisibility((isMultiPane()) ? View.VISIBLE : View.GONE);
        emptyView.setVisibility((areas.isEmpty()) ? View.VISIBLE : View.GONE);

        // A fresh adapter is made on each resume, wrapping the same areas list.
        if (isMultiPane()) {
            listAdapter = new AreaListAdapter(getActivity(), R.layout.insp_areas_list_row, areas);
            areaListView.setAdapter(listAdapter);
            areaListView.setOnItemClickListener(this);
        }
        else {
            expandableAdapter = new AreaExpandableAdapter(areas);
            expandableListView.setAdapter(expandableAdapter);
            expandableListView.setOnGroupExpandListener(this);
            expandableListView.setOnGroupCollapseListener(this);
        }
    }

    public void selectArea(DvirArea area) {
        // indexOf uses equals, so an area not in the list yields -1, meaning no selection. In
        // single pane the group is only expanded later, by syncSelection after the next load.
        selectedPosition = areas.indexOf(area);

        if (isMultiPane()) {
            // setItemChecked does not fire onItemClick, so the listener is not told; callers that
            // need the detail pane updated call onAreaSelected themselves, as showArea does.
            areaListView.setItemChecked(selectedPosition, true);
        }
    }

    /**
     * Brings the visible list in line with selectedPosition. Multi-pane example on first load:
     * selectedPosition is -1 and nothing is checked, so row 0 is checked and changeSelection(-1,
     * 0) reports area 0 and stores 0. Later calls where the checked row equals selectedPosition
     * report nothing.
     */
    private void syncSelection() {
        if (!areas.isEmpty()) {
            if (isMultiPane()) {
                int position = (selectedPosition == -1) ? 0 : selectedPosition; // Select first item unless we already have a selection

                if (areaListView.getCheckedItemPosition() == -1) {
                    // If there is already a selection, leave it alone
                    areaListView.setItemChecked(position, true);
                }

                changeSelection(selectedPosition, areaListView.getCheckedItemPosition());
            }
            else {
                if (selectedPosition != -1) {
                    // Reopens the selected group, for example after rotation or after the finish
                    // screen hands back an area through selectArea.
                    expandableListView.expandGroup(selectedPosition, true);
                }
            }
        }
    }

    /**
     * The clicked row is read back from the list's checked item inside syncSelection rather than
     * from position.
     */
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        syncSelection();
    }

    /**
     * Keeps at most one point group open. Example: with selectedPosition 2 the user expands group
     * 4, so selectedPosition becomes 4 and group 2 is collapsed; onGroupCollapse(2) then sees 2
     * differs from 4 and scrolls to group 4. Setting selectedPosition before collapseGroup is what
     * stops that callback from clearing the new selection.
     */
    @Override public void onGroupExpand(int groupPosition) {
        DvirArea area = expandableAdapter.getArea(groupPosition);

        // The finish area has no children, so expanding it reports it to the listener instead; in
        // single pane PerformDvirActivity then opens the finish screen.
        if (area.equals(DvirPerformFragment.getFinishArea())) {
            changeSelection(selectedPosition, groupPosition);
        }
        else {
            if (groupPosition != selectedPosition) {
                int oldPos = selectedPosition;
                selectedPosition = groupPosition;
                expandableListView.collapseGroup(oldPos);
            }
        }
    }

    @Override public void onGroupCollapse(int groupPosition) {
        // Collapsing the selected group by hand clears the selection.
        if (groupPosition == selectedPosition) {
            selectedPosition = -1;
        }
        else if (groupPosition != -1) {
            // Posted so the scroll runs after the list has handled the collapse.
            expandableListView.post(() -> {
                expandableListView.setSelection(selectedPosition);
            });
        }
    }

    /**
     * Reports newPos only when it differs from oldPos, then records it; newPos must be a valid
     * index into areas.
     */
    private void changeSelection(int oldPos, int newPos) {
        if (newPos != oldPos) {
            DvirArea area = areas.get(newPos);

            if (areaListener != null) {
                areaListener.onAreaSelected(area);
            }

            selectedPosition = newPos;
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the selection saved below; the key is present only when a selection existed.
        if (savedInstanceState != null && savedInstanceState.containsKey("CURRENT_POSITION")) {
            selectedPosition = savedInstanceState.getInt("CURRENT_POSITION");
            detailsFirstLoad = savedInstanceState.getBoolean("DETAILS_FIRST_LOAD");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // With no selection nothing is written, so a restore leaves selectedPosition at -1.
        if (this.selectedPosition != -1) {
            outState.putInt("CURRENT_POSITION", selectedPosition);
            outState.putBoolean("DETAILS_FIRST_LOAD", detailsFirstLoad);
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item must already be in the menu, since this fragment inflates no menu of its own.
        menu.findItem(R.id.manageDvir).setVisible(true);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.manageDvir) {
            openManageDvir();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openManageDvir() {
        Intent intent = new Intent(getActivity(), ManageDvirActivity.class);
        intent.putExtra("dvirId", getDvirId());
        startActivity(intent);
    }

    private void loadAreas() {
        // Cancelling first means only the latest load can deliver results.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new AreaLoadTask();
        loadTask.execute(new Void[0]);
    }

    public interface AreaSelectListener {
        /**
         * Called when an area is selected.
         */
        void onAreaSelected(DvirArea area);
    }

    /**
     * Single-pane adapter: groups are areas and children are that area's points; the finish area
     * is a childless group.
     */
    private class AreaExpandableAdapter extends BaseExpandableListAdapter {

        private List<DvirArea> areas;

        AreaExpandableAdapter(List<DvirArea> areas) {
            this.areas = areas;
        }

        @Override public int getGroupCount() {
            return areas.size();
        }

        @Override public int getChildrenCount(int groupPosition) {
            DvirArea area = areas.get(groupPosition);

            // The finish area reports 0 children, so expanding it shows nothing beneath.
            return (area.equals(DvirPerformFragment.getFinishArea()))
                   ? 0
                   : area.getDvirPoints().size();
        }

        @Override public Object getGroup(int groupPosition) {
            return getArea(groupPosition);
        }

        public DvirArea getArea(int groupPosition) {
            return areas.get(groupPosition);
        }

        @Override public Object getChild(int groupPosition, int childPosition) {
            return getPoint(groupPosition, childPosition);
        }

        public DvirPoint getPoint(int groupPosition, int childPosition) {
            return areas.get(groupPosition).getDvirPoints().get(childPosition);
        }

        @Override public long getGroupId(int groupPosition) {
            return areas.get(groupPosition).getId();
        }

        @Override public long getChildId(int groupPosition, int childPosition) {
            return getPoint(groupPosition, childPosition).getId();
        }

        @Override public boolean hasStableIds() {
            return false;
        }

        @Override public View getGroupView(int groupPosition,
                                           boolean isExpanded,
                                           View convertView,
                                           ViewGroup parent) {
            DvirArea area = getArea(groupPosition);
            // A header is drawn only where the form changes. Example: form ids 5, 5, 7 give
            // headers at positions 0 and 2 only.
            boolean displayHeader = !isDuplicateHeader(groupPosition, area);
            View groupView = getAreaView(convertView, area, displayHeader);

            // Set the group indicator
            ImageView groupIndicator = (ImageView) groupView.findViewById(R.id.groupIndicator);
            groupIndicator.setImageResource((isExpanded)
                                            ? R.drawable.ic_minus_white_24dp
                                            : R.drawable.ic_plus_white_24dp);
            // The finish area has nothing to expand, so its plus/minus indicator is hidden.
            groupIndicator.setVisibility((area.equals(DvirPerformFragment.getFinishArea()))
                                         ? View.GONE
                                         : View.VISIBLE);

            return groupView;
        }

        protected boolean isDuplicateHeader(int groupPosition, DvirArea area) {
            // Compares only with the previous area, so areas of one form must sit next to each
            // other for the header to appear once per form.
            return (groupPosition > 0 && area.getDvirFormId() == getArea(groupPosition - 1).getDvirFormId());
        }


        @Override public View getChildView(int groupPosition, int childPosition,
                                           boolean isLastChild, View convertView, ViewGroup parent) {
            DvirArea area = getArea(groupPosition);
            DvirPoint point = getPoint(groupPosition, childPosition);
            long certifySeverity = getDvirCache().getForm(area.getDvirFormId()).getEquipmentId();

            View childView = getPointView(convertView, point, childPosition, area.getName(), certifySeverity);

            // Children are for display only: disabled here and unselectable through
            // isChildSelectable.
            childView.setEnabled(false);

            return childView;
        }

        @Override public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

    }

    /**
     * Multi-pane adapter: one row per area with no indicator; selection goes through the list's
     * checked item.
     */
    private class AreaListAdapter extends ArrayAdapter {

        private List<DvirArea> areas;

        AreaListAdapter(Context context, int resource, List<DvirArea> areas) {
            // ArrayAdapter and this field share the same list, so notifyDataSetChanged after an
            // in-place change covers both.
            super(context, resource, areas);
            this.areas = areas;
        }

        @Override public Object getItem(int position) {
            return getArea(position);
        }

        public DvirArea getArea(int position) {
            return areas.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            DvirArea area = getArea(position);
            boolean displayHeader = !isDuplicateHeader(position, area);
            View areaView = getAreaView(view, getArea(position), displayHeader);
            View groupIndicator = areaView.findViewById(R.id.groupIndicator);
            groupIndicator.setVisibility(View.GONE);

            return areaView;
        }

        protected boolean isDuplicateHeader(int groupPosition, DvirArea area) {
            return (groupPosition > 0 && area.getDvirFormId() == getArea(groupPosition - 1).getDvirFormId());
        }
    }

    /**
     * doInBackground reads areas from the cache off the main thread, and onPostExecute hands the
     * list to showAreas on the main thread.
     */
    private class AreaLoadTask extends AsyncTask {
        @Override protected Object doInBackground(Object[] params) {
            return fetchAreas((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showAreas((List<DvirArea>) o);
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the calling thread inside execute, so the empty view reads as loading until
            // showAreas replaces the text.
            emptyView.setText(R.string.loading_dvir_areas);
        }

        protected List<DvirArea> fetchAreas(Void... params) {
            return getDvirCache().getAreas();
        }

        protected void showAreas(List<DvirArea> result) {
            // Called from onPostExecute, so this runs on the main thread and may touch views and
            // adapters.
            super.onPostExecute(result);

            // Emptied and refilled in place because both adapters hold this same list.
            areas.clear();
            areas.addAll(result);

            if (!areas.isEmpty()) {
                // The finish area goes last, and only when real areas exist, so an empty result
                // keeps the empty view showing.
                areas.add(DvirPerformFragment.getFinishArea());
            }

            if (isMultiPane()) {
                // Only the adapter for the current layout mode was created in updateAdapters; the
                // other field may still be null.
                listAdapter.notifyDataSetChanged();
            }
            else {
                expandableAdapter.notifyDataSetChanged();
            }

            emptyView.setText(R.string.no_dvir_area);
            emptyView.setVisibility((areas.isEmpty()) ? View.VISIBLE : View.GONE);

            // Runs last, so selection indices refer to the refreshed list, finish area included.
            syncSelection();
        }
    }
}
