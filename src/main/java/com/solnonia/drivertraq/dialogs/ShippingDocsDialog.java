/*
 * Shows the manifest number and shipper/commodity for the daily in effect now, and hands any edits
 * to the target fragment instead of saving them. onAttach picks the daily and builds a
 * ModelObserver over its database adapter, and onResume and onPause register and unregister it. As
 * a result, a newer copy of the daily arriving while the dialog is visible reloads the fields and
 * shows a notice. The title is read from the arguments that newInstance stores under the key in
 * argOptionTitle.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.solnonia.drivertraq.driver_options.DriverOptionsFragment;
import com.solnonia.hvat.dao.ModelObserver;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IModel;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.provider.adapters.ModelAdapter;

import org.joda.time.DateTime;

public final class ShippingDocsDialog extends SessionDialogFragment implements
		DialogInterface.OnClickListener, ModelObserver.Listener {

	/**
	 * Replaced in onValueChanged when the observer reports a newer version.
	 */
	private IDriverDaily daily;
	private ModelObserver<IDriverDaily> dataChangeHelper;
	private ModelAdapter<IDriverDaily> dailyDbHelper;
	private EditText shipperCommodityEt;
	private EditText manifestNumberEt;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		IHosAlgorithm hosAlgorithm = getHosAlgorithm();
		DateTime now = DateTime.now();
		this.daily = hosAlgorithm.getDailyAt(now);

		AppComponent appComponent = getApplicationComponent();
		DriverDailyAdapter driverDailyDbHelper = appComponent.getDriverDailyDbHelper();
		// Raw cast so the daily adapter can be passed to the generic ModelObserver and used for
		// getById.
		this.dailyDbHelper = (ModelAdapter) driverDailyDbHelper;
		Context appContext = getAppContext();
		ContentResolver contentResolver = appContext.getContentResolver();

		// Needs daily to be set first, since the observer watches that model.
		dataChangeHelper = new ModelObserver<>(contentResolver, dailyDbHelper, daily, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the observer is registered only while the dialog is resumed.
		dataChangeHelper.register();
	}

	@Override
	public void onPause() {
		super.onPause();
		dataChangeHelper.unregister();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View form = getActivity().getLayoutInflater().inflate(R.layout.dialog_driver_option_shipping_docs, null);
		manifestNumberEt = (EditText) form.findViewById(R.id.manifestNumberET);
		shipperCommodityEt = (EditText) form.findViewById(R.id.shipperCommodityET);
		// Fills the fields from the daily; this class never writes edits back to it.
		populateFields();
		String title = getArguments().getString(Companion.getArgOptionTitle());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title).setView(form).setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		if (i == DialogInterface.BUTTON_POSITIVE) {
			Intent data = new Intent();
			// Both values go back under keys defined by DriverOptionsFragment, and the target
			// fragment decides what to store.
			data.putExtra(DriverOptionsFragment.Companion.getDriverManifestNo(), manifestNumberEt.getText().toString());
			data.putExtra(DriverOptionsFragment.Companion.getDriverShipperCommodity(),
					shipperCommodityEt.getText().toString());
			// Calls the target's onActivityResult directly with RESULT_OK and the request code the
			// caller set with the target fragment.
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		}
	}

	// Reloads the daily after a newer version of it has been downloaded
	@Override
	public void onValueChanged(long modelId, long timestamp) {
		IModel model = dailyDbHelper.getById(modelId);
		this.daily = (IDriverDaily) model;
		ActionDialog.newInstance("Driver Daily Updated",
				"A more recent version of this driver daily has been downloaded. The display will now update.", "OK",
				null).show(getFragmentManager(), null);
		// Overwrites anything typed in the dialog with the downloaded values.
		populateFields();
	}

	private final void populateFields() {
		// The daily's vehicle id fills the manifest field and its end location fills the shipper
		// commodity field.
		manifestNumberEt.setText(daily.getVehicleId());
		shipperCommodityEt.setText(daily.getEndLocation());
	}

	/**
	 * Static holder with a single shared instance that builds the dialog and exposes the title
	 * argument key.
	 */
	public static final class Companion {
		private Companion() {
		}

		/**
		 * Private, but the outer class can still call it because the two are nested in one
		 * top-level class.
		 */
		private String getArgOptionTitle() {
			return ShippingDocsDialog.argOptionTitle;
		}

		public final ShippingDocsDialog newInstance(String title) {
			Bundle args = new Bundle();
			ShippingDocsDialog fragment = new ShippingDocsDialog();
			args.putString(getArgOptionTitle(), title);
			fragment.setArguments(args);
			return fragment;
		}
	}

	/**
	 * Key for the title argument, written by newInstance and read by onCreateDialog.
	 */
	private static String argOptionTitle = "ARG_OPTION_TITLE";
	public static final Companion Companion = new Companion();

	/** Companion.newInstance, for callers that use the class itself. */
	public static ShippingDocsDialog newInstance(String title) {
		return Companion.newInstance(title);
	}
}
