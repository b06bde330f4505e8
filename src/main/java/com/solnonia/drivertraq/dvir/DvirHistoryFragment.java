/*
 * Displays DVIR history as an expandable list, where each inspection is a group and its DvirPoint
 * entries are its children, with a spinner that narrows the list to one equipment name. The
 * injected presenter is asked to reload in four cases: when the menu is created, when refresh is
 * tapped, when the DriverDaily2 content changes and when connectivity returns. It answers through
 * the view callbacks, which set the empty-list text, swap the refresh action view and feed the
 * adapter. Because the instance is retained, the last history and the selected equipment outlive
 * rebuilt views.
 */
package com.solnonia.drivertraq.dvir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.util.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class DvirHistoryFragment extends BaseFragment implements DvirHistoryView {

    private ExpandableListView listView;
    private DvirHistoryAdapter adapter;
    private TextView emptyView;

    /**
     * Package-private so DvirHistoryFragmentBinder can assign it. It must be set before the menu
     * is built or the observer or receiver fire, because those call it without a check.
     */
    DvirHistoryContract.DvirHistoryPresenter presenter;

    private Menu menu;
    /**
     * Starts empty so the adapter and spinner have a list before the first load answers.
     */
    private List<DvirHistoryItem> history = new ArrayList<>();
    private Spinner equipmentSpinner;
    /**
     * Null until a spinner pick; while null, filterByEquipment does nothing and indexOf gives -1.
     */
    private String selectedEquipment;

    public static DvirHistoryFragment newInstance() {
        return new DvirHistoryFragment();
    }

    /**
     * The Handler binds callbacks to the thread that creates the fragment.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument callback is forwarded with the DriverDaily2 URI, so a notification
            // without a URI still reloads.
            this.onChange(selfChange, VtContract.DriverDaily2.CONTENT_URI);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Only a change reported for exactly this URI reloads; any other URI is ignored.
            if (VtContract.DriverDaily2.CONTENT_URI.equals(uri)) {
                presenter.loadHistory(getUserSession(), DateTime.now());
            }
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is true when the broadcast reports connectivity lost; a missing extra
            // defaults to false and counts as online.
            boolean isOffline = intent.getBooleanExtra("noConnectivity", false);

            if (!isOffline) {
                presenter.loadHistory(getUserSession(), DateTime.now());
            }
        }
    };

    /**
     * Builds the subcomponent with this fragment and injects this fragment's fields through it.
     */
    @Override
    protected void onAppComponentReady(AppComponent appComponent) {
        appComponent.getDvirFileComponentBuilder()
                .setDvirFile(this)
                .build()
                .inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object across configuration changes so history, selection and presenter
        // survive; only the views are rebuilt in onCreateView.
        setRetainInstance(true);
        // Needed for onCreateOptionsMenu to run, and that method starts the first load.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dvir_history, container, false);

        emptyView = (TextView) view.findViewById(android.R.id.empty);
        listView = (ExpandableListView) view.findViewById(R.id.list);
        listView.setDividerHeight(2);
        listView.setGroupIndicator(null);
        listView.setEmptyView(emptyView);
        // The adapter wraps the current history, and re-applying selectedEquipment restores the
        // filter after a rebuilt view.
        adapter = new DvirHistoryAdapter(getActivity(), history);
        adapter.filterByEquipment(selectedEquipment);
        listView.setAdapter(adapter);

        // Restores the list's scroll and expansion state saved under the same key in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            listView.onRestoreInstanceState(savedInstanceState.getParcelable("LIST_VIEW_INSTANCE_STATE"));
        }

        equipmentSpinner = (Spinner) view.findViewById(R.id.equipmentNameSpinner);
        // On a first creation the history is empty, so the spinner holds only "All Equipment".
        updateEquipmentSpinner();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so reloads from these sources happen only
        // while the fragment is resumed.
        getAppContext().getContentResolver().registerContentObserver(VtContract.DriverDaily2.CONTENT_URI, false, contentObserver);
        getAppContext().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getAppContext().getContentResolver().unregisterContentObserver(contentObserver);
        getAppContext().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Stored before loading starts so showProgress can find the refresh item and show the
        // progress view.
        this.menu = menu;
        presenter.loadHistory(getUserSession(), DateTime.now());
        // Called directly so the menu shows the history-specific refresh instead of the general
        // one.
        onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The generic refresh is hidden; the shown item is the one onOptionsItemSelected routes to
        // the presenter.
        menu.findItem(R.id.menu_refresh).setVisible(false);
        menu.findItem(R.id.menu_dvir_history_refresh).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionSelected;

        if (item.getItemId() == R.id.menu_dvir_history_refresh) {
            presenter.loadHistory(getUserSession(), DateTime.now());
            optionSelected = true;
        } else {
            // Any other item is left to the superclass.
            optionSelected = super.onOptionsItemSelected(item);
        }

        return optionSelected;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved under the key that onCreateView reads back.
        state.putParcelable("LIST_VIEW_INSTANCE_STATE", listView.onSaveInstanceState());
    }

    @Override
    public void showProgress() {
        this.emptyView.setText(R.string.dvir_history_retrieve_progress_message);
        // Before the menu exists only the text changes; after it, the refresh icon is replaced by
        // an indeterminate progress layout.
        MenuItem refresh = this.menu == null ? null : this.menu.findItem(R.id.menu_dvir_history_refresh);

        if (refresh != null)
            refresh.setActionView(R.layout.actionbar_indeterminate_progress);
    }

    @Override
    public void showEmpty() {
        this.emptyView.setText(R.string.dvir_history_empty_list);
        MenuItem refresh = this.menu == null ? null : this.menu.findItem(R.id.menu_dvir_history_refresh);

        // A null action view returns the refresh item to its normal icon.
        if (refresh != null)
            refresh.setActionView(null);
    }

    @Override
    public void showHistory(List<DvirHistoryItem> history) {
        // Kept so later spinner rebuilds and recreated views use the latest list.
        this.history = history;
        // setItems resets the shown groups to the full list and does not notify the list itself.
        adapter.setItems(history);
        updateEquipmentSpinner();

        // Only the "All Equipment" case notifies here; other selections rely on filterByEquipment.
        if ("All Equipment".equals(selectedEquipment)) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            this.emptyView.setText(message);
        }
    }

    private void updateEquipmentSpinner() {
        // Without an attached activity there is no context for the spinner adapter, so nothing is
        // rebuilt.
        if (getActivity() == null)
            return;

        // Distinct names keep first-seen order: equipment A, B, A gives [A, B].
        List<String> equipmentNames = StreamSupport.stream(history)
                .map(DvirHistoryItem::getEquipmentName)
                .distinct()
                .collect(Collectors.toList());

        // Prepended as the sentinel that showHistory and filterByEquipment compare against, so [A,
        // B] becomes [All Equipment, A, B]; the three literals must match.
        equipmentNames.add(0, "All Equipment");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.lesspadding_spinner_item, equipmentNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        equipmentSpinner.setAdapter(adapter);

        // The listener reads from this same list, so a spinner position maps to the name shown
        // there.
        equipmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedEquipment = equipmentNames.get(position);
                DvirHistoryFragment.this.adapter.filterByEquipment(selectedEquipment);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // indexOf gives -1 when nothing was chosen yet or the chosen name is no longer in the
        // history.
        int position = equipmentNames.indexOf(selectedEquipment);
        equipmentSpinner.setSelection(position, true);
    }

    /**
     * groups is what the list shows, and allItems is the unfiltered list it is filtered from.
     */
    private class DvirHistoryAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater inflater;
        private List<DvirHistoryItem> groups;
        private List<DvirHistoryItem> allItems;

        DvirHistoryAdapter(Context context, List<DvirHistoryItem> items) {
            this.groups = items;
            this.allItems = items;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * New data replaces both lists, which drops any filter until filterByEquipment runs again.
         */
        void setItems(List<DvirHistoryItem> items) {
            this.groups = items;
            this.allItems = items;
        }

        void filterByEquipment(String equipmentName) {
            // A null or empty name leaves groups as they are and does not notify.
            if (!TextUtils.isEmpty(equipmentName)) {
                if ("All Equipment".equals(equipmentName)) {
                    this.groups = this.allItems;
                } else {
                    // Builds a new list: names A, B, A filtered by A give two groups.
                    this.groups = StreamSupport.stream(this.allItems)
                            .filter(item -> equipmentName.equals(item.getEquipmentName()))
                            .collect(Collectors.toList());
                }

                this.notifyDataSetChanged();
            }
        }

        public DvirHistoryItem getHistoryItem(int groupPosition) {
            return this.groups.get(groupPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getHistoryItem(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The group id is the item id; hasStableIds returns false, so the list does not rely
            // on it.
            return this.groups.get(groupPosition).getId();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view;
            GroupViewHolder holder;

            // A new row is inflated only when there is no recycled view; otherwise its holder is
            // reused from the tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_row_dvir_history, parent, false);
                holder = new GroupViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (GroupViewHolder) convertView.getTag();
            }

            return this.bindGroupView(view, holder, groupPosition, isExpanded, this.getHistoryItem(groupPosition));
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getPoint(groupPosition, childPosition);
        }

        public DvirPoint getPoint(int groupPosition, int childPosition) {
            // A group's children are the points of its history item, in list order.
            return this.groups.get(groupPosition).getPoints().get(childPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return this.groups.get(groupPosition).getPoints().size();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child id comes from the point's server id.
            return getPoint(groupPosition, childPosition).getServerId();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view;
            ChildViewHolder holder;

            if (convertView == null) {
                view = inflater.inflate(R.layout.list_row_dvir_history_child, parent, false);
                holder = new ChildViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ChildViewHolder) convertView.getTag();
            }

            return this.bindChildView(view, holder, childPosition, getPoint(groupPosition, childPosition));
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * A group with points is drawn red with a plus or minus indicator. With none it is green
         * and the indicator is INVISIBLE, which keeps its space so rows stay aligned: three points
         * give red and a visible indicator.
         */
        private View bindGroupView(View view, GroupViewHolder holder, int groupPosition, boolean isExpanded, DvirHistoryItem item) {
            int groupItemCount = this.getChildrenCount(groupPosition);
            holder.groupIndicator.setImageResource(isExpanded ? R.drawable.ic_minus_grey600_18dp : R.drawable.ic_plus_grey600_18dp);
            holder.groupIndicator.setVisibility(groupItemCount > 0 ? View.VISIBLE : View.INVISIBLE);
            holder.equipmentNameView.setText(item.getEquipmentName());
            holder.inspectionTypeView.setText(item.getInspectionType());
            holder.inspectorView.setText(item.getInspector());
            // Formatted as two-digit month, two-digit day and four-digit year, separated by
            // slashes.
            holder.dateView.setText(item.getDate().toString("MM/dd/yyyy"));

            if (groupItemCount > 0) {
                view.setBackgroundResource(R.drawable.list_view_red);
            } else {
                view.setBackgroundResource(R.drawable.list_view_green);
            }

            return view;
        }

        private View bindChildView(View view, ChildViewHolder holder, int childPosition, DvirPoint dvirPoint) {
            // The status text is null when the point has no repaired status.
            String dvirPointStatusString = dvirPoint.getRepairedStatus() == null ? null : dvirPoint.getRepairedStatus().getLabel(getAppContext());

            // Only the first child shows the header, so each expanded group has a single header
            // row.
            holder.headerLayout.setVisibility(childPosition == 0 ? View.VISIBLE : View.GONE);
            holder.pointNameView.setText(dvirPoint.getName());
            holder.repairStatusView.setText(dvirPointStatusString);
            holder.repairCommentView.setText(dvirPoint.getRepairComment());

            // Rows alternate backgrounds: positions 0 and 2 use the even style, 1 and 3 the odd
            // style.
            if (childPosition % 2 == 0) {
                view.setBackgroundResource(R.drawable.list_view_even_row);
            } else {
                view.setBackgroundResource(R.drawable.list_view_odd_row);
            }

            return view;
        }

        /**
         * Caches the row's view lookups so recycled rows skip findViewById.
         */
        private class GroupViewHolder {
            ImageView groupIndicator;
            TextView equipmentNameView;
            TextView inspectionTypeView;
            TextView inspectorView;
            TextView dateView;

            public GroupViewHolder(View view) {
                this.groupIndicator = (ImageView) view.findViewById(R.id.groupIndicator);
                this.equipmentNameView = (TextView) view.findViewById(R.id.equipmentNameTv);
                this.inspectionTypeView = (TextView) view.findViewById(R.id.inspectionTypeTv);
                this.inspectorView = (TextView) view.findViewById(R.id.inspectorTv);
                this.dateView = (TextView) view.findViewById(R.id.dateInspectedTv);
            }
        }

        private class ChildViewHolder {
            LinearLayout headerLayout;
            TextView pointNameView;
            TextView repairStatusView;
            TextView repairCommentView;

            ChildViewHolder(View view) {
                this.headerLayout = (LinearLayout) view.findViewById(R.id.childHeaderLL);
                this.pointNameView = (TextView) view.findViewById(R.id.dvirPointNameTv);
                this.repairStatusView = (TextView) view.findViewById(R.id.repairStatusTv);
                this.repairCommentView = (TextView) view.findViewById(R.id.repairCommentTv);
            }
        }
    }
}
