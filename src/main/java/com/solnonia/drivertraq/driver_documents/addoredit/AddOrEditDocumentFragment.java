/*
 * Creates a driver document from a captured media URI, or edits a stored DriverDailyDocument, with
 * extra fields shown only for fuel receipts. newInstance picks create or modify mode from the
 * document id, and onAttach loads the stores, asset count, default vehicle and any existing
 * document. onCreateView binds the views, starts LoadAssetsTask to page vehicles into the shared
 * assets list, and then fills the form through setupSpinners and refreshUi. saveDocument copies
 * the form into the document, converting US gallons and miles to litres and kilometres, and saves
 * it; a new fuel receipt also posts a remark note. A ModelObserver, active between onResume and
 * onPause, reloads the document and warns when it changes elsewhere.
 */
package com.solnonia.drivertraq.driver_documents.addoredit;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnonia.drivertraq.driver_documents.DocumentTypeAdapter;
import com.solnonia.drivertraq.driver_documents.FuelTypeAdapter;
import com.solnonia.drivertraq.driver_documents.IftaStateAdapter;
import com.solnonia.drivertraq.equipment.manage.AssetAdapter;
import com.solnonia.hvat.dao.ModelObserver;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.DateTimePickerFragment;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.event2.NoteEvent;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaUtils;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.impl.DocumentType;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.model.impl.FuelType;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionManager;
import com.solnonia.vtlib.provider.adapters.ModelAdapter;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * The instance is retained across configuration changes, so fields such as assetAdapter, assets,
 * loadAssetsTask and selectedAsset outlive the view; onCreateView checks them for null to reuse
 * rather than rebuild them.
 */
public class AddOrEditDocumentFragment extends BaseFragment
		implements View.OnClickListener, View.OnTouchListener, ModelObserver.Listener,
		DateTimePickerFragment.DateTimeListener {

	/**
	 * Request code given to the delete confirmation dialog as its target request; onActivityResult
	 * matches on it.
	 */
	private static final int DELETE_DOCUMENT_DIALOG_REQUEST_CODE = 1;
	private static final String ARG_IS_FUEL_RECEIPT = "ARG_IS_FUEL_RECEIPT";
	/**
	 * Recomputed in onAttach from the visible asset count; it decides whether the vehicle is
	 * chosen by spinner or typed into an autocomplete field.
	 */
	private boolean usesVehicleSpinner = true;

	/**
	 * The -1 id marks create mode: only the media URI goes into the arguments. In modify mode only
	 * the id is stored, and refreshUi takes the media from the saved document instead.
	 */
	public static AddOrEditDocumentFragment newInstance(Uri mediaUri, long driverDailyDocumentId, boolean isFuelReceipt) {
		AddOrEditDocumentFragment fragment = new AddOrEditDocumentFragment();
		// Retaining the instance lets a running asset load and the loaded list survive rotation.
		fragment.setRetainInstance(true);
		Bundle args = new Bundle();
		if (driverDailyDocumentId == -1) {
			args.putSerializable("actionType", ActionType.CREATE_NEW);
			args.putParcelable("mediaUri", mediaUri);
		} else {
			args.putSerializable("actionType", ActionType.MODIFY_EXITING);
			args.putLong("driverDailyDocument", driverDailyDocumentId);
		}

		args.putBoolean(ARG_IS_FUEL_RECEIPT, isFuelReceipt);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * These are the defaults for a new receipt: the current time, the first IftaState constant and
	 * the second FuelType constant. loadFuelReceiptFields overwrites them when editing.
	 */
	private DateTime dateTime = DateTime.now();
	private IftaState iftaState = IftaState.values()[0];
	private FuelType fuelType = FuelType.values()[1];

	//Models
	private Media media;
	/**
	 * Null in create mode until saveDocument builds one on the first save.
	 */
	private DriverDailyDocument driverDailyDocument;
	private DocumentType documentType;
	private ModelAdapter<DriverDailyDocument> driverDocumentStore;
	private ModelObserver<DriverDailyDocument> documentLoader;
	private ActionType actionType;
	private AssetAdapter assetAdapter;
	private AssetRepository assetStore;
	/**
	 * Backing list of assetAdapter, filled by LoadAssetsTask on the UI thread;
	 * selectVehicleInSpinner looks up positions in it.
	 */
	private List<IAsset> assets;
	private IAsset selectedAsset;
	private List<DocumentType> documentTypes;
	/**
	 * Total assets visible to the session. It bounds the paging loop in LoadAssetsTask and chooses
	 * spinner versus autocomplete.
	 */
	private int assetCount;

	//UI
	private AutoCompleteTextView vehicleNameAutoComplete;
	private Button deleteButton;
	private EditText cityEditText;
	private EditText costEditText;
	private EditText dateTimeEditText;
	private EditText gallonsEditText;
	private EditText noteEditText;
	private EditText odometerEditText;
	private EditText referenceNoEditText;
	private ImageView documentImageView;
	private LoadAssetsTask loadAssetsTask;
	private Spinner vehicleNameSpinner;
	private Spinner documentTypeSpinner;
	private Spinner stateSpinner;
	private Spinner fuelSpinner;
	private TextView gallonsLabelTextView;
	private TextView odometerUnitTextView;
	private ViewGroup cityViewGroup;
	private ViewGroup costViewGroup;
	private ViewGroup dateTimeViewGroup;
	private ViewGroup fuelViewGroup;
	private ViewGroup gallonsViewGroup;
	private ViewGroup odometerViewGroup;
	private ViewGroup stateProvinceViewGroup;
	private ViewGroup vehicleViewGroup;
	private boolean isFuelReceipt;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Arguments are read here, before the view exists, so that onCreateView and refreshUi can
		// rely on actionType and isFuelReceipt.
		actionType = (ActionType) getArguments().getSerializable("actionType");

		driverDocumentStore = getAppComponent().getDriverDailyDocumentStore();

		assetStore = getAppComponent().getAssetRepository();
		isFuelReceipt = getArguments().getBoolean(ARG_IS_FUEL_RECEIPT, false);

		assetCount = assetStore.countAssetsByVisibilitySets(getUserSession().getVisibleIds());

		// Large fleets use a filterable text field instead of a spinner
		usesVehicleSpinner = assetCount <= 250;

		// A vehicle already chosen is kept when the retained fragment re-attaches; otherwise the
		// default is the vehicle asset of today's daily log from the HOS algorithm.
		selectedAsset = selectedAsset == null ? assetStore.getVehicleAsset(getHosAlgorithm().getDailyForDate(LocalDate.now())) : selectedAsset;

		// PDF and FUEL_RECEIPT are removed, so the type spinner offers neither; fuel receipts are
		// reached only through the flag. Spinner positions equal indices into this list.
		documentTypes = new ArrayList<>(Arrays.asList(DocumentType.values()));
		documentTypes.remove(DocumentType.PDF);
		documentTypes.remove(DocumentType.FUEL_RECEIPT);

		// A fuel receipt has a fixed type; any other document starts at the first remaining type.
		documentType = isFuelReceipt ? DocumentType.FUEL_RECEIPT : documentTypes.get(0);

		// In modify mode media stays null here and is filled in by refreshUi from the stored
		// document.
		if (actionType == ActionType.MODIFY_EXITING) {
			driverDailyDocument = driverDocumentStore.getById(getArguments().getLong("driverDailyDocument"));
		} else {
			media = new Media((Uri) getArguments().getParcelable("mediaUri"));
		}

		Context appContext = activity.getApplicationContext();
		// Built here with the document loaded above (still null in create mode); it is registered
		// only while the fragment is resumed.
		documentLoader = new ModelObserver<DriverDailyDocument>(appContext.getContentResolver(), driverDocumentStore, driverDailyDocument, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_add_edit_document, container, false);

		cityEditText = (EditText) v.findViewById(R.id.cityET);
		cityViewGroup = (ViewGroup) v.findViewById(R.id.cityViewGroup);

		costEditText = (EditText) v.findViewById(R.id.costET);
		costViewGroup = (ViewGroup) v.findViewById(R.id.costViewGroup);

		dateTimeEditText = (EditText) v.findViewById(R.id.dateTimeET);
		dateTimeViewGroup = (ViewGroup) v.findViewById(R.id.dateTimeViewGroup);

		ViewGroup documentTypeViewGroup = (ViewGroup) v.findViewById(R.id.documentTypeViewGroup);

		documentImageView = (ImageView) v.findViewById(R.id.documentIV);

		documentTypeSpinner = (Spinner) v.findViewById(R.id.documentTypeSpinner);

		fuelSpinner = (Spinner) v.findViewById(R.id.fuelSpinner);
		fuelViewGroup = (ViewGroup) v.findViewById(R.id.fuelViewGroup);

		gallonsEditText = (EditText) v.findViewById(R.id.gallonsET);
		gallonsLabelTextView = (TextView) v.findViewById(R.id.gallonsLabelTV);
		gallonsViewGroup = (ViewGroup) v.findViewById(R.id.gallonsViewGroup);

		noteEditText = (EditText) v.findViewById(R.id.noteET);

		odometerEditText = (EditText) v.findViewById(R.id.odometerET);
		odometerUnitTextView = (TextView) v.findViewById(R.id.odometerUnitTV);
		odometerViewGroup = (ViewGroup) v.findViewById(R.id.odometerViewGroup);

		referenceNoEditText = (EditText) v.findViewById(R.id.referenceNoET);

		stateProvinceViewGroup = (ViewGroup) v.findViewById(R.id.stateProvinceViewGroup);
		stateSpinner = (Spinner) v.findViewById(R.id.stateSpinner);

		vehicleNameAutoComplete = (AutoCompleteTextView) v.findViewById(R.id.vehicleNameACT);
		// Exactly one of the autocomplete field and the spinner is visible, chosen by
		// usesVehicleSpinner.
		vehicleNameAutoComplete.setVisibility(usesVehicleSpinner ? View.GONE : View.VISIBLE);

		vehicleNameSpinner = (Spinner) v.findViewById(R.id.vehicleNameSpinner);
		vehicleNameSpinner.setVisibility(usesVehicleSpinner ? View.VISIBLE : View.GONE);
		vehicleViewGroup = (ViewGroup) v.findViewById(R.id.vehicleViewGroup);

		v.findViewById(R.id.documentCancelBtn).setOnClickListener(this);
		v.findViewById(R.id.saveDocumentBtn).setOnClickListener(this);
		deleteButton = (Button) v.findViewById(R.id.documentDeleteBtn);
		deleteButton.setOnClickListener(this);

		// When storage access is missing it is requested under code 2. On grant the preview is
		// decoded again; on denial the preview is left as it is.
		if (!PermissionManager.hasPermission(getAppContext(), Permission.Storage)) {
			PermissionManager permissionManager = new PermissionManager(getActivity());
			permissionManager.requestPermissions(new Permission[]{Permission.Storage}, 2, new PermissionCallback() {
				@Override
				public void onPermissionsGranted(int requestCode, List<Permission> permissions) {
					updateImagePreview();
				}

				@Override
				public void onPermissionsDenied(int requestCode, List<Permission> permissions) {
				}
			});
		}

		// Built only on first creation; on later view rebuilds the retained list and adapter are
		// reused with their loaded contents.
		if (assetAdapter == null) {
			assets = new ArrayList<>();
			assetAdapter = new AssetAdapter(getActivity(), R.layout.switchtruck_spinner_item, assets);
			assetAdapter.setDropDownResource(android.R.layout.simple_spinner_dropdown_item);
		}

		if (usesVehicleSpinner) {
			vehicleNameSpinner.setAdapter(assetAdapter);
			vehicleNameSpinner.setOnItemSelectedListener(vehicleSelectedListener);
			// If loading already finished before this view existed, onAssetsLoaded will not run
			// again, so the selection is applied now; otherwise onAssetsLoaded applies it.
			if (loadAssetsTask != null && loadAssetsTask.getStatus() == AsyncTask.Status.FINISHED) {
				selectVehicleInSpinner();
			}
		} else {
			vehicleNameAutoComplete.setAdapter(assetAdapter);
			// Suggestions appear after one typed character.
			vehicleNameAutoComplete.setThreshold(1);
			vehicleNameAutoComplete.setOnTouchListener(this);

			// Shows the default or retained vehicle's description, or empty text when there is
			// none.
			updateVehicleText();
		}

		// Started once per fragment instance; because the instance is retained, a rebuilt view
		// does not start a second load.
		if (loadAssetsTask == null) {
			loadAssetsTask = new LoadAssetsTask();
			loadAssetsTask.execute();
		}

		// The type chooser is hidden for fuel receipts because their type is fixed to
		// FUEL_RECEIPT.
		if (isFuelReceipt) {
			documentTypeViewGroup.setVisibility(View.GONE);
		}

		// Spinners must have adapters before refreshUi and loadFuelReceiptFields set their
		// selections, so this order matters.
		setupSpinners();
		refreshUi();

		return v;
	}

	private void setupSpinners() {

		// Tapping the date field opens the picker; the chosen value comes back through
		// onDateTimeSet.
		dateTimeEditText.setOnClickListener((v) -> showDateTimePicker());
		updateDateText();

		IftaStateAdapter stateAdapter = new IftaStateAdapter(getActivity(), android.R.layout.simple_spinner_item, IftaState.values());
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(stateAdapter);
		stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// No-Op
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The chosen state's country decides the unit labels and the gallon and mile
				// conversions used on save.
				iftaState = (IftaState) parent.getSelectedItem();
				updateCountryLabels();
			}
		});

		FuelTypeAdapter fuelTypeAdapter = new FuelTypeAdapter(getActivity(), android.R.layout.simple_spinner_item, FuelType.values());
		fuelTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		fuelSpinner.setAdapter(fuelTypeAdapter);
		fuelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// No-Op
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				fuelType = (FuelType) parent.getSelectedItem();
			}
		});

		if (actionType == ActionType.CREATE_NEW) {
			// Only new documents preselect the default fuel type here; edits select the stored
			// type in loadFuelReceiptFields.
			fuelSpinner.setSelection(Arrays.asList(FuelType.values()).indexOf(fuelType));
		}

		DocumentTypeAdapter adapter = new DocumentTypeAdapter(getActivity(), android.R.layout.simple_spinner_item, documentTypes);
		adapter.setDropDownResource(android.R.layout.simple_spinner_dropdown_item);

		// Visibility depends only on isFuelReceipt, so it can be applied before the type adapter
		// is attached.
		updateVisibility();

		documentTypeSpinner.setAdapter(adapter);

		documentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// No-Op
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes documentTypes directly, because the adapter was built from
				// that same list.
				documentType = documentTypes.get(position);
				updateVisibility();
			}
		});
	}

	/**
	 * Only the spinner updates selectedAsset. In autocomplete mode the vehicle is resolved from
	 * the typed text at save time by getSelectedAsset.
	 */
	private AdapterView.OnItemSelectedListener vehicleSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// No-Op
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (parent.getId() == vehicleNameSpinner.getId()) {
				selectedAsset = (IAsset) parent.getItemAtPosition(position);
			}
		}
	};

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		view.setBackgroundResource(R.drawable.edit_text_style);
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) stops the paging loop, which checks isCancelled after each page.
		loadAssetsTask.cancel(true);
	}

	private void updateVehicleText() {
		vehicleNameAutoComplete.setText(selectedAsset == null ? "" : selectedAsset.getDescription());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The document is observed only while the screen is resumed; onPause unregisters it.
		documentLoader.register();
	}

	@Override
	public void onPause() {
		super.onPause();
		documentLoader.unregister();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A confirmed delete sets the rest state to DELETING and saves that state rather than
		// removing the record, then closes the screen. Other request codes go to the superclass.
		switch (requestCode) {
			case DELETE_DOCUMENT_DIALOG_REQUEST_CODE: {
				if (resultCode == Activity.RESULT_OK) {
					driverDailyDocument.setRestState(RestState.DELETING);
					driverDocumentStore.saveRestState(driverDailyDocument);
					getActivity().finish();
				}
			}
			break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void refreshUi() {
		// Create mode sets the title and hides delete, since there is no stored document yet.
		if (actionType == ActionType.CREATE_NEW) {
			String title = isFuelReceipt ? getAppContext().getString(R.string.add_new_fuel_receipt) :
					getAppContext().getString(R.string.add_new_document);

			getActivity().setTitle(title);
			deleteButton.setVisibility(View.GONE);

			if (isFuelReceipt) {

				// The odometer is pre-filled from the last vehicle-bus reading, which is kept as a
				// sticky event.
				VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData();
				Double odometer = vbusData.getOdometerKm();

				// Kilometers to miles
				if (odometer != null && iftaState.getCountry() == Country.USA) {
					// For example, 160.9344 km × 0.621371192 ≈ 100.0 mi.
					odometer *= 0.621371192;
				}

				// Locale.US forces a dot decimal separator, so that Double.parseDouble in
				// getOdometerKm can read the value back.
				odometerEditText.setText(odometer == null ? null : String.format(Locale.US, "%.1f", odometer));
			}
		} else {
			String title = isFuelReceipt ? getAppContext().getString(R.string.edit_fuel_receipt) :
					getAppContext().getString(R.string.edit_document);

			getActivity().setTitle(title);
			deleteButton.setVisibility(View.VISIBLE);
			referenceNoEditText.setText(driverDailyDocument.getReferenceNumber());
			noteEditText.setText(driverDailyDocument.getNote());
			// The stored type replaces the default chosen in onAttach.
			documentType = driverDailyDocument.getDocumentType();

			if (!isFuelReceipt) {
				// Skipped for fuel receipts, whose type is not in the filtered list.
				documentTypeSpinner.setSelection(documentTypes.indexOf(documentType));
			}

			// Uses the first attached media; when the document has none, the current media is
			// kept.
			media = driverDailyDocument.getMedia().isEmpty() ? media : driverDailyDocument.getMedia().get(0);

			updateVisibility();
			loadFuelReceiptFields();
		}

		// In edit mode with no media, media stays null and no preview is drawn.
		if (media != null) {
			updateImagePreview();
		}
	}

	@Override
	public void onDateTimeSet(DialogFragment dialog, DateTime dateTime) {
		this.dateTime = dateTime;
		updateDateText();
	}

	private void showDateTimePicker() {
		// The picker opens at the currently shown date and time.
		DateTimePickerFragment dialog = DateTimePickerFragment.newInstance(dateTime.getMillis());
		dialog.setListener(this);
		dialog.show(getFragmentManager(), "DateTimePickerSelected");
	}

	private void updateDateText() {
		// Values at or before the epoch leave the field blank instead of showing a date.
		if (dateTime.getMillis() > 0) {
			dateTimeEditText.setText(dateTime.toString("MM/dd/yyyy hh:mm a"));
		} else {
			dateTimeEditText.setText("");
		}
	}

	private void updateImagePreview() {
		// The rotation read from the media is applied to the scaled bitmap before it is shown.
		int rotationDegrees = MediaUtils.getRotationDegrees(media);
		documentImageView.setImageBitmap(MediaUtils.rotateBitmap(MediaUtils.decodeScaledBitmap(media), rotationDegrees));
	}

	private void updateCountryLabels() {
		Country country = iftaState.getCountry();

		// Canada shows kilometres and litres; every other country shows miles and gallons labels.
		odometerUnitTextView.setText(country == Country.Canada ? R.string.kilometer_abbr : R.string.miles_abbr);
		gallonsLabelTextView.setText(country == Country.Canada ? R.string.dd_liter_colon : R.string.dd_gallons_colon);
		gallonsEditText.setHint(country == Country.Canada ? R.string.dd_liter_hint : R.string.dd_gallons_hint);
	}

	/**
	 * All eight fuel groups follow isFuelReceipt alone; the selected document type has no effect
	 * on them.
	 */
	private void updateVisibility() {
		dateTimeViewGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
		cityViewGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
		stateProvinceViewGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
		vehicleViewGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
		fuelViewGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
		gallonsViewGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
		costViewGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
		odometerViewGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
	}

	private void loadFuelReceiptFields() {
		// Runs only when editing a fuel receipt; otherwise the form keeps its defaults.
		if (isFuelReceipt && actionType == ActionType.MODIFY_EXITING) {
			cityEditText.setText(driverDailyDocument.getCity());

			if (driverDailyDocument.getDateTime() != null) {
				dateTime = driverDailyDocument.getDateTime();
				updateDateText();
			}

			if (driverDailyDocument.getState() != null) {
				iftaState = driverDailyDocument.getState();
				// The spinner position equals the enum ordinal, because the adapter holds
				// IftaState.values() in order.
				stateSpinner.setSelection(Arrays.asList(IftaState.values()).indexOf(iftaState));
			}

			// Called directly so the labels match the loaded state without waiting for the spinner
			// callback.
			updateCountryLabels();

			// When the stored vehicle id finds no asset, the current selection is kept.
			IAsset asset = assetStore.getAssetByRowId(driverDailyDocument.getVehicleAssetId());

			if (asset != null) {
				selectedAsset = asset;
			}

			if (usesVehicleSpinner) {
				// Until the assets have loaded there is no list position to select; onAssetsLoaded
				// selects it later.
				Boolean assetsLoaded = (loadAssetsTask != null && loadAssetsTask.getStatus() == AsyncTask.Status.FINISHED);
				if (assetsLoaded) {
					selectVehicleInSpinner();
				}
			} else {
				vehicleNameAutoComplete.setText(selectedAsset == null ? "" : selectedAsset.getDescription());
			}

			if (driverDailyDocument.getFuelType() != null) {
				fuelType = driverDailyDocument.getFuelType();
				fuelSpinner.setSelection(Arrays.asList(FuelType.values()).indexOf(fuelType));
			}

			// A missing volume shows as 0.0.
			double liters = driverDailyDocument.getLiters() == null ? 0d : driverDailyDocument.getLiters();
			// Example: 37.85 L / 3.78541178 ≈ 10 gal. The value is shown unrounded, so fractions
			// are kept.
			double gallons = iftaState.getCountry() == Country.USA ? liters / 3.78541178 : liters;
			gallonsEditText.setText(String.valueOf(gallons));

			// A missing odometer reading shows as 0.
			double odometerKm = driverDailyDocument.getOdometerKm() == null ? 0d : driverDailyDocument.getOdometerKm();
			// Example: 160.9344 km / 1.609344 = 100 mi, rounded to a whole number.
			double odometerMiles = iftaState.getCountry() == Country.USA ? odometerKm / 1.609344 : odometerKm;
			odometerEditText.setText(String.valueOf(Math.round(odometerMiles)));

			// A missing cost shows as 0.0.
			double cost = driverDailyDocument.getCost() != null ? driverDailyDocument.getCost() : 0d;
			costEditText.setText(String.valueOf(cost));
		}
	}

	private void selectVehicleInSpinner() {
		// Falls back to the first item when no vehicle is chosen.
		int selectedItemPosition = selectedAsset == null ? 0 :
				assets.indexOf(selectedAsset);

		vehicleNameSpinner.setSelection(selectedItemPosition, true);
	}

	@Override
	public void onClick(View v) {
		// The cancel button closes the screen without saving anything.
		int id = v.getId();

		if (id == R.id.documentCancelBtn) {
			getActivity().finish();
		} else if (id == R.id.documentDeleteBtn) {

			String title = isFuelReceipt ? getAppContext().getString(R.string.confirm_delete_fuel_receipt) :
					getAppContext().getString(R.string.confirm_delete_document);

			DialogFragment deleteDialog = ConfirmDialog.newInstance(title,
					null,
					getAppContext().getString(R.string.yes),
					getAppContext().getString(R.string.no),
					null);

			// The target fragment and request code route the dialog's answer back to
			// onActivityResult.
			deleteDialog.setTargetFragment(this, DELETE_DOCUMENT_DIALOG_REQUEST_CODE);
			deleteDialog.show(getFragmentManager(), "ConfirmDeleteDocumentDialog");

		} else if (id == R.id.saveDocumentBtn) {
			saveDocument();
		}
	}

	private void saveDocument() {
		// A null document type stops the save and shows an error instead.
		if (documentType == null) {
			DialogFragment error = ErrorDialog.newInstance(getAppContext().getString(R.string.error_required_document_type));
			error.show(getFragmentManager(), "DriverDocumentError");
		} else {

			// The first save in create mode creates the document and ties it to the user and to
			// the created millis of today's daily log.
			if (driverDailyDocument == null) {
				IHosAlgorithm algorithm = getHosAlgorithm();

				driverDailyDocument = new DriverDailyDocument();
				driverDailyDocument.setUserServerId(getUserPreferences().getUserServerId());
				driverDailyDocument.setDriverDailyId(algorithm.getDaily(DateTime.now()).getCreatedMillis());
			}

			// The date is written for every document, including types whose date field is hidden;
			// those keep the default time.
			driverDailyDocument.setDateTime(dateTime);
			driverDailyDocument.setDocumentType(documentType);
			driverDailyDocument.setReferenceNumber(referenceNoEditText.getText().toString());
			driverDailyDocument.setNote(noteEditText.getText().toString());

			// Media is attached and written once, only on creation; edits keep their existing media.
			if (actionType == ActionType.CREATE_NEW && !driverDailyDocument.getMedia().contains(media)) {
				// The contains check stops a second save attempt, after validateInput has failed,
				// from attaching the same media twice.
				driverDailyDocument.getMedia().add(media);
				MediaUtils.saveImageAsync(media, getAppContext());
			}

			if (isFuelReceipt) {
				// Only fuel receipts are validated. On failure the method returns and the screen
				// stays open without saving.
				if (!validateInput()) {
					return;
				}

				driverDailyDocument.setCity(cityEditText.getText().toString());
				driverDailyDocument.setState(iftaState);
				// The vehicle is stored by its created millis.
				driverDailyDocument.setVehicleAssetId(getSelectedAsset().getCreatedMillis());
				driverDailyDocument.setFuelType(fuelType);
				// Stored in litres: for a USA state, 10 entered gallons × 3.78541178 = 37.85 L.
				driverDailyDocument.setLiters(getGallonsValue());
				driverDailyDocument.setCost(getCostValue());
				driverDailyDocument.setOdometerKm(getOdometerKm());
			}

			// Every save, create or edit, marks the rest state DIRTY before storing.
			driverDailyDocument.setRestState(RestState.DIRTY);
			driverDocumentStore.save(driverDailyDocument);

			// Only newly created fuel receipts post a remark; edits do not post another.
			if (isFuelReceipt && actionType == ActionType.CREATE_NEW) {
				addFuelReceiptRemark();
			}

			getActivity().finish();
		}
	}

	private void addFuelReceiptRemark() {
		// The volume appears as typed, followed by a unit word chosen by country, and the cost
		// appears with a dollar sign.
		String remarkText = String.format(getAppContext().getString(R.string.dd_fuel_receipt_remark_note),
				gallonsEditText.getText() + " " + (iftaState.getCountry() == Country.USA ? "gallons" : "liters"),
				"$" + getCostValue());

		IHosAlgorithm algorithm = getHosAlgorithm();

		// The receipt's time is appended only when its log date differs from today's log date.
		if (!algorithm.getLogDate(dateTime).equals(algorithm.getLogDate(DateTime.now()))) {
			remarkText += " on " + dateTime.toString("MM/dd/yyyy hh:mm a");
		}

		VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData();
		// The note carries the latest vehicle-bus reading and the current time.
		new NoteEvent(getUserSession(), vbusData, remarkText, DateTime.now()).execute();
	}

	private double getOdometerKm() {
		String odometer = odometerEditText.getText().toString();
		// Empty text gives 0. For a USA state, 100 entered miles × 1.609344 = 160.9344 km;
		// otherwise the value is taken as kilometres.
		return odometer.isEmpty() ? 0d : iftaState.getCountry() == Country.USA ? Double.parseDouble(odometer) * 1.609344 : Double.parseDouble(odometer);
	}

	private double getGallonsValue() {
		String gallons = gallonsEditText.getText().toString();
		// Empty text gives 0; for a USA state the entered gallons are converted to litres.
		return gallons.isEmpty() ? 0d : iftaState.getCountry() == Country.USA ? Double.parseDouble(gallons) * 3.78541178 : Double.parseDouble(gallons);
	}

	private double getCostValue() {
		String fuelCost = costEditText.getText().toString();
		// The cost is stored unconverted; empty text gives 0.
		return fuelCost.isEmpty() ? 0d : Double.parseDouble(fuelCost);
	}

	private IAsset getSelectedAsset() {
		// In autocomplete mode the trimmed text is looked up as a Vehicle-type asset name;
		// validateInput treats a null result as no vehicle.
		return usesVehicleSpinner ? selectedAsset :
				assetStore.getAssetByNameAndType(vehicleNameAutoComplete.getText().toString().trim(), AssetType.Vehicle);
	}

	private boolean validateInput() {
		// Checks run in order (vehicle, then volume, then cost) and stop at the first failure,
		// putting the field's hint into the error text.
		if (getSelectedAsset() == null) {

			ErrorDialog.newInstance(getAppContext().getString(R.string.error_no_vehicle_selected))
					.show(getFragmentManager(), "NoSelectedVehicle");

			return false;

		} else if (gallonsEditText.getText().toString().isEmpty()) {

			gallonsEditText.setError(String.format(getAppContext().getString(R.string.error_required_fields),
					gallonsEditText.getHint()));
			gallonsEditText.requestFocus();

			return false;

		} else if (costEditText.getText().toString().isEmpty()) {

			costEditText.setError(String.format(getAppContext().getString(R.string.error_required_fields),
					costEditText.getHint()));
			costEditText.requestFocus();

			return false;
		}

		return true;
	}

	@Override
	public void onValueChanged(long modelId, long mask) {
		// The stored values are reloaded and refreshUi writes them over the form, so unsaved edits
		// are replaced; the dialog tells the driver why.
		this.driverDailyDocument = driverDocumentStore.getById(modelId);

		DialogFragment warning = ActionDialog.newInstance(getAppContext().getString(R.string.warning_driver_document_updated_title),
				getAppContext().getString(R.string.warning_driver_document_updated_message),
				getAppContext().getString(R.string.ok),
				null);

		warning.show(getFragmentManager(), null);
		refreshUi();
	}

	public enum ActionType {
		/**
		 * CREATE_NEW is used when no document id is given; MODIFY_EXITING is used when an existing
		 * document id is passed.
		 */
		CREATE_NEW, MODIFY_EXITING
	}

	/**
	 * Loads the visible assets off the UI thread and hands the vehicles to the fragment's shared
	 * list.
	 */
	private class LoadAssetsTask extends AsyncTask<Void, Integer, List<IAsset>> {

		@Override
		protected List<IAsset> doInBackground(Void... params) {
			return loadAssets(params);
		}

		protected List<IAsset> loadAssets(Void... params) {
			List<IAsset> returnAssets = new ArrayList<>();
			List<IAsset> repositoryAssets = new ArrayList<>();
			long lastCount = 0;

			publishProgress(0);

			// Page through the repository until all assets are loaded or no more arrive
			while (repositoryAssets.size() < assetCount) {
				// Each page starts at the number already loaded. With 600 assets, pages start at
				// 0, 250 and 500.
				List<IAsset> assetPage = assetStore.getAssetsPage(250,
						repositoryAssets.size(), getUserSession().getVisibleIds());
				repositoryAssets.addAll(assetPage);

				publishProgress(repositoryAssets.size());

				// The loop stops when cancelled or when a page adds nothing, so a count larger
				// than what the repository returns cannot loop forever.
				if (isCancelled() || repositoryAssets.size() == lastCount) {
					break;
				}

				lastCount = repositoryAssets.size();
			}

			// Only Vehicle assets are kept; other asset types are dropped after paging.
			for (IAsset asset : repositoryAssets) {
				switch (asset.getAssetType()) {
					case Vehicle:
						returnAssets.add(asset);
						break;
				}
			}

			return returnAssets;
		}

		@Override
		protected void onPostExecute(List<IAsset> assets) {
			onAssetsLoaded(assets);
		}

		protected void onAssetsLoaded(List<IAsset> assets) {
			super.onPostExecute(assets);
			// The list is refilled in place rather than reassigned, since the adapter was
			// constructed with this same list.
			AddOrEditDocumentFragment.this.assets.clear();
			AddOrEditDocumentFragment.this.assets.addAll(assets);
			assetAdapter.notifyDataSetChanged();

			if (usesVehicleSpinner) {
				selectVehicleInSpinner();
			} else {
				// In autocomplete mode the filter is rebuilt so suggestions include the newly
				// loaded vehicles.
				assetAdapter.refreshFilter();
			}
		}

	}
}
