/*
 * Walks the user through connecting a vehicle asset to a vbus device, one dialog at a time: a
 * connect prompt, a device type picker, then a scanner or setup dialog chosen by device type, an
 * optional odometer prompt, and finally starting the vbus service through the session helper. Each
 * dialog's listener calls back into another method here, so Back and dismiss paths loop back to
 * selectDeviceType and success paths end in connectWithOdometerCheck. State lives in one lazily
 * created shared instance. setFragmentManager must be called before any dialog is shown, and
 * setAsset before showConfirmConnectDialog.
 */
package com.solnonia.vtlib.dialogs.device;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.zxing.integration.android.IntentResult;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.vbus.utils.BluetoothScanDialog;
import com.solnonia.vtlib.vbus.utils.wifidirect.PairingMode;
import com.solnonia.vtlib.vbus.utils.VbusDeviceScanDialog;
import com.solnonia.vtlib.vbus.utils.WifiDirectDeviceDialog;
import com.solnonia.vtlib.vbus.utils.WifiScanDialog;

public class VbusConnectionController {
    @Nullable
    private static VbusConnectionController instance = null;

    @NonNull
    private final DeviceSessionHelper connectionStateManager;
    @NonNull
    private final AssetRepository deviceRepository;
    @NonNull
    private final IUserSession userSession;
    @Nullable
    private FragmentManager fragmentManager;
    @Nullable
    private IAsset asset;

    private VbusConnectionController() {
        // Dependencies come from the application component, so VtApplication.instance must be set
        // up before the first getInstance call.
        AppComponent appComponent = VtApplication.instance.getAppComponent();
        connectionStateManager = appComponent.getDateUtil();
        deviceRepository = appComponent.getEventBus();
        userSession = appComponent.getAppConfig().getUserSession();
    }

    @NonNull
    public static VbusConnectionController getInstance() {
        if (instance == null) {
            instance = new VbusConnectionController();
        }

        return instance;
    }

    @NonNull
    public VbusConnectionController setFragmentManager(@Nullable FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    @NonNull
    public VbusConnectionController setAsset(@Nullable IAsset asset) {
        this.asset = asset;
        return this;
    }

    /**
     * Connect goes to connectDevice with the success dialog turned on, manual connection opens the
     * type picker, and cancel does nothing.
     */
    public void showConfirmConnectDialog(@NonNull final Context context) {
        ConnectVehicleDialogFragment fragment = ConnectVehicleDialogFragment.newInstance
                (asset);
        fragment.setListener(new ConnectVehicleDialogFragment.ConnectVehicleListener() {
            @Override
            public void onConnect(DialogFragment dialog) {
                connectDevice(context, asset, true);
            }

            @Override
            public void onCancel(DialogFragment dialog) {

            }

            @Override
            public void onManualConnection(DialogFragment dialog) {
                selectDeviceType(context, asset);
            }
        });
        fragment.show(fragmentManager, "VbusConfirmConnectDialog");
    }


    /**
     * Decides whether a device type still has to be chosen: an empty stored name or the name of
     * NONE (e.g. "NONE") opens a prompt whose positive button leads to the type picker, while any
     * other name goes straight to the odometer check and connection.
     */
    public void connectDevice(@NonNull Context context, @NonNull IAsset asset, boolean showSuccessDialog) {
        String deviceTypeName = asset.getVbusDeviceName();
        if (TextUtils.isEmpty(deviceTypeName) || deviceTypeName.equals(EldDeviceType2.NONE
                .name())) {
            ConfirmDialog fragment = ConfirmDialog.newInstance(context.getString(R.string.cg_dialog_title), context.getString(R.string.cg_dialog_msg), context.getString(R.string.manual_connection), context.getString(R.string.cancel), null);
            fragment.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onPositiveClicked(DialogFragment dialog) {
                    selectDeviceType(context, asset);
                }

                @Override
                public void onNegativeClicked(DialogFragment dialog) {

                }

                @Override
                public void onNeutralClicked(DialogFragment dialog) {
                }
            });
            fragment.show(fragmentManager, "ManualConnection");
        } else {
            connectWithOdometerCheck(asset, showSuccessDialog);
        }

    }

    /**
     * The picker's Back button fires onNextClicked, which returns to the connect prompt for the
     * stored asset field, not for the asset passed here.
     */
    public void selectDeviceType(@NonNull final Context context, @NonNull final IAsset asset) {
        VbusDeviceTypeDialog fragment = VbusDeviceTypeDialog.newInstance(asset);

        fragment.setListener(new VbusDeviceTypeDialog.DeviceTypeListener() {
            @Override
            public void onDeviceTypeSelected(DialogFragment dialog, @NonNull EldDeviceType2 deviceType) {
                // The chosen type is written to the asset and saved before showDeviceScanner reads
                // the asset to pick a scanner.
                asset.setVbusDeviceName(deviceType.name());
                deviceRepository.saveAsset(asset);
                showDeviceScanner(context, asset);
            }

            @Override
            public void onNextClicked(DialogFragment dialog) {
                showConfirmConnectDialog(context);
            }
        });

        fragment.show(fragmentManager, "VbusSelectDeviceTypeDialog");
    }

    private void showDeviceScanner(@NonNull final Context context, @NonNull final IAsset asset) {
        // Any running vbus service is stopped before a new device is scanned or connected.
        connectionStateManager.stopVbusService(false, userSession);

        EldDeviceType deviceType = AssetRepository.Companion.getVbusClient(asset);

        // A type that matches no case falls through the switch and shows nothing.
        switch (deviceType) {
            case ATRACK_AX7:
            case ATBS_INTERPRETER:
            case VALDELIN_LMU_4230BT:
            case ATRACK_AX9_J1939:
            case ATRACK_AX9_OBD2:
            case ATRACK_AU7:
            case ELM327_OBD2:
            case ELM327_J1939:
            case ELM327_J1939_GREEN:
            case ELM325_J1708:
                showBluetoothScanner(context, asset);
                break;
            case GEOTAB:
            case VALDELIN_SERIAL:
                connectWithOdometerCheck(asset, true);
                break;
            case VALDELIN_CMF_MDT:
                // Only this case of the pair that connects at once saves the asset again before
                // connecting.
                deviceRepository.saveAsset(asset);
                connectWithOdometerCheck(asset, true);
                break;
            case XIRGO:
            case IOSIX:
            case PACIFIC_TRACK:
            case MGNOBDBA:
            case ASTUS:
            case GEOMETRIS:
            case ATLAS:
            case VALDELIN_LMU_4230BLE:
                VbusDeviceScanDialog dialog = VbusDeviceScanDialog.newInstance(asset);
                // The injected callback reopens the type picker.
                dialog.injectComponent(fragment -> selectDeviceType(context, asset));
                dialog.show(fragmentManager, "BleDeviceScanDialog");
                break;
            case SIMULATOR:
                // The simulator needs explicit confirmation: yes saves and connects, no returns to
                // the type picker, and the third button does nothing.
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance(context.getString(R.string.simulator_warning), context.getString(R.string.simulator_warning_message), context.getString(R.string.yes), null, context.getString(R.string.no), null);
                confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onPositiveClicked(DialogFragment dialog) {
                        deviceRepository.saveAsset(asset);
                        connectWithOdometerCheck(asset, true);
                    }

                    @Override
                    public void onNegativeClicked(DialogFragment dialog) {
                        selectDeviceType(context, asset);
                    }

                    @Override
                    public void onNeutralClicked(DialogFragment dialog) {

                    }
                });

                confirmDialog.show(fragmentManager, "SimulatorConfirmationDialog");
                break;
            case DIGI_WVA:
                ConfigureVbusDialogFragment fragment = ConfigureVbusDialogFragment.newInstance();
                fragment.setListener(new ConfigureVbusDialogFragment.ConfigureVbusListener() {
                    @Override
                    public void onConfigured(DialogFragment dialog) {
                        // Configured goes straight to the Wi-Fi Direct scan using whatever Wi-Fi
                        // Direct settings the asset already holds.
                        WifiDirectDeviceDialog.newInstance(asset).show(fragmentManager, "VbusWifiP2pDeviceScanDialog");
                    }

                    @Override
                    public void onSkipped(DialogFragment dialog) {

                    }

                    @Override
                    public void onScanRequested(DialogFragment dialog) {
                        selectDeviceType(context, asset);
                    }

                    @Override
                    public void onScanned(DialogFragment dialog, IntentResult bar_code) {
                        // A result with no contents leaves the configure dialog open, so the user
                        // can scan again.
                        if (bar_code != null && bar_code.getContents() != null) {
                            configureDigiDevice(context, dialog, bar_code, asset);

                            // Dismissal comes after configureDigiDevice, which reads this dialog's
                            // fragment manager to show the QR dialog.
                            dialog.dismiss();
                        }
                    }
                });
                fragment.show(fragmentManager, "DigiConfimationDialog");
                break;
            case LYTX_SV2:
                WifiScanDialog wifiScanDialog = WifiScanDialog.newInstance
                        (asset, context
                                .getString(R.string.vbus_configure_lytxsv2_dialog_title), "lytx_er_");
                // Any call to this listener reopens the type picker.
                wifiScanDialog.setListener(scanDialog -> selectDeviceType(context, asset));
                wifiScanDialog.show(fragmentManager, "WifiScanDialog");
                break;
        }

    }


    private void showBluetoothScanner(@NonNull final Context context, @NonNull final IAsset asset) {
        BluetoothScanDialog fragment = BluetoothScanDialog.newInstance(asset);
        // The dismiss listener reopens the type picker.
        fragment.setDismissListener(dialog -> selectDeviceType(context, asset));

        fragment.show(fragmentManager, "VbusBluetoothDeviceScanDialog");
    }

    private void configureDigiDevice(@NonNull final Context context, @NonNull DialogFragment dialog, @NonNull IntentResult bar_code, @NonNull final IAsset asset) {
        // The raw QR text goes to the config dialog, and its listener receives the fields it
        // yields.
        QrConfigDialogFragment fragment = QrConfigDialogFragment.newInstance(bar_code.getContents());

        fragment.setListener(new QrConfigDialogFragment.QrConfigListener() {
            @Override
            public void onConfigure(DialogFragment dialog, String deviceName, PairingMode pairingMode, String deviceId, String pin, String adminPassword, String qrCodeData, String extractedSerial) {
                String
                        fixPairingMode;
                // The pairing mode is stored as a localized label: PIN_MODE gives the PIN string,
                // and any other mode gives the push-button string.
                if (pairingMode == PairingMode.PIN_MODE) {
                    fixPairingMode = context.getResources().getString(R.string.wifi_direct_pin_mode);
                } else {
                    fixPairingMode = context.getResources().getString(R.string.wifi_direct_push_button_mode);
                }
                // All parsed fields are set on the asset and saved before the Wi-Fi Direct scan
                // opens, so that scan is built from the saved values.
                asset.setDeviceName(deviceName)
                        .setPairingMode(fixPairingMode)
                        .setDeviceId(deviceId)
                        .setAdminPassword(adminPassword)
                        .setQrPayload(qrCodeData)
                        .setQrExtra(extractedSerial)
                        .setPin(pin);
                deviceRepository.saveAsset(asset);

                // Shown through the config dialog's own fragment manager, not the controller's
                // field.
                WifiDirectDeviceDialog.newInstance(asset).show(dialog.getFragmentManager(), "VbusWifiP2pDeviceScanDialog");
            }

            @Override
            public void onFinished(DialogFragment dialog) {
                selectDeviceType(context, asset);
            }
        });

        fragment.show(dialog.getFragmentManager(), "ConfigureDigiDeviceDialog");
    }

    public void connectWithOdometerCheck(@NonNull final IAsset asset, final boolean showSucessDialog) {
        // An active asset first gets an odometer prompt, and the service starts only when the
        // reading is confirmed, so cancelling leaves it stopped. An inactive asset starts at once.
        // Both paths pass true and the caller's success-dialog flag.
        if (asset.isActive()) {
            VbusOdometerInputDialog dialog = VbusOdometerInputDialog.Companion.newInstance(asset);
            dialog.setListener(new VbusOdometerInputDialog.VbusOdometerInputDialogListener() {
                @Override
                public void onOdometerConfirmed(@NonNull DialogFragment dialog) {
                    connectionStateManager.startVbusService(asset, true, showSucessDialog);
                }

                @Override
                public void onOdometerCancelled(@NonNull DialogFragment dialog) {

                }
            });
            dialog.show(fragmentManager, "odometerInputDialog");
        } else {
            connectionStateManager.startVbusService(asset, true, showSucessDialog);
        }
    }
}
