/*
 * Hosts the document add-or-edit screen. It reads the media URI, the daily document id (-1 when
 * absent) and the fuel-receipt flag from the launching intent's extras and passes them to
 * AddOrEditDocumentFragment.
 */
package com.solnonia.drivertraq.driver_documents.addoredit;

import android.net.Uri;
import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class AddOrEditDocumentActivity extends VtActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri mediaUri = getIntent().getExtras().getParcelable("EXTRA_MEDIA_URI");
		long driverDailyDocumentId = getIntent().getExtras().getLong("EXTRA_DAILY_DOCUMENT_ID", -1);
		boolean isFuelReceipt = getIntent().getExtras().getBoolean("EXTRA_IS_FUEL_RECEIPT", false);

		// The fragment is added only when none exists yet, so a recreated activity keeps the
		// restored fragment instead of stacking a second copy on top.
		if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
			AddOrEditDocumentFragment fragment = AddOrEditDocumentFragment.newInstance(mediaUri, driverDailyDocumentId, isFuelReceipt);
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
