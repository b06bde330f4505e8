/*
 * Gives the component a second set of method names. Each default method here makes a single
 * forwarding call to an abstract provision method, and holds no state or logic of its own. An
 * alias therefore always yields whatever its provision method yields. To change what a type
 * resolves to, change the component's bindings, and every alias for that type follows. Removing or
 * renaming a provision method here breaks each default that calls it.
 */
package com.solnonia.vtlib.di;

import android.content.Context;

import com.solnonia.hvat.workorder.WorkOrderCheckInManager;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.form.pdf.PdfSender;
import com.solnonia.vtlib.mapping.MediaFileManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.AssetEventTable;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.AssetStatusTable;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.provider.adapters.DriverDailyDocumentAdapter;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.FactTable;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricDao;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.provider.adapters.ZoneAdapter;
import com.solnonia.vtlib.provider.contract.DvirPointMediaAdapter;
import com.solnonia.vtlib.provider.contract.DvirProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncPerformer;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.ConnectionDurationCalculator;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.EmailUtils;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.LocationHelper;
import com.solnonia.vtlib.util.NetworkHelper;
import com.solnonia.vtlib.util.UserPermissions;

/**
 * The names under which callers across the app reach AppComponent's bindings. Each default method
 * returns what AppComponent's provision method for the same type returns; those provision methods
 * are declared again here so the defaults can call them.
 */
public interface AppComponentAliases {
    /**
     * getApplicationState, getAppState and getUserSessionManager forward here. getUserSession and
     * getSelectedAsset also read through it.
     */
    SessionManager getAppConfig();
    Context getContext();
    /**
     * getAccountHelper and getAccountGeneral both return what this returns.
     */
    AccountHelper getAuthenticationManager();
    /**
     * getAppPreferences, getDevicePrefs and getPreferences all forward here.
     */
    AppPreferences getPreferencesStore();
    UserPreferenceStore getUserPreferences();
    /**
     * getUserPreferenceDao and getPreferenceStore both return this UserPreferenceDao.
     */
    UserPreferenceDao getEquipmentDao();
    SyncRequestManager getSyncAdapterHelper();
    /**
     * getNetworkHelper, getNetworkUtils and getVbusManager all return this NetworkHelper.
     */
    NetworkHelper getPermissionUtil();
    OkHttpHelper getNetworkClient();
    /**
     * getAssetRepository and getEquipmentUtil forward here.
     */
    AssetRepository getEventBus();
    AssetProvider getEldEventDao();
    AssetEventTable getLogDao();
    AssetStatusTable getDvirDao();
    /**
     * getUserPermissions and getUserUtils both return this UserPermissions.
     */
    UserPermissions getStorage();
    /**
     * getDailyLogManager and getDriverDailyUtil both forward here.
     */
    DailyLogManager getNetworkUtil();
    DriverDailyAdapter getUserDao();
    DriverDailyDocumentAdapter getVehicleDao();
    DriverHistoryTable getTripDao();
    MalfunctionTable getRouteDao();
    FactTable getMessageDao();
    DvirManager getLocationUtil();
    DvirProvider getLocationCache();
    DvirPointMediaAdapter getSettingsCache();
    /**
     * Five aliases return this DeviceSessionHelper: getDeviceSessionHelper, getAppUtils,
     * getVbusServiceManager, getVbusServiceController and getVbusConnectionManager.
     */
    DeviceSessionHelper getDateUtil();
    HosAccountProperties getClock();
    EmailUtils getTimeUtil();
    PdfSender getFormFactory();
    LocationHelper getDeviceUtil();
    /**
     * getConnectionDurationCalculator is the only alias forwarding here.
     */
    ConnectionDurationCalculator getLogger();
    RequestDataMetricDao getSyncStateDao();
    JobSiteTable getUnitDao();
    ZoneAdapter getSessionDao();
    /**
     * getWorkOrderCheckInManager, getWorkOrderManager and getWorkOrderUtil all forward here.
     */
    WorkOrderCheckInManager getWorkOrderRepository();
    /**
     * This is the only member-injection method declared in this interface. inject(SyncPerformer)
     * passes its argument here unchanged.
     */
    void injectSyncAdapter(SyncPerformer syncAdapter);
    /**
     * These two builders create subcomponents. Callers reach them through serviceComponentBuilder
     * and authenticatorComponentBuilder.
     */
    VtServiceComponent.Builder getVtServiceComponentBuilder();
    AuthenticationComponent.Builder getAuthenticationComponentBuilder();

    /**
     * Member injection under the name SyncPerformer calls.
     */
    default void inject(SyncPerformer syncPerformer) {
        // The fields filled are whatever injectSyncAdapter fills. This default adds nothing before
        // or after that call.
        injectSyncAdapter(syncPerformer);
    }

    /**
     * Builders under the names their callers use: VtService builds its component through
     * serviceComponentBuilder, AuthenticatorFragment through authenticatorComponentBuilder.
     */
    default VtServiceComponent.Builder serviceComponentBuilder() {
        return getVtServiceComponentBuilder();
    }

    default AuthenticationComponent.Builder authenticatorComponentBuilder() {
        return getAuthenticationComponentBuilder();
    }

    /**
     * The same instances as the provision methods above, under the names their callers use.
     * Each returns what the provision method for its type returns.
     */
    default SessionManager getApplicationState() {
        return getAppConfig();
    }

    default SessionManager getAppState() {
        return getAppConfig();
    }

    default SessionManager getUserSessionManager() {
        return getAppConfig();
    }

    /**
     * The session shown in the UI, as BaseVtActivity takes it.
     */
    default IUserSession getUserSession() {
        // The foreground session is asked of SessionManager on every call rather than cached here.
        // It is whatever getForegroundSession returns at that moment.
        return getAppConfig().getForegroundSession();
    }

    default IAsset getSelectedAsset() {
        // Likewise, the asset is read from SessionManager on each call, not stored.
        return getAppConfig().getAsset();
    }

    /**
     * Returns the component's Context binding, not a context derived from it.
     */
    default Context getApplicationContext() {
        return getContext();
    }

    default AccountHelper getAccountHelper() {
        return getAuthenticationManager();
    }

    default AccountHelper getAccountGeneral() {
        return getAuthenticationManager();
    }

    default AppPreferences getAppPreferences() {
        return getPreferencesStore();
    }

    default AppPreferences getDevicePrefs() {
        return getPreferencesStore();
    }

    default AppPreferences getPreferences() {
        return getPreferencesStore();
    }

    default UserPreferenceStore getVtPrefs() {
        return getUserPreferences();
    }

    default UserPreferenceDao getUserPreferenceDao() {
        return getEquipmentDao();
    }

    default UserPreferenceDao getPreferenceStore() {
        return getEquipmentDao();
    }

    default SyncRequestManager getSyncRequestManager() {
        return getSyncAdapterHelper();
    }

    default SyncRequestManager getSyncHelper() {
        return getSyncAdapterHelper();
    }

    default NetworkHelper getNetworkHelper() {
        return getPermissionUtil();
    }

    default NetworkHelper getNetworkUtils() {
        return getPermissionUtil();
    }

    /**
     * Returns the same NetworkHelper as getNetworkHelper and getNetworkUtils.
     */
    default NetworkHelper getVbusManager() {
        return getPermissionUtil();
    }

    default OkHttpHelper getOkHttpHelper() {
        return getNetworkClient();
    }

    default AssetRepository getAssetRepository() {
        return getEventBus();
    }

    default AssetRepository getEquipmentUtil() {
        return getEventBus();
    }

    default AssetProvider getAssetProvider() {
        return getEldEventDao();
    }

    default AssetProvider getAssetDbHelper() {
        return getEldEventDao();
    }

    default AssetEventTable getAssetEventTable() {
        return getLogDao();
    }

    default AssetStatusTable getAssetStatusDbHelper() {
        return getDvirDao();
    }

    default UserPermissions getUserPermissions() {
        return getStorage();
    }

    default UserPermissions getUserUtils() {
        return getStorage();
    }

    default DailyLogManager getDailyLogManager() {
        return getNetworkUtil();
    }

    default DailyLogManager getDriverDailyUtil() {
        return getNetworkUtil();
    }

    default DriverDailyAdapter getDriverDailyDbHelper() {
        return getUserDao();
    }

    default DriverDailyAdapter getDailyProvider() {
        return getUserDao();
    }

    default DriverDailyDocumentAdapter getDocumentProvider() {
        return getVehicleDao();
    }

    default DriverDailyDocumentAdapter getDriverDailyDocumentStore() {
        return getVehicleDao();
    }

    default DriverHistoryTable getDriverHistoryTable() {
        return getTripDao();
    }

    default DriverHistoryTable getDriverHistoryDbHelper() {
        return getTripDao();
    }

    default MalfunctionTable getEldMalfunctionDbHelper() {
        return getRouteDao();
    }

    default FactTable getFactDbHelper() {
        return getMessageDao();
    }

    default DvirManager getDvirManager() {
        return getLocationUtil();
    }

    default DvirManager getDvirUtil() {
        return getLocationUtil();
    }

    default DvirProvider getDvirProvider() {
        return getLocationCache();
    }

    default DvirProvider getDvirDbHelper() {
        return getLocationCache();
    }

    default DvirPointMediaAdapter getDvirPointMediaAdapter() {
        return getSettingsCache();
    }

    default DeviceSessionHelper getDeviceSessionHelper() {
        return getDateUtil();
    }

    default DeviceSessionHelper getAppUtils() {
        return getDateUtil();
    }

    /**
     * Returns the same DeviceSessionHelper as getDeviceSessionHelper.
     */
    default DeviceSessionHelper getVbusServiceManager() {
        return getDateUtil();
    }

    default DeviceSessionHelper getVbusServiceController() {
        return getDateUtil();
    }

    default DeviceSessionHelper getVbusConnectionManager() {
        return getDateUtil();
    }

    default HosAccountProperties getAccountPropertyUtil() {
        return getClock();
    }

    default EmailUtils getEmailUtils() {
        return getTimeUtil();
    }

    default EmailUtils getEmailUtil() {
        return getTimeUtil();
    }

    default PdfSender getPdfSender() {
        return getFormFactory();
    }

    default PdfSender getPdfUtil() {
        return getFormFactory();
    }

    /**
     * This is abstract like the provision methods above, with no alias of its own, so the
     * component must supply it directly.
     */
    MediaFileManager getMediaManager();

    default LocationHelper getLocationUtils() {
        return getDeviceUtil();
    }

    default LocationHelper getLocationProvider() {
        return getDeviceUtil();
    }

    default ConnectionDurationCalculator getConnectionDurationCalculator() {
        return getLogger();
    }

    default RequestDataMetricDao getRequestDataMetricDao() {
        return getSyncStateDao();
    }

    default JobSiteTable getJobSiteTable() {
        return getUnitDao();
    }

    default JobSiteTable getJobSiteProvider() {
        return getUnitDao();
    }

    default ZoneAdapter getZoneAdapter() {
        return getSessionDao();
    }

    /**
     * Each of these three names forwards to getWorkOrderRepository and returns what it returns.
     */
    default WorkOrderCheckInManager getWorkOrderCheckInManager() {
        return getWorkOrderRepository();
    }

    default WorkOrderCheckInManager getWorkOrderManager() {
        return getWorkOrderRepository();
    }

    default WorkOrderCheckInManager getWorkOrderUtil() {
        return getWorkOrderRepository();
    }
}
