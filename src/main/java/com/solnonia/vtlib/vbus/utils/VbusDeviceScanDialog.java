/*
 * Retained dialog fragment that scans for Bluetooth LE devices suited to a vehicle's ELD device
 * type and binds the chosen one to that vehicle. onCreate reads the vehicle, resolves its device
 * type and registers a Bluetooth state receiver; onCreateDialog builds the list and title; onStart
 * wires the scan and back buttons; onResume starts a scan and onPause stops it. Scan results are
 * posted to a Handler, filtered by advertised service UUIDs and name rules, de-duplicated by
 * address, and sorted into a list that the adapter reads directly. Tapping a row stops scanning,
 * saves the device address and name on the vehicle, starts a connection and dismisses the dialog.
 */
package com.solnonia.vtlib.vbus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DialogTitle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pt.sdk.Uart;
import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.device.VbusConnectionController;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.DeviceFeatureUtils;
import com.solnonia.vtlib.vbus.ble.BleConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@SuppressWarnings({"ConstantConditions", "NullableProblems", "WeakerAccess"})
public class VbusDeviceScanDialog extends SessionDialogFragment {

    private static final String TAG = VbusDeviceScanDialog.class.getSimpleName();
    // A running scan is stopped by stopScanTask after this delay unless stopScan runs first.
    private static final org.joda.time.Duration SCAN_DURATION = org.joda.time.Duration.standardSeconds(10);

    private BluetoothAdapter bluetoothAdapter;
    // The same list instance is handed to DeviceAdapter, so it is changed in place and followed by
    // notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
    private List<ScannedDevice> devices = new ArrayList<>();
    // Addresses of devices already added to the list; an address is recorded only when the device
    // is accepted, so a rejected device is checked again on its next advertisement.
    private HashSet<String> seenAddresses = new HashSet<>();
    private DeviceAdapter deviceAdapter;
    // Created without a looper argument, so it runs work on the thread that builds the fragment;
    // scan results and the timed stop both go through it.
    private Handler handler = new Handler();
    private Button scanButton;
    private AppPreferences preferences;
    private ProgressBar progressBar;
    private IAsset vehicle;
    private EldDeviceType2 vbusType;
    private RadioGroup sortGroup;
    private DismissListener listener;
    // Set while the enable-Bluetooth prompt is open so a recreated dialog does not launch it
    // again; cleared in onActivityResult.
    private boolean enableRequested;
    private AssetRepository vehicleManager;

    // The vehicle travels in the arguments bundle so it is still available if the fragment is
    // recreated.
    public static VbusDeviceScanDialog newInstance(IAsset vehicle) {
        VbusDeviceScanDialog dlg = new VbusDeviceScanDialog();
        Bundle args = new Bundle();
        args.putSerializable("ARG_SELECTED_VEHICLE", vehicle);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, with its device list and scan state, survives configuration changes;
        // onDestroyView adjusts the dialog to match.
        setRetainInstance(true);

        vehicle = (IAsset) getArguments().getSerializable("ARG_SELECTED_VEHICLE");
        // Without a vehicle the type is NONE, which matches no vendor case in requiredServiceUuids
        // or the scan callback, so devices are accepted without filtering.
        vbusType = vehicle == null ? EldDeviceType2.NONE : AssetRepository.Companion.getDeviceType(vehicle);
        deviceAdapter = new DeviceAdapter(getAppContext(), devices);
        vehicleManager = getApplicationComponent().getAssetRepository();
        preferences = getApplicationComponent().getAppPreferences();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the application context and unregistered in onDestroy; the two calls must
        // stay paired.
        getAppContext().registerReceiver(stateReceiver, filter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (!enableRequested) {
            // Asks the user to turn Bluetooth on before the view is built if it is off or absent.
            requestBluetoothEnable();
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_vbus_device_scan, null);

        ListView lv = v.findViewById(R.id.scanListView);
        lv.setAdapter(deviceAdapter);
        lv.setOnItemClickListener(itemClickListener);

        View customTitle = inflater.inflate(R.layout.dialog_custom_title, null);
        DialogTitle dialogTitle = customTitle.findViewById(R.id.dialogTitle);
        dialogTitle.setText(String.format(getAppContext().getString(R.string.ble_scan_dialog_title_format), vbusType.getLabel()));

        progressBar = customTitle.findViewById(R.id.progressBar);

        sortGroup = v.findViewById(R.id.bleSortingOptions);
        sortGroup.setVisibility(View.VISIBLE);
        // Re-sorts the current results whenever the user picks another sorting option.
        sortGroup.setOnCheckedChangeListener((radioGroup, i) -> sortDevices(i));

        // All three buttons get null listeners; onStart replaces the neutral and negative ones so
        // they do not close the dialog, while the positive one keeps the default close-on-click.
        return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), preferences.getThemeResId()))
            .setCustomTitle(customTitle)
            .setView(v)
            .setPositiveButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.vbus_back_button, null)
            .setNegativeButton(R.string.vbus_configure_scan_devices, null)
            .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart runs before onResume, so scanButton is already set when startScan calls
        // showProgress.
        startScan();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // The negative button restarts a scan; showProgress and hideProgress enable and
            // disable it while scanning.
            scanButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            scanButton.setOnClickListener(v -> startScan());

            Button backButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            backButton.setOnClickListener(v -> {
                // The listener is told only when the back button closes the dialog, not on cancel
                // or on device selection.
                if (listener != null) {
                    listener.onDismiss(VbusDeviceScanDialog.this);
                }
                dismiss();
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        enableRequested = false;

        // Request code 1 is the one requestBluetoothEnable uses; any result other than RESULT_OK
        // leaves scanning disabled until the state receiver sees Bluetooth turn on.
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                scanButton.setEnabled(false);
                Toast.makeText(
                    getAppContext(),
                    getAppContext().getString(R.string.bluetooth_not_enabled),
                    Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the radio scan and cancels the pending timed stop while the dialog is not in
        // front.
        stopScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getAppContext().unregisterReceiver(stateReceiver);
    }

    @Override
    public void onDestroyView() {
        // For a retained instance the dismiss message is cleared so that tearing down the view
        // during recreation does not dismiss the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    // Sets the callback that the back button notifies before it dismisses the dialog.
    public void injectComponent(DismissListener listener) {
        this.listener = listener;
    }

    private void requestBluetoothEnable() {
        // A null adapter means no Bluetooth hardware; that case and the disabled case both launch
        // the system enable prompt.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            enableRequested = true;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    private void clearScanResults() {
        devices.clear();
        seenAddresses.clear();
        deviceAdapter.notifyDataSetChanged();
    }

    private void startScan() {
        // The list is emptied first, so even a scan that cannot start leaves no stale results.
        clearScanResults();

        // Without LE support only a toast is shown; if the adapter is missing or off, nothing is
        // started and the progress bar stays hidden.
        if (!DeviceFeatureUtils.INSTANCE.hasBluetoothLe(getAppContext())) {
            Toast.makeText(
                getAppContext(),
                getAppContext().getString(R.string.error_bluetooth_not_supported) + " LE",
                Toast.LENGTH_LONG
            ).show();

        } else if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // The timed stop is posted before the scan starts, so every started scan ends after
            // SCAN_DURATION even with no results.
            handler.postDelayed(stopScanTask, SCAN_DURATION.getMillis());
            // No UUID filter is passed to the scan; filtering happens in leScanCallback by parsing
            // each advertisement.
            bluetoothAdapter.startLeScan(leScanCallback);

            showProgress();
        }
    }

    private void stopScan() {
        // Removing the pending stop keeps an earlier timer from ending a later scan.
        handler.removeCallbacks(stopScanTask);
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        hideProgress();
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        scanButton.setEnabled(false);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        scanButton.setEnabled(true);
    }

    // Picks the service UUIDs a device must advertise for the vehicle's device type; an empty
    // array turns the UUID check off.
    private UUID[] requiredServiceUuids() {
        switch (vbusType.getVbusDevice()) {
            case ATLAS:
            case PACIFIC_TRACK:
            case MGNOBDBA:
                return new UUID[]{Uart.RX_SERVICE_UUID};
            case GEOMETRIS:
                return new UUID[]{BleConstants.Services.OBD_SERVICE.getUuid()};
            default:
                return new UUID[0];
        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Filtering and list changes are posted to the handler so that devices, seenAddresses
            // and the adapter are only touched on its thread.
            handler.post(() -> {
                boolean matchRequiredUuids = true;
                UUID[] serviceUuids = requiredServiceUuids();
                // A device passes the UUID check if it advertises at least one of the required
                // UUIDs.
                if (serviceUuids.length != 0) {
                    boolean matchedUuid = false;
                    List<UUID> eldUuids = parseServiceUuids(scanRecord);
                    for (UUID serviceUuid : serviceUuids) {
                        if (eldUuids.contains(serviceUuid)) {
                            matchedUuid = true;
                            break;
                        }
                    }
                    matchRequiredUuids = matchedUuid;
                }

                // Devices without a matching UUID, or whose address is already listed, are
                // ignored.
                if (matchRequiredUuids && !seenAddresses.contains(device.getAddress())) {
                    ScannedDevice scannedDevice = new ScannedDevice(device.getName(), device.getAddress(), rssi);
                    EldDeviceType eldDeviceType = vbusType.getVbusDevice();

                    // Some device types add a name rule on top of the UUID check; a null name
                    // fails every name rule.
                    if (eldDeviceType == EldDeviceType.ASTUS) {
                        seenAddresses.add(device.getAddress());
                        devices.add(scannedDevice);
                        sortDevices(sortGroup.getCheckedRadioButtonId());

                    } else if (eldDeviceType == EldDeviceType.VALDELIN_LMU_4230BLE) {
                        if (device.getName() != null && (device.getName().startsWith("ValdeLin") || device.getName().startsWith("LMU"))) {
                            seenAddresses.add(device.getAddress());
                            devices.add(scannedDevice);
                            sortDevices(sortGroup.getCheckedRadioButtonId());
                        }
                    } else if (eldDeviceType == EldDeviceType.IOSIX) {
                        if (device.getName() != null && device.getName().contains("IOSiX")) {
                            seenAddresses.add(device.getAddress());
                            devices.add(scannedDevice);
                            sortDevices(sortGroup.getCheckedRadioButtonId());
                        }
                    } else if (eldDeviceType == EldDeviceType.XIRGO) {
                        if (device.getName() != null && device.getName().startsWith("HarpBT")) {
                            seenAddresses.add(device.getAddress());
                            devices.add(scannedDevice);
                            sortDevices(sortGroup.getCheckedRadioButtonId());
                        }
                    } else {
                        seenAddresses.add(device.getAddress());
                        devices.add(scannedDevice);
                        sortDevices(sortGroup.getCheckedRadioButtonId());
                    }

                }
            });
        }
    };

    // Sorts the shared list in place: by name ignoring case with null names first, or by RSSI
    // strongest first, so -40 comes before -70; any id other than sortByName, including -1 when no
    // option is checked, gives RSSI order.
    private void sortDevices(int sortOptionId) {
        //SORT DEVICE FUNCTION
        if (sortOptionId == R.id.sortByName) {
            Collections.sort(
                devices,
                java8.util.Comparators.comparing(ScannedDevice::getName, java8.util.Comparators.nullsFirst(String::compareToIgnoreCase))
            );
        } else {
            Collections.sort(
                devices,
                Collections.reverseOrder(
                    java8.util.Comparators.comparing(ScannedDevice::getRssi)
                )
            );
        }
        deviceAdapter.notifyDataSetChanged();
    }

    // Walks the advertisement data as a series of structures, each a length byte counting the type
    // byte plus payload, then the type, then the payload, and collects 16-bit and 128-bit service
    // UUIDs.
    private List<UUID> parseServiceUuids(byte[] scanRecord) {
        List<UUID> serviceUuids = new ArrayList<>();
        int index = 0;
        // Stops when fewer than three bytes remain, the minimum for a length, a type and one
        // payload byte.
        while (index < scanRecord.length - 2) {
            int length = scanRecord[index++] & 0xFF;
            // A zero length ends the advertisement data
            if (length == 0) {
                break;
            }
            int type = scanRecord[index++];
            // Types 0x02 and 0x03 are the incomplete and complete 16-bit UUID lists; 0x06 and 0x07
            // are the 128-bit lists.
            switch (type) {
                case 0x02:
                case 0x03:
                    while (length > 1 && index + 1 < scanRecord.length) {
                        byte b1 = scanRecord[index++];
                        byte b2 = scanRecord[index++];
                        // Each 16-bit UUID is little-endian and expanded with the Bluetooth base
                        // UUID, so the bytes 0x0D 0x18 give 0x180D and then
                        // 0000180d-0000-1000-8000-00805f9b34fb.
                        serviceUuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", ((b2 & 0xFF) << 8) + (b1 & 0xFF))));
                        length -= 2;
                    }
                    break;
                case 0x06:
                case 0x07:
                    while (length >= 16) {
                        try {
                            // A 128-bit UUID is stored little-endian, so the first eight bytes
                            // read are the least significant half; index++ here plus 15 in finally
                            // moves past all 16 bytes.
                            ByteBuffer buffer = ByteBuffer.wrap(scanRecord, index++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long lsb = buffer.getLong();
                            long msb = buffer.getLong();
                            serviceUuids.add(new UUID(msb, lsb));
                        } catch (IndexOutOfBoundsException e) {
                            // Defend against malformed advertisement packet
                            Log.e(TAG, e.toString());
                        } finally {
                            // Runs even when the read fails, so a short packet still advances
                            // index and length and the loop ends.
                            index += 15;
                            length -= 16;
                        }
                    }
                    break;
                default:
                    // The type byte is already consumed and counts toward length, so only length -
                    // 1 payload bytes are skipped.
                    index += length - 1;
                    break;
            }
        }
        return serviceUuids;
    }

    // Posted by startScan and removed by stopScan, so at most one timed stop is pending at a time.
    private Runnable stopScanTask = () -> stopScan();

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int bState = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR
                );
                // When Bluetooth turns off, the scan is stopped, the list is emptied and scanning
                // is disabled until it turns back on.
                if (bState == BluetoothAdapter.STATE_OFF) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.bluetooth_disabled),
                        Toast.LENGTH_LONG
                    ).show();
                    stopScan();
                    clearScanResults();
                    scanButton.setEnabled(false);
                } else if (bState == BluetoothAdapter.STATE_ON) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.bluetooth_enabled),
                        Toast.LENGTH_LONG
                    ).show();
                    scanButton.setEnabled(true);
                    // The adapter reference is fetched again so that startScan uses the current
                    // one.
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
            }
        }
    };

    // Reads the dialog's devices list directly, so each row reflects the current sort order.
    private class DeviceAdapter extends BaseAdapter {
        private List<ScannedDevice> devices;
        private LayoutInflater inflater = null;

        DeviceAdapter(Context context, List<ScannedDevice> devices) {
            this.devices = devices;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(
            final int position,
            View convertView,
            ViewGroup parent) {

            // A recycled row view is reused and only its contents are rewritten below.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_row_vbus_ble_device_scan,
                    parent,
                    false);
            }

            TextView addressTv = convertView.findViewById(R.id.addressTv);
            TextView nameTv = convertView.findViewById(R.id.nameTv);
            TextView indexTv = convertView.findViewById(R.id.rowNumberTv);
            ImageView imageBar = convertView.findViewById(R.id.strengthLevel);
            imageBar.setVisibility(View.VISIBLE);

            // Row numbers start at 1 for display.
            indexTv.setText(String.valueOf(position + 1));

            final ScannedDevice device = devices.get(position);
            // Maps the RSSI into five levels, 0 to 4, which getSignalIcon turns into a bar icon.
            int iconLevel = WifiManager.calculateSignalLevel(
                device.getRssi(),
                5
            );

            addressTv.setText(device.getAddress());
            nameTv.setText(device.getName());
            imageBar.setImageResource(getSignalIcon(iconLevel));

            return convertView;
        }
    }

    // Holds the name, address and RSSI of one scan result; the name may be null, which the name
    // sort handles.
    private static class ScannedDevice {
        private final String name;
        private final String address;
        private final int rssi;

        ScannedDevice(String name, String address, int rssi) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public int getRssi() {
            return rssi;
        }
    }

    // Levels 1 to 4 get matching bar icons; level 0 or any other value gets the empty-bar icon.
    private int getSignalIcon(int level) {
        int icon;
        switch (level) {
            case 1:
                icon = R.drawable.ic_signal_bar_1;
                break;
            case 2:
                icon = R.drawable.ic_signal_bar_2;
                break;
            case 3:
                icon = R.drawable.ic_signal_bar_3;
                break;
            case 4:
                icon = R.drawable.ic_signal_bar_4;
                break;
            default:
                icon = R.drawable.ic_signal_bar_0;
                break;
        }
        return icon;
    }

    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        // Scanning is stopped before the dialog is dismissed so no further results arrive.
        stopScan();

        ScannedDevice device = (ScannedDevice) deviceAdapter.getItem(position);
        vehicle.setDeviceAddress(device.getAddress()).setDeviceName(device.getName());
        // The asset is saved with the chosen address and name before the connection is started.
        vehicleManager.saveAsset(vehicle);
        VbusConnectionController.getInstance().connectWithOdometerCheck(vehicle, true);
        VbusDeviceScanDialog.this.dismiss();
    };

    // Callback that the back button notifies just before dismissing the dialog.
    public interface DismissListener {
        void onDismiss(DialogFragment dialog);
    }
}
