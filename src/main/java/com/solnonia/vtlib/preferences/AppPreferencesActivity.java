/*
 * Hosts the settings header list as a PreferenceActivity, adding an AppCompat toolbar and
 * day/night theming through a lazily created AppCompatDelegate. onCreate gets its collaborators
 * from the app component and restores saved state. onPostCreate inserts the toolbar and applies
 * the theme, and onResume reapplies the theme or rebuilds the headers when the stored preferences
 * have changed. onBuildHeaders picks which header XML files to load from the user's role, resource
 * flags, legal checks, the debug flag and the session type. Logout runs from the logout dialog
 * through a sync dialog, and any sync outcome reaches handleLogoutResult, which relaunches the
 * app.
 */
package com.solnonia.vtlib.preferences;

import com.solnonia.vtlib.R;

import android.accounts.Account;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.dialogs.LogoutDialog;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.sync.SyncProgressDialog;
import com.solnonia.vtlib.util.AppUtil;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.UserPermissions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AppPreferencesActivity extends PreferenceActivity implements View.OnClickListener, LogoutDialog.LogoutListener, SyncProgressDialog.SyncDialogCallbacks {

    private AppCompatDelegate delegate;

    private SessionManager component;
    private IUserPreferenceUtil userPreferenceUtil;
    private AppPreferences preferenceStore;
    private DeviceSessionHelper legalHelper;
    private UserPermissions hosHelper;

    /**
     * The debug flag as it was at onPostCreate, so onResume can tell whether the About screen
     * changed it.
     */
    private boolean debuggingEnabled;
    private int currentNightMode;
    private int currentTheme;
    /**
     * Holds the changing-configuration bits saved in onSaveInstanceState, used to detect a restart
     * caused by rotation.
     */
    private int oldConfigOrientation;
    /**
     * Set when logout is confirmed and carried through saved state until the sync dialog finishes.
     */
    private boolean shouldCreateOffDutyOnLogout;

    private Toolbar toolbar;
    private LinearLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The collaborators are fetched before super.onCreate because PreferenceActivity may call
        // onBuildHeaders from there, and that method uses them.
        VtApplication application = VtApplication.instance;
        AppComponent appComponent = application.getAppComponent();
        component = appComponent.getAppConfig();
        legalHelper = appComponent.getDateUtil();
        preferenceStore = appComponent.getPreferencesStore();

        userPreferenceUtil = component.getForegroundSession().getPreferenceUtil();
        hosHelper = appComponent.getStorage();

        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        } else {
            currentNightMode = savedInstanceState.getInt("ARG_CURRENT_NIGHT_MODE");
            oldConfigOrientation = savedInstanceState.getInt("ARG_OLD_CONFIG_ORIENTATION");
            shouldCreateOffDutyOnLogout = savedInstanceState.getBoolean("ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT", false);
        }

        // When the last teardown was caused by rotation, the activity is recreated once more; the
        // next saved state holds the bits of that recreate, not of rotation.
        if ((oldConfigOrientation & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION) {
            recreate();
        }

        AppUtil.instance.setKeepScreenOn(this, userPreferenceUtil);

        android.support.v7.app.ActionBar supportActionBar = getDelegate().getSupportActionBar();

        // The AppCompat action bar is hidden because onPostCreate adds a separate toolbar instead.
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Climbs three parents from the header list to reach the root LinearLayout, which depends
        // on the framework's PreferenceActivity view tree.
        ViewGroup linearRoot = (ViewGroup) findViewById(android.R.id.list).getParent();
        linearRoot = (ViewGroup) linearRoot.getParent();
        rootLayout = (LinearLayout) linearRoot.getParent();
        LinearLayout toolbarLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, rootLayout, false);
        toolbar = (Toolbar) toolbarLayout.findViewById(R.id.toolbar);
        // Index 0 puts the toolbar above the existing list content.
        rootLayout.addView(toolbarLayout, 0);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_36dp);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        debuggingEnabled = preferenceStore.isDebugPreferenceShown();

        // Must come after toolbar and rootLayout are assigned, because applyTheme colors both.
        applyTheme();
        applyTitleColor();
        invalidateHeaders();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("ARG_CURRENT_NIGHT_MODE", currentNightMode);
        // Stores which configuration changes are tearing the activity down, read back into
        // oldConfigOrientation in onCreate.
        outState.putInt("ARG_OLD_CONFIG_ORIENTATION", getChangingConfigurations());
        outState.putBoolean("ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT", shouldCreateOffDutyOnLogout);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // currentTheme was set by applyTheme in onPostCreate, which runs before onResume, so this
        // only catches a theme changed while the activity was paused.
        if (currentTheme != preferenceStore.getThemeResId()) {
            applyTheme();
        }

        // Rebuilds the headers when the About screen unlocked debugging since onPostCreate.
        if (debuggingEnabled != preferenceStore.isDebugPreferenceShown()) {
            invalidateHeaders();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when getDelegate was never called, so there is nothing to release.
        if (delegate != null) {
            delegate.onDestroy();
        }
    }

    /**
     * Reaches a private mTextColor field on the framework title view by reflection; when the view
     * or field is missing, the error is logged and the default color stays.
     */
    private void applyTitleColor() {
        View title = findViewById(android.R.id.title);
        if (title != null) {
            try {
                Class<?> clazz = title.getClass();
                Field field = clazz.getDeclaredField("mTextColor");
                field.setAccessible(true);
                int textColor = DeviceSessionHelper.UnitConverter.resolveColor(this, R.attr.dayNightTextColorPrimary);
                field.setInt(title, textColor);
            } catch (Exception e) {
                Log.e(AppPreferencesActivity.class.getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * Applies day/night first, then the stored theme and font style, then resolves colors from
     * that theme and paints the toolbar, list, list parent and root, so it requires onPostCreate
     * to have run.
     */
    public void applyTheme() {
        getDelegate().applyDayNight();
        currentTheme = preferenceStore.getThemeResId();
        setTheme(currentTheme);

        getTheme().applyStyle(preferenceStore.getFontStyle(), true);
        toolbar.setBackgroundColor(DeviceSessionHelper.UnitConverter.resolveColor(this, R.attr.colorPrimary));
        getListView().setBackgroundColor(DeviceSessionHelper.UnitConverter.resolveColor(this, android.R.attr.windowBackground));
        ((View) getListView().getParent()).setBackgroundColor(DeviceSessionHelper.UnitConverter.resolveColor(this, android.R.attr.windowBackground));
        rootLayout.setBackgroundColor(DeviceSessionHelper.UnitConverter.resolveColor(this, android.R.attr.windowBackground));
    }

    /**
     * Restarts the same intent with animations turned off on both the finish and the start.
     */
    public void restart() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    public void onBuildHeaders(List<Header> headers) {
        // Auto-drive drivers get the HOS header set and everyone else the user set, followed by
        // the shared headers in a fixed order.
        if (userPreferenceUtil.isAutoDrive() && hosHelper.isDriver(userPreferenceUtil)) {
            loadHeadersFromResource(R.xml.preference_headers_hos, headers);
        } else {
            loadHeadersFromResource(R.xml.preference_headers_user, headers);
        }

        loadHeadersFromResource(R.xml.preference_headers, headers);

        // Whether the communications header appears is set by a boolean resource, not by a runtime
        // check.
        if (getResources().getBoolean(R.bool.settings_show_communications_header)) {
            loadHeadersFromResource(R.xml.preference_headers_communications, headers);
        }

        if (legalHelper.shouldShowPrivacy()) {
            loadHeadersFromResource(R.xml.preference_headers_privacy, headers);
        }

        if (legalHelper.shouldShowEula()) {
            loadHeadersFromResource(R.xml.preference_headers_legal, headers);
        }

        loadHeadersFromResource(R.xml.preference_headers_about, headers);
        loadHeadersFromResource(R.xml.preferences_headers_device, headers);

        if (preferenceStore.isDebugPreferenceShown()) {
            loadHeadersFromResource(R.xml.preference_headers_debugging, headers);
        }

        // Only the session running the background services (vehicle bus, GPS) has vehicle data.
        // Without vehicle data, the GPS and vehicle-data headers are removed after everything has
        // loaded.
        if (!component.getForegroundSession().isPremium()) {
            removeHiddenHeaders(headers);
        }
    }

    /**
     * Matches each header's title string resource id against the two hidden ids and removes
     * matches through the iterator, so the list is not changed while the loop is walking it.
     */
    private void removeHiddenHeaders(List<Header> headers) {
        List<Integer> hiddenHeaders = Arrays.asList(
                R.string.preference_title_gps,
                R.string.preference_title_vehicle_data_settings);

        Iterator<Header> iter = headers.iterator();

        while (iter.hasNext()) {
            Header header = iter.next();

            if (hiddenHeaders.contains(header.titleRes)) {
                iter.remove();
            }
        }
    }


    @Override
    protected boolean isValidFragment(String fragmentName) {
        boolean isValidFragment =
                CommunicationsPreferenceFragment.class.getName().equals(fragmentName) ||
                        DebuggingPreferenceFragment.class.getName().equals(fragmentName) ||
                        DevicePreferenceFragment.class.getName().equals(fragmentName) ||
                        HosPreferenceFragment.class.getName().equals(fragmentName) ||
                        GpsPreferenceFragment.class.getName().equals(fragmentName) ||
                        UserPreferenceFragment.class.getName().equals(fragmentName) ||
                        VbusPreferenceFragment.class.getName().equals(fragmentName) ||
                        PrivacyPreferenceFragment.class.getName().equals(fragmentName) ||
                        LegalPreferenceFragment.class.getName().equals(fragmentName) ||
                        AboutPreferenceFragment.class.getName().equals(fragmentName);

        return isValidFragment;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onLogoutConfirmed(DialogFragment dialog, ArrayList<Account> accounts, boolean createOffDuty) {
        // Saved before the dialog opens so that handleLogoutResult, which may run after a restart,
        // reads the user's choice.
        shouldCreateOffDutyOnLogout = createOffDuty;
        component.showLogoutDialog(accounts, this);
    }

    @Override
    public void onSyncCompleted(ArrayList<Account> accounts) {
        handleLogoutResult(accounts);
    }

    @Override
    public void onSyncDismissed(ArrayList<Account> accounts) {
        handleLogoutResult(accounts);
    }

    @Override
    public void onSyncCancelled(ArrayList<Account> accounts) {
        handleLogoutResult(accounts);
    }

    private void handleLogoutResult(ArrayList<Account> accounts) {
        // Relaunches only when the logout sync dialog, found by its "syncDialogLogout" tag, is
        // still attached; otherwise this callback does nothing.
        if (getFragmentManager().findFragmentByTag("syncDialogLogout") != null) {
            component.relaunchAfterLogout(accounts, shouldCreateOffDutyOnLogout);
            finish();
        }
    }

    /**
     * Created on first use with no callback, so onCreate, onPostCreate and applyTheme all share
     * one delegate.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }

        return delegate;
    }
}
