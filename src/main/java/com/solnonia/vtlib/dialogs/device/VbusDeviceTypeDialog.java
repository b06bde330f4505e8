/*
 * Shows a single-choice list of vbus device types for an asset, sorted by label, with the asset's
 * current type checked and Geometris used when it has none. In debug mode every EldDeviceType2
 * value is listed; otherwise the list comes from the account property util. Next reports the
 * checked type through onDeviceTypeSelected, Back calls onNextClicked, and both then dismiss the
 * dialog.
 */
package com.solnonia.vtlib.dialogs.device;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.util.AssetRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VbusDeviceTypeDialog extends SessionDialogFragment implements DialogInterface.OnClickListener {

    @Nullable
    private DeviceTypeListener listener;
    /**
     * Kept across configuration changes because the fragment is retained, so the user's pick
     * survives a rotation.
     */
    private EldDeviceType2 selectedDeviceType;
    private AppPreferences preferences;

    @NonNull
    public static VbusDeviceTypeDialog newInstance(@NonNull IAsset selectedAsset) {
        VbusDeviceTypeDialog fragment = new VbusDeviceTypeDialog();
        Bundle args = new Bundle();
        args.putSerializable("ARG_SELECTED_VEHICLE", selectedAsset);
        fragment.setArguments(args);
        // The fragment is not cancelable, so the user has to leave through Next or Back.
        fragment.setCancelable(false);
        fragment.setRetainInstance(true);

        return fragment;
    }

    public void setListener(@Nullable DeviceTypeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getApplicationComponent().getPreferencesStore();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        IAsset asset = (IAsset) (getArguments().getSerializable("ARG_SELECTED_VEHICLE"));
        // Only on first creation; a recreated dialog keeps the retained selection instead of
        // resetting it from the asset.
        if(savedInstanceState == null){
            selectedDeviceType = AssetRepository.Companion.getVbusDevice(asset);
        }

        // Fall back to Geometris when the asset has no device type yet
        if (selectedDeviceType == null || selectedDeviceType == EldDeviceType2.NONE) {
            selectedDeviceType = EldDeviceType2.Geometris;
        }
        List<EldDeviceType2> eldDevices;
        if (preferences.isDebugMode()) {
            // values() returns a new array on each call, so sorting this fixed-size list in place
            // does not change the enum.
            eldDevices = Arrays.asList(EldDeviceType2.values());
        } else {
            eldDevices = getAccountPropertyUtil().getTripDao();
        }

        final List<String> allowedDeviceTypeLabels = new ArrayList<>();
        final List<String> allowedDeviceTypeNames = new ArrayList<>();

        // The list is sorted in place before the label and name lists are built, so both share its
        // order and a clicked index maps straight back to a type.
        Collections.sort(eldDevices, (dt, t1) -> dt.getLabel().compareTo(t1.getLabel()));

        for (EldDeviceType2 vbusDeviceType : eldDevices) {
            allowedDeviceTypeLabels.add(vbusDeviceType.getLabel());
            allowedDeviceTypeNames.add(vbusDeviceType.name());
        }

        // When the preselected type is not in the allowed list, the first allowed type is checked.
        int i = allowedDeviceTypeNames.indexOf(selectedDeviceType.name());
        // With an empty list, i stays -1, so no item is checked; a Next click then reports the
        // fallback or preselected type.
        if (i < 0 && !eldDevices.isEmpty()) {
            i = 0;
            selectedDeviceType = eldDevices.get(0);
        }
        builder.setTitle(getString(R.string.supported_vbus_devices)).setSingleChoiceItems(allowedDeviceTypeLabels.toArray(new String[allowedDeviceTypeLabels.size()]), i, (dialog, which) -> {
            // which is an index into the sorted list, and it is turned back into the enum through
            // the matching name.
            selectedDeviceType = EldDeviceType2.valueOf(allowedDeviceTypeNames.get(which));
        }).setPositiveButton(getString(R.string.next), this);

        builder.setNeutralButton(getString(R.string.back), this).setCancelable(true);
        return builder.create();

    }

    @Override
    public void onClick(@Nullable DialogInterface dialog, int which) {
        // Other button codes skip the listener but still dismiss.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                if (listener != null) {
                    listener.onNextClicked(this);
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) {
                    listener.onDeviceTypeSelected(this, selectedDeviceType);
                }
                break;
        }
        dismiss();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps a retained fragment's dialog from being dismissed
        // when its view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Package-private, so only classes in this package can implement it, as
     * VbusConnectionController does.
     */
    interface DeviceTypeListener {
        void onDeviceTypeSelected(DialogFragment dialog, @NonNull EldDeviceType2 deviceType);

        void onNextClicked(DialogFragment dialog);
    }
}
