/*
 * Builds the application's shared service objects, each in a static method that takes its
 * dependencies as parameters and returns one new object. Data flows upward through these methods.
 * The Context yields preferences, resources and system managers. Those feed helpers such as
 * NetworkHelper and AppPreferences, and the helpers feed larger managers up to SessionManager. The
 * default SharedPreferences object reaches AppPreferences, UserPreferenceStore and SessionManager,
 * so all three work on the same store. Some dependencies arrive as javax.inject Provider, which
 * lets one object be built before another that it needs.
 */
package com.solnonia.vtlib.di.providers;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.solnonia.hos_integration.util.IntegrationPointsDvirHelper;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.hvat.workorder.WorkOrderCheckInManager;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.AccountPropertyRequest;
import com.solnonia.vtlib.api.AssetStatusRequest;
import com.solnonia.vtlib.api.UserAccountApi;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.form.pdf.PdfSender;
import com.solnonia.vtlib.mapping.MediaFileManager;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.AccountPropertyAdapter;
import com.solnonia.vtlib.provider.adapters.AccountTable;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.AssetStatusTable;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.DriverCalcTable;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.provider.adapters.DriverDailyDocumentAdapter;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.FactTable;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.adapters.UserDao;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.provider.adapters.VbusDataDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderCheckInOutProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.provider.adapters.ZoneAdapter;
import com.solnonia.vtlib.provider.contract.DvirAreaProvider;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.provider.contract.DvirPointAdapter;
import com.solnonia.vtlib.provider.contract.DvirProvider;
import com.solnonia.vtlib.scheduler.RxSchedulerProvider;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.services.jobs.AccountDataRemover;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher;
import com.solnonia.vtlib.session.HosAlgUpdateManagerFactory;
import com.solnonia.vtlib.session.UserSessionFactory;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.ConnectionDurationCalculator;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.EmailUtils;
import com.solnonia.vtlib.util.FileUtils;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.LocationHelper;
import com.solnonia.vtlib.util.NetworkHelper;
import com.solnonia.vtlib.util.UserPermissions;
import com.solnonia.vtlib.util.VbusDataProcessor;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Provider;

/**
 * Abstract with only static members, so it is never instantiated. Its methods are package-private,
 * so only code in this package can call them.
 */
public abstract class AppModule {

    /**
     * Passes sixteen collaborators to the SessionManager constructor in that constructor's order.
     * DailyLogManager, AssetRepository, UserSessionFactory, IntegrationPointsPublisher,
     * SyncRequestManager, UserPermissions and AppPreferences are themselves built by other methods
     * here, so SessionManager can only be created after all of them.
     */
    static SessionManager buildSessionManager(
        Context context,
        AccountPropertyRequest accountPropertyRequest,
        AccountHelper mAuthenticatorService,
        DeviceSessionHelper mDeviceSessionHelper,
        AssetStatusSync assetStatusSync,
        DailyLogManager dailyLogManager,
        DriverHistoryTable driverHistoryTable,
        AssetRepository assetRepository,
        IntegrationPointsPublisher integrationPublisher,
        AccountTable accountTable,
        SharedPreferences sharedPreferences,
        SyncRequestManager syncRequestManager,
        UserAccountApi userAccountApi,
        UserSessionFactory userSessionFactory,
        UserPermissions userPermissions,
        AppPreferences appPreferences
    ) {
        return new SessionManager(
            context,
            accountPropertyRequest,
            mAuthenticatorService,
            mDeviceSessionHelper,
            assetStatusSync,
            dailyLogManager,
            driverHistoryTable,
            assetRepository,
            integrationPublisher,
            accountTable,
            sharedPreferences,
            syncRequestManager,
            userAccountApi,
            userSessionFactory,
            userPermissions,
            appPreferences
        );
    }

    /**
     * Android keeps one SharedPreferences object per file name in a process, so every consumer of
     * this value sees the same data.
     */
    static SharedPreferences getDefaultSharedPreferences(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Lets objects such as UserSessionFactory receive Resources without holding the Context.
     */
    static Resources getResources(Context context) {
        return context.getResources();
    }

    /**
     * DailyLogManager and UserSessionFactory take this object directly, and VbusDataProcessor
     * takes it through a Provider.
     */
    static HosAccountProperties createHosAccountProperties(Context context, AccountPropertyAdapter accountPropertyAdapter) {

        return new HosAccountProperties(context, accountPropertyAdapter);
    }

    /**
     * Needs a WorkOrderCheckInManager, so createWorkOrderCheckInManager must be able to run first.
     * DvirManager, HosAlgUpdateManagerFactory and SessionManager in turn depend on this helper.
     */
    static DeviceSessionHelper createDeviceSessionHelper(Context context, AppPreferences appPreferences, WorkOrderCheckInManager workOrderCheckInManager) {
        return new DeviceSessionHelper(context, appPreferences, workOrderCheckInManager);
    }

    /**
     * Receives both the local asset and status tables and the remote status request.
     * SessionManager is its only consumer in this class.
     */
    static AssetStatusSync createAssetStatusSync(
        Context context,
        AssetProvider assetProvider,
        AssetStatusTable assetStatusTable,
        AssetStatusRequest assetStatusRequest
    ) {

        return new AssetStatusSync(context, assetProvider, assetStatusTable, assetStatusRequest);
    }

    /**
     * Built only from four storage objects and the Context, with nothing else from this class, so
     * it sits at the bottom of the DeviceSessionHelper chain.
     */
    static WorkOrderCheckInManager createWorkOrderCheckInManager(
        Context context,
        WorkOrderProvider workOrderProvider,
        WorkOrderCheckInOutProvider checkInOutProvider,
        ZoneAdapter zoneAdapter,
        JobSiteTable jobSiteTable
    ) {

        return new WorkOrderCheckInManager(context, workOrderProvider, checkInOutProvider, zoneAdapter, jobSiteTable);
    }

    /**
     * Returns an EmailUtils built from the Context. DailyLogManager and DvirManager receive this
     * object.
     */
    static EmailUtils provideDeviceInfo(Context context) {

        return new EmailUtils(context);
    }

    static LocationHelper createLocationHelper(Context context, FactTable factTable) {

        return new LocationHelper(context, factTable);
    }

    /**
     * Each Provider is resolved with get() right here, so the processor holds plain instances
     * rather than Providers. Taking Providers only postpones creating SessionManager,
     * HosAccountProperties and DailyLogManager until this method runs.
     */
    static VbusDataProcessor createVbusDataProcessor(
        Context context,
        Provider<SessionManager> sessionManagerProvider,
        Provider<HosAccountProperties> lazyAccountProps,
        Provider<DailyLogManager> lazyDailyLogMgr,
        SyncRequestManager syncRequestManager
    ) {

        return new VbusDataProcessor(
            context,
            sessionManagerProvider.get(),
            lazyAccountProps.get(),
            lazyDailyLogMgr.get(),
            syncRequestManager
        );
    }

    /**
     * The media API base comes from the R.string.api_media resource, so changing that endpoint
     * means editing the string resource, not this method.
     */
    static MediaFileManager createMediaFileManager(Context context, OkHttpHelper okHttpHelper) {

        return new MediaFileManager(context.getString(R.string.api_media), okHttpHelper);
    }

    static UserPermissions createUserPermissions(UserDao userDao, AccountHelper accountHelper) {

        return new UserPermissions(userDao, accountHelper);
    }

    /**
     * AppPreferences gets Resources and the package name instead of the Context itself, along with
     * the shared preferences file and the asset provider.
     */
    static AppPreferences createAppPreferences(Context context, SharedPreferences sharedPreferences, AssetProvider assetProvider) {

        return new AppPreferences(context.getResources(), context.getPackageName(), sharedPreferences, assetProvider);
    }

    /**
     * Uses the same SharedPreferences as AppPreferences. createPdfForm later asks this store for
     * the server name.
     */
    static UserPreferenceStore createUserPreferenceStore(Context context, SharedPreferences sharedPreferences, UserPreferenceDao userPreferenceDao) {

        return new UserPreferenceStore(sharedPreferences, userPreferenceDao, context.getResources());
    }

    /**
     * DailyLogManager comes as a Provider because building DailyLogManager needs an
     * AssetRepository. The Provider is passed on unresolved, so AssetRepository can exist first
     * and reach DailyLogManager later.
     */
    static AssetRepository createAssetRepository(AssetProvider assetProvider, DvirFormProvider dvirFormProvider, SyncRequestManager syncRequestManager, Provider<DailyLogManager> lazyDailyLogMgr) {

        return new AssetRepository(assetProvider, dvirFormProvider, syncRequestManager, lazyDailyLogMgr);
    }

    /**
     * Returns a DailyLogManager. It takes the AssetRepository, which holds only a Provider of this
     * manager, and SessionManager and HosAlgUpdateManagerFactory then receive the finished
     * manager.
     */
    static DailyLogManager createSessionManager(
        Context context,
        HosAccountProperties hosAccountProperties,
        EmailUtils emailUtils,
        AssetRepository assetRepository,
        PdfSender pdfSender,
        UserPermissions userPermissions,
        SyncRequestManager syncRequestManager,
        MalfunctionTable malfunctionTable,
        DriverDailyAdapter driverDailyAdapter
    ) {

        return new DailyLogManager(
            context,
            hosAccountProperties,
            emailUtils,
            assetRepository,
            pdfSender,
            userPermissions,
            syncRequestManager,
            malfunctionTable,
            driverDailyAdapter
        );
    }

    static ConnectivityManager getConnectivityManager(Context context) {

        // getSystemService returns Object, so the cast picks the type that matches
        // CONNECTIVITY_SERVICE.
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static WifiManager getWifiManager(Context context) {

        // Looked up through the application context so the manager keeps no reference to a
        // shorter-lived context such as an Activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The isTargetDevice result of this helper is read by both createSyncAdapterClient and
     * createAuthenticatorService.
     */
    static NetworkHelper createNetworkStatus(ConnectivityManager connectivityManager, WifiManager wifiManager) {

        return new NetworkHelper(connectivityManager, wifiManager);
    }

    /**
     * Passes the SessionManager Provider through unresolved, so this method never creates a
     * SessionManager itself. IntegrationPointsDvirHelper depends on the DvirManager returned here.
     */
    static DvirManager createSyncUtil(
        Context context,
        EmailUtils emailUtils,
        UserPermissions userPermissions,
        SyncRequestManager syncRequestManager,
        DvirAreaProvider dvirAreaProvider,
        DvirProvider dvirProvider,
        DvirFormProvider dvirFormProvider,
        DvirPointAdapter dvirPointAdapter,
        AppPreferences appPreferences,
        Provider<SessionManager> sessionManagerProvider,
        LocationHelper locationHelper,
        DeviceSessionHelper deviceSessionHelper) {

        return new DvirManager(
            context,
            emailUtils,
            userPermissions,
            syncRequestManager,
            dvirAreaProvider,
            dvirProvider,
            dvirFormProvider,
            dvirPointAdapter,
            appPreferences,
            sessionManagerProvider,
            locationHelper,
            deviceSessionHelper
        );
    }

    static PdfSender createPdfForm(Context context, OkHttpHelper okHttpHelper, UserPreferenceStore userPreferenceStore) {

        // The server name is read once here and baked into pdfUrl, so a later change in the
        // preference store does not change the PdfSender built by this call.
        String server = userPreferenceStore.getServerName(context);
        String path = context.getResources().getString(R.string.pdf_api_path);
        String about = context.getResources().getString(R.string.app_about_summary);
        String storagePath = FileUtils.getStorageDir(context).getPath();
        String urlOverride = context.getResources().getString(R.string.pdf_server_url);

        String prefix = buildApiBaseUrl(context, server);
        // For example, a server name containing "uat" gives prefix "uat", and pdfUrl becomes
        // "uat/" followed by the pdf_api_path string and "/". The urlOverride resource and this
        // pdfUrl are both handed to PdfSender.
        String pdfUrl = prefix + "/" + path + "/";

        PdfSender pdf = new PdfSender(okHttpHelper, urlOverride, pdfUrl, about, storagePath);

        return pdf;
    }

    // Maps the configured server to its environment name, or "" when none matches.
    private static String buildApiBaseUrl(Context context, String server) {

        // server.contains runs whenever the resource comparison fails, so a null server throws
        // NullPointerException.
        Resources res = context.getResources();
        String apiBaseUrl;
        // Checks run in the order dev1, uat, frozen, staging, and the first match wins, so a
        // server named "staging-dev1" maps to "dev". Each test accepts either an exact match with
        // the configured address resource or the keyword anywhere in the name.
        if (res.getString(R.string.dev1_ip_number).equals(server) || server.contains("dev1")) {
            apiBaseUrl = "dev";
        } else if (res.getString(R.string.uat_ip_number).equals(server) || server.contains("uat")) {
            apiBaseUrl = "uat";
        } else if (res.getString(R.string.frozen_ip_number).equals(server) || server.contains("frozen")) {
            apiBaseUrl = "frozen";
        } else if (res.getString(R.string.staging_ip_number).equals(server) || server.contains("staging")) {
            apiBaseUrl = "staging";
        } else {
            apiBaseUrl = "";
        }

        return apiBaseUrl;
    }

    static ConnectionDurationCalculator createConnectionDurationCalculator(DeviceManagerConnectionTable deviceManagerConnectionTable) {

        return new ConnectionDurationCalculator(deviceManagerConnectionTable);
    }

    /**
     * SessionManager and HosAlgUpdateManagerFactory both receive this publisher.
     */
    static IntegrationPointsPublisher createIntegrationPublisher(Context context, AssetRepository assetRepository, AppPreferences appPreferences) {

        return new IntegrationPointsPublisher(context, assetRepository, appPreferences);
    }

    /**
     * Needs the DvirManager from createSyncUtil, so it can only be built after that method.
     */
    static IntegrationPointsDvirHelper createDvirHelper(DvirFormProvider dvirFormProvider, DvirManager dvirManager, AssetRepository assetRepository) {

        return new IntegrationPointsDvirHelper(dvirFormProvider, dvirManager, assetRepository);
    }

    static SyncRequestManager createSyncAdapterClient(Context context, NetworkHelper networkHelper) {

        // isTargetDevice is evaluated once, and only its result goes to the constructor, so the
        // manager keeps the value seen at construction time.
        return new SyncRequestManager(context, networkHelper.isTargetDevice());
    }

    static AccountManager getAccountManager(Context context) {

        return AccountManager.get(context);
    }

    static AccountHelper createAuthenticatorService(Context context, AccountManager accountManager, NetworkHelper networkHelper) {

        // Like createSyncAdapterClient, this passes the isTargetDevice result as a value taken
        // when the helper is built.
        return new AccountHelper(context, accountManager, networkHelper.isTargetDevice());
    }

    /**
     * Gathers ten collaborators. UserSessionFactory is built from this factory and SessionManager
     * from UserSessionFactory, forming a chain in that order.
     */
    static HosAlgUpdateManagerFactory createHosAlgUpdateManagerFactory(Context context, SyncRequestManager syncRequestManager, DeviceSessionHelper deviceSessionHelper, AppPreferences appPreferences, DailyLogManager dailyLogManager, DriverDailyAdapter driverDailyAdapter, DriverHistoryTable driverHistoryTable, DriverCalcTable driverCalcTable, DriverStatusPublisher driverStatusPublisher, IntegrationPointsPublisher integrationPublisher) {

        return new HosAlgUpdateManagerFactory(
            context,
            syncRequestManager,
            deviceSessionHelper,
            appPreferences,
            dailyLogManager,
            driverDailyAdapter,
            driverHistoryTable,
            driverCalcTable,
            driverStatusPublisher,
            integrationPublisher
        );
    }

    static UserSessionFactory createUserSessionFactory(AccountHelper accountHelper, UserPreferenceDao userPreferenceDao, HosAccountProperties hosAccountProps, Resources resources, HosAlgUpdateManagerFactory hosAlgUpdateManagerFactory) {

        return new UserSessionFactory(accountHelper, userPreferenceDao, hosAccountProps, resources, hosAlgUpdateManagerFactory);
    }

    static SchedulerProvider createNoOpCache() {

        // Supplies an RxSchedulerProvider wherever a SchedulerProvider is needed, and each call
        // makes a new one.
        return new RxSchedulerProvider();
    }

    static NotificationManager getNotificationManager(Context context) {

        // The cast matches the type documented for NOTIFICATION_SERVICE.
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static AccountDataRemover createAccountDataRemover(
        AccountHelper accountHelper,
        DeviceManagerConnectionTable deviceManagerConnectionTable,
        DriverCalcTable driverCalcTable,
        DriverDailyAdapter driverDailyAdapter,
        DriverDailyDocumentAdapter driverDailyDocumentAdapter,
        DriverHistoryTable driverHistoryTable,
        DvirProvider dvirProvider,
        DvirFormProvider dvirFormProvider,
        MalfunctionTable malfunctionTable,
        RequestMetricDao requestMetricDao,
        UserPreferenceDao userPreferenceDao,
        VbusDataDao vbusDataDao,
        WorkOrderProvider workOrderProvider
    ) {

        // Collects twelve storage objects. A HashSet keeps no insertion order, so
        // AccountDataRemover cannot rely on the order of these add calls, and two objects equal by
        // equals() would be stored once.
        Set tables = new HashSet<>();
        tables.add(deviceManagerConnectionTable);
        tables.add(driverCalcTable);
        tables.add(driverDailyAdapter);
        tables.add(driverDailyDocumentAdapter);
        tables.add(driverHistoryTable);
        tables.add(dvirProvider);
        tables.add(dvirFormProvider);
        tables.add(malfunctionTable);
        tables.add(requestMetricDao);
        tables.add(userPreferenceDao);
        tables.add(vbusDataDao);
        tables.add(workOrderProvider);

        // The AccountHelper goes in separately from the set of tables.
        return new AccountDataRemover(tables, accountHelper);
    }
}
