/*
 * Edits one driver daily's carrier, driver and shipping-document fields in an alert dialog, and
 * shows its selected vehicle and trailers with a button that opens the equipment switch dialog.
 * onAttach turns the "editDate" argument into a log date and loads the daily and the helpers, and
 * onCreateDialog needs all of them to fill the form. While the fragment is resumed, a content
 * observer on the driver daily URI refreshes the equipment, and a model observer on the loaded
 * record refreshes the whole form. Saving writes the fields back to the daily, copies the shipping
 * documents into user preferences when the daily is for the current day, and shares the shipping
 * info with each other session.
 */
package com.solnonia.drivertraq.dialogs;

import com.solnonia.vtlib.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solnonia.hvat.dao.ModelObserver;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.DailyLogManager;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class DriverLogFormDialog extends SessionDialogFragment implements DialogInterface.OnClickListener, View.OnClickListener, ModelObserver.Listener {
    public static final Companion Companion = new Companion(null);

    /** Companion.newInstance, for callers that use the class itself. */
    public static DriverLogFormDialog newInstance(LocalDate editDate) {
        return Companion.newInstance(editDate);
    }
    /**
     * Once set, populateEquipment keeps this vehicle instead of asking the repository again, so
     * only the content observer's explicit reset replaces it.
     */
    private IAsset vehicleAsset;
    private List<? extends IAsset> selectedTrailers;
    private EditText etCarrier;
    private EditText etCarrierDotNumber;
    private EditText etDriver;
    private EditText etShippingDocsManifest;
    private EditText etShippingDocsShipperCommodity;
    private EditText etVehicleName;
    private EditText etTrailerName;
    private DailyLogManager driverDailyUtil;
    private AssetRepository equipmentUtil;
    private SyncRequestManager syncHelper;
    /**
     * The daily being edited. onAttach sets it, and the content observer and onValueChanged
     * replace it when the stored data changes.
     */
    private IDriverDaily driverDaily;
    private DriverDailyAdapter driverDailyDbHelper;
    private ModelObserver<IDriverDaily> driverDailyDataChangeHelper;
    // Reloads the daily and its equipment when driver daily rows change
    private final ContentObserver driverDailyObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The observer is registered for this URI without descendants, so only a change
            // reported on the exact URI reloads the data.
            if (uri.equals(VtContract.DriverDaily2.CONTENT_URI)) {
                IHosAlgorithm hosAlgorithm = DriverLogFormDialog.this.getHosAlgorithm();
                // The log date is taken from the current daily, so the reload stays on the same
                // day the dialog was opened for.
                LocalDate logDate = DriverLogFormDialog.access$getDriverDaily$p(DriverLogFormDialog.this).getLogDate();
                DriverLogFormDialog.access$setDriverDaily$p(DriverLogFormDialog.this, hosAlgorithm.getDriverDaily(logDate));
                IAsset vehicle = DriverLogFormDialog.access$getEquipmentUtil$p(DriverLogFormDialog.this).getSelectedVehicle(DriverLogFormDialog.access$getDriverDaily$p(DriverLogFormDialog.this));
                // If the repository reports no selected vehicle, the vehicle field is left empty.

                DriverLogFormDialog.access$setVehicleAsset$p(DriverLogFormDialog.this, vehicle);
                DriverLogFormDialog.access$setSelectedTrailers$p(DriverLogFormDialog.this, DriverLogFormDialog.access$getEquipmentUtil$p(DriverLogFormDialog.this).getSelectedTrailers(DriverLogFormDialog.access$getDriverDaily$p(DriverLogFormDialog.this)));
                DriverLogFormDialog.access$refreshEquipment(DriverLogFormDialog.this);
            }

        }

        @Override
        public void onChange(boolean selfChange) {
            Uri contentUri = VtContract.DriverDaily2.CONTENT_URI;
            // A callback that comes without a URI is sent to the URI overload with the daily URI,
            // so it still reloads the data.
            this.onChange(selfChange, contentUri);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = this.getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // The view has no parent here because the AlertDialog takes it through setView.
        View layoutForm = inflater.inflate(R.layout.dialog_drivertraq_log_form, null);
        this.etCarrier = (EditText) layoutForm.findViewById(R.id.etCarrier);
        this.etCarrierDotNumber = (EditText) layoutForm.findViewById(R.id.etCarrierDotNumber);
        this.etDriver = (EditText) layoutForm.findViewById(R.id.etDriver);
        this.etShippingDocsManifest = (EditText) layoutForm.findViewById(R.id.etShippingDocsManifest);
        this.etShippingDocsShipperCommodity = (EditText) layoutForm.findViewById(R.id.etShippingDocsShipperCommodity);
        this.etVehicleName = (EditText) layoutForm.findViewById(R.id.etVehicleName);
        this.etTrailerName = (EditText) layoutForm.findViewById(R.id.etTrailerName);
        Button btnHome = (Button) layoutForm.findViewById(R.id.btnSwitchEquipment);
        // This fragment is the only View click listener, so onClick(View) handles just this
        // button.
        btnHome.setOnClickListener(this);
        // populateFields reads driverDaily and equipmentUtil, so onAttach must already have run.
        this.populateFields();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
        // Cancel has a null listener and only closes the dialog, so the daily is not changed.
        dialogBuilder.setTitle(this.getString(R.string.driver_log_form)).setView(layoutForm).setPositiveButton(R.string.log_form_save, this).setNegativeButton(R.string.log_form_cancel, null);
        return dialogBuilder.create();
    }

    private final void populateFields() {
        this.etCarrier.setText(this.driverDaily.getSignatureName());
        this.etCarrierDotNumber.setText(this.driverDaily.getCarrierDotNumber());
        // The driver's name: getRuleSet reads it (the driver_name column), getDriverName the e-mail
        this.etDriver.setText(this.driverDaily.getRuleSet());
        this.etShippingDocsManifest.setText(this.driverDaily.getShippingDocsManifest());
        this.etShippingDocsShipperCommodity.setText(this.driverDaily.getShippingDocsShipperCommodity());
        this.populateEquipment();
    }

    private final void populateEquipment() {
        // Trailers are always read again from the repository, unlike the vehicle, which is read
        // only while vehicleAsset is null.
        this.selectedTrailers = this.equipmentUtil.getSelectedTrailers(this.driverDaily);
        IAsset selectedVehicle = this.equipmentUtil.getSelectedVehicle(this.driverDaily);
        IAsset vehicle = this.vehicleAsset;
        if (vehicle == null) {
            vehicle = selectedVehicle;
        }

        this.vehicleAsset = vehicle;
        EditText vehicleNameField = this.etVehicleName;
        IAsset currentVehicle = this.vehicleAsset;
        String vehicleName;
        // A missing vehicle or a null description both show as an empty field.
        if (currentVehicle == null || (vehicleName = currentVehicle.getDescription()) == null) {
            vehicleName = "";
        }

        vehicleNameField.setText(vehicleName);
        List<? extends IAsset> trailers = this.selectedTrailers;
        String trailersText;
        // With no trailers the field shows the localized "none" string instead of an empty join.
        if (trailers.isEmpty()) {
            Context appContext = this.getAppContext();
            Resources resources = appContext.getResources();
            trailersText = resources.getString(R.string.none);
        } else {
            trailers = this.selectedTrailers;
            Iterable<? extends IAsset> trailerAssets = trailers;
            // The initial capacity is the trailer count when the list is a Collection, and 10
            // otherwise. For example, trailers described as "T1" and "T2" give the text "T1, T2".
            Collection<String> trailerNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(trailerAssets, 10));
            Iterator<? extends IAsset> iterator = trailerAssets.iterator();

            while (iterator.hasNext()) {
                Object item = iterator.next();
                IAsset t = (IAsset) item;
                trailerNames.add(t.getDescription());
            }

            // Joined with the default ", " separator
            trailersText = String.join(", ", trailerNames);
        }

        this.etTrailerName.setText(trailersText);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The positive button saves
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The two shipping texts are held in locals because they are written both to the daily
            // and to the preferences.
            String manifest = this.etShippingDocsManifest.getText().toString();
            String shipperCommodity = this.etShippingDocsShipperCommodity.getText().toString();
            this.driverDaily.setCarrier(this.etCarrier.getText().toString());
            this.driverDaily.setCarrierDotNumber(this.etCarrierDotNumber.getText().toString());
            this.driverDaily.setRemark(this.etDriver.getText().toString());
            this.driverDaily.setShippingDocsManifest(manifest);
            this.driverDaily.setShippingDocsShipperCommodity(shipperCommodity);
            // Only the current day's shipping documents become the user's preference defaults, and
            // a preference sync is queued to send them.
            if (this.driverDaily.isCurrentDay()) {
                this.getUserPreferenceUtil().setShippingDocsManifest(manifest);
                this.getUserPreferenceUtil().setShippingDocsShipperCommodity(shipperCommodity);
                this.syncHelper.requestUserPreferenceSync(RequestType.INCREMENTAL_SYNC, this.getUserSession());
            }

            this.driverDailyUtil.saveDaily(this.getUserSession(), this.driverDaily);

            // The save for the active session comes first. Then the shipping info is copied to
            // each other session, and none is copied when the list is empty.
            for (IUserSession accountSession : this.getUserSession().getOtherSessions()) {
                this.driverDailyUtil.shareShippingInfo(accountSession, this.driverDaily);
            }

            // The dialog is dismissed only for the positive button. Any other button value leaves
            // the daily untouched.
            dialog.dismiss();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Both observers are registered here and released in onPause, so no updates arrive while
        // the fragment is paused.
        this.driverDailyDataChangeHelper.register();
        this.getAppContext().getContentResolver().registerContentObserver(VtContract.DriverDaily2.CONTENT_URI, false, this.driverDailyObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.driverDailyDataChangeHelper.unregister();
        this.getAppContext().getContentResolver().unregisterContentObserver(this.driverDailyObserver);
    }

    @Override
    public void onValueChanged(long modelId, long timestamp) {
        // The record is reloaded by the id that changed, and the warning tells the driver that the
        // form is being refilled.
        this.driverDaily = (IDriverDaily) this.driverDailyDbHelper.getById(modelId);
        ActionDialog warningDialog = ActionDialog.newInstance(this.getString(R.string.warning_driver_daily_updated_title), this.getString(R.string.warning_driver_daily_updated_message), this.getString(R.string.ok), null);
        warningDialog.show(this.getFragmentManager(), null);
        // populateFields replaces whatever the user typed with the reloaded values, and because
        // vehicleAsset is kept, the vehicle shown stays the same.
        this.populateFields();
    }

    @Override
    public void onClick(View v) {
        // The switch dialog opens for this daily's log date in SWITCH mode. Any resulting change
        // reaches the form through the content observer.
        SessionDialogFragment switchDialog = SwitchEquipmentDialog.Companion.newInstance(false, this.driverDaily.getLogDate(), false, SwitchEquipmentDialog.DialogMode.SWITCH, null);
        switchDialog.show(this.getFragmentManager(), "switchTruckDialogFragment");
    }

    /**
     * These static accessors give the anonymous observer field access to the private fields and to
     * populateEquipment.
     */
    public static final IDriverDaily access$getDriverDaily$p(DriverLogFormDialog instance) {
        return instance.driverDaily;
    }

    public static final void access$setVehicleAsset$p(DriverLogFormDialog instance, IAsset vehicle) {
        instance.vehicleAsset = vehicle;
    }

    public static final void access$setDriverDaily$p(DriverLogFormDialog instance, IDriverDaily daily) {
        instance.driverDaily = daily;
    }

    public static final void access$setSelectedTrailers$p(DriverLogFormDialog instance, List trailers) {
        instance.selectedTrailers = trailers;
    }

    public static final AssetRepository access$getEquipmentUtil$p(DriverLogFormDialog instance) {
        return instance.equipmentUtil;
    }

    public static final void access$refreshEquipment(DriverLogFormDialog instance) {
        instance.populateEquipment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // All helpers come from the app component before the dialog is built. onCreateDialog and
        // the save path dereference them without null checks.
        this.driverDailyUtil = this.getAppComponent().getDriverDailyUtil();
        this.driverDailyDbHelper = this.getAppComponent().getDriverDailyDbHelper();
        this.equipmentUtil = this.getAppComponent().getEquipmentUtil();
        this.syncHelper = this.getAppComponent().getSyncHelper();
        String editDateStr = this.getArguments().getString("editDate");
        LocalDate editDate;
        // A missing or empty argument means today: the HOS algorithm works out the log date for
        // the current time.
        if (TextUtils.isEmpty(editDateStr)) {
            editDate = this.getHosAlgorithm().getLogDate(DateTime.now());
        } else {
            // The text is the ISO form written by LocalDate.toString in newInstance, which
            // LocalDate.parse reads back.
            editDate = LocalDate.parse(editDateStr);
        }

        this.driverDaily = this.getHosAlgorithm().getDriverDaily(editDate);
        // The model observer watches this specific daily, so it calls onValueChanged with that
        // record's id after a change.
        this.driverDailyDataChangeHelper = new ModelObserver(this.getAppContext().getContentResolver(), this.driverDailyDbHelper, this.driverDaily, this);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Builds the fragment with its log date stored as a string argument, which onAttach reads
         * back.
         */
        public final DriverLogFormDialog newInstance(LocalDate editDate) {
            Bundle args = new Bundle();
            DriverLogFormDialog fragment = new DriverLogFormDialog();

            String editDateText;
            // A null date is stored as an empty string, which onAttach takes to mean the current
            // log day.
            if (editDate == null || (editDateText = editDate.toString()) == null) {
                editDateText = "";
            }

            args.putString("editDate", editDateText);

            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The marker argument is never used; this constructor just calls the private one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
