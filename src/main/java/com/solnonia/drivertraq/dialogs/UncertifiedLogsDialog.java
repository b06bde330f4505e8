/*
 * Lists past daily logs that still need certification; each row's Certify button hands its day to
 * a headless CertifyLogFragment. refreshLogs rebuilds the list, and a content observer registered
 * from onResume to onPause re-runs it when DriverDaily2 changes. Once the list is empty, an open
 * dialog closes itself. The instance is retained across configuration changes. On dismiss, a set
 * listener receives the logout flag and the accounts to log out.
 */
package com.solnonia.drivertraq.dialogs;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.drivertraq.certify.CertifyLogFragment;
import com.solnonia.hvat.arrayadapter.GenericArrayAdapter;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.util.DailyLogManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class UncertifiedLogsDialog extends SessionDialogFragment {
    private static final String KEY_LOGOUT_ON_DISMISS = "LogoutOnDismiss";
    private static final String KEY_POSITIVE_BUTTON_TEXT = "PositiveButtonText";
    private static final String TAG_CERTIFY_LOG_HELPER = "CertifyLogFragmentHelper";

    private ContentResolver resolver;
    /**
     * The adapter holds this same list object, so refreshLogs must clear and refill it in place
     * rather than assign a new list.
     */
    private List<IDriverDaily> uncertifiedLogs = new ArrayList<>();
    private ArrayList<Account> accountsToLogout;
    private UncertifiedLogsAdapter adapter;
    private DismissListener listener;
    private LocalDate dateNow;
    private boolean logoutOnDismiss;
    private CertifyLogFragment certifyLogFragmentHelper;

    public static UncertifiedLogsDialog newInstance() {
        return newInstance(false, null);
    }

    public static UncertifiedLogsDialog newInstance(boolean logoutOnDismiss, ArrayList<Account> accountsToLogout) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_LOGOUT_ON_DISMISS, logoutOnDismiss);

        UncertifiedLogsDialog dialog = new UncertifiedLogsDialog();
        dialog.setArguments(args);
        // The accounts live in a field, not the Bundle; retainInstance keeps this object, and so
        // the field, across configuration changes.
        dialog.setAccountsToLogout(accountsToLogout);
        dialog.setRetainInstance(true);

        return dialog;
    }

    private void setAccountsToLogout(ArrayList<Account> accountsToLogout) {
        this.accountsToLogout = accountsToLogout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Getting the resolver on attach makes it ready before onResume registers the observer.
        resolver = getAppContext().getContentResolver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // notifyForDescendants is false, so only changes reported for this exact URI arrive.
        resolver.registerContentObserver(VtContract.DriverDaily2.CONTENT_URI, false, observer);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_uncerfied_logs, null);

        logoutOnDismiss = getArguments().getBoolean(KEY_LOGOUT_ON_DISMISS);
        // Must be set before refreshLogs and the helper creation below, which both use dateNow.
        dateNow = getHosAlgorithm().getLocalDate(DateTime.now());

        ListView listView = (ListView) view.findViewById(android.R.id.list);
        adapter = new UncertifiedLogsAdapter(getActivity(), uncertifiedLogs);
        listView.setAdapter(adapter);
        // getDialog() is still null here, so an empty list at creation does not dismiss.
        refreshLogs();

        // When logoutOnDismiss is set, the positive button reads as logging out anyway; dismissing
        // then reports that flag to the listener.
        String buttonText = logoutOnDismiss ? getString(R.string.logout_anyway) : getString(R.string.ok);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppBaseTheme_Dialog_HosRecap)
                .setTitle(getString(R.string.uncertified_logs_title))
                .setView(view)
                .setPositiveButton(buttonText, null);

        FragmentManager fm = getFragmentManager();

        // Reuse the headless certify helper if it survived a configuration change
        certifyLogFragmentHelper = (CertifyLogFragment) fm.findFragmentByTag(TAG_CERTIFY_LOG_HELPER);

        if (certifyLogFragmentHelper == null) {
            // The helper starts with today's date; each row's Certify button sets its own date
            // before certifying.
            certifyLogFragmentHelper = CertifyLogFragment.Companion.newInstance(dateNow);
            fm.beginTransaction().add(certifyLogFragmentHelper, TAG_CERTIFY_LOG_HELPER).commit();
        }

        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here mirrors onResume, so no refresh runs while the dialog is paused.
        resolver.unregisterContentObserver(observer);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        if (listener != null) {
            // The listener is optional; when set, it receives the flag and the account list given
            // to newInstance.
            listener.onDismissed(this, logoutOnDismiss, accountsToLogout);
        }
    }

    @Override
    public void onDestroyView() {
        // Keep a retained dialog from being dismissed on rotation
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private void refreshLogs() {
        uncertifiedLogs.clear();
        IHosAlgorithm hosAlgorithm = getHosAlgorithm();
        // Look-back window is the cycle length of today's limits for the country; with 8 cycle
        // days it checks dateNow minus 8 through minus 1, leaving today out.
        int max_day = hosAlgorithm.getDailyAt(DateTime.now()).resolveLimits(hosAlgorithm.getCountry()).getCycleDays().getDays();

        // Walks from the oldest day forward, so the oldest uncertified log appears first.
        for (int i = max_day; i >= 1; i--) {
            LocalDate date = dateNow.minusDays(i);
            IDriverDaily log = hosAlgorithm.getDailyForDate(date);

            boolean addToUncertifiedList = true;
            // Off-duty days that are not certifiable are skipped; any other day is listed only if
            // the HOS list shows it uncertified.
            if (log.isOffDuty() && !DailyLogManager.DailyUtils.isDailyCertifiable(hosAlgorithm, log)) {
                addToUncertifiedList = false;
            }

            if (addToUncertifiedList && DailyLogManager.DailyUtils.isUncertified(hosAlgorithm.getHosList(), log)) {
                uncertifiedLogs.add(log);
            }
        }

        adapter.notifyDataSetChanged();

        // The getDialog() check skips dismissal while the dialog does not exist yet, such as
        // during onCreateDialog.
        if (uncertifiedLogs.isEmpty() && getDialog() != null) {
            dismiss();
        }
    }

    /**
     * A Handler built without arguments delivers changes on the looper of the thread that
     * constructs this dialog.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The one-argument onChange passes null, which never equals the URI, so that form does
            // not refresh.
            if (VtContract.DriverDaily2.CONTENT_URI.equals(uri)) {
                refreshLogs();
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }
    };

    private class LogRowHolder {
        TextView dateText;
        Button certifyButton;

        public LogRowHolder(View view) {
            dateText = (TextView) view.findViewById(R.id.tvUncertifiedLogDate);
            certifyButton = (Button) view.findViewById(R.id.btCertify);
        }
    }

    /**
     * Recycled rows keep their LogRowHolder in the view tag, so findViewById runs only when a row
     * is first inflated.
     */
    private class UncertifiedLogsAdapter extends GenericArrayAdapter<IDriverDaily> {

        private LayoutInflater inflater;

        UncertifiedLogsAdapter(Context context, List<IDriverDaily> logs) {
            super(context, 0, logs);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogRowHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.uncertified_logs_row, parent, false);
                holder = new LogRowHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LogRowHolder) convertView.getTag();
            }

            final IDriverDaily log = getItem(position);

            // Full weekday, short month name and two-digit day, followed by a trailing space.
            String dateFormat = "EEEE MMM dd ";

            final String dateStr = log.getLocalDate().toString(dateFormat);
            holder.dateText.setText(dateStr);
            // Rebound on every getView because a recycled row may now show a different log. If
            // certifying changes DriverDaily2, the observer refreshes the list.
            holder.certifyButton.setOnClickListener(v -> {
                certifyLogFragmentHelper.setEditDate(log.getLocalDate());
                certifyLogFragmentHelper.certifyLog();
            });

            return convertView;
        }
    }

    /**
     * onDismiss calls this with the fragment, logoutOnDismiss and accountsToLogout.
     */
    interface DismissListener {
        void onDismissed(DialogFragment fragment, boolean logoutOnDismiss, ArrayList<Account> accountsToLogout);
    }
}
