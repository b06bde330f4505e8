/*
 * Abstract base activity that adds driver-session behaviour on top of BaseVtActivity: it applies
 * theme and day/night settings, shows a vehicle-bus connection bar and action-bar indicators for
 * connection, malfunctions, diagnostics and pending edit suggestions, raises a lock screen while
 * the vehicle moves, and drives logout. onCreate pulls its helpers from the app component and
 * registers on the EventBus, and onDestroy unregisters. onResume and onPause add and remove the
 * HOS-algorithm and preference listeners and the day/night timer, so those callbacks only arrive
 * while the activity is in front. Sticky ConnectionStatusEvent and VbusDataEvent values are read
 * directly as the current bus state, while posted events update the indicators, lock screen and
 * pending dialogs. Flags such as showPendingEldDialogs and shouldCreateOffDutyOnLogout survive
 * recreation through the saved-state bundle.
 */
package com.solnonia.vtlib.util;

import android.accounts.Account;
import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.drivertraq.dialogs.EdConfirmDialog;
import com.solnonia.drivertraq.dialogs.HistorySuggestionsDialog;
import com.solnonia.drivertraq.dialogs.PersonalUseWarningActivityDialog;
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog;
import com.solnonia.drivertraq.dialogs.TimeRemainingClocksDialog;
import com.solnonia.drivertraq.dialogs.UncertifiedLogsDialog;
import com.solnonia.drivertraq.dialogs.VbusDeviceInfoDialog;
import com.solnonia.drivertraq.lock_screen.LockScreenWarningActivity;
import com.solnonia.hvat.commandalkon.preferences.CommandAlkonPreferences;
import com.solnonia.hvat.commandalkon.state.CommandAlkonState;
import com.solnonia.hvat.main_activity.MainActivity;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.LockScreenStyle;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.compliance_tests.MalfunctionListActivity;
import com.solnonia.vtlib.compliance_tests.MalfunctionNotifier;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.dialogs.LogoutDialog;
import com.solnonia.vtlib.dialogs.device.VbusConnectionController;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.events.EventTypeHolder;
import com.solnonia.vtlib.events.EventTypeWrapper;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.crashreports.VTUncaughtExceptionHandler;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.OnHosAlgChangeListener;
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.permission.PermissionManager;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.AppPreferencesActivity;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.sync.SyncProgressDialog;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.vbus.utils.VbusDisconnectedBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

/**
 * Implements LogoutDialog.LogoutListener so a confirmed logout lands in onLogoutConfirmed, and
 * SyncProgressDialog.SyncDialogCallbacks so completion or dismissal of the logout sync can finish
 * the logout.
 */
public abstract class VtActivity extends BaseVtActivity implements LogoutDialog.LogoutListener, SyncProgressDialog.SyncDialogCallbacks {

    /**
     * Intent extra key under which onRestart stores a saved-state bundle; onCreate reads the same
     * key, written there as the literal "bundle", and uses it as the saved state when the system
     * gives none.
     */
    public static final String INTENT_ARGS_BUNDLE = "bundle";
    /**
     * Single instance of the empty nested Companion class, whose constructor is private.
     */
    public static final Companion Companion = new Companion();

    /**
     * Timer that hides the lock screen after the account's lock-screen timeout;
     * scheduleLockScreenTimeout disposes and replaces it on every qualifying speed event, and
     * onDestroy disposes it.
     */
    private io.reactivex.disposables.Disposable lockScreenTimeoutSubscription;
    /**
     * Account-level properties set in onCreate from the app component; they supply the AOBRD
     * lock-screen speed, the lock-screen timeout and the personal-conveyance and yard-move
     * allowances.
     */
    public HosAccountProperties acctPropUtils;
    /**
     * Asset lookups: the co-driver asset read on resume and before opening edit suggestions, and
     * the asset by id read when the vehicle preference changes.
     */
    private AssetRepository equipmentUtil;

    public HosAccountProperties getAcctPropUtils() {
        return acctPropUtils;
    }

    private AppPreferences devicePrefs;
    private DriverHistoryTable driverHistoryDbHelper;
    private MalfunctionTable eldMalfunctionDbHelper;
    private final String TAG = VtActivity.class.getSimpleName();
    /**
     * True while this activity treats a lock screen (clocks dialog or warning activity) as
     * showing; set by showLockScreenIfNeeded and showLockedClocks, cleared by hideLockScreen, and
     * while set it lowers the speed needed to keep the lock up in onEvent(VbusDataEvent).
     */
    private boolean isLockScreenDisplayed;
    /**
     * Read once in onCreate from isAutoDrive(); it gates the HOS listener, the action-bar
     * indicators and the connection bar. A change to the driver-logs preference restarts into a
     * main activity rather than updating this field.
     */
    private boolean showDriverLogs;
    private VbusDisconnectedBar vbusConnectionBar;
    private PermissionManager permissionHelper;
    /**
     * Chosen in the logout dialog, kept across recreation, and handed to finishLogout once the
     * logout sync completes or is dismissed.
     */
    private boolean shouldCreateOffDutyOnLogout;
    /**
     * Set when an EventTypeWrapper arrives so the dialogs can be shown later; onResume shows them
     * and showPendingDialogs clears it. Saved and restored across recreation.
     */
    private boolean showPendingEldDialogs;
    /**
     * Cached result of hasPendingEldRequests, computed in onCreate and after each HOS algorithm
     * change; it drives the edit-suggestions menu item and dialog.
     */
    private boolean hasPendingRequests;
    /**
     * Menu items cached by onPrepareOptionsMenu; they stay null until a menu is prepared with
     * showDriverLogs set, and each update method skips its work while its item is null.
     */
    private MenuItem menuEditSuggestionsIndicator;
    private MenuItem menuMalfunctionIndicator;
    private MenuItem menuDiagnosticIndicator;
    private MenuItem menuVbusConnectionIndicator;
    /**
     * Vehicle the connect flow works with; taken from the co-driver asset on each resume and
     * replaced by the asset for the new id when the vehicle preference changes.
     */
    private IAsset selectedVehicle;
    /**
     * Night bits of the last applied configuration (uiMode masked by UI_MODE_NIGHT_MASK);
     * handleUiModeChange compares against it so it recreates only on a real change.
     */
    private int lastResMode;
    /**
     * Repeating five-minute day/night check; scheduling cancels the previous one, so at most one
     * runs, from onResume to onPause.
     */
    private io.reactivex.disposables.Disposable dayNightThemeCheckSubscription;
    /**
     * Three-second timer that hides the lock screen once speed drops; while it is pending, further
     * slow events don't restart it.
     */
    private io.reactivex.disposables.Disposable lockScreenRemovalSubscription;
    private final String ARG_SHOW_PENDING_ELD_DIALOGS = "ARG_SHOW_PENDING_ELD_DIALOGS";
    private final String ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT = "ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT";
    /**
     * Whether the user has driver permissions, read once in onCreate; it gates the connection bar,
     * the connection indicator, the edit-suggestions item and the pending-requests dialog.
     */
    private boolean enableEldFeatures;
    /**
     * Theme settings in force when this instance was built; onRestart compares them with the
     * stored preferences and rebuilds the activity if any differs.
     */
    private boolean isDayNightModeAutoEnabled;
    private int currentTheme;
    private int currentFontStyle;
    /**
     * True between onResume and onPause; the lock screen and the event-driven pending dialogs are
     * shown only while it is set.
     */
    private boolean isActivityResumed;
    private final Duration TEN_SECONDS = Duration.standardSeconds(10);
    private final Duration FIVE_MINUTES = Duration.standardMinutes(5);
    private final MalfunctionNotifier malUtil = new MalfunctionNotifier();
    /**
     * Connect action for the disconnected bar; it runs the same flow as tapping the connection
     * indicator while disconnected.
     */
    private final VbusDisconnectedBar.ConnectListener notificationBarListener = (VbusDisconnectedBar.ConnectListener) () -> connectToVbusDevice();
    /**
     * Lock-screen speed for vehicles not in AOBRD mode, in miles per hour: 5 mph times 1.609344
     * gives 8.04672 km/h, the starting value of the threshold field below.
     */
    private final double eldSpeedThresholdMPH = 5d;
    // Miles per hour converted to kilometers per hour
    private double lockScreenSpeedThresholdKph = eldSpeedThresholdMPH * 1.609344;

    /**
     * Registered only in onResume when showDriverLogs is set. The callable runs on an io thread,
     * so preference writes, the sync request and the database count stay off the main thread; only
     * the boolean result hops back to the main thread.
     */
    private final OnHosAlgChangeListener hosContainerChangeListener = new OnHosAlgChangeListener() {
        @Override
        public void onHosAlgChanged(IHosAlgorithm hosAlg) {
            io.reactivex.Observable
                    .fromCallable((Callable<Boolean>) () -> {
                        boolean syncNeeded = false;
                        IDriverHos log = hosAlg.getCurrentHos();
                        boolean offline = log.isPersonalConveyance();
                        // When the current record's personal-conveyance flag differs from the
                        // stored preference, setOffline stores the record's value and a sync is
                        // flagged; the next block does the same with the work-activity flag,
                        // isYardMoves and setShowCycle.
                        if (getUserPrefs().isPersonalConveyance() != offline) {
                            getUserPrefs().setOffline(offline);
                            syncNeeded = true;
                        }
                        boolean inViolation = log.isWorkActivity();
                        if (getUserPrefs().isYardMoves() != inViolation) {
                            getUserPrefs().setShowCycle(inViolation);
                            syncNeeded = true;
                        }
                        // At most one incremental sync is requested per change, even when both
                        // values were written.
                        if (syncNeeded) {
                            getAppComponent().getSyncHelper().requestSync(RequestType.INCREMENTAL_SYNC, getUserSession());
                        }
                        // For an offline session, any last record whose event type isn't Driving
                        // sends STOP_ON_DUTY_CHAIN_SUBSCRIPTION locally; the check runs on every
                        // algorithm change, so the broadcast can repeat.
                        if (getUserSession().isOfflineSession() && !Objects.equals(hosAlg.getLastHos().getEventType(), EventType.Driving)) {
                            Intent intent = new Intent("STOP_ON_DUTY_CHAIN_SUBSCRIPTION");
                            android.support.v4.content.LocalBroadcastManager.getInstance(VtActivity.this).sendBroadcast(intent);
                        }

                        // The pending-edits check is the callable's result, delivered on the main
                        // thread to refresh the edit-suggestions item.
                        return hasPendingEldRequests();
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<Boolean>) (Boolean aBoolean) -> {
                        hasPendingRequests = aBoolean;
                        updateEditSuggestionsIndicator();
                    });
        }
    };

    /**
     * Registered in onResume and removed in onPause, so changes made while paused aren't seen
     * here; keys other than the three below are ignored.
     */
    private final OnUserPreferenceChangeListener userPrefChangeListener = new OnUserPreferenceChangeListener() {
        @Override
        public void onPreferenceChanged(String key) {
            // A change to the driver-logs preference restarts into the drawer or plain main
            // activity depending on isAutoDrive(); SINGLE_TOP with CLEAR_TOP reuses an existing
            // instance and drops activities above it, and this activity finishes.
            if (key.equals(getString(R.string.preference_show_driverlogs_key))) {
                Intent intent;
                if (getUserPrefs().isAutoDrive()) {
                    intent = new Intent(VtActivity.this, MainActivityDrawer.class);
                } else {
                    intent = new Intent(VtActivity.this, MainActivity.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (key.equals(getString(R.string.key_prefs_vehicle_asset_id))) {
                // A new vehicle id reloads selectedVehicle, shows the disconnected bar when driver
                // logs are on and no device is connected, and reposts malfunction and diagnostic
                // notifications for the new vehicle.
                long vehicleAssetId = getUserPrefs().getVehicleAssetId();
                selectedVehicle = equipmentUtil.getAssetById(vehicleAssetId);
                if (showDriverLogs && !isVbusDeviceConnected()) {
                    showVbusConnectionBar();
                }
                loadUnclearedMalfunctions();
            } else if (key.equals(getString(R.string.preference_unit_of_distance_key))) {
                // Same threshold rule as onResume, except that here a non-AOBRD or missing vehicle
                // resets to the 8.04672 km/h default. For AOBRD the lock-screen speed (the user's
                // custom one if set, else the account's) is scaled by the distance unit's
                // conversion factor.
                IAsset asset = getAppState().getCurrentVehicle();
                RegulationMode regulationMode = asset != null ? asset.getRegulationMode() : null;
                lockScreenSpeedThresholdKph = Objects.equals(regulationMode, RegulationMode.AOBRD)
                        ? (getUserPrefs().isLockScreenSpeedCustom() ? getUserPrefs().getLockScreenSpeed() : getAcctPropUtils().getLockScreenSpeed())
                                * AppUtil.instance.getUnitConversionFactor(getUserPrefs().getDistanceUnit())
                        : eldSpeedThresholdMPH * 1.609344;
            }
        }
    };

    /**
     * Logout is refused with an information dialog when ELD is enabled and the Command Alkon state
     * isn't stationary; otherwise the logout dialog opens. With ELD disabled the stationary state
     * doesn't matter.
     */
    protected final void startLogout(Account account) {
        CommandAlkonPreferences commandAlkonPreferences = CommandAlkonPreferences.getInstance(this);
        CommandAlkonState appState = commandAlkonPreferences.getCurrentState();
        boolean stationary = appState.isStationary();

        if (getUserPrefs().isEldEnabled() && !stationary) {
            ActionDialog.newInstance(
                    getString(R.string.logout_not_allowed),
                    getString(R.string.you_cannot_logout_while_assigned_work_order),
                    getString(R.string.ok),
                    null
            ).show(getFragmentManager(), null);
        } else {
            showLogoutDialog(account);
        }
    }

    /**
     * Reads the sticky ConnectionStatusEvent; a sticky event of that type must already have been
     * posted, since the result is dereferenced without a null check.
     */
    public boolean isVbusDeviceConnected() {
        ConnectionStatusEvent event = org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(ConnectionStatusEvent.class);
        return event.getConnectionStatus().isConnected();
    }

    /**
     * Like isVbusDeviceConnected but also true while connecting; updateVbusConnectionIndicator
     * tests connected first, so there this only decides the spinner for a device not yet
     * connected.
     */
    public boolean isVbusDeviceConnecting() {
        ConnectionStatusEvent event = org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(ConnectionStatusEvent.class);
        return event.getConnectionStatus().isAtLeastConnecting();
    }

    /**
     * setTheme replaces the activity theme, then applyStyle with force set overlays the font style
     * so its attributes win over the theme's. The three stored values are what onRestart later
     * compares against.
     */
    private void applyThemeSettings() {

        isDayNightModeAutoEnabled = devicePrefs.isDayNightModeAuto();
        // Auto turns on AppCompat's automatic night mode; otherwise night mode is forced off,
        // never forced on.
        if (isDayNightModeAutoEnabled) {
            android.support.v7.app.AppCompatDelegate.setDefaultNightMode(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_AUTO);
        } else {
            android.support.v7.app.AppCompatDelegate.setDefaultNightMode(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_NO);
        }

        currentTheme = devicePrefs.getThemeResId();

        currentFontStyle = devicePrefs.getFontStyle();

        setTheme(currentTheme);
        getTheme().applyStyle(currentFontStyle, true);
    }

    /**
     * Called from the five-minute timer: applyDayNight lets AppCompat update the configuration,
     * then only the night bits are compared. Example: lastResMode UI_MODE_NIGHT_NO and a new
     * UI_MODE_NIGHT_YES stores the new value and recreates; equal values do nothing.
     */
    private void handleUiModeChange() {
        getDelegate().applyDayNight();

        Resources res = getResources();

        int newResMode = res.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (lastResMode != newResMode) {
            lastResMode = newResMode;
            recreate();
        }
    }

    /**
     * Shown by the connect and disconnect flows when the session is not an offline session.
     */
    private void showPrimaryDriverError() {
        ErrorDialog.newInstance("This action can only be done by the Primary Driver.")
                .show(getFragmentManager(), "VbusRestrictionErrorDialog");
    }

    /**
     * The sticky VbusDataEvent is read before the resumed check, so one must have been posted even
     * when the activity isn't resumed.
     */
    private void showLockScreenIfNeeded() {
        VbusDataEvent vbusDataEvent = org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(VbusDataEvent.class);
        VbusData vbusData = vbusDataEvent.getVbusData();

        if (!isActivityResumed) {
            return;
        }

        // Nothing happens only when a lock screen is already marked displayed and the device name
        // matches the Simulator label; otherwise it is shown again. The clocks style ignores
        // repeats by fragment tag, but the warning activity is started each time.
        if (!isLockScreenDisplayed || !Objects.equals(vbusData.getDeviceName(), EldDeviceType2.Simulator.getLabel())) {
            if (Objects.equals(getUserPrefs().getLockScreenStyle(), LockScreenStyle.CLOCKS)) {
                showLockedClocks();
            } else {
                Intent intent = new Intent(getAppContext(), LockScreenWarningActivity.class);
                startActivity(intent);
                isLockScreenDisplayed = true;
            }
        }
    }

    /**
     * executePendingTransactions commits the show at once, so the next lookup by tag finds this
     * dialog and doesn't add a second one.
     */
    private void showLockedClocks() {
        TimeRemainingClocksDialog lockedClocks = (TimeRemainingClocksDialog) getFragmentManager().findFragmentByTag("LockedTimeRemainingClocks");
        if (lockedClocks == null) {
            TimeRemainingClocksDialog.newInstance(true).show(getFragmentManager(), "LockedTimeRemainingClocks");
            getFragmentManager().executePendingTransactions();
            isLockScreenDisplayed = true;
        }
    }

    /**
     * Three outcomes: a session that isn't offline gets the primary-driver error; a missing
     * vehicle, or one with a createdAt value, gets the switch-equipment dialog; otherwise the
     * connect confirmation is shown for selectedVehicle.
     */
    private void connectToVbusDevice() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (devicePrefs.isDebugMode() && btAdapter != null) {
            CrashLogger.logMessage(TAG, "VtActivity.connectToVbusDevice starting btAdapter.getState()=" + String.valueOf(btAdapter.getState()));
        }
        if (!getUserSession().isOfflineSession()) {
            showPrimaryDriverError();
        } else if (selectedVehicle == null || selectedVehicle.getCreatedAt() != null) {
            String msg = null;
            // The warning text is built only when a vehicle exists, with its description as the
            // format string's single argument; with no vehicle the dialog opens without a message.
            if (selectedVehicle != null && selectedVehicle.getCreatedAt() != null) {
                String string = getString(R.string.warning_switch_equipment_due_equipment_deleted);
                Object[] objArr = new Object[]{selectedVehicle.getDescription()};
                msg = String.format(string, Arrays.copyOf(objArr, objArr.length));
            }
            SwitchEquipmentDialog.Companion.newInstance(
                    true,
                    null,
                    true,
                    SwitchEquipmentDialog.DialogMode.SWITCH,
                    msg
            ).show(getFragmentManager(), "switchTruckDialogFragment");
        } else {
            // A connection still in progress is stopped first, so the confirmation starts from a
            // stopped service.
            boolean vbusConnecting = isVbusDeviceConnecting();
            if (vbusConnecting) {
                if (devicePrefs.isDebugMode()) {
                    CrashLogger.logMessage(TAG, "VtActivity.connectToVbusDevice finishing isVbusConnecting()==true");
                }

                getAppComponent().getVbusServiceController().stopService(false, getUserSession());
            }
            VbusConnectionController.getInstance()
                    .setAsset(selectedVehicle)
                    .showConfirmConnectDialog(getAppContext());
            if (devicePrefs.isDebugMode()) {
                CrashLogger.logMessage(TAG, "VtActivity.connectToVbusDevice finishing");
            }
        }
    }

    /**
     * Tapping while connected doesn't disconnect directly: offline sessions get the device info
     * dialog for the stored vehicle asset, others the primary-driver error.
     */
    private void disconnectFromVbusDevice() {
        if (devicePrefs.isDebugMode()) {
            CrashLogger.logMessage(TAG, "VtActivity.disconnectFromVbusDevice isVbusConnected()=" + isVbusDeviceConnected());
        }
        if (!getUserSession().isOfflineSession()) {
            showPrimaryDriverError();
        } else {
            VbusDeviceInfoDialog.newInstance(devicePrefs.getVehicleAsset()).show(getFragmentManager(), "ConnectedVbusDeviceInfoDialog");
        }
    }

    /**
     * Reached from both sync completion and dismissal. It acts only when the dialog tagged
     * syncDialogLogout exists; the menu's refresh sync uses another tag, so finishing a refresh
     * never logs out. The activity finishes before finishLogout gets the accounts and the stored
     * off-duty choice.
     */
    private void finishLogoutAfterSync(ArrayList<Account> list) {
        if (getFragmentManager().findFragmentByTag("syncDialogLogout") != null) {
            finish();
            getAppState().finishLogout(list, shouldCreateOffDutyOnLogout);
        }
    }

    /**
     * This returns false when isAutoDrive() is off. The database count is the vehicle's open
     * driving and on-duty of the primary session (the device's unidentified driver), the records
     * the suggestions dialog lists; without a vehicle id or that session it stays 0, so only the
     * algorithm's pending edits count.
     */
    private boolean hasPendingEldRequests() {
        boolean pending = false;
        if (getUserPrefs().isAutoDrive()) {
            Long vehicleAssetId = devicePrefs.getVehicleAssetId();
            int errors = 0;
            IUserSession session = getAppState().getPrimarySession();
            if (vehicleAssetId != null && session != null) {
                long serverId = session.getPreferenceUtil().getUserServerId();
                errors = driverHistoryDbHelper.countDrivingOrOnDuty(serverId, vehicleAssetId);
            }
            // Either source alone is enough: for example, no pending edits but two open records
            // gives true.
            pending = HosHistoryUtils.instance.hasPendingEdits(getHosAlgorithm()) || (errors > 0);
        }
        return pending;
    }

    /**
     * The personal-use-warning flag is set to true first, and showPersonalUseWarning launches its
     * activity only when that flag is true, so with sync enabled the warning follows the logout
     * dialog.
     */
    private void showLogoutDialog(Account account) {
        LogoutDialog.newInstance(account).show(getFragmentManager(), null);
        devicePrefs.setPersonalUseWarningShown(getUserSession(), true);
        showPendingDialogs();
    }

    /**
     * dismissAllowingStateLoss lets a timer or bus event hide the clocks even after state has been
     * saved. The warning activity is closed by a local broadcast of its finish action. The flag is
     * cleared for both styles even if nothing was showing.
     */
    private void hideLockScreen() {
        if (Objects.equals(getUserPrefs().getLockScreenStyle(), LockScreenStyle.CLOCKS)) {
            TimeRemainingClocksDialog timeRemainingClocks = (TimeRemainingClocksDialog) getFragmentManager().findFragmentByTag("LockedTimeRemainingClocks");
            if (timeRemainingClocks != null) {
                timeRemainingClocks.dismissAllowingStateLoss();
            }
        } else {
            Intent intent = new Intent(LockScreenWarningActivity.Companion.getFinishAction());
            android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        isLockScreenDisplayed = false;
    }

    /**
     * Entry point for both showing and hiding. A true request shows the lock only for an offline
     * session whose preferences exist and have vibration turned off; in every other case,
     * including false, the lock is hidden.
     */
    protected void setLockScreenDisplayed(boolean displayed) {
        IDriverViolation violate;

        // Before showing, the last HOS record's violation, if it has one, goes to the violation
        // alert util, which alerts each violation once it has occurred. This happens even if the
        // screen then ends up hidden.
        if (displayed) {
            IDriverHos log = getHosAlgorithm().getLastHos();
            violate = log.getViolation();
            if (violate != null) {
                getAppComponent().getViolationAlertUtil().showViolationAlert(log.getDriverUserId(), violate.getOccurredAt());
            }
        }
        if (displayed && getUserSession().isOfflineSession() && getUserPrefs() != null && !getUserPrefs().isVibrateEnabled()) {
            showLockScreenIfNeeded();
        } else {
            hideLockScreen();
        }
    }

    /**
     * All four conditions must hold and a co-driver asset must exist; with no asset the menu
     * handler opens the switch-equipment dialog instead.
     */
    private void showPendingRequestsDialog() {
        if (enableEldFeatures && hasPendingRequests && showDriverLogs && !getUserSession().isReadOnly()) {
            IAsset coDriverAsset = equipmentUtil.getCoDriverAsset(getUserSession());
            if (coDriverAsset != null) {
                HistorySuggestionsDialog.newInstance().show(getFragmentManager(), HistorySuggestionsDialog.class.getSimpleName());
            }
        }
    }

    /**
     * p pairs the personal-conveyance allowance with isBackupEnabled, e pairs the yard-move
     * allowance with isTripRecording, each flag as read. The notice appears when at least one is
     * true; for p true and e false the two format arguments read authorized then not authorized.
     * It stays for 5000 ms.
     */
    private void showAuthorizationNotice() {
        boolean p = getAcctPropUtils().isPersonalConveyanceAllowed() && getUserPrefs().isBackupEnabled();
        boolean e = getAcctPropUtils().isYardMoveAllowed() && getUserPrefs().isTripRecording();

        if (p || e) {
            View parentView = findViewById(android.R.id.content);
            String message = getString(R.string.pcym_authorize_use_notification_content);
            String[] states = new String[]{
                    p ? getString(R.string.authorized) : getString(R.string.not_authorized),
                    e ? getString(R.string.authorized) : getString(R.string.not_authorized)
            };
            Context context = this;
            Object[] copyOf = Arrays.copyOf(states, states.length);
            message = String.format(message, Arrays.copyOf(copyOf, copyOf.length));

            new SnackbarNotifier(context, parentView, message).setDuration(5000).show();
        }
    }

    /**
     * Shown when isGpsOn and driver logs are on, for any country other than Canada, including none
     * set, since Objects.equals with a null country is false.
     */
    private void showExemptDriverPrompt() {
        if (getUserPrefs().isGpsOn() && showDriverLogs) {
            Country userCountry = getUserPrefs().getCountry();
            if (!Objects.equals(userCountry, Country.Canada)) {
                EdConfirmDialog
                        .newInstance()
                        .show(getFragmentManager(), "ExemptDriverPrompt");
            }
        }
    }

    /**
     * Shown from onCreate when location is off; it stays for 15000 ms.
     */
    private void showLocationDisabledWarning() {
        View parentView = findViewById(android.R.id.content);
        Context context = this;
        String message = getString(R.string.warning_location_is_disabled);
        new SnackbarNotifier(context, parentView, message).setDuration(15000).show();
    }

    /**
     * Launched only when sync is enabled and the per-session flag reads true, with NEW_TASK added
     * to the intent.
     */
    private void showPersonalUseWarning() {
        if (getUserPrefs().isSyncEnabled()) {
            if (devicePrefs.isPersonalUseWarningShown(getUserSession())) {
                Intent intent = new Intent(this, PersonalUseWarningActivityDialog.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * The primary session must exist, since it is dereferenced; the compliance check itself uses
     * the current session.
     */
    private void showUncertifiedLogsDialog() {
        IUserSession iUserSession = getAppState().getPrimarySession();
        if (!iUserSession.isReadOnly()) {
            // The HOS algorithm turns the current instant into the log date that is checked below.
            LocalDate date = getHosAlgorithm().getLogDate(DateTime.now());
            // The uncertified logs dialog appears when isCompliantBefore returns false for today's log
            // date. This runs only when the primary session is not read-only.
            if (!DailyLogManager.DailyUtils.isCompliantBefore(getUserSession(), date)) {
                UncertifiedLogsDialog.newInstance().show(getFragmentManager(), "UncertifiedLogsDialog");
            }
        }
    }

    /**
     * Two independent asynchronous checks for the stored vehicle: an open malfunction posts a
     * malfunction notification, an open diagnostic for this driver posts a diagnostic one (third
     * argument false). Without a vehicle id nothing is queried. Called on launch from the splash
     * screen and when the vehicle changes.
     */
    private void loadUnclearedMalfunctions() {
        Long vehicleAssetId = devicePrefs.getVehicleAssetId();
        if (vehicleAssetId != null) {

            eldMalfunctionDbHelper.hasOpenMalfunctionAsync(vehicleAssetId)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<Boolean>) (Boolean aBoolean) -> {
                        if (aBoolean) {
                            malUtil.showNotification(vehicleAssetId, getString(R.string.uncleared_malfunctions), true);
                        }
                    });

            eldMalfunctionDbHelper.hasOpenDiagnosticAsync(getDriverId(), vehicleAssetId)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<Boolean>) (Boolean aBoolean) -> {
                        if (aBoolean) {
                            malUtil.showNotification(vehicleAssetId, getString(R.string.uncleared_diagnostics), false);
                        }
                    });
        }
    }

    /**
     * The list opens for the stored vehicle id with a flag choosing malfunctions or diagnostics;
     * opening diagnostics first drops the animated diagnostic view.
     */
    private void openMalfunctionList(boolean isMalfunction) {

        Long vehicleAssetId = devicePrefs.getVehicleAssetId();
        Intent intent = new Intent(getAppContext(), MalfunctionListActivity.class);
        intent.putExtra(MalfunctionListActivity.companion.getVehicleAssetIdExtra(), vehicleAssetId);
        intent.putExtra(MalfunctionListActivity.companion.getIsMalfunctionExtra(), isMalfunction);
        if (!isMalfunction) {
            resetDiagnosticIcon();
        }
        startActivity(intent);
    }

    /**
     * Visible when ELD features are on, pending requests exist and the session isn't read-only. It
     * is only cached when showDriverLogs is on, which is also when the HOS listener refreshes
     * hasPendingRequests.
     */
    private void updateEditSuggestionsIndicator() {
        MenuItem editSuggestionsMenuItem = menuEditSuggestionsIndicator;
        if (editSuggestionsMenuItem != null) {
            boolean visible = enableEldFeatures && hasPendingRequests && !getUserSession().isReadOnly();
            editSuggestionsMenuItem.setVisible(visible);
        }
    }

    /**
     * Both cached items must exist and a vehicle id must be stored. Malfunction visibility follows
     * one async query; the diagnostic item is first reset to its static icon, then its visibility
     * follows a second async query, while the stored preference decides whether an animated view
     * replaces the icon.
     */
    private void updateMalfunctionIndicators() {

        if (menuMalfunctionIndicator != null && menuDiagnosticIndicator != null) {

            Long vehicleAssetId = devicePrefs.getVehicleAssetId();

            if (vehicleAssetId != null) {
                eldMalfunctionDbHelper.hasOpenMalfunctionAsync(vehicleAssetId).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((io.reactivex.functions.Consumer<Boolean>) (Boolean aBoolean) -> {
                    MenuItem menuItem = menuMalfunctionIndicator;
                    if (menuItem != null) {
                        menuItem.setVisible(aBoolean);
                    }
                });

                MenuItem menuItem = this.menuDiagnosticIndicator;
                if (menuItem != null) {
                    menuItem.setIcon(R.drawable.ic_action_d);
                }

                long driverId = getDriverId();

                // Whenever this reports no open diagnostic it also stores false through malUtil
                // and resets the icon, replacing any animated view set below.
                eldMalfunctionDbHelper.hasOpenDiagnosticAsync(driverId, vehicleAssetId).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((io.reactivex.functions.Consumer<Boolean>) (Boolean aBoolean) -> {
                    MenuItem menuItem1 = menuDiagnosticIndicator;
                    if (menuItem1 != null) {
                        menuItem1.setVisible(aBoolean);
                    }
                    if (!aBoolean) {
                        malUtil.storePreference(getUserPrefs(), false);
                        resetDiagnosticIcon();
                    }
                });

                // A true stored preference swaps the static icon for an animated view, which
                // carries its own click listener that opens the diagnostic list.
                if (malUtil.loadPreference(getUserPrefs(), PreferenceManager.getDefaultSharedPreferences(this))) {
                    resetDiagnosticIcon();
                    MenuItem menuItem2 = menuDiagnosticIndicator;
                    if (menuItem2 != null) {
                        View view = getLayoutInflater().inflate(R.layout.eld_diagnostic_action_animated, null);
                        view.setOnClickListener((View.OnClickListener) (v) -> {
                            openMalfunctionList(false);
                        });
                        menuItem2.setActionView(view);
                    }
                } else {
                    resetDiagnosticIcon();
                }
            }
        }
    }

    /**
     * Connected shows the connected icon, connecting shows a spinner view, anything else the
     * disconnected icon; the action view is cleared before an icon is set so the icon is visible
     * again.
     */
    private void updateVbusConnectionIndicator() {
        if (menuVbusConnectionIndicator != null) {
            if (isVbusDeviceConnected()) {
                clearVbusActionView();
                MenuItem menuItem = menuVbusConnectionIndicator;
                if (menuItem != null) {
                    menuItem.setIcon(R.drawable.ic_vbus_connected_white_36dp);
                }
            } else if (isVbusDeviceConnecting()) {
                showVbusProgress();
            } else {
                clearVbusActionView();
                MenuItem menuItem2 = menuVbusConnectionIndicator;
                if (menuItem2 != null) {
                    menuItem2.setIcon(R.drawable.ic_vbus_disconnected_white_36dp);
                }
            }
        }
    }

    /**
     * Removes any animated view and restores the static D icon; used when diagnostics clear, when
     * the diagnostic list opens and on destroy.
     */
    private void resetDiagnosticIcon() {
        MenuItem menuItem = menuDiagnosticIndicator;
        if (menuItem != null) {
            menuItem.setActionView(null);
        }
        MenuItem menuItem2 = menuDiagnosticIndicator;
        if (menuItem2 != null) {
            menuItem2.setIcon(R.drawable.ic_action_d);
        }
    }

    private void clearVbusActionView() {
        MenuItem menuItem = menuVbusConnectionIndicator;
        if (menuItem != null) {
            menuItem.setActionView(null);
        }
    }

    /**
     * The spinner view replaces the icon and opens the progress screen on tap, started with
     * NEW_TASK and CLEAR_TOP.
     */
    private void showVbusProgress() {
        MenuItem menuItem = menuVbusConnectionIndicator;
        if (menuItem != null) {
            View view = getLayoutInflater().inflate(R.layout.vbus_indeterminate_progress_action, null);
            view.setOnClickListener((View.OnClickListener) (v) -> {
                Intent intent = new Intent(VtActivity.this, VbusProgressDialogActivity.class);
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
                intent.addFlags(flags);
                startActivity(intent);
            });
            menuItem.setActionView(view);
        }
    }

    /**
     * Cancelling first keeps a single timer. interval emits first after five minutes (300000 ms)
     * and every five minutes after; ticks are dropped while auto mode is off, so switching it off
     * stops recreation without cancelling the timer.
     */
    private void scheduleDayNightCheck() {
        cancelDayNightCheck();
        dayNightThemeCheckSubscription =
                io.reactivex.Observable
                        .interval(FIVE_MINUTES.getMillis(), TimeUnit.MILLISECONDS)
                        .filter((io.reactivex.functions.Predicate<Long>) (Long aLong) -> {
                            return devicePrefs.isDayNightModeAuto();
                        })
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((io.reactivex.functions.Consumer<Long>) (Long aLong) -> {
                            handleUiModeChange();
                        });
    }

    /**
     * Works with no timer running and leaves the field null so the next schedule starts fresh.
     */
    private void cancelDayNightCheck() {
        io.reactivex.disposables.Disposable dayNightThemeCheckSubscription = this.dayNightThemeCheckSubscription;
        if (dayNightThemeCheckSubscription != null) {
            dayNightThemeCheckSubscription.dispose();
        }
        this.dayNightThemeCheckSubscription = null;
    }

    /**
     * Each call replaces the pending timeout, so the lock hides only once the account's
     * lock-screen timeout passes without another qualifying speed event.
     */
    private void scheduleLockScreenTimeout() {
        io.reactivex.disposables.Disposable disposable = lockScreenTimeoutSubscription;
        if (disposable != null) {
            disposable.dispose();
        }
        lockScreenTimeoutSubscription =
                io.reactivex.Observable
                        .timer(getAcctPropUtils().getLockScreenTimeout().getMillis(), TimeUnit.MILLISECONDS)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((io.reactivex.functions.Consumer<Long>) (Long aLong) -> {
                            setLockScreenDisplayed(false);
                        });
    }

    public VtActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A bundle stored by onRestart under "bundle" stands in as saved state only when the
        // system supplies none, so the two flags survive the theme-driven restart.
        if (getIntent().hasExtra("bundle") && savedInstanceState == null) {
            savedInstanceState = getIntent().getBundleExtra("bundle");
        }
        supportRequestWindowFeature(5);
        super.onCreate(savedInstanceState);
        // Helpers come from the app component before anything uses them: the theme needs
        // devicePrefs and the pending-request check needs the history table.
        HosAccountProperties accountProperties = getAppComponent().getAccountPropertyUtil();
        acctPropUtils = accountProperties;

        AppPreferences appPrefs = getAppComponent().getDevicePrefs();
        this.devicePrefs = appPrefs;

        DriverHistoryTable driverHistoryTable = getAppComponent().getDriverHistoryDbHelper();
        this.driverHistoryDbHelper = driverHistoryTable;

        MalfunctionTable malfunctionTable = getAppComponent().getEldMalfunctionDbHelper();
        this.eldMalfunctionDbHelper = malfunctionTable;

        AssetRepository assetRepository = getAppComponent().getEquipmentUtil();
        this.equipmentUtil = assetRepository;
        this.enableEldFeatures = getAppComponent().getUserPermissions().isDriver(getUserPrefs());
        if (savedInstanceState != null) {
            this.showPendingEldDialogs = savedInstanceState.getBoolean(this.ARG_SHOW_PENDING_ELD_DIALOGS, false);
            this.shouldCreateOffDutyOnLogout = savedInstanceState.getBoolean(this.ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT, false);
        }

        applyThemeSettings();
        VTUncaughtExceptionHandler.Companion companion = VTUncaughtExceptionHandler.Companion;
        Context applicationContext = getApplicationContext();
        companion.install(applicationContext);
        if (getSupportActionBar() != null) {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            android.support.v7.app.ActionBar actionBar2 = getSupportActionBar();
            if (actionBar2 != null) {
                actionBar2.setDisplayShowTitleEnabled(true);
            }
            android.support.v7.app.ActionBar actionBar3 = getSupportActionBar();
            if (actionBar3 != null) {
                actionBar3.setDisplayShowHomeEnabled(true);
            }
            android.support.v7.app.ActionBar actionBar4 = getSupportActionBar();
            if (actionBar4 != null) {
                actionBar4.setHomeButtonEnabled(true);
            }
        }
        AppUtil.instance.applyUserSettings(this, getUserPrefs());
        // Runs on the main thread here, unlike the HOS listener's background recount.
        this.hasPendingRequests = hasPendingEldRequests();

        Resources resources = getResources();
        // Baseline for handleUiModeChange, taken after the theme and night mode are applied.
        lastResMode = resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        Activity activity = this;
        PermissionManager permissionManager = new PermissionManager(activity);
        this.permissionHelper = permissionManager;

        this.showDriverLogs = getUserPrefs().isAutoDrive();

        View findViewById = findViewById(android.R.id.content);
        ViewGroup viewGroup = (ViewGroup) findViewById;
        // The bar is attached to the content view and uses notificationBarListener as its connect
        // action.
        VbusDisconnectedBar vbusDisconnectedBar = new VbusDisconnectedBar(viewGroup);
        this.vbusConnectionBar = vbusDisconnectedBar;
        vbusDisconnectedBar.setSimulator(this.notificationBarListener);

        // launch_type 0 marks the personal-use warning for this session, shows the pending dialogs
        // and the authorization notice.
        if (getIntent().getIntExtra("launch_type", -1) == 0) {
            devicePrefs.setPersonalUseWarningShown(getUserSession(), true);
            showPendingDialogs();
            showAuthorizationNotice();
        }

        if (getIntent().getBooleanExtra("from_splash_screen", false)) {
            loadUnclearedMalfunctions();
        }
        // Both extras are removed after use, so the intent reused by onRestart doesn't repeat the
        // launch-time dialogs or malfunction load.
        getIntent().removeExtra("launch_type");
        getIntent().removeExtra("from_splash_screen");

        if (this.showDriverLogs) {
            // The bar shows here only if the bus was never started before and no device is
            // connected; showVbusConnectionBar adds its own session and permission checks.
            if (!devicePrefs.isVbusPreviouslyStarted() && !isVbusDeviceConnected()) {
                showVbusConnectionBar();
            }
        }
        LocationHelper locationHelper = VtApplication.Companion.getInstance().getAppComponent().getLocationUtils();
        if (!locationHelper.isLocationEnabled()) {
            showLocationDisabledWarning();
        }
        // Registered after every field the event handlers read has been set; unregistered in
        // onDestroy.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // The Magellan button is added only when the build's boolean resource enables it.
        if (getResources().getBoolean(R.bool.support_magellan_fleet_navigation)) {
            addMagellanFleetButton();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The co-driver asset is read on every resume and handed, with this activity's fragment
        // manager, to the shared connection controller, so connect dialogs use this activity.
        this.selectedVehicle = this.equipmentUtil.getCoDriverAsset(getUserSession());
        VbusConnectionController.getInstance().setAsset(this.selectedVehicle).setFragmentManager(getFragmentManager());
        // HOS changes are watched only when driver logs are on.
        if (showDriverLogs) {
            this.getHosAlgUpdateManager().addChangeListener((OnHosAlgChangeListener) this.hosContainerChangeListener);
        }
        IAsset iAsset = getAppState().getCurrentVehicle();
        RegulationMode regulationMode = iAsset == null ? null : iAsset.getRegulationMode();
        // Only AOBRD vehicles change the threshold here; otherwise the current value stays: the
        // 8.04672 km/h default, or whatever an earlier resume or the distance-unit listener set.
        if (Objects.equals(regulationMode, RegulationMode.AOBRD)) {
            lockScreenSpeedThresholdKph = (getUserPrefs().isLockScreenSpeedCustom() ? getUserPrefs().getLockScreenSpeed() : getAcctPropUtils().getLockScreenSpeed())
                    * AppUtil.instance.getUnitConversionFactor(getUserPrefs().getDistanceUnit());
        }
        getUserPrefs().addChangeListener((OnUserPreferenceChangeListener) userPrefChangeListener);
        isActivityResumed = true;
        scheduleDayNightCheck();
        // Dialogs requested by an event while paused are shown now.
        if (showPendingEldDialogs) {
            showPendingDialogs();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Undoes onResume's timer and listeners; the HOS listener is removed even when
        // showDriverLogs kept it from being added.
        cancelDayNightCheck();
        this.getHosAlgUpdateManager().removeChangeListener((OnHosAlgChangeListener) this.hosContainerChangeListener);
        getUserPrefs().removeChangeListener((OnUserPreferenceChangeListener) this.userPrefChangeListener);
        isActivityResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        // Both lock-screen timers are disposed so neither fires after destruction.
        if (lockScreenTimeoutSubscription != null) {
            lockScreenTimeoutSubscription.dispose();
        }
        if (lockScreenRemovalSubscription != null) {
            lockScreenRemovalSubscription.dispose();
        }
        resetDiagnosticIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.actionbar_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only with driver logs on is the settings item hidden and are the indicator items cached
        // and refreshed; the settings item must exist in actionbar_menu, since it is dereferenced.
        // Otherwise the cached items keep earlier values, null if never set.
        if (showDriverLogs) {
            MenuItem findItem = menu.findItem(R.id.menu_settings);
            findItem.setVisible(false);
            this.menuVbusConnectionIndicator = menu.findItem(R.id.vbus_connection_indicator);
            if (menuVbusConnectionIndicator != null) {
                menuVbusConnectionIndicator.setVisible(enableEldFeatures);
            }
            this.menuEditSuggestionsIndicator = menu.findItem(R.id.menu_edit_suggestions);
            this.menuMalfunctionIndicator = menu.findItem(R.id.menu_malfunction_indicator);
            this.menuDiagnosticIndicator = menu.findItem(R.id.menu_diagnostic_indicator);
            updateEditSuggestionsIndicator();
            updateMalfunctionIndicators();
            updateVbusConnectionIndicator();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Home navigates up only when a parent activity is declared; edit suggestions needs a
        // co-driver asset, otherwise equipment must be switched first.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = android.support.v4.app.NavUtils.getParentActivityIntent(this);
            if (intent != null) {
                android.support.v4.app.NavUtils.navigateUpTo(this, intent);
            }
        } else if (item.getItemId() == R.id.menu_edit_suggestions) {
            IAsset iAsset = this.equipmentUtil.getCoDriverAsset(getUserSession());
            if (iAsset == null) {
                SwitchEquipmentDialog.Companion.newInstance(true, null, true, SwitchEquipmentDialog.DialogMode.SWITCH, null).show(getFragmentManager(), "switchTruckDialogFragment");
            } else {
                showPendingRequestsDialog();
            }
        } else if (item.getItemId() == R.id.menu_logout) {
            Account account = getUserSession().getAccount();
            startLogout(account);
        } else if (item.getItemId() == R.id.menu_malfunction_indicator || item.getItemId() == R.id.menu_diagnostic_indicator) {
            openMalfunctionList(item.getItemId() == R.id.menu_malfunction_indicator);
            result = super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.menu_refresh) {
            // The refresh sync uses a tag other than syncDialogLogout, so finishLogoutAfterSync
            // ignores its completion.
            SyncProgressDialog.newInstance(getUserSession().getAccount(), RequestType.INCREMENTAL_SYNC, null, true, false, false).show(getFragmentManager(), "com.solnonia.vtlib.sync.SyncDialog");
        } else if (item.getItemId() == R.id.menu_settings) {
            Intent intent = new Intent(this, AppPreferencesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // The connection item toggles: connected opens device info, otherwise the connect
            // flow; every item reaching this branch also goes to the superclass.
            if (item.getItemId() == R.id.vbus_connection_indicator) {
                if (isVbusDeviceConnected()) {
                    disconnectFromVbusDevice();
                } else {
                    connectToVbusDevice();
                }
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so the PermissionManager created in onCreate handles the results of its own
        // requests.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(EventTypeHolder event) {
        // Posted events of this type refresh the malfunction and diagnostic items on the main
        // thread, except while finishing.
        if (!isFinishing()) {
            updateMalfunctionIndicators();
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(VbusDataEvent event) {
        // Only a connected device with a known speed counts. The test groups as (displayed and
        // speed above 0) or speed at or above the threshold, so once shown any motion keeps it.
        // Example with 8.04672 km/h: shown at 3 km/h stays shown; not shown at 3 km/h, or any
        // state at 0, goes to the removal branch.
        Double speed = event.getVbusData().getSpeedKph();
        if (isVbusDeviceConnected() && speed != null) {
            if (isLockScreenDisplayed && speed > 0 || speed >= lockScreenSpeedThresholdKph) {
                // Motion cancels a pending removal, then shows the lock and restarts the timeout.
                io.reactivex.disposables.Disposable disposable = lockScreenRemovalSubscription;
                if (disposable != null) {
                    disposable.dispose();
                }
                setLockScreenDisplayed(true);
                scheduleLockScreenTimeout();
            } else {
                // A pending removal timer is left running rather than restarted, so the three
                // seconds count from the first slow event.
                if (lockScreenRemovalSubscription != null) {
                    if (!lockScreenRemovalSubscription.isDisposed()) {
                        return;
                    }
                }
                // Remove the lock screen after the vehicle has been stationary for three seconds
                lockScreenRemovalSubscription = io.reactivex.Observable.timer(3L, TimeUnit.SECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((io.reactivex.functions.Consumer<Long>) (Long aLong) -> {
                    Log.i(TAG, "threeSecondStationaryTimer " + DateTime.now().toString("hh:mm:ss"));
                    setLockScreenDisplayed(false);
                });
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(ConnectionStatusEvent event) {
        // Connected hides the disconnected bar; any other status shows it, subject to
        // showVbusConnectionBar's checks; the indicator is refreshed either way.
        if (event.getConnectionStatus().isConnected()) {
            VbusDisconnectedBar vbusDisconnectedBar = vbusConnectionBar;
            if (vbusDisconnectedBar != null) {
                vbusDisconnectedBar.hide();
            }
        } else {
            showVbusConnectionBar();
        }
        updateVbusConnectionIndicator();
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(EventTypeWrapper wrapper) {
        // Marks dialogs as pending: shown now if resumed, otherwise at the next onResume. The
        // authorization notice is shown immediately regardless.
        showPendingEldDialogs = true;
        if (isActivityResumed) {
            showPendingDialogs();
        }
        showAuthorizationNotice();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Persists the two flags onCreate restores, both from a system bundle and from the one
        // onRestart builds.
        if (outState != null) {
            outState.putBoolean(ARG_SHOW_PENDING_ELD_DIALOGS, showPendingEldDialogs);
            outState.putBoolean(ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT, shouldCreateOffDutyOnLogout);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestart() {
        // Any change to theme, font style or auto day/night since this instance applied them
        // rebuilds it: current state goes into a bundle on the intent, this instance finishes and
        // the same intent starts again. Checks stop at the first difference; user settings are
        // reapplied and super.onRestart runs in either case.
        boolean recreationRequired = false;
        if (currentTheme != devicePrefs.getThemeResId()) {
            recreationRequired = true;
        } else if (currentFontStyle != devicePrefs.getFontStyle()) {
            recreationRequired = true;
        } else if (isDayNightModeAutoEnabled != devicePrefs.isDayNightModeAuto()) {
            recreationRequired = true;
        }
        if (recreationRequired) {
            Bundle savedState = new Bundle();
            onSaveInstanceState(savedState);
            Intent intent = getIntent();
            intent.putExtra("bundle", savedState);
            finish();
            startActivity(intent);
        }
        AppUtil.instance.applyUserSettings(this, getUserPrefs());
        super.onRestart();
    }

    @Override
    public void onLogoutConfirmed(DialogFragment dialog, ArrayList<Account> accountToLogout, boolean shouldCreateOffDutyOnLogout) {
        // The off-duty choice is stored for finishLogoutAfterSync; logout receives this activity
        // along with the accounts.
        this.shouldCreateOffDutyOnLogout = shouldCreateOffDutyOnLogout;
        getAppState().logout(accountToLogout, this);
    }

    @Override
    public void onSyncCompleted(ArrayList<Account> accounts) {
        finishLogoutAfterSync(accounts);
    }

    @Override
    public void onSyncDismissed(ArrayList<Account> accounts) {
        finishLogoutAfterSync(accounts);
    }

    /**
     * Cancelling the sync leaves the logout unfinished and the activity open.
     */
    @Override
    public void onSyncCancelled(ArrayList<Account> accounts) {
    }

    protected void showVbusConnectionBar() {
        // Needs an offline session and driver permissions, and the bar exists only after onCreate
        // has built it.
        if (getUserSession().isOfflineSession() && enableEldFeatures) {
            VbusDisconnectedBar vbusDisconnectedBar = vbusConnectionBar;
            if (vbusDisconnectedBar != null) {
                vbusDisconnectedBar.show();
            }
        }
    }

    /**
     * Order is personal-use warning, exempt-driver prompt, pending requests, uncertified logs;
     * each checks its own conditions, and the pending flag clears even if none appear.
     */
    private void showPendingDialogs() {
        showPersonalUseWarning();
        showExemptDriverPrompt();
        showPendingRequestsDialog();
        showUncertifiedLogsDialog();
        showPendingEldDialogs = false;
    }

    /**
     * The custom view sits at the action bar's end, centered vertically. Its intent action comes
     * from a string resource; if no activity handles it, an error dialog opens and the exception
     * message is logged.
     */
    private void addMagellanFleetButton() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            View inflate = LayoutInflater.from(this).inflate(R.layout.mgn_fleet_nav_custom_view, null);
            inflate.findViewById(R.id.mgnFleetNavigationBtn).setOnClickListener((View.OnClickListener) (v) -> {
                try {
                    Intent intent = new Intent(getString(R.string.magellan_startup_activity));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ErrorDialog.newInstance(getString(R.string.magellan_error_message)).show(getFragmentManager(), "ActivityNotFoundError");
                    Log.e(TAG, e.getLocalizedMessage());
                }
            });
            actionBar.setCustomView(inflate, new android.support.v7.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Empty holder; only the static Companion field creates an instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
