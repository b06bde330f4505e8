/*
 * Shows a retained dialog that asks for a Wi-Fi Direct pairing PIN of at least eight characters,
 * not counting leading and trailing spaces, and passes the typed PIN to a registered PinListener.
 * The field is prefilled from the stored asset whose MAC address matches the one given to
 * newInstance. newInstance puts the device name and MAC into the arguments. onCreate fetches the
 * asset provider that onCreateDialog then queries. The host must call setPinListener, because the
 * listener is kept only in a field and not in the arguments.
 */
package com.solnonia.vtlib.vbus.utils.wifidirect;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.provider.adapters.AssetProvider;

public class PinPairingDialog extends SessionDialogFragment {

    private PinListener listener;
    private EditText pinEditText;
    private AssetProvider assetProvider;

    public static PinPairingDialog newInstance(String deviceName, String macAddress) {

        PinPairingDialog dialog = new PinPairingDialog();

        // Retaining the instance keeps the listener field across configuration changes, and
        // onDestroyView checks this flag.
        dialog.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putString("ARG_DEVICE_NAME", deviceName);
        args.putString("ARG_MAC_ADDESS", macAddress);
        dialog.setArguments(args);

        return dialog;
    }

    public PinPairingDialog setPinListener(PinListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assetProvider = getApplicationComponent().getAssetProvider();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String DEVICE_NAME = getArguments().getString("ARG_DEVICE_NAME");
        final String MAC_ADDRESS = getArguments().getString("ARG_MAC_ADDESS");

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_pin_pairing_wifi_direct, null);
        pinEditText = (EditText) view.findViewById(R.id.pinDigitsET);

        // A missing asset or an empty stored PIN leaves the field blank for the user to fill in.
        IAsset asset = assetProvider.findByMacAddress(MAC_ADDRESS);
        if (asset != null && !TextUtils.isEmpty(asset.getPin())) {
            pinEditText.setText(asset.getPin());
        }

        final AlertDialog dialog =
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.invitation_to_connect))
                        .setView(view)
                        .setPositiveButton(R.string.accept, null)
                        .setNegativeButton(R.string.decline, null)
                        .create();

        // The button handlers are attached once the dialog shows, because only then do the buttons
        // exist. Replacing the positive button's click listener also stops the dialog from closing
        // by itself, so a short PIN keeps it open.
        dialog.setOnShowListener(dialogInterface -> {
            Button declineButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            Button acceptButton = dialog.getButton(Dialog.BUTTON_POSITIVE);

            acceptButton.setOnClickListener(view1 -> {
                String pin = pinEditText.getText().toString();
                // Only leading and trailing whitespace is left out of the count. For example, "
                // 1234567 " counts 7 and is rejected, while an accepted PIN reaches the listener
                // untrimmed.
                if (TextUtils.getTrimmedLength(pin) < 8) {
                    pinEditText.setError(getString(R.string.error_pin_char_count_limit));
                    pinEditText.requestFocus();
                } else {
                    if (PinPairingDialog.this.listener != null) {
                        PinPairingDialog.this.listener.onPinEntered(pin);
                    }
                    PinPairingDialog.this.dismiss();
                }
            });

            declineButton.setOnClickListener(view1 -> PinPairingDialog.this.dismiss());
        });

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message of a retained dialog keeps the view teardown of a
        // configuration change from also dismissing it.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();

    }

    public interface PinListener {
        void onPinEntered(String pin);
    }
}
