/*
 * Scans for Wi-Fi access points whose SSID starts with a given prefix and lets the user bind one
 * to a vehicle asset. onCreate reads the arguments and builds the adapter over the shared
 * scanResults list, and onCreateDialog turns Wi-Fi on if needed and builds the view. onResume
 * registers the scan receiver and starts a scan, and onPause unregisters it. The receiver refills
 * the list, strongest signal first. A tap stores the SSID, saves the asset and starts the
 * connection, while the neutral button hands control to the listener.
 */
package com.solnonia.vtlib.vbus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.DialogTitle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.device.VbusConnectionController;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.AssetRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WifiScanDialog extends SessionDialogFragment {
    private static final String TAG = WifiScanDialog.class.getSimpleName();
    private static final String ARG_SELECTED_VEHICLE = "ARG_SELECTED_VEHICLE";
    private static final String ARG_DIALOG_TITLE = "ARG_DIALOG_TITLE";
    private static final String ARG_WIFI_PARTIAL_NAME = "ARG_WIFI_PARTIAL_NAME";

    private ProgressBar progressBar;
    private Button scanButton;
    /**
     * Shared by the receiver, which refills it, and the adapter, which draws from it; a list index
     * is a row position.
     */
    private List<ScanResult> scanResults = new ArrayList<>();
    private ScanResultAdapter adapter;
    private WifiManager wifiManager;
    private IAsset selectedVehicle;
    private AppPreferences preferences;
    private AssetRepository assetRepository;
    private String dialogTitle;
    private String wifiPartialName;
    /**
     * Keeps enableWifi from asking again while a request is outstanding.
     */
    private boolean wifiEnableRequested;
    /**
     * Optional; without one the neutral button only dismisses.
     */
    private ScanDialogListener listener;

    public static WifiScanDialog newInstance(IAsset selectedVehicle, String dialogTitle, String wifiPartialName) {
        WifiScanDialog fragment = new WifiScanDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SELECTED_VEHICLE, selectedVehicle);
        args.putString(ARG_DIALOG_TITLE, dialogTitle);
        args.putString(ARG_WIFI_PARTIAL_NAME, wifiPartialName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the fields set below survive configuration changes; only the dialog views
        // are rebuilt in onCreateDialog.
        setRetainInstance(true);

        preferences = getApplicationComponent().getAppPreferences();
        assetRepository = getApplicationComponent().getAssetRepository();

        adapter = new ScanResultAdapter(getAppContext(), scanResults);
        // Taken from the application context so the service isn't bound to the activity.
        wifiManager = (WifiManager) getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Bundle args = getArguments();
        selectedVehicle = (IAsset) args.getSerializable(ARG_SELECTED_VEHICLE);
        wifiPartialName = args.getString(ARG_WIFI_PARTIAL_NAME);
        dialogTitle = args.getString(ARG_DIALOG_TITLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requested before the view is built, and at most once until onActivityResult clears the
        // flag.
        enableWifi();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_vbus_device_scan, null);
        ListView scanListView = (ListView) v.findViewById(R.id.scanListView);
        scanListView.setAdapter(adapter);
        scanListView.setOnItemClickListener(itemClickListener);

        View view = inflater.inflate(R.layout.dialog_custom_title, null);
        DialogTitle title = (DialogTitle) view.findViewById(R.id.dialogTitle);
        title.setText(dialogTitle);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Positive closes by default; the neutral and negative buttons get their handlers in
        // onStart.
        return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), preferences.getThemeResId()))
            .setCustomTitle(view)
            .setView(v)
            .setPositiveButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.vbus_back_button, null)
            .setNegativeButton(R.string.vbus_configure_scan_devices, null)
            .create();
    }

    @Override
    public void onStart() {
        // Buttons exist only once super.onStart has shown the dialog; handlers set directly on
        // them replace the builder's, so scanning keeps the dialog open.
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            scanButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            scanButton.setOnClickListener(v -> startScan());

            Button configButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            configButton.setOnClickListener(v -> {
                if (listener != null) {
                    // The listener receives this dialog before it is dismissed.
                    listener.onConfigureRequested(this);
                }
                dismiss();
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground registers the receiver and scans again; onPause undoes the
        // registration.
        startScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScan();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message stops the retained dialog from being dismissed when its
            // view is torn down on rotation.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void setListener(ScanDialogListener scanDialogListener) {
        listener = scanDialogListener;
    }

    private void enableWifi() {
        if (!wifiEnableRequested && !wifiManager.isWifiEnabled()) {
            wifiEnableRequested = true;
            wifiManager.setWifiEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result clears the flag so a later dialog build may ask again.
        wifiEnableRequested = false;

        if (requestCode == 1 && resultCode != Activity.RESULT_OK) {
            scanButton.setEnabled(false);
            Toast.makeText(getActivity(), getString(R.string.error_wifi_not_enabled), Toast.LENGTH_LONG).show();
        }
    }

    private void startScan() {
        showProgress();
        // Registered on the application context to match the unregister in stopScan, which must
        // use the same context.
        getAppContext().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    private void stopScan() {
        hideProgress();
        getAppContext().unregisterReceiver(scanReceiver);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        // Stays disabled until the receiver or stopScan calls hideProgress.
        scanButton.setEnabled(false);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        scanButton.setEnabled(true);
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Results replace the list contents; an SSID is kept only when it begins with
            // wifiPartialName, matched case-sensitively.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                scanResults.clear();
                List<ScanResult> results = wifiManager.getScanResults();
                for (ScanResult scanResult : results) {
                    if (scanResult.SSID.startsWith(wifiPartialName)) {
                        scanResults.add(scanResult);
                    }
                }
                // Strongest signal first
                Collections.sort(scanResults, (lhs, rhs) -> rhs.level - lhs.level);

                // Levels are negative dBm, so the sort puts -40 before -70; the adapter then
                // redraws from the same list.
                adapter.notifyDataSetChanged();
                hideProgress();
            }
        }
    };

    /**
     * The SSID is written into the asset's ELD Wi-Fi SSID, the network the Lytx connection joins,
     * and the asset is saved before the connection is started.
     */
    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        // position indexes the sorted scanResults, so the SSID stored is that of the row tapped.
        ScanResult scanResult = (ScanResult) adapter.getItem(position);

        // Update the asset with the newly selected wifi device
        selectedVehicle.setField(com.solnonia.vtlib.model.impl.EldConfigParam.Companion.getWifiSsid(), scanResult.SSID);
        assetRepository.saveAsset(selectedVehicle);
        VbusConnectionController.getInstance().connectWithOdometerCheck(selectedVehicle, true);
        dismiss();
    };

    /**
     * Holds the list it is given by reference, so changes made by the receiver show after
     * notifyDataSetChanged.
     */
    private class ScanResultAdapter extends BaseAdapter {
        private List<ScanResult> results;
        private LayoutInflater inflater = null;

        ScanResultAdapter(Context context, List<ScanResult> list) {
            results = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id is not stable across rescans.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            if (v == null) {
                // Rows are inflated only when no recycled view is offered; recycled ones are
                // filled again below.
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_vbus_lytxsv4_device_scan, null);
            }

            TextView signalStrength = (TextView) v.findViewById(R.id.signalStrengthTv);
            TextView name = (TextView) v.findViewById(R.id.nameTv);
            TextView rowNumTv = (TextView) v.findViewById(R.id.rowNumberTv);

            // Row numbers follow signal order, with 1 being the strongest.
            rowNumTv.setText(String.valueOf(position + 1));

            ScanResult scanResult = results.get(position);

            name.setText(scanResult.SSID);
            // Locale.US keeps the number format independent of the device locale.
            signalStrength.setText(String.format(Locale.US, getString(R.string.signal_strength_format), scanResult.level));

            return v;
        }
    }

    /**
     * Called by the neutral button just before the dialog closes.
     */
    public interface ScanDialogListener {
        void onConfigureRequested(DialogFragment dialog);
    }
}
