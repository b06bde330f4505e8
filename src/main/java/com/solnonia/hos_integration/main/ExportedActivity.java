/*
 * Dispatches an HOS integration request, named by the launching intent's action, to a screen, a
 * dialog, a DVIR inspection or a logout flow. It answers the caller with setResult, using an
 * intent whose action is the request action plus "_RESULT" and whose RESULT_CODE and RESULT_DESC
 * extras hold the outcome. onCreate runs handleIntentAction once per request; a flag saved in the
 * instance state skips it after recreation. DVIR requests finish in onActivityResult. Logout
 * requests finish in performLogout, reached from any of the three sync dialog callbacks, which
 * relaunches EntryActivity in a fresh task.
 */
package com.solnonia.hos_integration.main;

import android.accounts.Account;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import com.solnonia.drivertraq.dialogs.HistorySuggestionsDialog;
import com.solnonia.drivertraq.logreview.RoadsideInspectionStartActivity;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.hos_integration.dialogs.HosAddExceptionDialog;
import com.solnonia.hos_integration.dialogs.HosCycleRecapDialog;
import com.solnonia.hos_integration.dialogs.HosGainTimeAtDialog;
import com.solnonia.hos_integration.dialogs.HosHistoryChangeDialog;
import com.solnonia.hos_integration.dialogs.HosLogoutDialog;
import com.solnonia.hos_integration.dialogs.HosTimeRemainingClocksDialog;
import com.solnonia.hos_integration.dialogs.HosUncertifiedLogsDialog;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.hos_integration.receivers.AbstractReceiver;
import com.solnonia.hos_integration.util.IntegrationPointsDvirHelper;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.compliance_tests.MalfunctionListDialog;
import com.solnonia.vtlib.dialogs.LogoutDialog;
import com.solnonia.vtlib.dialogs.device.VbusConnectionController;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.perform.PerformDvirActivity;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.provider.contract.DvirProvider;
import com.solnonia.vtlib.sync.SyncProgressDialog;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.BaseVtActivity;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.NetworkHelper;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * The entry point for the Hos Integration application
 */

public class ExportedActivity extends BaseVtActivity implements LogoutDialog.LogoutListener,
        SyncProgressDialog.SyncDialogCallbacks {

    // Request codes
    private static final int REQUEST_CODE_INSPECT = 0;

    /**
     * Saved-state key for the off-duty choice, so that a logout confirmed before recreation still
     * applies it.
     */
    private static final String ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT = "ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT";
    /**
     * Saved-state key marking that the request action has already been dispatched.
     */
    private static final String ARG_IS_INTENT_PROCESSED = "ARG_IS_INTENT_PROCESSED";

    private NetworkHelper networkUtils;
    private AssetRepository equipmentUtil;
    private DvirProvider dvirDbHelper;
    /**
     * Set by onLogoutConfirmed and read by performLogout. It stays false when the dialog is
     * skipped.
     */
    private boolean shouldCreateOffDutyOnLogout;
    private IntegrationPointsDvirHelper integrationPointsDvirHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Helpers are fetched before the session check, so onActivityResult and the dispatch
        // branches can rely on them.
        networkUtils = getAppComponent().getNetworkHelper();
        dvirDbHelper = getAppComponent().getDvirProvider();
        equipmentUtil = getAppComponent().getAssetRepository();
        integrationPointsDvirHelper = getAppComponent().getIntegrationPointsDvirHelper();

        // A request is served only with a current session and at least one logged-in session;
        // otherwise the caller gets RESULT_FIRST_USER with "No authenticated user".
        if (getUserSession() != null && !getAppState().getLoggedInSessions().isEmpty()) {
            boolean isIntentProcessed = false;
            if ((savedInstanceState != null) && savedInstanceState.getBoolean(ARG_IS_INTENT_PROCESSED, false)) {
                isIntentProcessed = true;
            }
            // Restored from saved state, and false on a fresh start.
            shouldCreateOffDutyOnLogout = savedInstanceState != null && savedInstanceState.getBoolean(ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT, false);

            // Re-running the action after recreation would open a second dialog or start a second
            // inspection.
            if (!isIntentProcessed) {
                handleIntentAction();
            }

        } else {
            // Driver logged out state
            setResult(
                    RESULT_FIRST_USER,
                    createResultIntent(RESULT_FIRST_USER, "No authenticated user")
            );

            finish();
        }
    }


    /**
     * Only REQUEST_CODE_INSPECT is handled. Any other request code falls through the switch
     * without setting a result or finishing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        switch (requestCode) {
            case REQUEST_CODE_INSPECT:
                if (resultCode == RESULT_OK) {
                    // The id defaults to -1 when the extra is absent. If no DVIR is found for the
                    // id, the result description is empty instead of the equipment condition
                    // label.
                    long dvirId = i.getLongExtra("EXTRA_DVIR_FINISH_ID", -1L);
                    Dvir finishedDvir = (Dvir) dvirDbHelper.getById(dvirId);

                    setResult(RESULT_OK, createResultIntent(RESULT_OK,
                            finishedDvir != null ? finishedDvir.getEquipmentCondition().getLabel() : ""));
                } else {
                    setResult(RESULT_CANCELED, createResultIntent(RESULT_CANCELED, "DVIR Canceled"));
                }
                finish();
                break;
        }
    }

    /**
     * Every save marks the intent as processed, because onCreate has already dispatched it before
     * any state can be saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(ARG_IS_INTENT_PROCESSED, true);
        outState.putBoolean(ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT, shouldCreateOffDutyOnLogout);
        super.onSaveInstanceState(outState);
    }

    /**
     * Create intent with supplied result code and desc.
     * The action is taken from the intent sent in.
     */
    private Intent createResultIntent(int resultCode, String resultDescription) {

        // Example: action "com.solnonia.intent.action.HOS_DVIR" yields
        // "com.solnonia.intent.action.HOS_DVIR_RESULT". A null action stays null, and the result
        // intent then has no action.
        String action = getIntent().getAction();
        action = action != null ? action.concat("_RESULT") : null;

        Intent result = new Intent(action);
        result.putExtra("RESULT_CODE", resultCode);
        result.putExtra("RESULT_DESC", resultDescription);
        return result;
    }

    /**
     * Manage all actions to handle the HOS intent
     */

    private void handleIntentAction() {

        String action = getIntent().getAction();

        // A null action is mapped to "" so the string switch does not throw; it lands in default,
        // which finishes without setting a result.
        switch (action != null ? action : "") {

            case "com.solnonia.intent.action.HOS_DASHBOARD":
                startActivity(new Intent(this, HosDashboardIntegrationActivity.class));
                // Branches that hand off to another activity finish at once. Dialog branches stay
                // open so the dialog has a host.
                finish();
                break;

            case "com.solnonia.intent.action.HOS_DVIR":
                handleDvirResult(integrationPointsDvirHelper.createDvirResult(getIntent()));
                break;

            case "com.solnonia.intent.action.HOS_LOGOUT":
                // The default behavior is to show a dialog for the logout
                boolean hideDialog = !getIntent().getBooleanExtra("HOS_SHOW_LOGOUT_DIALOG", true);

                // The dialog is shown unless the caller passes HOS_SHOW_LOGOUT_DIALOG=false.
                if (!hideDialog) {
                    LogoutDialog d = HosLogoutDialog.newInstance(getUserSession().getAccount());
                    d.show(getFragmentManager(), "LogoutDialog");
                } else {
                    ArrayList<Account> accountList = getUserAccounts();
                    boolean isOnline = networkUtils.isNetworkConnected();

                    // With the dialog skipped, logout needs a network: the sync dialog tagged
                    // "syncDialogLogout" runs first, and its callbacks complete the logout.
                    // Offline, the caller gets code 13.
                    if (isOnline) {
                        SyncProgressDialog d = SyncProgressDialog.newInstance(accountList,
                                RequestType.INCREMENTAL_SYNC, null,
                                true, false, true);

                        d.show(getFragmentManager(), "syncDialogLogout");
                    } else {
                        setResult(
                                13,
                                createResultIntent(13,
                                        "Logout failed. No network connection.")
                        );

                        finish();
                    }
                }
                break;

            case "com.solnonia.intent.action.HOS_LOG_REVIEW":
                startActivity(new Intent(this, RoadsideInspectionStartActivity.class));
                finish();
                break;

            case "com.solnonia.intent.action.HOS_UNCERTIFIED_LOGS_DIALOG":
                LocalDate curDate = getHosAlgorithm().getLocalDate(DateTime.now());
                // isCompliantBefore being true is treated as nothing left to certify. The outcome
                // is then both broadcast, with request code -1, and returned as result 110.
                boolean hasCertifiedLog = DailyLogManager.DailyUtils.isCompliantBefore(getUserSession(), curDate);

                if (hasCertifiedLog) {
                    AbstractReceiver.sendResult(this, -1, action, 110,
                            "No logs needs to be certified");
                    setResult(
                            110,
                            createResultIntent(110, "No logs needs to be certified")
                    );

                    finish();
                } else {
                    HosUncertifiedLogsDialog.newInstance().show(getFragmentManager(), "HosUncertifiedLogsDialog");
                }
                break;

            case "com.solnonia.intent.action.HOS_PENDING_HISTORY_CHANGES_DIALOG":
                DateTime dateTime = DateTime.now();
                IDriverDaily driverDailyForEvent = getHosAlgorithm().getDailyAt(dateTime);
                // The dialog opens only when change requests exist for the current daily.
                // Otherwise the caller gets code 111, both as a broadcast and as the activity
                // result.
                boolean hasChangeRequests = HosHistoryUtils.instance.hasChangeRequestInRange(getHosAlgorithm(), DateTime.now(), driverDailyForEvent);
                if (hasChangeRequests) {
                    HistorySuggestionsDialog dialog = HistorySuggestionsDialog.newInstance();
                    // The activity finishes when the suggestions dialog is dismissed, whether the
                    // change was accepted or not.
                    dialog.setDismissListener((aDialog, aIsAccepted) -> finish());
                    dialog.show(getFragmentManager(), HistorySuggestionsDialog.class.getSimpleName());
                } else {
                    AbstractReceiver.sendResult(this, -1, action,
                            111,
                            "There are no pending edit requests");
                    setResult(
                            111,
                            createResultIntent(111, "There are no pending edit requests")
                    );

                    finish();
                }
                break;

            case "com.solnonia.intent.action.HOS_EXCEPTION":
                // The exception dialog is opened for today's date as computed by the HOS
                // algorithm.
                LocalDate date = getHosAlgorithm().getLocalDate(DateTime.now());
                HosAddExceptionDialog.newInstance(
                        getString(R.string.add_exception),
                        date).show(getFragmentManager(), "HosExceptionDialog");
                break;

            case "com.solnonia.intent.action.HOS_GAIN_TIME":
                HosGainTimeAtDialog.newInstance().show(getFragmentManager(), "GainTimeAtDialog");
                break;

            case "com.solnonia.intent.action.HOS_VIEW_LOGS_DIALOG":
                startActivity(new Intent(this, DriverLogsCardActivity.class));
                finish();
                break;

            case "com.solnonia.intent.action.HOS_HISTORY_CHANGE_DIALOG":
                HosHistoryChangeDialog.newInstance().show(getFragmentManager(), "HosHistoryChangeDialog");
                break;

            case "com.solnonia.intent.action.HOS_MALFUNCTION_EVENTS_DIALOG":
                // The open malfunctions of the selected vehicle (0 when none is selected).
                Long malfunctionAssetId = getAppComponent().getPreferencesStore().getVehicleAssetId();
                MalfunctionListDialog.Companion.newInstance(malfunctionAssetId != null ? malfunctionAssetId : 0L, true)
                        .show(getFragmentManager(), MalfunctionListDialog.class.getSimpleName());
                break;

            case "com.solnonia.intent.action.HOS_TIME_REMAINING":
                HosTimeRemainingClocksDialog.newInstance().show(getFragmentManager(), "TimeRemainingDialog");
                break;

            case "com.solnonia.intent.action.HOS_MANUAL_VBUS_CONNECTION_DIALOG":
                // The vbus connection flow runs only when getCoDriverAsset returns an asset for
                // the session; otherwise the caller gets code 115.
                IAsset asset = equipmentUtil.getCoDriverAsset(getUserSession());
                if (asset != null) {
                    VbusConnectionController.getInstance().setFragmentManager(getFragmentManager()).selectDeviceType(this, asset);
                } else {
                    setResult(
                            115,
                            createResultIntent(115, "The driver is not connected to a vehicle")
                    );

                    finish();
                }
                break;

            case "com.solnonia.intent.action.HOS_RECAP":
                HosCycleRecapDialog.newInstance().show(getFragmentManager(), "HOS_CYCLE_RECAP_DIALOG_TAG");
                break;

            default:
                finish();
        }
    }

    /**
     * Based on the {@link IntegrationPointsDvirHelper.IntegrationPointsDvir} data
     * either start the inspection of the {@link Dvir} to be performed
     * or finish with error result status.
     *
     * @param integrationDvir the result from {@link IntegrationPointsDvirHelper#createDvirResult(Intent)}
     */
    private void handleDvirResult(IntegrationPointsDvirHelper.IntegrationPointsDvir integrationDvir) {
        // A non-null DVIR starts the inspection. Otherwise the helper's own error code and
        // description become the result.
        final Dvir dvir = integrationDvir.getDvir();
        if (dvir != null) {
            startDvirInspection(dvir);
        } else {
            final int errorCode = integrationDvir.getResultErrorCode();
            setResult(
                    errorCode,
                    createResultIntent(errorCode, integrationDvir.getResultErrorDesc())
            );
            finish();
        }
    }

    /**
     * Starts a {@link PerformDvirActivity} for the specified {@link Dvir}
     *
     * @param dvir the dvir to perform an inspection for
     */
    private void startDvirInspection(Dvir dvir) {
        // A null DVIR gives code 51 "DVIR not found".
        if (dvir == null) {
            setResult(
                    51,
                    createResultIntent(51, "DVIR not found")
            );

            finish();
        } else {
            // A DVIR not yet started is marked in progress, stamped with a start time and flagged
            // DIRTY, and it is saved before the launch. PerformDvirActivity receives only the id,
            // so it finds the updated record.
            if (dvir.getStatus() == DvirStatus.NOT_STARTED) {
                dvir.setStartTime(DateTime.now());
                dvir.setStatus(DvirStatus.IN_PROGRESS);
                dvir.setRestState(RestState.DIRTY);
                dvirDbHelper.save(dvir);
            }

            Intent intent = new Intent(this, PerformDvirActivity.class);
            intent.putExtra("dvirId", dvir.getId());
            // The result comes back to onActivityResult under REQUEST_CODE_INSPECT.
            startActivityForResult(intent, REQUEST_CODE_INSPECT);
        }
    }

    // Log out dialog listener methods

    @Override
    public void onLogoutConfirmed(DialogFragment dialog, ArrayList<Account> accountsToLogout, boolean shouldCreateOffDuty) {
        // The user has explicitly confirmed logging out, therefore trigger a logging out
        shouldCreateOffDutyOnLogout = shouldCreateOffDuty;
        // The off-duty choice is stored before continuing, so that performLogout can later pass it
        // to logoutAccounts.
        getAppState().showLogoutDialog(accountsToLogout, this);
    }

    // Sync dialog callbacks

    @Override
    public void onSyncCompleted(ArrayList<Account> loggedOutAccounts) {
        // Completion, cancellation and dismissal of the sync dialog all lead to the same logout
        // path.
        performLogout(loggedOutAccounts);
    }

    @Override
    public void onSyncCancelled(ArrayList<Account> accountsToLogout) {
        performLogout(accountsToLogout);
    }

    @Override
    public void onSyncDismissed(ArrayList<Account> accountsToLogout) {
        performLogout(accountsToLogout);
    }

    private void performLogout(ArrayList<Account> loggedOutAccounts) {
        // Accounts are logged out and all notifications cleared only if the sync dialog tagged
        // "syncDialogLogout" is still found. The EntryActivity relaunch and RESULT_OK happen
        // either way.
        if (getFragmentManager().findFragmentByTag("syncDialogLogout") != null) {
            getAppState().logoutAccounts(loggedOutAccounts, shouldCreateOffDutyOnLogout);

            NotificationManager nm =
                    (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        }

        Intent launchActivity = new Intent(this, EntryActivity.class);
        launchActivity.putExtra(EntryActivity.EXTRA_IS_LOGOUT_APP, true);
        // NEW_TASK with CLEAR_TASK starts EntryActivity in a fresh task in place of the existing
        // one, and it stays out of recents.
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(launchActivity);

        setResult(
                RESULT_OK,
                createResultIntent(RESULT_OK, "Logout Successful")
        );
        finish();
    }

    /**
     * Collects the account of each logged-in session and drops null accounts, returning a mutable
     * ArrayList as the sync dialog expects.
     */
    private ArrayList<Account> getUserAccounts() {
        return StreamSupport.stream(getAppState().getLoggedInSessions())
                .map((Function<IUserSession, Account>) IUserSession::getAccount)
                .filter((Predicate<Account>) java8.util.Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
