/*
 * Hosts the DVIR editing screen: on first creation it adds a fragment built from the intent's
 * dvirId, defaulting to 0, and the up button acts as back.
 */
package com.solnonia.vtlib.form.edit;

import android.os.Bundle;
import android.view.MenuItem;

import com.solnonia.vtlib.util.VtActivity;

public class ManageDvirActivity extends VtActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long dvirId;

        // After recreation the restored fragment already fills the content view, so a second copy
        // is not added.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            dvirId = getIntent().getLongExtra("dvirId", 0L);
            getFragmentManager().beginTransaction().add(android.R.id.content, ManageDvirFragment.newInstance(dvirId)).commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
