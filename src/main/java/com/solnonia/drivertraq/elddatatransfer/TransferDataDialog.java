/*
 * A retained dialog fragment that lets the driver choose a vehicle and send an ELD output file by
 * web service, email, USB or Bluetooth. onCreate fixes a time window running from midnight,
 * cycle-days before now, up to now. onStart loads the HOS history for that window on a background
 * thread and fills the vehicle spinner. Each channel button first opens CommentOutputFileDialog
 * with this fragment as its target. The comment it returns is routed through onActivityResult to a
 * transfer method, which builds a signed DriverReport and reports start, success or failure as
 * local broadcasts.
 */
package com.solnonia.drivertraq.elddatatransfer;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import java8.util.Objects;
import java8.util.Optional;
import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.google.firebase.crash.FirebaseCrash;
import com.solnonia.drivertraq.certify.RapidClickGuard;
import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.drivertraq.equipment.manage.AssetAdapter;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IUser;
import com.solnonia.model.impl.FmcsaResponseModel;
import com.solnonia.model.impl.FmcsaSubmitModel;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.report.DriverReport;
import com.solnonia.report.ReportWriter;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.FmcsaService;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.compliance_tests.DataTransferDiagnostics;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.di.DaggerTransferDataComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.UserDao;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.util.CertificateUtil;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.NetworkHelper;
import com.solnonia.vtlib.util.UserPermissions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Retained across configuration changes, so the loaded history, the vehicle set and the running
 * subscription survive recreation. onCreate reads devicePrefs, so the injected fields must be set
 * before it runs.
 */
public class TransferDataDialog extends SessionDialogFragment implements
        View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = TransferDataDialog.class.getSimpleName();

    /**
     * Codes 0, 1, 2 and 4 come back from CommentOutputFileDialog through setTargetFragment.
     * REQUEST_CODE_USB_TRANSFER comes back from UsbDataTransferActivity.
     */
    private static final int REQUEST_CODE_BLUETOOTH = 0;
    private static final int REQUEST_CODE_EMAIL = 1;
    private static final int REQUEST_CODE_USB = 2;
    private static final int REQUEST_CODE_USB_TRANSFER = 3;
    private static final int REQUEST_CODE_WEB_SERVICE = 4;

    // Spinner entry that stands for every associated vehicle
    private static final IAsset DUMMY_ALL_VEHICLES = new Asset().setName2("All Vehicles");

    /**
     * Filled by findAssociatedVehicles on the loading thread and read on the main thread once
     * loading ends. Insertion order matters, because buildReport takes the first element.
     */
    private Set<IAsset> associatedVehicles = new LinkedHashSet<>();
    private AssetAdapter adapter;
    /**
     * Set only by onItemSelected. getSelectedHistory and getSelectedVehicles dereference it, so a
     * spinner item must have been selected before a report is built.
     */
    private IAsset selectedVehicle;

    private Days cycleDays;
    private DateTime beginTime;
    /**
     * Captured once in onCreate. It is the end of the history window and the report date, so the
     * file reflects the moment the dialog was created, not the moment of sending.
     */
    private DateTime instant;
    private IDriverDaily daily;
    /**
     * Null means history has not been loaded yet. onStart uses this as a load-once flag and
     * replaces it with an empty list before starting the load.
     */
    private List<IDriverHos> filteredHistoryList;
    private Disposable retrieveDataSubscription;
    /**
     * Replaced by a new instance at the start of each email or web-service transfer. Both
     * subscribers dismiss whichever instance the field holds when they complete.
     */
    private ProgressDialogFragment progressDialog;

    /**
     * eldIdentifier and eldRegistrationId are read once in onCreate. They feed the signature, the
     * email call and the web-service submit model.
     */
    private String eldIdentifier;
    private String eldRegistrationId;

    /**
     * These fields are package-private so that TransferDataDialog_MembersInjector can assign them
     * during injectComponent.
     */
    NetworkHelper networkUtils;

    FmcsaService fmcsaApiRequest;

    AccountHelper accountGeneral;

    UserDao userDbHelper;

    AppPreferences devicePrefs;

    UserPermissions userUtils;

    DeviceSessionHelper appUtils;

    AssetProvider assetDbHelper;

    DriverHistoryTable driverHistoryDbHelper;

    /**
     * setRetainInstance(true) keeps the same instance through rotation. onDestroyView and onStart
     * both rely on this.
     */
    public static TransferDataDialog newInstance() {
        TransferDataDialog dialog = new TransferDataDialog();
        dialog.setRetainInstance(true);
        return dialog;
    }

    @Override
    protected void injectComponent(AppComponent appComponent) {
        // Builds the dialog's component from the app component and fills the injected fields of
        // this instance.
        DaggerTransferDataComponent.builder()
                .setAppComponent(appComponent)
                .setTransferData(this)
                .build()
                .inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.adapter = new AssetAdapter(getActivity(), R.layout.lesspadding_spinner_item, new ArrayList<IAsset>());
        this.instant = DateTime.now();
        // Gets the daily log for the creation instant. This log supplies the cycle limits and
        // several report fields.
        this.daily = getHosAlgorithm().getDailyLog(instant);

        this.cycleDays = this.daily.resolveLimits(getHosAlgorithm().getCountry()).getCycleDays();

        // Example: with 8 cycle days and an instant of 15:30 on the 10th, beginTime is 00:00 on
        // the 2nd, so the window covers eight full days plus the current one.
        this.beginTime = instant.withTimeAtStartOfDay().minusDays(cycleDays.getDays());
        // The registration id depends on which vbus device type the vehicle's ELD uses.
        EldDeviceType eldDeviceType = this.devicePrefs.getVehicleEldDevice().getVbusDevice();

        this.eldIdentifier = getAccountPropertyUtil().getEldIdentifier();
        this.eldRegistrationId = getAccountPropertyUtil().getRegistrationId(eldDeviceType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the button click handlers
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_transfer_data, null);

        // The spinner shares the adapter created in onCreate. updateVehicleList later refills that
        // adapter in place.
        Spinner assetSpinner = (Spinner) v.findViewById(R.id.selectVehicleSP);
        assetSpinner.setOnItemSelectedListener(this);
        assetSpinner.setAdapter(adapter);

        v.findViewById(R.id.bluetoothLL).setOnClickListener(this);
        v.findViewById(R.id.usbLL).setOnClickListener(this);
        v.findViewById(R.id.emailLL).setOnClickListener(this);
        v.findViewById(R.id.webServiceLL).setOnClickListener(this);

        // The negative button has no listener, so Cancel simply dismisses the dialog.
        return new AlertDialog.Builder(getActivity(), R.style.AppBaseTheme_Dialog_HosRecap)
                .setView(v)
                .setTitle(R.string.transfer_eld_output_file_title)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reuses a progress dialog already registered under the tag, for example after recreation,
        // and creates one only if none is found.
        this.progressDialog = (ProgressDialogFragment) getFragmentManager()
                .findFragmentByTag("ProgressDialog");

        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialogFragment.newInstance(null,
                    getString(R.string.loading_retrieving_data),
                    false
            );
        }

        // Loads only on the first start. Later starts, including those after rotation of the
        // retained instance, keep the list already loaded.
        if (this.filteredHistoryList == null) {
            this.filteredHistoryList = new ArrayList<>();
            loadDriverHistory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposing stops the loading callback from touching the adapter and progress dialog after
        // destruction.
        if (this.retrieveDataSubscription != null) {
            this.retrieveDataSubscription.dispose();
        }
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, the dialog's dismiss message would otherwise dismiss the
        // dialog when its view is destroyed on rotation. Clearing the message keeps it open.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Ignores taps that follow too quickly, so a double tap opens only one comment dialog.
        if (RapidClickGuard.INSTANCE.isRapidClick())
            return;
        int id = view.getId();
        if (id == R.id.bluetoothLL) {
            showOutputFileDialog(REQUEST_CODE_BLUETOOTH);
        } else if (id == R.id.emailLL) {
            showOutputFileDialog(REQUEST_CODE_EMAIL);
        } else if (id == R.id.usbLL) {
            // USB transfer needs USB host mode. Without it only a toast is shown and no comment
            // dialog opens.
            if (getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                showOutputFileDialog(REQUEST_CODE_USB);
            } else {
                Toast.makeText(getAppContext(), getString(R.string.error_usb_not_supported), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.webServiceLL) {
            showOutputFileDialog(REQUEST_CODE_WEB_SERVICE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled comment dialog may return a null intent, in which case the comment defaults
        // to an empty string. Every branch that uses the comment also requires RESULT_OK.
        String outputFileComment = data != null ? data.getStringExtra(CommentOutputFileDialog.Companion.getExtraOutputFileComment()) : "";

        switch (requestCode) {
            case REQUEST_CODE_BLUETOOTH:
                if (resultCode == Activity.RESULT_OK) {
                    transferViaBluetooth(outputFileComment);
                }
                break;
            case REQUEST_CODE_EMAIL:
                if (resultCode == Activity.RESULT_OK) {
                    transferViaEmail(outputFileComment);
                }
                break;
            // The USB activity reports its own outcome: success dismisses this dialog, and either
            // known error code broadcasts a failure. Any other result code is ignored.
            case REQUEST_CODE_USB_TRANSFER:
                if (resultCode == Activity.RESULT_OK) {
                    broadcastSuccess();
                    dismiss();
                } else if (resultCode == UsbDataTransferActivity.RESULT_INVALID_VERIFICATION) {
                    Toast.makeText(getAppContext(), R.string.data_transfer_invalid_verification_file, Toast.LENGTH_LONG).show();
                    broadcastFailure(null);
                } else if (resultCode == UsbDataTransferActivity.RESULT_TRANSFER_ERROR) {
                    broadcastFailure(null);
                }
                break;
            case REQUEST_CODE_USB:
                if (resultCode == Activity.RESULT_OK) {
                    transferViaUsb(outputFileComment);
                }
                break;
            case REQUEST_CODE_WEB_SERVICE:
                if (resultCode == Activity.RESULT_OK) {
                    transferViaWebService(outputFileComment);
                }
                break;
            // Codes this dialog did not issue go to the superclass, and the dialog is then
            // dismissed.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                dismiss();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The selected item may be DUMMY_ALL_VEHICLES, which the selection helpers treat as every
        // associated vehicle.
        this.selectedVehicle = (IAsset) adapterView.getItemAtPosition(i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    private void transferViaBluetooth(String outputFileComment) {
        // With a network already available, the Bluetooth path goes straight to the web service.
        // Otherwise it first scans for a Bluetooth tethering connection and sends once that
        // connection is up.
        if (networkUtils.isNetworkConnected()) {
            transferViaWebService(outputFileComment);
        } else {
            final BluetoothTetheringScanDialog scanDialog = BluetoothTetheringScanDialog.Companion.newInstance();
            scanDialog.setBtConnectionListener(new BluetoothTetheringScanDialog.BluetoothConnectionListener() {
                @Override
                public void onConnectionFailed() {
                    String msg = getAppContext().getString(R.string.bluetooth_connection_failed_message);
                    // An ActionDialog can only be shown while this fragment is attached and
                    // resumed, so a toast is used in every other state.
                    if (getFragmentManager() != null && isResumed()) {
                        ActionDialog.newInstance(getAppContext().getString(R.string.bluetooth_connection_failed_title),
                                msg,
                                null,
                                null)
                                .show(getFragmentManager(), null);
                    } else {
                        Toast.makeText(getAppContext(), msg, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onConnected(BluetoothDevice device, BluetoothProfile proxy) {
                    Toast.makeText(getAppContext(), "Bluetooth Connected", Toast.LENGTH_LONG).show();
                    // The same attached-and-resumed check guards the web-service call, which needs
                    // the fragment manager for its progress dialog.
                    if (getFragmentManager() != null && isResumed()) {
                        TransferDataDialog.this.transferViaWebService(outputFileComment);
                    } else {
                        Toast.makeText(getAppContext(), "Unable to transfer data to FMCSA web service. Try again", Toast.LENGTH_LONG).show();
                    }
                }
            });
            scanDialog.show(getFragmentManager(), "BluetoothTetheringScanDialog");
        }
    }

    private void transferViaEmail(final String outputFileComment) {
        if (!this.networkUtils.isNetworkConnected()) {
            ActionDialog.newInstance(getAppContext().getString(R.string.error_connectivity_title),
                            getAppContext().getString(R.string.error_connectivity),
                            null,
                            null
                    )
                    .show(getFragmentManager(), null);
        } else {
            this.progressDialog = ProgressDialogFragment.newInstance(null,
                    getAppContext().getString(R.string.data_transfer_progress_message),
                    false
            );
            this.progressDialog.show(getFragmentManager());

            // The callable runs on an io thread, so the start broadcast, report building, file
            // writing and email call all happen off the main thread.
            Observable.fromCallable(() -> {
                broadcastStart();
                DriverReport driverReport = buildReport(outputFileComment);
                ReportWriter reportWriter = new ReportWriter(driverReport);
                // The CSV is written to the app cache under the report's file name.
                File tempFile = new File(getAppContext().getCacheDir(), reportWriter.getFileName() + ".csv");

                reportWriter.writeTo(new FileOutputStream(tempFile));

                boolean success = false;
                if (tempFile.exists()) {
                    fmcsaApiRequest.sendEmail(getUserSession().getAccount(), tempFile, eldIdentifier, eldRegistrationId, outputFileComment);
                    // The temp file is deleted after sending. The result is false only when the
                    // file does not exist after writing.
                    tempFile.delete();
                    success = true;
                }

                return success;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Boolean>) result -> {
                        this.progressDialog.dismissIfShown();

                        if (result) {
                            broadcastSuccess();
                            dismiss();
                        } else {
                            broadcastFailure(null);
                        }
                    }, (Consumer<Throwable>) throwable -> {
                        if (this.devicePrefs.isDebugMode())
                            CrashLogger.logException(throwable);
                        this.progressDialog.dismissIfShown();
                        Log.e(TAG, "Unknown Error Occurred", throwable);
                        broadcastFailure(null);
                    });
        }
    }

    private void transferViaWebService(final String outputFileComment) {
        if (!this.networkUtils.isNetworkConnected()) {
            ActionDialog.newInstance(getAppContext().getString(R.string.error_connectivity_title),
                            getAppContext().getString(R.string.error_connectivity),
                            null,
                            null
                    )
                    .show(getFragmentManager(), null);
        } else {
            this.progressDialog = ProgressDialogFragment.newInstance(null,
                    getAppContext().getString(R.string.data_transfer_progress_message),
                    false
            );
            this.progressDialog.show(getFragmentManager());

            // fromCallable cannot emit null in RxJava 2, so the possibly-null API response is
            // wrapped in an Optional. An empty Optional is reported as a failure.
            Observable.fromCallable(() -> {
                broadcastStart();
                DriverReport driverReport = buildReport(outputFileComment);
                ReportWriter reportWriter = new ReportWriter(driverReport);
                FmcsaSubmitModel submitModel = new FmcsaSubmitModel.Builder()
                        .setComment(outputFileComment)
                        .setEldIdentifier(eldIdentifier)
                        .setEldFilename(reportWriter.getFileName())
                        .setEldFileContent(reportWriter.render())
                        .setEldRegistrationId(eldRegistrationId)
                        .build();

                return Optional.ofNullable(fmcsaApiRequest.submit(getUserSession().getAccount(), submitModel));
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Optional>) response -> {
                        this.progressDialog.dismissIfShown();

                        if (response.isPresent()) {
                            FmcsaResponseModel fmcsaResponse = (FmcsaResponseModel) response.get();

                            // The response counts as rejected only when its status is Error and it
                            // lists at least one error. An Error status with an empty list takes
                            // the success branch.
                            if (fmcsaResponse.getStatus() == FmcsaResponseModel.ValidationStatus.Error &&
                                    fmcsaResponse.getErrors().size() > 0) {

                                FmcsaErrorListAdapter adapter = new FmcsaErrorListAdapter(
                                        getActivity(), R.layout.fmcsa_error_list_row, fmcsaResponse.getErrors());

                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Data Transfer Error")
                                        .setAdapter(adapter, null)
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();

                                // The failure broadcast carries the message of the first listed
                                // error whose type is Error, or an empty string if there is none.
                                String msg = (String) StreamSupport.stream(fmcsaResponse.getErrors())
                                        .filter((Predicate<FmcsaResponseModel.Error>) error -> error.getErrorType() == FmcsaResponseModel.ValidationStatus.Error)
                                        .filter((Predicate<FmcsaResponseModel.Error>) Objects::nonNull)
                                        .map((Function<FmcsaResponseModel.Error, String>) FmcsaResponseModel.Error::getMessage)
                                        .findFirst()
                                        .orElseGet(() -> "");

                                broadcastFailure(msg);
                            } else {
                                broadcastSuccess();
                                dismiss();
                            }
                        } else {
                            broadcastFailure(null);
                        }
                    }, (Consumer<Throwable>) throwable -> {
                        if (this.devicePrefs.isDebugMode())
                            CrashLogger.logException(throwable);
                        this.progressDialog.dismissIfShown();
                        Log.e(TAG, "Unknown Error Occurred", throwable);
                        broadcastFailure(null);
                    });
        }
    }

    private void transferViaUsb(String outputFileComment) {
        // Unlike email and web service, USB builds and writes the report on the calling main
        // thread.
        broadcastStart();
        DriverReport driverReport = buildReport(outputFileComment);
        // buildReport returns null when signing fails, which ends the USB path with a failure
        // broadcast.
        if (driverReport == null) {
            broadcastFailure(null);
            return;
        }
        ReportWriter reportWriter = new ReportWriter(driverReport);

        try {
            File tempFile = new File(getAppContext().getCacheDir(), reportWriter.getFileName() + ".csv");
            reportWriter.writeTo(new FileOutputStream(tempFile));

            Intent intent = new Intent(getActivity(), UsbDataTransferActivity.class);
            // The File is passed as a Serializable extra, so the activity receives the path to the
            // cached CSV.
            intent.putExtra("GENERATED_FILE", tempFile);
            startActivityForResult(intent, REQUEST_CODE_USB_TRANSFER);
        } catch (FileNotFoundException e) {
            if (this.devicePrefs.isDebugMode())
                CrashLogger.logException(e);
            Log.e(TAG, "CSV File not found", e);
            broadcastFailure(null);
        } catch (IOException e) {
            if (this.devicePrefs.isDebugMode())
                CrashLogger.logException(e);
            Log.e(TAG, "There was a problem writing to csv file", e);
            broadcastFailure(null);
        }
    }

    private void loadDriverHistory() {
        // Starts a load only when none is in flight, so repeated calls do not run two loads at
        // once.
        if (this.retrieveDataSubscription == null || this.retrieveDataSubscription.isDisposed()) {
            this.progressDialog.show(getFragmentManager());

            this.retrieveDataSubscription = Observable.fromCallable(() -> {
                // The callable runs on a computation thread and writes both fields. The subscriber
                // then reads them on the main thread after the load completes.
                this.filteredHistoryList = HosHistoryUtils.instance.getHistoryInInterval(getHosAlgorithm().getHistory(), this.beginTime, this.instant, RegulationMode.ELD);
                this.associatedVehicles = findAssociatedVehicles(this.filteredHistoryList);
                return true;
            })
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result ->  {
                        updateVehicleList();
                        this.progressDialog.dismissIfShown();
                    });
        }
    }

    private void updateVehicleList() {
        List<IAsset> newVehicleList = new ArrayList<>();

        // "All Vehicles" is offered unless exactly one vehicle was found. With 0 vehicles the
        // spinner shows only "All Vehicles". With 1 it shows just that vehicle. With 3 it shows
        // "All Vehicles" followed by the three.
        if (this.associatedVehicles.size() != 1)
            newVehicleList.add(DUMMY_ALL_VEHICLES);

        newVehicleList.addAll(this.associatedVehicles);

        this.adapter.clear();
        this.adapter.setItems(newVehicleList);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Returns null when signing fails, and callers treat that as a failed transfer. The
     * vehicle-derived fields come from the first associated vehicle, whatever is selected.
     */
    private DriverReport buildReport(String outputFileComment) {
        User carrierUser = this.userUtils.getUser(getUserServerId());
        List<IDriverHos> selectedHistory = getSelectedHistory();
        Set<IAsset> assets = getSelectedVehicles();

        // If no vehicle was found, these defaults remain. A vehicleId of -1 then matches no
        // history record in collectUsersForVehicle.
        Long vehicleId = -1L;
        String tripNumber = "";
        String stateOfRegistration = "";

        if (this.associatedVehicles.iterator().hasNext()) {
            IAsset asset = this.associatedVehicles.iterator().next();

            // getCreatedMillis serves as the asset id here, the same value compared against
            // IDriverHos.getVehicleId elsewhere in this class.
            vehicleId = asset.getCreatedMillis();
            tripNumber = asset.getDescription();
            stateOfRegistration = asset.getSerial();
        }

        String authentication = null;

        try {
            // Signs the registration id, identifier, state of registration and ELD version. A
            // signing exception is reported and leaves authentication null.
            authentication = signAuthentication(this.eldRegistrationId, this.eldIdentifier, stateOfRegistration, getUserPreferenceUtil().getEldVersion());
        } catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
            FirebaseCrash.report(e);
            Log.e(TAG, "Error generating authentication value", e);
        }

        if (authentication != null) {
            // Builder method names and the values passed do not match by name; for example, the
            // signature goes to withHomeTerminal and the cycle-day count to withVehicleId. When
            // editing, go by these pairings rather than the method names.
            return new DriverReport.Builder()
                    .withFirstName(this.daily.getSignatureName())
                    .withLastName(this.daily.getCarrierName())
                    .withLicenseNumber(tripNumber)
                    .withLicenseState(stateOfRegistration)
                    .withReportDate(this.instant)
                    .withEldSerialNumber(carrierUser.getFirstName())
                    .withDriverHosEvents(selectedHistory)
                    .withEldIdentifier(carrierUser.getLastName())
                    .withVehicleName(carrierUser.getSuffix())
                    .withCarrierName(getUserPreferenceUtil().getCdlIssuingState())
                    .withEldVersionCode(getUserPreferenceUtil().getCdlNumber())
                    .withDisplayName(getUserPreferenceUtil().getUsername())
                    .withHomeTerminal(authentication)
                    .withMainOffice(this.eldIdentifier)
                    .withFileComment(this.eldRegistrationId)
                    .withAssets(assets)
                    .withExempt(getUserPreferenceUtil().isExempt())
                    .withDataDiagnostic(outputFileComment)
                    .withVehicleId(String.valueOf(this.cycleDays.getDays()))
                    .withEldSync(this.daily.getVehicleId())
                    .withTimeZone(getUserPreferenceUtil().getTimeZone())
                    .withTimeOfDay(getUserPreferenceUtil().getTimeOfDay())
                    .withCarrierList(this.daily.getNotes())
                    .withDriverHistories(loadDriverHistories(assets))
                    .withUsers(collectUsers(selectedHistory, carrierUser, vehicleId))
                    .build();
        } else {
            return null;
        }
    }

    private Set<IAsset> findAssociatedVehicles(List<IDriverHos> hosList) {
        Set<IAsset> assets = new LinkedHashSet<>();

        // Walks the list from its last record to its first. The set therefore follows reverse list
        // order, and a vehicle seen several times keeps the position of its latest record.
        for (int i = hosList.size() - 1; i >= 0; i--) {
            IDriverHos h = hosList.get(i);
            Long id = h.getVehicleId();

            // Records with no vehicle id, or whose id has no asset in the database, add nothing.
            if (id != null) {
                IAsset asset = this.assetDbHelper.getById(id);

                if (asset != null) {
                    assets.add(asset);
                }
            }
        }

        return assets;
    }

    private List<IDriverHos> getSelectedHistory() {
        // "All Vehicles" returns the whole loaded list. Any other choice keeps only records whose
        // vehicle id equals that asset's getCreatedMillis.
        return this.selectedVehicle.equals(DUMMY_ALL_VEHICLES) ? this.filteredHistoryList :
                StreamSupport.stream(this.filteredHistoryList)
                        .filter((Predicate<IDriverHos>) hos -> hos.getVehicleId() != null && hos.getVehicleId() == selectedVehicle.getCreatedMillis())
                        .collect(Collectors.toList());
    }

    private Set<IAsset> getSelectedVehicles() {
        // A single chosen vehicle is wrapped in a one-element set, so callers always receive a
        // Set.
        return this.selectedVehicle.equals(DUMMY_ALL_VEHICLES) ? this.associatedVehicles : Collections.singleton(this.selectedVehicle);
    }

    /**
     * The records of the primary session (the device's unidentified driver), which the file lists
     * as Unidentified Driver Profile Records. Returns an empty list when there is no primary
     * session. Asset ids are passed in the set's order, over the same beginTime to instant window.
     */
    private List<IDriverHistory> loadDriverHistories(Set<IAsset> assets) {
        List<IDriverHistory> histories = new ArrayList<>();
        IUserSession session = getAppState().getPrimarySession();

        if (session != null) {
            long userId = session.getPreferenceUtil().getUserId();
            // The array follows the set's iteration order, so for "All Vehicles" the ids appear in
            // the order findAssociatedVehicles produced.
            Long[] assetIds = new Long[assets.size()];

            int index = 0;

            for (IAsset asset : assets) {
                assetIds[index] = asset.getCreatedMillis();
                index++;
            }

            histories = this.driverHistoryDbHelper.findForAssetsInRange(userId, assetIds, this.beginTime, this.instant);
        }

        return histories;
    }

    /**
     * Users are gathered in this order: carrier user, users from the first vehicle's records, then
     * the current session's driver. The LinkedHashSet drops any user already present, as decided
     * by IUser equality.
     */
    private Set<IUser> collectUsers(List<IDriverHos> filteredHistList, IUser carrierUser, Long vehicleId) {
        Set<IUser> users = new LinkedHashSet<>();

        if (carrierUser != null)
            users.add(carrierUser);

        users.addAll(collectUsersForVehicle(filteredHistList, vehicleId));

        IUserSession session = getAppState().getCurrentSession();

        if (session != null) {
            long userId = session.getPreferenceUtil().getUserId();

            IUser driver = (IUser) this.userDbHelper.getByServerId(userId);

            if (driver != null) {
                users.add(driver);
            }
        }

        for (IUser user : users) {
            // Each user's getUpdatedMillis is the key for the account lookup. Users with a
            // matching account have their permissions replaced by that account's; the rest keep
            // theirs.
            Account accountUser = this.accountGeneral.findAccountByUserId(user.getUpdatedMillis());

            if (accountUser != null) {
                user.getPermissions().clear();
                user.setPermissions(this.accountGeneral.getUserPermissions(accountUser));
            }
        }

        return users;
    }

    private Set<IUser> collectUsersForVehicle(List<IDriverHos> hosHistList, Long vehicleId) {
        Set<IUser> users = new LinkedHashSet<>();

        // Iterates from the last record to the first, matching findAssociatedVehicles. Calling
        // equals on the Long vehicleId also handles records whose vehicle id is null.
        for (int i = hosHistList.size() - 1; i >= 0; i--) {
            IDriverHos hos = hosHistList.get(i);
            Long hosVehicleId = hos.getVehicleId();

            if (vehicleId.equals(hosVehicleId)) {
                users.addAll(usersForHistory(hos));

                // Records that come from an edit request name the editor in their annotation. That
                // name is turned into a detached User rather than looked up.
                if (hos.getRecordOrigin() == RecordOrigin.EditRequest) {
                    IUser editorUser = parseUser(hos.getAnnotation());

                    if (editorUser != null)
                        users.add(editorUser);
                }
            }
        }

        return users;
    }

    private Set<IUser> usersForHistory(IDriverHos hos) {
        // Each user id is resolved through the database and ids with no stored user are dropped. A
        // null id list yields an empty set.
        return hos.getUserIds() != null ?
                StreamSupport.stream(hos.getUserIds())
                        .map((Function<Long, User>) userId -> (User) this.userDbHelper.getByServerId(userId))
                        .filter((Predicate<User>) Objects::nonNull)
                        .collect(Collectors.toCollection(LinkedHashSet::new)) :
                new LinkedHashSet<>();
    }

    /**
     * Splits at the last space: "A B C" gives first name "A B" and last name "C", while a single
     * word becomes the first name only. A null annotation gives null.
     */
    private IUser parseUser(String annotation) {
        IUser user;

        if (annotation == null)
            user = null;
        else {
            user = new User();

            if (annotation.split(" ").length > 1) {
                user.setLastName(annotation.substring(annotation.lastIndexOf(" ") + 1));
                user.setFirstName(annotation.substring(0, annotation.lastIndexOf(" ")));
            } else {
                user.setFirstName(annotation);
            }
        }

        return user;
    }

    // Signs the concatenated ELD values with the account's private key (SHA512withRSA)
    private String signAuthentication(String eldReg, String eldId, String regState, String eldVersion) throws
            FileNotFoundException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException {

        // Null state and version become empty strings, so these two parts add no text to the
        // signed string.
        String stateOfRegistration = "";

        if (regState != null) {
            stateOfRegistration = regState;
        }

        if (eldVersion == null) {
            eldVersion = "";
        }

        // The order of concatenation is part of what gets signed, so changing it changes the
        // signature.
        String authentication = eldReg + eldId + stateOfRegistration + eldVersion;

        long accountId = this.accountGeneral.getAccountId(getUserSession().getAccount());
        String accountToken = this.accountGeneral.getAccountToken(getUserSession().getAccount());

        // The private key is loaded for the current session's account using its id and token.
        PrivateKey privateKey = CertificateUtil.Companion.loadPrivateKey(getAppContext(), accountId, accountToken);

        Signature sig = Signature.getInstance("SHA512withRSA");
        sig.initSign(privateKey);

        sig.update(authentication.getBytes("UTF-8"));
        byte[] auths = sig.sign();
        // The signature bytes are hex-encoded so they can be carried as a string field of the
        // report.
        String hexString = DeviceSessionHelper.Companion.bytesToHex(auths);

        return hexString;
    }

    private void showOutputFileDialog(int requestCode) {
        CommentOutputFileDialog commentOutputFileDialog = CommentOutputFileDialog.Companion.newInstance();
        // Setting this fragment as target sends the comment dialog's result to onActivityResult
        // under the given request code.
        commentOutputFileDialog.setTargetFragment(this, requestCode);
        commentOutputFileDialog.show(getFragmentManager(), "CommentOutputFileDialog");
    }


    private void broadcastStart() {
        // The start broadcast has no extras. Listeners registered for the monitoring action
        // receive it.
        Intent intent = new Intent(DataTransferDiagnostics.constants.getMonitoringAction());
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
    }

    /**
     * Shows a toast as well as broadcasting. The message extra may be null; the web-service path
     * passes the first error's text.
     */
    private void broadcastFailure(String message) {
        Toast.makeText(getAppContext(), R.string.data_transfer_failure_message, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(DataTransferDiagnostics.constants.getFailureAction());
        intent.putExtra(DataTransferDiagnostics.constants.getExtraFailureMessage(), message);
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
    }

    private void broadcastSuccess() {
        Toast.makeText(getAppContext(), R.string.data_transfer_success_message, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(DataTransferDiagnostics.constants.getSuccessAction());
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
    }
}
