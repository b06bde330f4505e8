/*
 * Hosts ConfigureFragment as the whole content of the screen. Back and the action bar's Up button
 * are both routed to the fragment's checkConfiguration, which decides whether leaving is allowed.
 * The fragment reference is saved and restored through the FragmentManager so it survives
 * recreation.
 */
package com.solnonia.hvat.message.configure;

import android.os.Bundle;
import android.view.MenuItem;

import com.solnonia.vtlib.util.VtActivity;

public class ConfigureActivity extends VtActivity {

    private ConfigureFragment configureFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the FragmentManager restores the fragment itself, so adding it again
        // here would stack a second copy.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            configureFragment = ConfigureFragment.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, this.configureFragment).commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onRestoreInstanceState reads back.
        getFragmentManager().putFragment(outState, "configureFragment", configureFragment);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            configureFragment = (ConfigureFragment) getFragmentManager().getFragment(savedInstanceState, "configureFragment");
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes the activity directly; leaving goes through
        // checkConfiguration's navigation or its dialog.
        configureFragment.checkConfiguration();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            configureFragment.checkConfiguration();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
