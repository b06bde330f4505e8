/*
 * Shows connection details for the bus device of a vehicle: the device label, its registration id,
 * the firmware version from the latest sticky VbusDataEvent and how long it has been connected.
 * The vehicle travels serialized in the arguments and is read in onCreate. The views are filled
 * once, in onCreateDialog. Cancel closes the dialog, Debug opens the debug activity, and
 * Disconnect asks for confirmation before stopping the vbus service and closing.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.format.TimeUtils;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ConfirmDialog.ConfirmListener;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.services.service_vbus.VbusServiceDebugActivity;
import com.solnonia.vtlib.util.ConnectionDurationCalculator;
import com.solnonia.vtlib.util.AssetRepository;

import org.greenrobot.eventbus.EventBus;

public class VbusDeviceInfoDialog extends SessionDialogFragment {

    private IAsset vehicle;
    private TextView deviceConnected;
    private TextView connectedDuration;
    private TextView firmwareVersion;
    private LinearLayout firmwareVersionLayout;
    private TextView vbusType;

    private ConnectionDurationCalculator durationFormatter;

    public VbusDeviceInfoDialog() {
    }

    /**
     * The vehicle is stored with putSerializable, so it is a serialized value read back in
     * onCreate.
     */
    public static VbusDeviceInfoDialog newInstance(IAsset pSelectedVehicle) {
        VbusDeviceInfoDialog dialog = new VbusDeviceInfoDialog();
        Bundle args = new Bundle();
        args.putSerializable("ARG_SELECTED_VEHICLE", pSelectedVehicle);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the vehicle and the view fields survive activity recreation.
        setRetainInstance(true);
        vehicle = (IAsset) getArguments().getSerializable("ARG_SELECTED_VEHICLE");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_connected_vbus_device_info_layout, null);
        connectedDuration = (TextView) contentView.findViewById(R.id.vbusConnectedDuration);
        deviceConnected = (TextView) contentView.findViewById(R.id.vbusDeviceConnected);
        firmwareVersionLayout = (LinearLayout) contentView.findViewById(R.id.vbusFirmwareVersionLL);
        firmwareVersion = (TextView) contentView.findViewById(R.id.vbusFirmwareVersionTv);
        vbusType = (TextView) contentView.findViewById(R.id.vbusTypeConnected);
        // Must be assigned before populateViews, which uses it for the duration.
        durationFormatter = getApplicationComponent().getConnectionDurationCalculator();

        populateViews();

        // Positive and neutral get null listeners here; onStart replaces their handlers so that
        // Disconnect does not close the dialog before it is confirmed.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppBaseTheme_Dialog_HosRecap);
        dialogBuilder
                .setTitle(getString(R.string.connection_details))
                .setView(contentView)
                .setPositiveButton(getString(R.string.cancel), null)
                .setNeutralButton(getString(R.string.disconnect), null);

        // This button keeps the builder's listener, so the dialog also auto-dismisses after
        // starting the debug activity.
        dialogBuilder.setNegativeButton(R.string.debug, (dialogInterface, i) -> {
            startActivity(new Intent(getAppContext(), VbusServiceDebugActivity.class));
        });

        return dialogBuilder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The buttons exist only after super.onStart has shown the dialog, which is why the
        // handlers are attached here rather than in onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((view) -> dismiss());

            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener((v) -> confirmDisconnect());
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private void populateViews() {
        EldDeviceType2 eldDevice = AssetRepository.Companion.getEldDevice(vehicle);
        EldDeviceType vbusType = eldDevice.getVbusDevice();
        // Reads the most recent sticky VbusDataEvent from the default bus rather than waiting for
        // a new one.
        VbusData vbusData = EventBus.getDefault()
                .getStickyEvent(VbusDataEvent.class)
                .getVbusData();

        this.vbusType.setText(eldDevice.getLabel());

        // The registration id is looked up from account properties by the vehicle's bus device
        // type.
        deviceConnected.setText(getAccountPropertyUtil().getRegistrationId(vbusType));

        firmwareVersion.setText(vbusData.getFirmwareVersion());
        // The whole firmware row is hidden when the version is null instead of showing an empty
        // value.
        firmwareVersionLayout.setVisibility(vbusData.getFirmwareVersion() == null ? View.GONE : View.VISIBLE);

        connectedDuration.setText(TimeUtils.instance.formatHoursMinutesSeconds(durationFormatter.getConnectionDuration(vehicle), true));
    }

    private void confirmDisconnect() {
        String dialogMessage = String.format(getString(R.string.confirm_disconnect_vbus_format), vehicle.getDescription());
        ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.disconnect), dialogMessage, null);
        dialog.setListener(new ConfirmListener() {

            @Override
            public void onPositiveClicked(DialogFragment pDialog) {
                // Stops the vbus service for the current session, then closes this info dialog as
                // well.
                getApplicationComponent().getVbusConnectionManager().stopVbusService(true, getUserSession());
                VbusDeviceInfoDialog.this.dismiss();
            }

            @Override
            public void onNegativeClicked(DialogFragment dialog) {
            }

            @Override
            public void onNeutralClicked(DialogFragment dialog) {
            }
        });

        // Shown through the same fragment manager, so it appears on top of this dialog while it is
        // still open.
        dialog.show(getFragmentManager(), "DisconnectConfirmationDialog");
    }
}
