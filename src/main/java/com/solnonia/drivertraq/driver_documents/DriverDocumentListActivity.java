/*
 * Hosts DriverDocumentFragment as the whole content view. It titles the screen and passes on the
 * fuel-receipt flag from the launching intent, which is false when absent. The fragment is added
 * only when the content container has none yet, so recreation reuses the existing fragment instead
 * of adding a second one.
 */
package com.solnonia.drivertraq.driver_documents;

import android.os.Bundle;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.VtActivity;

public class DriverDocumentListActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        boolean fuelReceipt = getIntent().getBooleanExtra(DriverDocumentFragment.ARG_IS_FUEL_RECEIPT, false);

        setTitle(fuelReceipt? getResources().getString(R.string.title_activity_fuel_receipt) :
                getResources().getString(R.string.document_activity_title));

        if (getFragmentManager().findFragmentById(android.R.id.content) == null){
            DriverDocumentFragment fragment = DriverDocumentFragment.newInstance(fuelReceipt);

            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
