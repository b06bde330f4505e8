/*
 * Shows a list of driver-history suggestions: pending change requests for the signed-in user, plus
 * driving or on-duty records for the current vehicle asset when one is set. Each row can be
 * viewed, accepted or rejected, and each action opens a DriverHistoryEditDialog for that record.
 * Collaborators are fetched in onAttach, the list is built in onCreateDialog, and a content
 * observer rebuilds it whenever the driver-history URI changes while the dialog is resumed. When a
 * refresh finds no rows, the dialog dismisses itself, and the dismiss listener is told whether any
 * rows were left.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.format.TimeUtils;
import com.solnonia.hvat.arrayadapter.GenericArrayAdapter;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.util.DeviceSessionHelper;

import java.util.ArrayList;
import java.util.List;

public class HistorySuggestionsDialog extends SessionDialogFragment {
    private ContentResolver contentResolver;
    private AppPreferences preferences;
    private DriverHistoryTable historyProvider;

    /**
     * Backing list handed to the adapter; it starts empty and is filled only through adapter.clear
     * and addAll in refreshSuggestions.
     */
    private List<IDriverHistory> suggestions = new ArrayList<>();
    private SuggestionAdapter adapter;
    private DismissListener dismissListener;

    /**
     * hasSuggestions is the adapter's row count at dismissal compared with zero, so it is false
     * when the dialog closed because nothing was left to review.
     */
    public interface DismissListener {
        void onDismissed(DialogInterface dialog, boolean hasSuggestions);
    }

    public static HistorySuggestionsDialog newInstance() {
        return new HistorySuggestionsDialog();
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // These run after super.onAttach, which sets the context and component these getters
        // return; onCreateDialog and refreshSuggestions depend on all three being set.
        contentResolver = getAppContext().getContentResolver();
        preferences = getApplicationComponent().getPreferencesStore();
        historyProvider = getApplicationComponent().getTripDao();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int themeId = preferences.getThemeResId();
        LayoutInflater themedInflater = LayoutInflater.from(new ContextThemeWrapper(getActivity(), themeId));
        View rootView = themedInflater.inflate(R.layout.dialog_view_history_suggestions, null);
        // The resource id is 0 because getView inflates its own row layout with the themed
        // inflater.
        adapter = new SuggestionAdapter(getActivity(), 0, suggestions, themedInflater);

        ListView suggestionsLV = (ListView) rootView.findViewById(android.R.id.list);
        suggestionsLV.setAdapter(adapter);
        suggestionsLV.setEmptyView(rootView.findViewById(android.R.id.empty));

        // Tapping a row opens the record read-only; the record is identified by its created-millis
        // value.
        suggestionsLV.setOnItemClickListener((adapterView, view, i, l) -> DriverHistoryEditDialog.newInstance(
                adapter.getItem(i).getCreatedMillis(),
                DriverHistoryEditDialog.ChangeType.VIEW).show(getActivity().getFragmentManager(), "EditSuggestionView"));

        // Filled before the dialog is returned; if both queries come back empty, dismiss is
        // requested at once.
        refreshSuggestions();

        return new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Large)
                .setView(rootView)
                .setTitle(getActivity().getResources().getString(R.string.es_dialog_title))
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is active only between onResume and onPause; false means changes reported
        // on child URIs of this content URI do not trigger it.
        contentResolver.registerContentObserver(VtContract.DriverHistory2.CONTENT_URI, false, historyObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror the registration in onResume so the observer is never registered twice or
        // left behind after the fragment stops.
        contentResolver.unregisterContentObserver(historyObserver);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed(dialog, adapter.getCount() > 0);
        }
    }

    private void refreshSuggestions() {
        adapter.clear();
        // Pending change requests are added first, so they always appear above the vehicle's
        // driving or on-duty records.
        adapter.addAll(historyProvider.findPendingChangeRequests(getUserServerId()));

        Long vaId = preferences.getVehicleAssetId();
        if (vaId != null) {
            adapter.addAll(historyProvider.findDrivingOrOnDuty(vaId, getAppState()));
        }

        // The same check runs on observer refreshes, so once the last suggestion is accepted or
        // rejected and the table changes, the dialog closes itself.
        if (adapter.getCount() > 0) {
            adapter.notifyDataSetChanged();
        } else {
            dismiss();
        }
    }

    /**
     * new Handler() binds to the looper of the thread that constructs the fragment, so onChange
     * runs on that thread and can update the adapter.
     */
    private ContentObserver historyObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri.equals(VtContract.DriverHistory2.CONTENT_URI)) {
                refreshSuggestions();
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            // The callback without a URI is routed to the URI overload with the content URI, so it
            // always triggers a refresh.
            this.onChange(selfChange, VtContract.DriverHistory2.CONTENT_URI);
        }
    };

    /**
     * Returns false, and shows an error dialog, only when the session is online, the record is a
     * Driving event and the record was updated after the last HOS record; every other case allows
     * the edit.
     */
    private boolean isEditAllowed(IDriverHistory history) {
        boolean editAllowed = true;

        IDriverHistory lastHistory = getHosAlgUpdateManager().getHosAlgorithm().getLastHos();

        // Example: online session, Driving record updated at 10:05, last HOS record updated at
        // 10:00, so the error is shown and the edit is refused. An offline session skips the check
        // entirely.
        if (!getUserSession().isOfflineSession() &&
                history.getEventType() == EventType.Driving &&
                history.getUpdatedAt().isAfter(lastHistory.getUpdatedAt())) {
            ErrorDialog.newInstance(getString(R.string.es_error_not_primary_driver))
                    .show(getFragmentManager(), "ErrorNotPrimary");
            editAllowed = false;
        }

        return editAllowed;
    }

    private class SuggestionAdapter extends GenericArrayAdapter<IDriverHistory> {
        private LayoutInflater inflater;

        public SuggestionAdapter(Context context, int resource, List<IDriverHistory> objects, LayoutInflater inflater) {
            super(context, resource, objects);
            this.inflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            RowViewHolder holder;

            // A new row is inflated only when nothing is recycled; its holder is stored in the
            // view's tag and read back on reuse.
            if (convertView == null) {
                view = inflater.inflate(R.layout.dialog_view_history_suggestions_list_row, parent, false);
                holder = new RowViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (RowViewHolder) view.getTag();
            }

            final IDriverHistory item = getItem(position);

            boolean is24HourFormat = DateFormat.is24HourFormat(getAppContext());
            String eventType = DeviceSessionHelper.Companion.getLocalizedLabel(getAppContext(),
                    item.getEventType().getLabelKey(), item.getEventType().getLabel());
            holder.dateView.setText(item.getUpdatedAt().toString("MMM dd, yyyy"));
            holder.eventTypeView.setText(eventType);
            holder.startTimeView.setText(TimeUtils.Companion.formatTime(item.getUpdatedAt(), is24HourFormat));
            // Rows are numbered from 1, so position 0 shows "1".
            holder.rowNumberView.setText(String.valueOf(position + 1));

            String origin = item.getRecordOrigin().getLabel();
            // When the primary session's stored value equals the record's sequence id, the row
            // cannot be rejected and is labelled "Unidentified". Otherwise EditRequest shows as
            // "Personnel", Driver as "Co-Driver", and any other origin keeps its own label.
            if (getAppState().getPrimarySession().getPreferenceUtil().getRefreshMillis() == item.getSequenceId()) {
                holder.rejectButton.setVisibility(View.GONE);
                origin = "Unidentified";
            } else {
                holder.rejectButton.setVisibility(View.VISIBLE);
                if (item.getRecordOrigin() == RecordOrigin.EditRequest)
                    origin = "Personnel";
                else if (item.getRecordOrigin() == RecordOrigin.Driver)
                    origin = "Co-Driver";
            }

            holder.fromView.setText(origin);

            // Listeners are set again on every call because a recycled row would otherwise still
            // act on the item it showed before.
            holder.acceptButton.setOnClickListener(v -> {
                if (isEditAllowed(item)) {
                    DriverHistoryEditDialog.newInstance(item.getCreatedMillis(),
                            DriverHistoryEditDialog.ChangeType.ACCEPT).show(getActivity().getFragmentManager(), "EditSuggestionAccept");
                }
            });

            holder.rejectButton.setOnClickListener(v -> {
                if (isEditAllowed(item)) {
                    DriverHistoryEditDialog.newInstance(item.getCreatedMillis(),
                            DriverHistoryEditDialog.ChangeType.REJECT).show(getActivity().getFragmentManager(), "EditSuggestionReject");
                }
            });

            // Backgrounds alternate by position, so position 0 gets the even-row drawable.
            if (position % 2 == 0)
                view.setBackgroundResource(R.drawable.list_view_even_row);
            else
                view.setBackgroundResource(R.drawable.list_view_odd_row);

            return view;
        }

        private class RowViewHolder {
            TextView eventTypeView;
            TextView rowNumberView;
            TextView startTimeView;
            TextView dateView;
            TextView fromView;
            Button acceptButton;
            Button rejectButton;

            /**
             * Child views are looked up once per inflated row rather than on every getView call.
             */
            public RowViewHolder(View view) {
                eventTypeView = (TextView) view.findViewById(R.id.listViewEventTypeTV);
                rowNumberView = (TextView) view.findViewById(R.id.listViewRowNumTV);
                startTimeView = (TextView) view.findViewById(R.id.listViewStartTimeTV);
                dateView = (TextView) view.findViewById(R.id.listViewDateTV);
                fromView = (TextView) view.findViewById(R.id.listViewFromTV);
                acceptButton = (Button) view.findViewById(R.id.listViewAcceptBtn);
                rejectButton = (Button) view.findViewById(R.id.listViewRejectBtn);
            }
        }
    }
}
