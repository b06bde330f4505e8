/*
 * Shows an alert dialog in which the user picks a paired Bluetooth device for a vehicle asset,
 * then stores that pick on the asset and starts a connection. onCreateDialog reads the asset,
 * checks Bluetooth, and either shows a message or builds a single-choice list fed by
 * refreshDeviceList. refreshDeviceList filters and sorts bonded devices into both the devices list
 * and the adapter, so list positions match. onStart wires the buttons, and the connect handler
 * calls saveSelectedDevice. A handler reposts scanRunnable every 15 seconds to refresh the list
 * until onDismiss removes it. deviceAddress is the shared selection that indexOfAddress uses to
 * find the checked row and to decide whether Connect is enabled.
 */
package com.solnonia.vtlib.vbus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;

import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.device.VbusConnectionController;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.DeviceFeatureUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.Duration;

/**
 * Dialog that lets the user pick one of the paired Bluetooth devices for the selected vehicle.
 * While Bluetooth is enabled, the list of paired devices is refreshed periodically.
 * If the device does not support Bluetooth, only a message with an OK button is shown.
 * If Bluetooth is disabled, the user is asked to enable it.
 */
public class BluetoothScanDialog extends SessionDialogFragment {
    /**
     * Delay between list refreshes; both the first post in onCreateDialog and every repost in
     * scanRunnable wait 15000 ms.
     */
    private static final Duration scanInterval = Duration.standardSeconds(15);

    /**
     * Conditions under which no list is shown; the state's message replaces the list and the
     * positive button acts as a plain OK.
     */
    private enum BluetoothState {
        BLUETOOTH_OFF("Turn on Bluetooth to see list of devices."),
        BLUETOOTH_NOT_SUPPORTED("Unfortunately, your tablet does not support Bluetooth.");

        String message;

        BluetoothState(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private ArrayAdapter<CharSequence> deviceAdapter;
    private Handler handler = new Handler();
    private List<BluetoothDevice> devices;
    private DismissListener dismissListener;
    private EldDeviceType2 busType;
    private AppPreferences preferences;
    private IAsset asset;
    private BluetoothState state;
    private String deviceAddress;
    private String deviceName;
    private Button connectButton;

    /**
     * Refreshes the list, keeping the selection, and then schedules itself again. It stops
     * rescheduling as soon as Bluetooth is missing or turned off, and polling does not resume on
     * its own after that.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            if (DeviceFeatureUtils.INSTANCE.hasBluetooth(getAppContext()) && BluetoothAdapter.getDefaultAdapter()
                    .isEnabled()) {
                refreshDeviceList(true);
                handler.postDelayed(scanRunnable, scanInterval.getMillis());
            }
        }
    };

    /**
     * Uses which as a direct index into devices, which holds because refreshDeviceList fills the
     * adapter from the same sorted list in the same order. Picking a row only records the address
     * and name and enables Connect; nothing is saved until Connect is pressed.
     */
    private DialogInterface.OnClickListener deviceClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            if (devices != null) {
                BluetoothDevice device = devices.get(which);
                deviceAddress = device.getAddress();
                deviceName = device.getName();
                connectButton.setEnabled(true);
            }
        }
    };

    /**
     * Interface used to communicate that dialog has been dismissed by the user.
     */
    public interface DismissListener {
        /**
         * Called whenever {@link BluetoothScanDialog} was dismissed by user.
         *
         * @param dialog {@link BluetoothScanDialog} dialog that was just dismissed by user.
         */
        void onDismissed(DialogFragment dialog);
    }

    /**
     * Creates new instance of {@link BluetoothScanDialog}.
     *
     * @return new instance of {@link BluetoothScanDialog}.
     */
    public static BluetoothScanDialog newInstance(IAsset asset) {
        // Retaining the instance keeps deviceAddress and deviceName across configuration changes,
        // so a pick made before a rotation is still selected when onCreateDialog runs again.
        BluetoothScanDialog dialog = new BluetoothScanDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARG_SELECTED_VEHICLE", asset);
        dialog.setArguments(bundle);
        dialog.setRetainInstance(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getApplicationComponent().getPreferences();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        asset = (IAsset) getArguments().getSerializable("ARG_SELECTED_VEHICLE");

        busType = AssetRepository.Companion.getEldDeviceType(asset);

        String title = String.format(getString(R.string.bluetooth_scan_dialog_title_format),
                busType.getLabel());

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), preferences.getThemeResId()))
                .setTitle(title);

        // A pick that survived recreation wins; otherwise the selection starts at the address
        // already stored on the asset.
        if (deviceAddress == null) deviceAddress = asset.getDeviceAddress();

        deviceAdapter = new ArrayAdapter<>(builder.getContext(), R.layout.select_dialog_singlechoice_appbase);
        // Starts empty so that, without a default adapter, the list stays empty and indexOfAddress
        // finds nothing.
        devices = Collections.emptyList();

        // A null state means Bluetooth is supported. If it was off, checkBluetoothState has
        // already asked the user to turn it on, the list is still built, and onActivityResult
        // fills it later.
        state = checkBluetoothState();
        if (state != null) {
            builder.setMessage(state.getMessage());
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        } else {
            // Selection is not applied here because the dialog and connectButton don't exist yet;
            // the initial checked row is passed to the builder below instead, with -1 meaning
            // none.
            refreshDeviceList(false);

            builder.setSingleChoiceItems(deviceAdapter,
                    indexOfAddress(deviceAddress),
                    deviceClickListener);

            // Null listeners here, with the real ones set in onStart, keep AlertDialog from
            // dismissing on every button press, so Pair can open settings while the dialog stays
            // up.
            builder.setPositiveButton(getResources().getString(R.string.vbus_connect_button), null)
                    .setNeutralButton(R.string.vbus_back_button, null)
                    .setNegativeButton(R.string.pair, null);

            handler.postDelayed(scanRunnable, scanInterval.getMillis());
        }

        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the enable-Bluetooth request from checkBluetoothState. If the user
        // declined, the dialog closes as if Back were pressed; any other result refreshes the list
        // and reapplies the selection.
        if (requestCode == 1 && resultCode != Activity.RESULT_OK) {
            if (dismissListener != null) dismissListener.onDismissed(this);
            dismiss();
            Toast.makeText(getActivity(), getResources().getString(R.string.bluetooth_not_enabled),
                    Toast.LENGTH_LONG).show();
        } else {
            refreshDeviceList(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Buttons exist only once the dialog is shown, which is why they are looked up here rather
        // than in onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            connectButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            Button pairButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            Button backButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);

            // In message mode the positive button is the OK button and stays enabled; in list mode
            // Connect is enabled only when the current address is among the listed devices.
            connectButton.setEnabled(state != null || indexOfAddress(deviceAddress) != -1);

            // Connect closes the dialog without notifying dismissListener, unlike Back.
            connectButton.setOnClickListener(view -> {
                if (state != null) dismiss();
                else {
                    saveSelectedDevice();
                    dismiss();
                }
            });

            pairButton.setOnClickListener(view -> {
                Intent bluetoothIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                // The settings screen is started from the application context, which requires a
                // new task.
                bluetoothIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getAppContext().startActivity(bluetoothIntent);
            });

            backButton.setOnClickListener(view -> {
                if (dismissListener != null) dismissListener.onDismissed(this);
                dismiss();
            });
        }
    }

    private void saveSelectedDevice() {
        // The asset is rewritten only for a non-empty pick that differs from its stored address.
        // For example, re-picking the stored device skips the save, but the connection below is
        // still requested.
        final boolean addressChanged = !TextUtils.isEmpty(deviceAddress) &&
                                       !TextUtils.equals(asset.getDeviceAddress(), deviceAddress);

        if (addressChanged) {
            asset.setDeviceAddress(deviceAddress).setDeviceName(deviceName);

            getApplicationComponent().getAssetRepository().saveAsset(asset);
        }

        VbusConnectionController.getInstance().connectWithOdometerCheck(asset, true);
    }

    /**
     * Sets listener that should be notified whenever this dialog is dismissed by user.
     *
     * @param listener listener that should be notified whenever this dialog is dismissed by user.
     */
    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops the periodic refresh; without this, the handler would keep reposting scanRunnable
        // after the dialog is gone while Bluetooth stays on.
        handler.removeCallbacks(scanRunnable);
    }

    /**
     * Called when the view previously created by {@link #onCreateView} has
     * been detached from the fragment.  The next time the fragment needs
     * to be displayed, a new view will be created.  This is called
     * after {@link #onStop()} and before {@link #onDestroy()}.  It is called
     * <em>regardless</em> of whether {@link #onCreateView} returned a
     * non-null view.  Internally it is called after the view's state has
     * been saved but before it has been removed from its parent.
     */
    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog's teardown along
        // with the view from reaching onDismiss, so the fragment is not treated as dismissed
        // during a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private BluetoothState checkBluetoothState() {
        BluetoothState state = null;
        // Only the not-supported case yields a state. A disabled adapter starts the enable request
        // and still returns null, and a missing default adapter also returns null.
        if (!DeviceFeatureUtils.INSTANCE.hasBluetooth(getAppContext()))
            state = BluetoothState.BLUETOOTH_NOT_SUPPORTED;
        else if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter()
                .isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
        return state;
    }

    /**
     * Rebuilds devices and the adapter together from the bonded devices, so adapter position i
     * always describes devices.get(i).
     */
    private void refreshDeviceList(boolean updateSelection) {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            devices = filterDevices(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
            // String.valueOf turns a null name into the text "null", which then sorts like any
            // other name.
            Collections.sort(devices, (a, b) -> String.valueOf(a.getName()).compareTo(String.valueOf(b.getName())));

            CharSequence[] items = new CharSequence[devices.size()];
            for (int i = 0; i < devices.size(); i++) {
                BluetoothDevice device = devices.get(i);
                // Each row reads as the name followed by the address in parentheses.
                items[i] = device.getName() + " (" + device.getAddress() + ")";
            }

            deviceAdapter.clear();
            deviceAdapter.addAll(items);
            deviceAdapter.notifyDataSetChanged();

            AlertDialog alert = (AlertDialog) getDialog();
            // With updateSelection, the checked row and Connect follow deviceAddress, so a
            // selected device that is no longer bonded leaves Connect disabled.
            if (alert != null && updateSelection) {
                alert.getListView().setItemChecked(indexOfAddress(deviceAddress), true);
                connectButton.setEnabled(indexOfAddress(deviceAddress) != -1);
            }
        }
    }

    private List<BluetoothDevice> filterDevices(Set<BluetoothDevice> allDevices) {
        List<BluetoothDevice> deviceList = new ArrayList<>(allDevices);

        // Only ATBS_INTERPRETER narrows the list, keeping names that start with BT or MGN and
        // dropping unnamed devices; every other bus type keeps all bonded devices.
        switch (busType.getVbusDevice()) {
            case ATBS_INTERPRETER:
                deviceList = (List<BluetoothDevice>) StreamSupport.stream(deviceList).filter((Predicate<BluetoothDevice>) device -> device.getName() != null &&
                        (device.getName().startsWith("BT") || device.getName().startsWith("MGN"))).collect(java8.util.stream.Collectors.toList());
                break;
            default:
                break;
        }
        return deviceList;
    }

    /**
     * Scans from the end, so if an address repeats, the last position wins. Returns -1 for a null
     * address or no match, and the comparison is exact and case-sensitive.
     */
    private int indexOfAddress(String address) {
        int index = -1;
        if (address != null && devices != null) {
            for (int i = devices.size() - 1; i >= 0; --i) {
                BluetoothDevice device = devices.get(i);
                if (device.getAddress().equals(address)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }
}
