/*
 * Keeps the set of driver sessions logged in on the device and decides which one the screens show
 * (foregroundSession) and which one runs the background services (backgroundSession). When no
 * logged-in session remains, it falls back to primarySession, which is built from the account
 * helper's active account. The constructor restores these roles from the logged-in account table,
 * then loads permissions, the current asset, its powered-on state and certificates. addSession and
 * the logout and remove paths update the set, the account table and the running services, and
 * record duty, note and authentication events as drivers join or leave. Session state is read and
 * changed under one lock shared through the companion object; the asset and its cached status are
 * volatile and are not guarded by it.
 */
package com.solnonia.vtlib.app

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.google.firebase.crash.FirebaseCrash
import com.solnonia.hos_integration.util.IntegrationPointsPublisher
import com.solnonia.hvat.main_activity.SplashActivity
import com.solnonia.model.IAsset
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.GpsSource
import com.solnonia.model.impl.ModelChanges
import com.solnonia.model.impl.RegulationMode
import com.solnonia.model.impl.UserPermission
import com.solnonia.vtlib.R
import com.solnonia.vtlib.api.AccountPropertyRequest
import com.solnonia.vtlib.api.UserAccountApi
import com.solnonia.vtlib.authentication.StartMainActivity
import com.solnonia.vtlib.authentication.account.AccountHelper
import com.solnonia.vtlib.event2.DriverAuthentication
import com.solnonia.vtlib.event2.NoteEvent
import com.solnonia.vtlib.event.manual.LoginEvent
import com.solnonia.vtlib.event.manual.OffDutyEvent
import com.solnonia.vtlib.events.ConnectionStatusEvent
import com.solnonia.vtlib.events.VbusDataEvent
import com.solnonia.vtlib.exception.InvalidOperationException
import com.solnonia.vtlib.exception.ReportException
import com.solnonia.vtlib.model.IUserPreference
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.IVtAccount
import com.solnonia.vtlib.model.impl.AssetStatus
import com.solnonia.vtlib.model.impl.User
import com.solnonia.vtlib.model.impl.VtAccount
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.adapters.AccountTable
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable
import com.solnonia.vtlib.services.VtJobService
import com.solnonia.vtlib.services.gps.AddressResolver
import com.solnonia.vtlib.services.gps.GpsFix
import com.solnonia.vtlib.session.UserSessionFactory
import com.solnonia.vtlib.sync.SyncProgressDialog
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.sync2.RequestType
import com.solnonia.vtlib.sync2.SyncObjectType
import com.solnonia.vtlib.util.AssetRepository
import com.solnonia.vtlib.util.AssetStatusSync
import com.solnonia.vtlib.util.CertificateUtil
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.DeviceSessionHelper
import com.solnonia.vtlib.util.UserPermissions

import java.io.FileNotFoundException
import java.util.Collections
import java.util.EnumSet

import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate

class SessionManager(
        context: Context,
        private val accountPropertyApiRequest: AccountPropertyRequest,
        private val accountGeneral: AccountHelper,
        private val appUtils: DeviceSessionHelper,
        private val assetStatusUtil: AssetStatusSync,
        private val driverDailyUtil: DailyLogManager,
        private val driverHistoryDbHelper: DriverHistoryTable,
        private val equipmentUtil: AssetRepository,
        private val integrationPointsPublisher: IntegrationPointsPublisher,
        private val loggedInUserDbHelper: AccountTable,
        private val sharedPrefs: SharedPreferences,
        private val syncHelper: SyncRequestManager,
        private val userApiRequest: UserAccountApi,
        private val userSessionFactory: UserSessionFactory,
        private val userUtils: UserPermissions,
        private val vtDevicePrefs: AppPreferences
) {

    private val tag = SessionManager::class.java.simpleName

    /**
     * Only the application context is kept, so a passed Activity is not held. It is used to start
     * activities and services and to reach the notification service.
     */
    private val appContext = context.applicationContext

    /**
     * Guarded by lock, and getLoggedInSessions hands out an unmodifiable copy. primarySession is
     * never added here, so a fallback primary session is not part of this set.
     */
    private val loggedInSessions = HashSet<IUserSession>()

    /**
     * Looks only among the foreground session's otherSessions and returns the first one whose last
     * HOS event is Driving. It is null when there is no foreground session, when that session has
     * no otherSessions, or when none of them is driving.
     */
    val drivingSession: IUserSession?
        get() = synchronized(lock) {
            foregroundSession?.let {
                it.otherSessions?.firstOrNull { isDriving(it) }
            }
        }

    /**
     * The session the screens work with. assignForegroundSession marks its account row with
     * makePrimary, and at startup it is the row flagged isLoggedIn. Reads take the lock; the
     * private setter takes none.
     */
    var foregroundSession: IUserSession? = null
        get() = synchronized(lock) { field }
        private set

    /**
     * The driver session whose services run and whose vehicle becomes the asset.
     * assignBackgroundSession locks it and marks its row with makeBackgroundService, and at
     * startup it is the row flagged isPremium.
     */
    var backgroundSession: IUserSession? = null
        get() = synchronized(lock) { field }
        private set

    /**
     * Built at most once from the account helper's active account by initPrimarySession. It fills
     * both the foreground and background roles when no logged-in session remains.
     */
    var primarySession: IUserSession? = null
        get() = synchronized(lock) { field }
        private set

    /**
     * The vehicle of the background session, set by loadCurrentAsset and updateActiveAsset. It is
     * volatile because it is written and read without the lock.
     */
    @Volatile
    var asset: IAsset? = null
        private set

    /**
     * One-entry cache for getAssetStatus, keyed by its vehicleAssetId.
     */
    @Volatile
    private var assetStatus: AssetStatus? = null

    /**
     * Set at startup from the current asset's latest power event; it is public and writable by
     * callers.
     */
    var poweredOn: Boolean = false

    /**
     * Assigned in the constructor, so the location getters never read it uninitialized;
     * recordGpsPosition replaces it.
     */
    @Volatile lateinit var lastLocation: AddressResolver

    /**
     * The order matters: sessions come first because the asset, asset status, services and
     * certificates read them. loadCurrentAsset must precede loadPoweredOnState and
     * refreshAssetStatus, which both read asset.
     */
    init {
        loadLoggedInSessions()
        // With Knox enabled, the job service starts whether or not any session was restored.
        if (appUtils.isKnoxEnabled) {
            VtJobService.start(appContext)
        }
        loadUserPermissions()
        loadCurrentAsset()
        loadPoweredOnState()
        clearDeviceState()
        // lastLocation starts as a fix at latitude and longitude 0 stamped DateTime(0), the epoch,
        // and keeps it until recordGpsPosition is called.
        lastLocation = AddressResolver(GpsFix(0.0, 0.0, GpsSource.EITHER_DEVICE, DateTime(0)), 0.0, true)
        refreshAssetStatus()

        // Starts the services of the restored driver session. When loadLoggedInSessions fell back
        // to assignBackgroundSession, that call has already started them once.
        val driverSession = backgroundSession
        driverSession?.let {
            appUtils.startServicesForSession(driverSession)
        }
        // Runs last so it sees the final foregroundSession.
        ensureCertificates()
    }

    /**
     * Matches the account token ignoring case, so "Driver1" finds a session for "driver1". The
     * primary session is not searched.
     */
    fun findSession(accountName: String): IUserSession? = synchronized(lock) {
        loggedInSessions.find { s -> accountName.equals(s.vtAccount.accountToken, true) }
    }

    /**
     * A copy made under the lock, so callers can iterate it while sessions are added or removed.
     */
    fun getLoggedInSessions(): Set<IUserSession> = synchronized(lock) { Collections.unmodifiableSet(HashSet(loggedInSessions)) }

    /*
     * Other names under which the screens reach the sessions, the asset, the last location and
     * the logout steps; each is the member it returns or calls.
     */
    val userSessions: Set<IUserSession>
        get() = getLoggedInSessions()

    val currentSession: IUserSession?
        get() = foregroundSession

    fun getUserSession(): IUserSession? = foregroundSession

    fun getUserSession(accountName: String): IUserSession? = findSession(accountName)

    /** The driver session: the one whose services run. */
    val activeDriver: IUserSession?
        get() = backgroundSession

    val currentVehicle: IAsset?
        get() = asset

    val currentAsset: IAsset?
        get() = asset

    val gps: AddressResolver
        get() = lastLocation

    val addressResolver: AddressResolver
        get() = lastLocation

    val currentLocation: AddressResolver
        get() = lastLocation

    val session: IUserSession?
        get() = foregroundSession

    val isPoweredOn: Boolean
        get() = poweredOn

    /** Keeps the newest GPS fix the position services resolved, as the last location. */
    fun recordGpsPosition(resolver: AddressResolver) {
        lastLocation = resolver
    }

    fun removeUserSession(accountName: String) = removeSession(accountName)

    fun updateAssetStatus(assetStatus: AssetStatus) = setAssetStatus(assetStatus)

    fun getActiveSessions(): Set<IUserSession> = getLoggedInSessions()

    /** The vehicle-bus connection while one is up (the sticky status event), else null. */
    val vehicleConnection: com.solnonia.vtlib.model.impl.ConnectionStatus?
        get() = EventBus.getDefault().getStickyEvent(ConnectionStatusEvent::class.java)
                ?.connectionStatus?.takeIf { it.isConnected }

    /** The current asset, whose regulation mode the edit screens check. */
    val settings: IAsset?
        get() = asset

    /** True when a session of this user (server id) is logged in on the device. */
    fun isLoggedIn(userServerId: Long): Boolean = synchronized(lock) {
        // Compares server ids, not account names, and only sessions in loggedInSessions count.
        loggedInSessions.any { it.preferenceUtil.userServerId == userServerId }
    }

    /** After an equipment switch: the active asset and its status follow the driver's new choice. */
    fun notifyEquipmentChanged() {
        // updateActiveAsset must run first, since refreshAssetStatus fetches the status of asset.
        updateActiveAsset()
        refreshAssetStatus()
    }

    fun switchUser(accountName: String, restartServices: Boolean): Boolean = switchActiveAccount(accountName, restartServices)

    /** Starts the logout: the sync dialog whose callbacks then call finishLogout. */
    fun logout(accountsToLogout: ArrayList<Account>, activity: Activity) = showLogoutDialog(accountsToLogout, activity)

    /** Logs one session's account out directly (the integration receivers' logout). */
    fun logout(notifyOnUnauthenticate: Boolean, session: IUserSession) =
            logoutAccounts(arrayListOf(session.account), notifyOnUnauthenticate)

    fun finishLogout(accountsToLogout: ArrayList<Account>, createOffDutyOnLogout: Boolean) =
            relaunchAfterLogout(accountsToLogout, createOffDutyOnLogout)

    /**
     * Throws InvalidOperationException for an account already in the set. The new session always
     * becomes foreground. It becomes the driver (background) session only when it is the first
     * one; otherwise the existing driver keeps running. Everything runs under the lock.
     */
    fun addSession(accountName: String) = synchronized(lock) {
        if (findSession(accountName) != null) {
            throw InvalidOperationException("Cannot add session for user already logged in: $accountName")
        }

        val newSession = userSessionFactory.createSession(VtAccount(accountName, true))
        // Both values are read before assignForegroundSession replaces the foreground, so the old
        // driver and the device's stored vehicle are still available below.
        val oldForegroundSession = foregroundSession
        val currentAsset = vtDevicePrefs.vehicleAsset

        assignForegroundSession(newSession)

        // The vbus data goes into every event recorded below, and the connection flag gates the
        // login event.
        val connectionStatus = EventBus.getDefault().getStickyEvent(VbusDataEvent::class.java).vbusData
        val isConnected = EventBus.getDefault().getStickyEvent(ConnectionStatusEvent::class.java).connectionStatus.isConnected

        loggedInSessions.add(newSession)

        // Size 1 means this is the only logged-in session. If the vehicle bus was started before,
        // an off-duty event is recorded for the primary session and the device's vehicle is
        // written into the new session's preferences before the session takes over the services.
        if (loggedInSessions.size == 1) {
            if (vtDevicePrefs.isVbusPreviouslyStarted) {
                createOffDutyEvent()
                switchEquipment(newSession, currentAsset)
            }

            assignBackgroundSession(newSession)
        }

        // Share the previous foreground driver's equipment and shipping info with the new co-driver.
        if (oldForegroundSession != null && !oldForegroundSession.isStale) {
            equipmentUtil.applyPrimaryToCoDriver(oldForegroundSession, newSession)

            // The previous driver's daily log for today is the source of the shipping info given
            // to the new session.
            val primaryDriverHos = oldForegroundSession.hosAlgorithm
            val today = LocalDate.now()
            val primaryDriverDaily = primaryDriverHos.getDailyForDate(today)

            driverDailyUtil.shareShippingInfo(newSession, primaryDriverDaily)
        }

        updateActiveAsset()
        refreshAssetStatus()

        // After the set changes, each session gets the full set again, so each one's related
        // sessions include the newcomer.
        updateSessionSets()

        driverDailyUtil.updateDailiesForSessions(loggedInSessions)

        // The authenticate event is recorded for every added session, stale or not. The login
        // event below needs a non-stale session and a connected bus.
        DriverAuthentication(newSession, connectionStatus,
                DriverAuthentication.AuthenticationAction.DRIVER_AUTHENTICATE, false,
                driverDailyUtil, userUtils, driverHistoryDbHelper).recordEvent()

        if (!newSession.isStale && isConnected) {
            val now = DateTime.now()
            LoginEvent(newSession, connectionStatus, now).recordEvent()
        }

        integrationPointsPublisher.sendLoginDetails(newSession)
    }

    /**
     * Works on primarySession, not the new session, and needs it to be set. The latest status
     * event is looked up from its refreshMillis and the current asset's createdMillis, using -1
     * when there is no asset.
     */
    private fun createOffDutyEvent() {
        val startingAsset = asset?.createdMillis ?: -1
        val creationTime = primarySession!!.preferenceUtil.refreshMillis

        // Record an off-duty event unless the latest status event is already off-duty.
        val lastEvent = driverHistoryDbHelper.findLatestStatusEvent(creationTime, startingAsset)

        if (lastEvent == null || lastEvent.eventType != EventType.OffDuty) {
            val connectionStatus = EventBus.getDefault().getStickyEvent(VbusDataEvent::class.java).vbusData

            val now = DateTime.now()
            OffDutyEvent(primarySession!!, connectionStatus, now).recordEvent()
        }
    }

    /**
     * Records the switch only when the new session's co-driver asset is missing or differs from
     * the device vehicle; otherwise nothing is written.
     */
    private fun switchEquipment(newSession: IUserSession, currentAsset: IAsset?) {
        val existingCoDriverAsset = equipmentUtil.getCoDriverAsset(newSession)
        // In this branch currentAsset must be non-null. The new driver's vehicle becomes the
        // current asset before its preferences are synced.
        if (existingCoDriverAsset == null || existingCoDriverAsset != currentAsset) {
            val prefs = newSession.preferenceUtil
            // The preference is written before the sync request and the daily refresh that follow.
            prefs.vehicleAssetId = currentAsset!!.createdMillis

            syncHelper.requestUserPreferenceSync(RequestType.INCREMENTAL_SYNC, newSession)

            driverDailyUtil.refreshDaily(newSession)

            // Example: a new session with no co-driver asset switching to a vehicle described as
            // Truck 12 gets the note format filled with an empty old value and Truck 12.
            val oldValue = if (existingCoDriverAsset == null) "" else existingCoDriverAsset.description
            val msgFormat = appContext.getString(R.string.switch_equipment_note_format)

            val newValue = currentAsset.description
            val noteString = String.format(msgFormat, oldValue, newValue)
            val connectionStatus = EventBus.getDefault().getStickyEvent(VbusDataEvent::class.java).vbusData
            val now = DateTime.now()
            NoteEvent(newSession, connectionStatus, noteString, now).recordEvent()
        }
    }

    /**
     * The outgoing driver has sync disabled and its services stopped before the new one is locked,
     * recorded with makeBackgroundService, started, and published as the switched driver. Passing
     * the current driver again stops and then restarts its services.
     */
    fun assignBackgroundSession(newBackgroundSession: IUserSession) = synchronized(lock) {
        val oldDriverSession = backgroundSession
        oldDriverSession?.let {
            oldDriverSession.vtAccount.setSyncEnabled(false)
            appUtils.stopAllServices(oldDriverSession)
        }

        newBackgroundSession.isLocked = true
        loggedInUserDbHelper.makeBackgroundService(newBackgroundSession.vtAccount)
        backgroundSession = newBackgroundSession

        appUtils.startServicesForSession(newBackgroundSession)

        integrationPointsPublisher.sendSwitchDriverDetails(newBackgroundSession)
    }

    /**
     * The outgoing foreground session gets isPaused false and the incoming one gets isPaused true.
     * Its row is marked with makePrimary before the field changes.
     */
    fun assignForegroundSession(newForegroundSession: IUserSession) = synchronized(lock) {
        foregroundSession?.let {
            foregroundSession!!.isPaused = false
        }

        newForegroundSession.isPaused = true
        loggedInUserDbHelper.makePrimary(newForegroundSession.vtAccount)
        foregroundSession = newForegroundSession
    }

    /**
     * Reads the last HOS event of the session's algorithm; only Driving counts.
     */
    private fun isDriving(session: IUserSession) = session.hosAlgorithm.lastHos.eventType == EventType.Driving

    /**
     * Hands each session the whole set, itself included.
     */
    private fun updateSessionSets() {
        for (s: IUserSession in loggedInSessions) {
            s.setRelatedSessions(loggedInSessions)
        }
    }

    /**
     * Shows the dialog under the tag syncDialogLogout for an incremental sync of the given
     * accounts. No session changes here.
     */
    fun showLogoutDialog(accountsToLogout: ArrayList<Account>, activity: Activity) {
        SyncProgressDialog
                .newInstance(accountsToLogout, RequestType.INCREMENTAL_SYNC, null, true, false, true)
                .show(activity.fragmentManager, "syncDialogLogout")
    }

    /**
     * Removes the sessions and their table rows, then refills any empty role: with another
     * logged-in session if one remains, otherwise with the primary session. Finally, each
     * logged-out account gets an incremental sync of all object types.
     */
    fun logoutAccounts(accountsToLogout: ArrayList<Account>, notifyOnUnauthenticate: Boolean) = synchronized(lock) {
        removeAccountSessions(accountsToLogout, notifyOnUnauthenticate)

        loggedInUserDbHelper.deleteAccounts(accountsToLogout)

        if (foregroundSession == null) {
            if (!loggedInSessions.isEmpty()) {
                // Taken from a HashSet, so which remaining session is picked does not follow login
                // order.
                val newForegroundSession = loggedInSessions.iterator().next()
                assignForegroundSession(newForegroundSession)

                updateSessionSets()
            } else {
                // With nobody left, all of the app's notifications are cancelled and the primary
                // session, if any, is shown with isPaused true. Its row is not marked primary.
                val manager = appContext
                        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.cancelAll()

                clearDeviceState()

                primarySession?.let {
                    foregroundSession = primarySession
                    primarySession!!.isPaused = true
                }
            }
        }

        if (backgroundSession == null) {
            if (!loggedInSessions.isEmpty()) {
                val newBackgroundSession = loggedInSessions.iterator().next()

                assignBackgroundSession(newBackgroundSession)
            } else {
                // The primary session becomes the driver only through the field: there is no table
                // update or publish. Its services start only when the current asset runs in ELD
                // regulation mode.
                primarySession?.let {
                    backgroundSession = primarySession
                    primarySession!!.isLocked = true

                    if (asset?.regulationMode == RegulationMode.ELD) {
                        appUtils.startServicesForSession(primarySession!!)
                    }
                }
            }
        }

        // Runs after the roles are refilled, once per logged-out account.
        accountsToLogout.forEach {
            syncHelper.requestAccountSync(it, SyncObjectType.ALL, RequestType.INCREMENTAL_SYNC)
        }
    }

    /**
     * Called with the lock held by logoutAccounts. Each account first gets its last logout time,
     * in epoch milliseconds as text. Then every session whose sessionId equals the account name,
     * ignoring case, is removed. Auto-drive sessions get an unauthenticate event. The foreground
     * or background reference is cleared if it pointed to that session, and the driver's services
     * are stopped.
     */
    private fun removeAccountSessions(accounts: ArrayList<Account>, notifyOnUnauthenticate: Boolean) {
        val acctManager = AccountManager.get(appContext)
        val now = DateTime.now()
        val nowStr = now.millis.toString()
        for (acct in accounts) {
            acctManager.setUserData(acct, AccountHelper.lastLogoutTimeKey, nowStr)

            // Removing through the iterator avoids the ConcurrentModificationException that a
            // direct remove during iteration would raise.
            val sessionIterator = loggedInSessions.iterator()
            while (sessionIterator.hasNext()) {
                val session = sessionIterator.next()

                if (acct.name.equals(session.sessionId, true)) {

                    sessionIterator.remove()

                    if (session.preferenceUtil.isAutoDrive) {
                        val connectionStatus = EventBus.getDefault().getStickyEvent(VbusDataEvent::class.java).vbusData
                        DriverAuthentication(session, connectionStatus,
                                DriverAuthentication.AuthenticationAction.DRIVER_UNAUTHENTICATE, notifyOnUnauthenticate,
                                driverDailyUtil, userUtils, driverHistoryDbHelper).recordEvent()
                    }

                    if (session === foregroundSession) {
                        foregroundSession = null
                    }

                    if (session === backgroundSession) {
                        backgroundSession?.let {
                            appUtils.stopAllServices(it)
                            backgroundSession = null
                        }
                    }

                    // The logout is published for each removed session.
                    integrationPointsPublisher.sendLogoutDetails(session)
                }
            }
        }
    }

    /**
     * Passes the accounts, launch_type 2 and the off-duty flag to SplashActivity, while
     * switchActiveAccount uses launch_type 1. Sessions are not changed here.
     */
    fun relaunchAfterLogout(accountsToLogout: ArrayList<Account>, createOffDutyOnLogout: Boolean) {
        val extras = Bundle()
        extras.putParcelableArrayList("accounts_logged_out", accountsToLogout)
        extras.putInt("launch_type", 2)
        extras.putBoolean("create_off_duty_on_logout", createOffDutyOnLogout)
        startSplash(extras)
    }

    private fun startSplash(extras: Bundle) {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context,
        // and CLEAR_TASK drops the existing back stack of that task.
        val intent = Intent(appContext, SplashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtras(extras)

        appContext.startActivity(intent)
    }

    private fun startLoginActivity() {
        val intent = Intent(appContext, StartMainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

        appContext.startActivity(intent)
    }

    /**
     * Only relaunches the splash screen with launch_type 1, the account name and the restart flag;
     * it does not change foregroundSession or backgroundSession itself. Returns false, with no
     * launch, when no logged-in session matches the name.
     */
    fun switchActiveAccount(newActiveAccountName: String, restartServices: Boolean): Boolean = synchronized(lock) {
        val results = findSession(newActiveAccountName)
        if (results != null) {

            val msgExtras = Bundle()
            msgExtras.putInt("launch_type", 1)
            msgExtras.putString("account_name", newActiveAccountName)
            msgExtras.putBoolean("restart_services", restartServices)

            startSplash(msgExtras)
            return true
        }
        return false
    }

    /**
     * Unlike logoutAccounts, this deletes only the table row: it records no events and no logout
     * time, and publishes nothing. A missing session is ignored.
     */
    fun removeSession(accountName: String) = synchronized(lock) {
        val session = findSession(accountName)

        if (session != null) {
            loggedInUserDbHelper.deleteAccount(accountName)

            loggedInSessions.remove(session)

            // When the driver leaves, another logged-in session takes over through
            // assignBackgroundSession. Failing that, the primary session becomes the driver and
            // its services always start, with no ELD check as in logoutAccounts.
            if (session === backgroundSession) {
                backgroundSession?.let {
                    appUtils.stopAllServices(it)
                    backgroundSession = null
                }

                if (!loggedInSessions.isEmpty()) {
                    val newDriverSession = loggedInSessions.iterator().next()

                    assignBackgroundSession(newDriverSession)
                } else if (primarySession != null) {
                    backgroundSession = primarySession
                    primarySession!!.isLocked = true

                    appUtils.startServicesForSession(primarySession!!)
                }
            }

            // A remaining session becomes foreground only through the splash relaunch from
            // switchActiveAccount, so the field stays null in this method. With none left,
            // notifications are cleared, the primary session is shown if it exists, and the login
            // screen starts.
            if (session === foregroundSession) {
                foregroundSession = null

                if (!loggedInSessions.isEmpty()) {
                    switchActiveAccount(loggedInSessions.iterator().next().sessionId, false)
                } else {
                    val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    manager.cancelAll()

                    if (primarySession != null) {
                        foregroundSession = primarySession
                        foregroundSession!!.isPaused = true
                    }

                    startLoginActivity()
                }
            }

            updateSessionSets()
        }
    }

    /**
     * Only the first update in the list is used. Its longValue is compared with each session's
     * refreshMillis, and the matching session's preference cache is cleared. Nothing happens
     * without a foreground session.
     */
    fun onUserPreferencesChanged(changes: ModelChanges<IUserPreference>) {
        if (changes.updateList.size == 0) return

        synchronized(lock) {
            val longVal = changes.updateList[0].longValue
            foregroundSession?.let {
                // The foreground session is checked first. Otherwise the first logged-in session
                // with the same refreshMillis is cleared, or none if there is no match.
                if (longVal == foregroundSession!!.preferenceUtil.refreshMillis) {
                    foregroundSession!!.preferenceUtil.clearCache()
                } else {
                    val session = loggedInSessions.find { longVal == it.preferenceUtil.refreshMillis }
                    session?.preferenceUtil?.clearCache()
                }
            }
        }
    }

    /**
     * Stops the driver's services, then drops every session reference, including primarySession.
     * It also clears every key in the injected SharedPreferences; apply writes that change
     * asynchronously.
     */
    fun clearSessions() {
        synchronized(lock) {
            backgroundSession?.let {
                appUtils.stopAllServices(it)
            }

            primarySession = null
            foregroundSession = null
            backgroundSession = null
            loggedInSessions.clear()

            sharedPrefs.edit().clear().apply()
        }
    }

    /**
     * The account list is read on the calling thread. The lookups run on AsyncTask's shared serial
     * executor, so the constructor does not wait for the network.
     */
    private fun loadUserPermissions() {
        val accounts = accountGeneral.accounts
        AsyncTask.execute {
            for (account in accounts) {
                val permissions = accountGeneral.getUserPermissions(account)
                try {
                    // Only accounts with no stored permissions are fetched. A failed fetch stores
                    // an empty set. A NumberFormatException anywhere in the block is logged, and
                    // the loop moves on to the next account.
                    if (permissions.isEmpty()) {
                        val userId = accountGeneral.getUserId(account)

                        val userPermissions: EnumSet<UserPermission> = try {
                            userApiRequest.fetchPermissions(userId, account)
                        } catch (e: Exception) {
                            EnumSet.noneOf(UserPermission::class.java)
                        }

                        val accountManager = AccountManager.get(appContext)
                        // Permissions are stored as one string joined with User's delimiter.
                        accountManager.setUserData(account, AccountHelper.userPermissionsKey,
                                TextUtils.join(User.getPermissionsDelimiter(), userPermissions))
                    }
                } catch (nfe: NumberFormatException) {
                    Log.e(tag, "Error NumberFormatException", nfe)
                }
            }
        }
    }

    /**
     * Does nothing without a non-stale driver session. Otherwise the asset comes from the driver's
     * vehicleAssetId, and that id is mirrored to the device preferences, which loadCurrentAsset
     * falls back on for a stale driver.
     */
    fun updateActiveAsset() {
        if (backgroundSession != null && !backgroundSession!!.isStale) {
            val assetId = backgroundSession!!.preferenceUtil.vehicleAssetId

            asset = equipmentUtil.getAssetById(assetId)

            vtDevicePrefs.vehicleAssetId = assetId
        }
    }

    /**
     * A one-entry cache. Example: with id 5 cached and 7 asked for, status 7 is loaded and kept;
     * asking for 7 again returns it without a lookup. A null result is loaded again on the next
     * call.
     */
    fun getAssetStatus(vehicleAssetId: Long): AssetStatus? {
        if (assetStatus == null || assetStatus!!.vehicleAssetId != vehicleAssetId) {
            assetStatus = assetStatusUtil.getAssetStatus(vehicleAssetId)
        }

        return assetStatus
    }

    /**
     * Replaces the cache whatever its vehicle id; the next getAssetStatus for another id reloads.
     */
    fun setAssetStatus(assetStatus: AssetStatus) {
        this.assetStatus = assetStatus
    }

    /**
     * Needs both a foreground session and an asset. The fetch uses the foreground session's
     * account even though the asset follows the driver session.
     */
    fun refreshAssetStatus() {
        val session = foregroundSession ?: return
        val currentAsset = asset ?: return

        assetStatusUtil.fetchAssetStatus(session.account, currentAsset.createdMillis)
    }

    /**
     * initPrimarySession runs first so the primary session exists for the fallbacks below. Rows
     * whose account the account helper no longer finds are deleted and skipped. Rows flagged
     * isLoggedIn and isPremium set the fields directly, and the last such row wins.
     */
    private fun loadLoggedInSessions() {
        initPrimarySession()

        for (account: IVtAccount in loggedInUserDbHelper.all.filterIsInstance<IVtAccount>()) {
            if (accountGeneral.findAccountByName(account.accountToken) == null) {
                loggedInUserDbHelper.deleteAccount(account.accountToken)
                continue
            }

            val session = userSessionFactory.createSession(account)
            loggedInSessions.add(session)

            if (account.isLoggedIn) {
                foregroundSession = session
            }

            if (account.isPremium) {
                backgroundSession = session
            }
        }

        // Runs once all rows are read, so every session sees all the others.
        updateSessionSets()

        // A missing role while sessions are present is reported to crash reporting, and the first
        // session from the set is assigned. With no sessions, the primary session fills the role.
        if (foregroundSession == null) {
            if (!loggedInSessions.isEmpty()) {
                val error = "foregroundSession not set even loggedInSessionsCache is not empty."
                Log.e(tag, error)
                FirebaseCrash.report(ReportException(error, null))

                // Fall back to the first logged-in session.
                assignForegroundSession(loggedInSessions.iterator().next())
            } else if (primarySession != null) {
                foregroundSession = primarySession
                foregroundSession!!.isPaused = true
            }
        }

        if (backgroundSession == null) {
            if (!loggedInSessions.isEmpty()) {
                val error = "backgroundSession not set even loggedInSessionsCache is not empty."
                Log.e(tag, error)
                FirebaseCrash.report(ReportException(error, null))

                assignBackgroundSession(loggedInSessions.iterator().next())
            } else if (primarySession != null) {
                // Unlike the other fallbacks, here the primary session gets sync enabled and is
                // not locked.
                backgroundSession = primarySession
                backgroundSession!!.vtAccount.setSyncEnabled(true)
            }
        }
    }

    /**
     * Creates the primary session once; later calls keep it even if the active account has
     * changed. Without an active account it stays null.
     */
    fun initPrimarySession() = synchronized(lock) {
        val account = accountGeneral.activeAccount
        if (account != null && primarySession == null) {
            primarySession = userSessionFactory.createSession(account)
        }
    }

    private fun loadCurrentAsset() {
        if (backgroundSession != null) {
            // A stale driver session uses the vehicle id stored on the device, a live one its own
            // preference. A null id, or no driver at all, leaves asset null.
            val assetId: Long?
            assetId = if (backgroundSession!!.isStale) {
                vtDevicePrefs.vehicleAssetId
            } else {
                backgroundSession!!.preferenceUtil.vehicleAssetId
            }

            asset = if (assetId == null) null else equipmentUtil.getAssetById(assetId)
        }
    }

    /**
     * Must run after loadCurrentAsset. The result is true only when the asset's latest power event
     * is PowerOn or PowerOnRP; no asset or no power event gives false.
     */
    private fun loadPoweredOnState() {
        poweredOn = false

        asset?.let {
            val latestPowerEvent = driverHistoryDbHelper.findLatestPowerEvent(it.createdMillis)

            latestPowerEvent?.let {
                poweredOn = latestPowerEvent.eventType == EventType.PowerOn ||
                        latestPowerEvent.eventType == EventType.PowerOnRP
            }
        }
    }

    /**
     * Skipped without a live foreground session. Certificates are downloaded when the lookup finds
     * none or throws FileNotFoundException; any other exception from the lookup propagates out of
     * the constructor.
     */
    private fun ensureCertificates() {
        if (foregroundSession == null || foregroundSession!!.isStale) return
        val account = foregroundSession!!.account
        val userId = accountGeneral.getAccountId(account)
        val userToken = accountGeneral.getAccountToken(account)

        try {
            val certificates = CertificateUtil.findCertificates(appContext, userId, userToken)
            if (certificates != null) return
        } catch (fnf: FileNotFoundException) {
            // Certificate file is not found, so they have to be downloaded
            storeCertificates(account, userId, userToken)
            return
        }

        storeCertificates(account, userId, userToken)
    }

    /**
     * Runs off the main thread. Any failure in fetching or saving is reported, logged and shown as
     * a toast. The toast is posted to the main looper because Toast needs a looper thread.
     */
    private fun storeCertificates(account: Account, userId: Long, userToken: String) {
        AsyncTask.execute {
            try {
                val certificate = accountPropertyApiRequest.getResellerCertificate(account)
                val privateKey = accountPropertyApiRequest.getResellerPrivateKey(account)
                CertificateUtil.saveCertificates(appContext, userId, userToken, privateKey, certificate)
            } catch (e: Exception) {
                FirebaseCrash.report(ReportException("Unable to store certificates", e))
                Log.e(tag, "Unable to store certificates", e)
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(appContext, "Unable to store certificates", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Called at startup and when the last session leaves through logoutAccounts.
     */
    private fun clearDeviceState() {
        vtDevicePrefs.isDebugPreferenceShown = false
    }

    companion object {
        /**
         * Shared by all instances; the session getters and the session-changing methods
         * synchronize on it. Kotlin's synchronized is reentrant, so a method holding the lock can
         * still call findSession and the assign methods.
         */
        private val lock = Any()

        /** The shared lock, for the caches that must take it before their own (DriverDailyCache). */
        fun getLock(): Any = lock
    }
}
