/*
 * Hosts the malfunction list as a dialog over a transparent window with no chrome. Callers start
 * it with an intent carrying a vehicle asset id and a malfunction flag, under the keys the
 * companion exposes. onCreate styles the window and theme. onStart then creates a
 * MalfunctionListDialog from those extras and shows it under a fixed tag, unless one is already
 * attached.
 */
package com.solnonia.vtlib.compliance_tests;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.preferences.AppPreferences;

/**
 * Activity that shows the malfunction list dialog inside.
 */
public final class MalfunctionListActivity extends AppCompatActivity {
    private static String extraVehicleAssetId = "vehicle_asset_id";
    private static String extraIsMalfunction = "is_malfunction";

    private final String dialogTag = "MALFUNCTION_LIST_DIALOG_TAG";

    public static final Companion companion = new Companion();


    public static final class Companion {
        private Companion() {
        }

        public final String getVehicleAssetIdExtra() {
            return MalfunctionListActivity.extraVehicleAssetId;
        }

        public final String getIsMalfunctionExtra() {
            return MalfunctionListActivity.extraIsMalfunction;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(1);
        // A ColorDrawable of color 0 has zero alpha, so whatever is behind the window shows
        // through around the dialog.
        this.getWindow().setBackgroundDrawable((Drawable) (new ColorDrawable(0)));
        // API 19 and later get a translucent status bar, while older versions fall back to a
        // fullscreen window.
        if (Build.VERSION.SDK_INT >= 19) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        AppPreferences appPreferences = VtApplication.Companion.getInstance().getAppComponent().getPreferencesStore();
        // The theme and font style come from the stored preferences. The font style is applied
        // with force set to true, so its attributes replace the ones the theme set.
        setTheme(appPreferences.getThemeResId());
        getTheme().applyStyle(appPreferences.getFontStyle(), true);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A missing asset id extra defaults to 0, and a missing flag defaults to false.
        long assetId = this.getIntent().getLongExtra(companion.getVehicleAssetIdExtra(), 0L);
        boolean isMalfunction = this.getIntent().getBooleanExtra(companion.getIsMalfunctionExtra(), false);
        // The tag lookup keeps a second dialog from being shown when onStart runs again while the
        // first dialog is still attached to the fragment manager.
        if ((DialogFragment) this.getFragmentManager().findFragmentByTag(this.dialogTag) == null) {
            DialogFragment listFragment = (DialogFragment) MalfunctionListDialog.Companion.newInstance(assetId, isMalfunction);
            listFragment.show(this.getFragmentManager(), this.dialogTag);
        }

    }
    
}
