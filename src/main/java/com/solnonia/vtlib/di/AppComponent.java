/*
 * Declares the application-wide Dagger component: a Builder that takes the VtApplication,
 * accessors for subcomponent builders, members-injection methods for a receiver, the FCM service
 * and the sync performer, and a long block of getters over shared objects. The Dagger*Component
 * classes in this package receive an AppComponent through their builders and call these getters
 * inside inject, wrapping each result in Preconditions.checkNotNull, so a getter that returns null
 * makes that injection throw. Those classes call the getters by method name, so renaming one means
 * changing each caller.
 */
package com.solnonia.vtlib.di;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.hos_integration.util.IntegrationPointsDvirHelper;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.hvat.workorder.WorkOrderCheckInManager;
import com.solnonia.vtlib.api.FmcsaService;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.broadcast_receiver.AccountRemovedReceiver;
import com.solnonia.vtlib.form.pdf.PdfSender;
import com.solnonia.vtlib.gcm.FcmService;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.AccountTable;
import com.solnonia.vtlib.provider.adapters.AssetEventTable;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.AssetStatusTable;
import com.solnonia.vtlib.provider.adapters.DriverCalcTable;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.provider.adapters.DriverDailyDocumentAdapter;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.FactTable;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.provider.adapters.MileageDao;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricDao;
import com.solnonia.vtlib.provider.adapters.UserDao;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.provider.adapters.ZoneAdapter;
import com.solnonia.vtlib.provider.contract.DvirPointMediaAdapter;
import com.solnonia.vtlib.provider.contract.DvirProvider;
import com.solnonia.vtlib.services.jobs.AccountDataRemover;
import com.solnonia.vtlib.sync.syncadapter.SyncPerformer;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.ConnectionDurationCalculator;
import com.solnonia.vtlib.util.ViolationAlertUtil;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.EmailUtils;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.LocationHelper;
import com.solnonia.vtlib.util.NetworkHelper;
import com.solnonia.vtlib.util.UserPermissions;

/**
 * Application-wide component. Exposes shared dependencies to the components that depend on it
 * and provides the builders of its subcomponents.
 */
public interface AppComponent extends AppComponentAliases {
    /**
     * The setter returns the same Builder type, so setApplication(app).build() can be chained.
     */
    interface Builder {
        Builder setApplication(VtApplication application);

        AppComponent build();
    }

    /**
     * Unlike DialogComponent.Builder and the other builders in this package that declare
     * setAppComponent, these builders take no AppComponent; obtaining one from this component is
     * what ties it to the objects here.
     */
    LoginComponent.Builder getLoginComponentBuilder();

    DvirFileComponent.Builder getDvirFileComponentBuilder();

    EquipmentManageComponent.Builder getEquipmentManageComponentBuilder();

    /**
     * The VbusServiceComponent, VtJobServiceComponent and VtServiceComponent builders, like
     * LoginComponent's, declare nothing but build.
     */
    VbusServiceComponent.Builder getVbusServiceComponentBuilder();

    VtJobServiceComponent.Builder getVtJobServiceComponentBuilder();

    VtServiceComponent.Builder getVtServiceComponentBuilder();

   AuthenticationComponent.Builder getAuthenticationComponentBuilder();

    /**
     * MainActivityComponent.Builder needs setMainActivity before build, just as
     * EquipmentManageComponent.Builder needs setEquipmentManage and DvirFileComponent.Builder
     * needs setDvirFile.
     */
    MainActivityComponent.Builder getMainActivityComponentBuilder();

    /**
     * Fills the given instance in place and returns nothing, so the caller keeps using its own
     * reference.
     */
    void injectAccountRemovedReceiver(AccountRemovedReceiver accountRemovedReceiver);

    void injectFcmService(FcmService fcmService);

    void injectSyncAdapter(SyncPerformer syncAdapter);

    Context getContext();
    SyncRequestManager getSyncAdapterHelper();
    SessionManager getAppConfig();
    AccountHelper getAuthenticationManager();
    /**
     * Read by four of the components in this package: the dialog, equipment, switch-equipment and
     * transfer-data ones.
     */
    AppPreferences getPreferencesStore();
    LocationHelper getDeviceUtil();
    NetworkHelper getPermissionUtil();
    ConnectionDurationCalculator getLogger();
    EmailUtils getTimeUtil();
    /**
     * Read by the switch-equipment, sync and transfer-data components, each time under a null
     * check.
     */
    UserPermissions getStorage();
    DeviceSessionHelper getDateUtil();
    DailyLogManager getNetworkUtil();
    DvirManager getLocationUtil();
    AssetStatusSync getFormatter();
    /**
     * Read directly by the DVIR and switch-equipment components, and through UtilProvider by
     * DaggerEquipmentComponent when it first builds its presenter.
     */
    AssetRepository getEventBus();
    WorkOrderCheckInManager getWorkOrderRepository();
    PdfSender getFormFactory();
    IntegrationPointsPublisher getIntegrationPointsPublisher();
    IntegrationPointsDvirHelper getIntegrationPointsDvirHelper();
    HosAccountProperties getClock();
    UserPreferenceStore getUserPreferences();
    AccountDataRemover getServiceScheduler();
    ViolationAlertUtil getViolationAlertUtil();

    AccountManager getAccountManager();
    OkHttpHelper getNetworkClient();
    FmcsaService getApiClient();
    WorkOrderProvider getWorkOrderProvider();
    UserPreferenceDao getEquipmentDao();
    AccountTable getFuelDao();
    RequestDataMetricDao getSyncStateDao();
    DvirProvider getLocationCache();
    DvirPointMediaAdapter getSettingsCache();
    JobSiteTable getUnitDao();
    ZoneAdapter getSessionDao();
    MalfunctionTable getRouteDao();
    AssetStatusTable getDvirDao();
    DriverCalcTable getFormDao();
    FactTable getMessageDao();
    DriverHistoryTable getTripDao();
    AssetEventTable getLogDao();
    DriverDailyDocumentAdapter getVehicleDao();
    UserDao getWorkOrderDao();
    DriverDailyAdapter getUserDao();
    AssetProvider getEldEventDao();
    MileageDao getNotificationDao();
    Gson getGson();
    ContentResolver getContentResolver();

    /** The Command Alkon screens' sender of driver messages to the server. */
    default com.solnonia.hvat.commandalkon.MessageManager getMessageManager() {
        // Constructs a new MessageManager from getContext and getNetworkClient on each call, so
        // two calls never return the same instance.
        return new com.solnonia.hvat.commandalkon.MessageManager(getContext(), getNetworkClient());
    }

}
