/*
 * Shows Wi-Fi Direct peers in a single-choice list and binds the chosen one to a vehicle asset.
 * onCreateDialog builds the controller and the adapter over the shared devices list, and onStart
 * wires the dialog buttons. onResume subscribes to peer updates and runs discovery on the first
 * resume only, and onPause unsubscribes. A tap either reuses an existing connection or asks for
 * confirmation, then pairs by push button or PIN. applyConnection then writes the device into the
 * asset, saves it, starts the vehicle-bus connection and closes the dialog.
 */
package com.solnonia.vtlib.vbus.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.support.v7.widget.DialogTitle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.dialogs.device.VbusConnectionController;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.AppPreferencesActivity;
import com.solnonia.vtlib.preferences.VbusPreferenceFragment;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.vbus.utils.wifidirect.PinPairingDialog;
import com.solnonia.vtlib.vbus.utils.wifidirect.WifiDirectController;
import com.solnonia.vtlib.vbus.utils.wifidirect.WifiDirectDeviceAdapter;
import com.solnonia.vtlib.vbus.utils.wifidirect.WifiDirectListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WifiDirectDeviceDialog extends SessionDialogFragment implements ProgressDialogFragment.ButtonClickListener, WifiDirectListener {

    private static final String ARG_SELECTED_VEHICLE = "ARG_SELECTED_VEHICLE";

    private WifiDirectController wifiDirectManager;
    /**
     * Backs the adapter; onPeersChanged refills it in place so the adapter keeps the same list.
     */
    private List<WifiP2pDevice> devices = new ArrayList<>();
    /**
     * Set on tap and read later by the confirmation callback.
     */
    private WifiP2pDevice selectedDevice;
    private IAsset selectedVehicle;
    /**
     * Because the instance is retained, this flag survives rotation, so discovery isn't restarted
     * each time the view is rebuilt.
     */
    private boolean firstResume = true;
    private ArrayAdapter<WifiP2pDevice> deviceAdapter;
    private Button discoverButton;
    private ProgressBar progressBar;
    private AssetRepository assetRepository;
    private AppPreferences preferences;

    public WifiDirectDeviceDialog() {

    }

    public static WifiDirectDeviceDialog newInstance(IAsset selectedVehicle) {
        WifiDirectDeviceDialog fragment = new WifiDirectDeviceDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SELECTED_VEHICLE, selectedVehicle);
        fragment.setArguments(args);
        // Retaining the instance keeps the device list, selection and flags across configuration
        // changes; onDestroyView pairs with this.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The controller is disposed in applyConnection once a device is chosen.
        wifiDirectManager = new WifiDirectController(getAppContext(), null);
        deviceAdapter = new WifiDirectDeviceAdapter(getActivity(), devices, false);
        preferences = getApplicationComponent().getAppPreferences();
        assetRepository = getApplicationComponent().getAssetRepository();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_title, null);
        DialogTitle title = (DialogTitle) view.findViewById(R.id.dialogTitle);
        title.setText(getString(R.string.wifi_direct_devices));
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // The positive button is labelled cancel and closes the dialog by default; the negative
        // one gets its real handler in onStart.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), preferences.getThemeResId()))
            .setCustomTitle(view)
            .setPositiveButton(R.string.cancel, null)
            .setNegativeButton(R.string.discover_peers, null)
            .setSingleChoiceItems(deviceAdapter, -1, deviceClickListener);

        selectedVehicle = (IAsset) getArguments().getSerializable(ARG_SELECTED_VEHICLE);

        return builder.create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, so its buttons exist only after this call. Listeners set
        // directly on the buttons replace the builder's handling, so discovering doesn't dismiss
        // the dialog.
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            discoverButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            discoverButton.setOnClickListener(view -> startDiscovery());

            Button configButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            configButton.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), AppPreferencesActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(":android:show_fragment", VbusPreferenceFragment.class.getName());
                startActivity(intent);
                dismiss();
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the listener is added so that a pending confirmation is recreated against
        // this instance.
        reconfirmIfPending();

        if (wifiDirectManager != null) {
            wifiDirectManager.addListener(this);

            if (firstResume) {
                firstResume = false;
                startDiscovery();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (wifiDirectManager != null) {
            // Stops peer callbacks while paused so they don't touch views that may be gone.
            wifiDirectManager.removeListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message keeps the retained dialog from being dismissed when its
            // view is torn down on a configuration change.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private void reconfirmIfPending() {
        // A confirmation left from a previous instance is dismissed and shown afresh, so its
        // listener refers to this fragment and its selectedDevice.
        ConfirmDialog dialog = (ConfirmDialog) getFragmentManager().findFragmentByTag("ConfirmationToConnect");

        if (dialog != null) {
            dialog.dismiss();
            showConfirmation();
        }
    }

    private void showConfirmation() {
        // Confirming connects to selectedDevice as it stands when the button is pressed; the
        // negative and neutral buttons do nothing.
        ConfirmDialog dialog = ConfirmDialog.newInstance("Connect?", "Connect to WVA Device?", null);

        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onPositiveClicked(DialogFragment dialog) {
                connectToDevice(selectedDevice);
            }

            @Override
            public void onNegativeClicked(DialogFragment dialog) {

            }

            @Override
            public void onNeutralClicked(DialogFragment dialog) {

            }
        });

        dialog.show(getActivity().getFragmentManager(), "ConfirmationToConnect");
    }


    private void startDiscovery() {
        if (preferences.isDebugMode()) {
            Toast.makeText(getAppContext(), getString(R.string.discover_peers), Toast.LENGTH_SHORT).show();
        }

        // Progress shows and the discover button stays disabled until onPeersChanged reports
        // results and reverses both.
        progressBar.setVisibility(View.VISIBLE);
        discoverButton.setEnabled(false);
        wifiDirectManager.discoverPeers();
    }

    private DialogInterface.OnClickListener deviceClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which indexes devices, the same list the adapter shows.
            selectedDevice = devices.get(which);

            switch (selectedDevice.status) {
                case WifiP2pDevice.CONNECTED:
                    // An already connected peer skips pairing, and the vehicle's ELD serial is
                    // stored as its PIN.
                    applyConnection(selectedDevice, selectedVehicle.getEldSerial());
                    break;
                case WifiP2pDevice.INVITED:
                case WifiP2pDevice.AVAILABLE:
                    showConfirmation();
                    break;
                // Other states, such as failed or unavailable, leave the tap without effect.
                default:
                    break;
            }
        }
    };

    private void connectToDevice(WifiP2pDevice device) {
        // Peers without WPS push-button support need a PIN from the pairing dialog; the connection
        // proceeds only once the listener receives it.
        if (!device.wpsPbcSupported()) {
            final String deviceAddress = device.deviceAddress;

            PinPairingDialog pairingDialog = PinPairingDialog.newInstance(device.deviceName, deviceAddress);
            pairingDialog.setPinListener(pin -> {
                applyConnection(device, pin);
            });
            pairingDialog.show(getActivity().getFragmentManager(), "");
        } else {
            // Push-button pairing needs no PIN, so an empty one is stored.
            applyConnection(device, "");
        }
    }

    private void applyConnection(WifiP2pDevice device, String pin) {
        if (wifiDirectManager != null) {
            // Disposes the discovery controller before the connection controller is asked to
            // connect.
            wifiDirectManager.dispose();
        }
        // The stored mode is a resource string chosen by the same push-button test that decides
        // whether a PIN is asked for.
        String mode = device.wpsPbcSupported() ?
            getAppContext().getResources().getString(R.string.wifi_direct_push_button_mode) :
            getAppContext().getResources().getString(R.string.wifi_direct_pin_mode);

        // The setters chain by returning the asset; all four fields are written before saving, so
        // the saved asset and the one passed to connect agree.
        selectedVehicle
            .setDeviceName(device.deviceName)
            .setPairingMode(mode)
            .setDeviceAddress(device.deviceAddress)
            .setPin(pin);

        assetRepository.saveAsset(selectedVehicle);
        VbusConnectionController.getInstance().connectWithOdometerCheck(selectedVehicle, true);
        dismiss();
    }

    @Override
    public void onMyDeviceChanged(WifiP2pDevice device) {

    }

    @Override
    public void onPeersChanged(List<WifiP2pDevice> peers) {
        // Results end discovery: progress hides and discovery may be started again.
        progressBar.setVisibility(View.GONE);
        discoverButton.setEnabled(true);

        devices.clear();
        devices.addAll(peers);
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnected(InetAddress networkAddress) {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onFailure(WifiDirectController.WifiDirectError error, String reason, Throwable e) {

    }

    @Override
    public void onButtonClicked(DialogFragment dialog, int buttonId) {
        // Any button on the progress dialog cancels the pending connection request.
        wifiDirectManager.cancelConnectionRequest();
    }
}
