/*
 * Builds and holds the application's dependency graph: one root component made from a
 * VtApplication, plus eight kinds of child component for fragments, services and the account
 * authenticator. Construction only wires Provider objects, in two passes, initialize and then
 * initialize2. This class calls get() only inside accessors, lambdas and inject methods, so each
 * object is built the first time something asks for it. Almost every binding is wrapped in
 * DoubleCheck, so it yields one shared instance for the life of the component that owns it. Two
 * cycles, through SessionManager and DailyLogManager, are closed with DelegateFactory
 * placeholders, which must be bound before any get().
 */
package com.solnonia.vtlib.di;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.solnonia.model.IAsset;
import com.solnonia.drivertraq.dvir.DvirHistoryContract;
import com.solnonia.drivertraq.dvir.DvirHistoryFragment;
import com.solnonia.drivertraq.dvir.DvirHistoryFragment_MembersInjector;
import com.solnonia.drivertraq.dvir.DvirHistoryView;
import com.solnonia.drivertraq.equipment.manage.EquipmentFragment;
import com.solnonia.drivertraq.equipment.manage.EquipmentFragment_MembersInjector;
import com.solnonia.drivertraq.equipment.manage.contract.EquipmentPresenter;
import com.solnonia.drivertraq.equipment.manage.contract.EquipmentView;
import com.solnonia.hos_integration.dialogs.LoginTaskActivityDialog;
import com.solnonia.hos_integration.dialogs.LoginTaskActivityDialog_MembersInjector;
import com.solnonia.hos_integration.util.IntegrationPointsDvirHelper;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.hvat.main_activity.MainContract;
import com.solnonia.hvat.main_activity.SplashScreenFragment;
import com.solnonia.hvat.main_activity.SplashScreenFragmentInjector;
import com.solnonia.hvat.workorder.WorkOrderCheckInManager;
import com.solnonia.vtlib.api.AccountDetailsRequest;
import com.solnonia.vtlib.api.AccountPropertyRequest;
import com.solnonia.vtlib.api.AssetRequest;
import com.solnonia.vtlib.api.AssetStatusRequest;
import com.solnonia.vtlib.api.CurrentUserApi;
import com.solnonia.vtlib.api.DriverCalcApi;
import com.solnonia.vtlib.api.DriverDailyApi;
import com.solnonia.vtlib.api.DriverDailyDocumentApi;
import com.solnonia.vtlib.api.DriverHistoryApi;
import com.solnonia.vtlib.api.DriverStatusApi;
import com.solnonia.vtlib.api.DvirApi;
import com.solnonia.vtlib.api.DvirFormApi;
import com.solnonia.vtlib.api.DvirFormHistoryApi;
import com.solnonia.vtlib.api.EldMalfunctionApi;
import com.solnonia.vtlib.api.FmcsaService;
import com.solnonia.vtlib.api.JobSiteApi;
import com.solnonia.vtlib.api.MessagingTokenApi;
import com.solnonia.vtlib.api.UserAccountApi;
import com.solnonia.vtlib.api.UserPreferenceApi;
import com.solnonia.vtlib.api.VbusDataRequest;
import com.solnonia.vtlib.api.WorkOrderRequest;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthCallbacks;
import com.solnonia.vtlib.authentication.AuthenticatorFragment;
import com.solnonia.vtlib.authentication.AuthenticatorFragmentInjector;
import com.solnonia.vtlib.authentication.account.AccountCreator;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.authentication.authenticator.AuthenticatorInjector;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaServerAuthenticator;
import com.solnonia.vtlib.broadcast_receiver.AccountRemovedReceiver;
import com.solnonia.vtlib.compliance_tests.DataTransferMonitor;
import com.solnonia.vtlib.di.providers.AccountAuthenticatorFactory;
import com.solnonia.vtlib.di.providers.AccountManagerFactory;
import com.solnonia.vtlib.di.providers.AccountSettingsFactory;
import com.solnonia.vtlib.di.providers.AccountSyncFactory;
import com.solnonia.vtlib.di.providers.AccountTypeFactory;
import com.solnonia.vtlib.di.providers.ApiClientFactory;
import com.solnonia.vtlib.di.providers.AppFactory;
import com.solnonia.vtlib.di.providers.AppUtilsFactory;
import com.solnonia.vtlib.di.providers.AuthAccountFactory;
import com.solnonia.vtlib.di.providers.AuthInterceptorFactory;
import com.solnonia.vtlib.di.providers.AuthRepositoryFactory;
import com.solnonia.vtlib.di.providers.AuthenticationIntentFactory;
import com.solnonia.vtlib.di.providers.AuthenticationPresenterFactory;
import com.solnonia.vtlib.di.providers.AuthenticatorFactory;
import com.solnonia.vtlib.di.providers.AuthenticatorFactory2;
import com.solnonia.vtlib.di.providers.BackgroundServiceFactory;
import com.solnonia.vtlib.di.providers.ComplianceTestsFactory;
import com.solnonia.vtlib.di.providers.ConnectionDurationCalculatorFactory;
import com.solnonia.vtlib.di.providers.ConnectivityManagerFactory;
import com.solnonia.vtlib.di.providers.ContentRepositoryFactory;
import com.solnonia.vtlib.di.providers.ContextSettingsFactory;
import com.solnonia.vtlib.di.providers.DailyLogManagerFactory;
import com.solnonia.vtlib.di.providers.DatabaseHelperFactory;
import com.solnonia.vtlib.di.providers.DeviceSessionHelperFactory;
import com.solnonia.vtlib.di.providers.DeviceSettingsFactory;
import com.solnonia.vtlib.di.providers.DeviceTableFactory;
import com.solnonia.vtlib.di.providers.DriveComplianceTestFactory;
import com.solnonia.vtlib.di.providers.DvirHelperFactory;
import com.solnonia.vtlib.di.providers.DvirHistoryPresenterFactory;
import com.solnonia.vtlib.di.providers.EquipmentPresenterFactory;
import com.solnonia.vtlib.di.providers.EventLogFactory;
import com.solnonia.vtlib.di.providers.EventTableFactory;
import com.solnonia.vtlib.di.providers.FormProviderFactory;
import com.solnonia.vtlib.di.providers.GsonProviderFactory;
import com.solnonia.vtlib.di.providers.HandlerFactory;
import com.solnonia.vtlib.di.providers.HandlerThreadFactory;
import com.solnonia.vtlib.di.providers.HelperFactory;
import com.solnonia.vtlib.di.providers.HosAccountPropertiesFactory;
import com.solnonia.vtlib.di.providers.IntegrationBinderFactory;
import com.solnonia.vtlib.di.providers.IntegrationPublisherFactory;
import com.solnonia.vtlib.di.providers.IntegrationServiceFactory;
import com.solnonia.vtlib.di.providers.LocationManagerFactory;
import com.solnonia.vtlib.di.providers.LocationServiceFactory;
import com.solnonia.vtlib.di.providers.LogEntryFactory;
import com.solnonia.vtlib.di.providers.MalfunctionServiceFactory;
import com.solnonia.vtlib.di.providers.ModuleFactory;
import com.solnonia.vtlib.di.providers.NetworkInfoFactory;
import com.solnonia.vtlib.di.providers.NotificationManagerFactory;
import com.solnonia.vtlib.di.providers.OkHttpClientFactory;
import com.solnonia.vtlib.di.providers.PowerMalfunctionTestFactory;
import com.solnonia.vtlib.di.providers.PreferencesFactory;
import com.solnonia.vtlib.di.providers.ProvideActivityIntentFactory;
import com.solnonia.vtlib.di.providers.ProvideClockStoreFactory;
import com.solnonia.vtlib.di.providers.ProvideConfigStoreFactory;
import com.solnonia.vtlib.di.providers.ProvideDutyStatusStoreFactory;
import com.solnonia.vtlib.di.providers.ProvideEventStoreFactory;
import com.solnonia.vtlib.di.providers.ProvideFormStoreFactory;
import com.solnonia.vtlib.di.providers.ProvideLogStoreFactory;
import com.solnonia.vtlib.di.providers.ProvideMainActivityPresenterFactory;
import com.solnonia.vtlib.di.providers.ProvideReportStoreFactory;
import com.solnonia.vtlib.di.providers.ProvideScheduleStoreFactory;
import com.solnonia.vtlib.di.providers.ProvideShiftStoreFactory;
import com.solnonia.vtlib.di.providers.ProvideSyncStoreFactory;
import com.solnonia.vtlib.di.providers.ProvideTripStoreFactory;
import com.solnonia.vtlib.di.providers.ProvideUnitStoreFactory;
import com.solnonia.vtlib.di.providers.ProvideVehicleStoreFactory;
import com.solnonia.vtlib.di.providers.ProviderAdapterFactory;
import com.solnonia.vtlib.di.providers.ProviderCacheFactory;
import com.solnonia.vtlib.di.providers.ProviderDatabaseFactory;
import com.solnonia.vtlib.di.providers.ProviderHelperFactory;
import com.solnonia.vtlib.di.providers.ProviderLogFactory;
import com.solnonia.vtlib.di.providers.ProviderQueueFactory;
import com.solnonia.vtlib.di.providers.ProviderRegistryFactory;
import com.solnonia.vtlib.di.providers.ProviderStoreFactory;
import com.solnonia.vtlib.di.providers.ProviderTableFactory;
import com.solnonia.vtlib.di.providers.ProvidersModule;
import com.solnonia.vtlib.di.providers.RequestDataMetricDaoFactory;
import com.solnonia.vtlib.di.providers.RequestMetricDaoFactory;
import com.solnonia.vtlib.di.providers.ResourcesFactory;
import com.solnonia.vtlib.di.providers.RetrofitFactory;
import com.solnonia.vtlib.di.providers.ServiceFactory;
import com.solnonia.vtlib.di.providers.ServiceProviderFactory;
import com.solnonia.vtlib.di.providers.SessionComplianceTestFactory;
import com.solnonia.vtlib.di.providers.SessionStoreFactory;
import com.solnonia.vtlib.di.providers.SharedPreferencesFactory;
import com.solnonia.vtlib.di.providers.SyncAdapterFactory;
import com.solnonia.vtlib.di.providers.SyncDownloadFactory;
import com.solnonia.vtlib.di.providers.SyncHelperFactory;
import com.solnonia.vtlib.di.providers.SyncMalfunctionTestFactory;
import com.solnonia.vtlib.di.providers.SyncManagerFactory;
import com.solnonia.vtlib.di.providers.SyncMessageFactory;
import com.solnonia.vtlib.di.providers.SyncNotificationFactory;
import com.solnonia.vtlib.di.providers.SyncServiceFactory;
import com.solnonia.vtlib.di.providers.SyncSessionFactory;
import com.solnonia.vtlib.di.providers.SyncUploadFactory;
import com.solnonia.vtlib.di.providers.SyncUtilFactory;
import com.solnonia.vtlib.di.providers.TripTableFactory;
import com.solnonia.vtlib.di.providers.UserDaoFactory;
import com.solnonia.vtlib.di.providers.UserPreferenceDaoFactory;
import com.solnonia.vtlib.di.providers.UserPreferenceSyncAdapterFactory;
import com.solnonia.vtlib.di.providers.UserPreferenceUtilFactory;
import com.solnonia.vtlib.di.providers.UserPreferencesFactory;
import com.solnonia.vtlib.di.providers.UserRepositoryFactory;
import com.solnonia.vtlib.di.providers.UserSessionFactory;
import com.solnonia.vtlib.di.providers.UserSessionFactory2;
import com.solnonia.vtlib.di.providers.UserSessionProviderFactory;
import com.solnonia.vtlib.di.providers.UserSyncAdapterFactory;
import com.solnonia.vtlib.di.providers.UtilComplianceTestFactory;
import com.solnonia.vtlib.di.providers.UtilFactory;
import com.solnonia.vtlib.di.providers.UtilProviderFactory;
import com.solnonia.vtlib.di.providers.VbusConnectionFactory;
import com.solnonia.vtlib.di.providers.VbusDataDaoFactory;
import com.solnonia.vtlib.di.providers.VbusDataSyncAdapterFactory;
import com.solnonia.vtlib.di.providers.VbusHandlerProviderFactory;
import com.solnonia.vtlib.di.providers.VbusManagerFactory;
import com.solnonia.vtlib.di.providers.VbusPublisherFactory;
import com.solnonia.vtlib.di.providers.VbusServiceProviderFactory;
import com.solnonia.vtlib.di.providers.VbusThreadFactory;
import com.solnonia.vtlib.di.providers.VehicleTableFactory;
import com.solnonia.vtlib.di.providers.ViolationServiceFactory;
import com.solnonia.vtlib.di.providers.WifiManagerFactory;
import com.solnonia.vtlib.di.providers.WorkOrderAuxProviderFactory;
import com.solnonia.vtlib.di.providers.WorkOrderCheckInOutProviderFactory;
import com.solnonia.vtlib.di.providers.WorkOrderFactory;
import com.solnonia.vtlib.di.providers.WorkOrderProviderFactory;
import com.solnonia.vtlib.di.providers.WorkOrderSyncAdapterFactory;
import com.solnonia.vtlib.di.providers.ZoneAdapterFactory;
import com.solnonia.vtlib.form.pdf.PdfSender;
import com.solnonia.vtlib.gcm.FcmService;
import com.solnonia.vtlib.gcm.FcmServiceInjector;
import com.solnonia.vtlib.mapping.ApiResponseParser;
import com.solnonia.vtlib.mapping.MediaFileManager;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.network.CookieStoreInterceptor;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.network.RequestMetricsInterceptor;
import com.solnonia.vtlib.network.SessionCookieInterceptor;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.AccountPropertyAdapter;
import com.solnonia.vtlib.provider.adapters.AccountTable;
import com.solnonia.vtlib.provider.adapters.AssetEventTable;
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
import com.solnonia.vtlib.provider.adapters.MileageDao;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricDao;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.provider.adapters.UserDao;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.provider.adapters.VbusDataDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderAuxProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderCheckInOutProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.provider.adapters.ZoneAdapter;
import com.solnonia.vtlib.provider.contract.AlternateMediaAdapter;
import com.solnonia.vtlib.provider.contract.DeletingDvirFormProvider;
import com.solnonia.vtlib.provider.contract.DvirAreaProvider;
import com.solnonia.vtlib.provider.contract.DvirDefectProvider;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.provider.contract.DvirPointAdapter;
import com.solnonia.vtlib.provider.contract.DvirPointMediaAdapter;
import com.solnonia.vtlib.provider.contract.DvirPointProvider;
import com.solnonia.vtlib.provider.contract.DvirProvider;
import com.solnonia.vtlib.provider.contract.DvirTemplateFormProvider;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.services.VtJobService;
import com.solnonia.vtlib.services.VtJobServiceInjector;
import com.solnonia.vtlib.services.VtService;
import com.solnonia.vtlib.services.VtServiceInjector;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher;
import com.solnonia.vtlib.services.driverstatus.DriverStatusService;
import com.solnonia.vtlib.services.gps.EldPositionService;
import com.solnonia.vtlib.services.jobs.AccountDataRemover;
import com.solnonia.vtlib.services.jobs.FcmRegistrationTask;
import com.solnonia.vtlib.services.jobs.RemoveOldAccountsTask;
import com.solnonia.vtlib.services.jobs.TaskFactory;
import com.solnonia.vtlib.services.location.LocationTrackingService;
import com.solnonia.vtlib.services.service_malfunction.MalfunctionService;
import com.solnonia.vtlib.services.service_vbus.VbusProcessingFactory;
import com.solnonia.vtlib.services.service_vbus.VbusService;
import com.solnonia.vtlib.services.service_vbus.VbusServiceFactory;
import com.solnonia.vtlib.services.service_vbus.VbusServiceInjector;
import com.solnonia.vtlib.services.service_violation.DriverViolationService;
import com.solnonia.vtlib.session.HosAlgUpdateManagerFactory;
import com.solnonia.vtlib.sync.AccountPropertySync;
import com.solnonia.vtlib.sync.AssetSync;
import com.solnonia.vtlib.sync.DriverCalcSync;
import com.solnonia.vtlib.sync.DriverDailyDocumentSync;
import com.solnonia.vtlib.sync.DriverDailySync;
import com.solnonia.vtlib.sync.DriverHistorySync;
import com.solnonia.vtlib.sync.DvirFormRecordSync;
import com.solnonia.vtlib.sync.DvirFormTemplateSync;
import com.solnonia.vtlib.sync.DvirSync;
import com.solnonia.vtlib.sync.EldMalfunctionSync;
import com.solnonia.vtlib.sync.JobSiteSyncAdapter;
import com.solnonia.vtlib.sync.UserPreferenceSyncAdapter;
import com.solnonia.vtlib.sync.UserSyncAdapter;
import com.solnonia.vtlib.sync.VbusDataSyncAdapter;
import com.solnonia.vtlib.sync.WorkOrderSyncAdapter;
import com.solnonia.vtlib.sync.syncadapter.SyncComponentInjector;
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
import com.solnonia.vtlib.util.VbusDataProcessor;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;
import com.solnonia.vtlib.vbus.connection.VbusHandlerFactory;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapFactory;
import dagger.internal.Preconditions;
import dagger.internal.SetFactory;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Implements AppComponent with one Provider field per binding. Each field is assigned once in the
 * constructor, except appConfig and dailyLogManager: those first hold a DelegateFactory and are
 * then replaced by the real scoped provider.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * Wraps the VtApplication given to the Builder. It never creates a new one, and every other
   * binding starts from it through context.
   */
  private Provider<VtApplication> application;

  private Provider<Context> context;

  private Provider<AccountManager> accountManager;

  private Provider<ConnectivityManager> connectivityManager;

  private Provider<WifiManager> wifiManager;

  private Provider<NetworkHelper> networkHelper;

  private Provider<AccountHelper> accountHelper;

  private Provider<ApiResponseParser> apiResponseParser;

  /**
   * Typed only as Interceptor. Its role in the HTTP client comes from its key in interceptorMap.
   */
  private Provider<Interceptor> sessionCookieInterceptor;

  private Provider<RequestDataMetricDao> requestDataMetricDao;

  private Provider<SharedPreferences> sharedPreferences;

  private Provider<AssetProvider> assetProvider;

  private Provider<AppPreferences> preferenceStore;

  private Provider<Interceptor> requestMetricsInterceptor;

  private Provider<Interceptor> cookieStoreInterceptor;

  /**
   * Not wrapped in DoubleCheck, so each get() builds a new Map. The three values come from scoped
   * providers, so every map holds the same three Interceptor objects.
   */
  private Provider<Map<Class<?>, Interceptor>> interceptorMap;

  /**
   * Its only consumer is okHttpHelper, so every API binding reaches the client through
   * OkHttpHelper rather than directly.
   */
  private Provider<OkHttpClient> okHttpClient;

  private Provider<UserPreferenceDao> userPreferenceDao;

  /**
   * Shared by the sync runners, pdfSender and the DVIR form syncs, which all read and write one
   * UserPreferenceStore.
   */
  private Provider<UserPreferenceStore> userPreferenceStore;

  private Provider<OkHttpHelper> okHttpHelper;

  private Provider<ContentResolver> contentResolver;

  private Provider<Resources> resources;

  private Provider<NotificationManager> notificationManager;

  /**
   * No inputs. One SchedulerProvider is shared by the main, authentication, equipment and DVIR
   * history presenters.
   */
  private Provider<SchedulerProvider> schedulerProvider;

  private Provider<SyncRequestManager> syncAdapterHelper;

  private Provider<DriverDailyAdapter> driverDailyAdapter;

  private Provider<DriverHistoryTable> driverHistoryTable;

  private Provider<DvirPointMediaAdapter> dvirPointMediaAdapter;

  private Provider<DvirPointAdapter> dvirPointAdapter;

  private Provider<DvirAreaProvider> dvirAreaProvider;

  private Provider<DvirDefectProvider> dvirDefectProvider;

  private Provider<DvirFormProvider> dvirFormProvider;

  private Provider<AlternateMediaAdapter> alternateMediaAdapter;

  private Provider<DvirProvider> dvirProvider;

  private Provider<DvirPointProvider> dvirPointProvider;

  private Provider<DriverDailyDocumentAdapter> driverDailyDocumentAdapter;

  private Provider<DvirTemplateFormProvider> dvirTemplateFormProvider;

  private Provider<DeletingDvirFormProvider> deletingDvirFormProvider;

  private Provider<MalfunctionTable> malfunctionTable;

  private Provider<FactTable> factTable;

  private Provider<JobSiteTable> jobSiteTable;

  private Provider<MileageDao> mileageDao;

  private Provider<RequestMetricDao> requestMetricDao;

  private Provider<UserDao> userDao;

  private Provider<VbusDataDao> vbusDataDao;

  private Provider<AccountTable> accountTable;

  private Provider<WorkOrderAuxProvider> workOrderAuxProvider;

  private Provider<WorkOrderCheckInOutProvider> workOrderCheckInOutProvider;

  private Provider<ZoneAdapter> zoneAdapter;

  private Provider<WorkOrderProvider> workOrderProvider;

  private Provider<AccountPropertyAdapter> accountPropertyAdapter;

  private Provider<AssetEventTable> assetEventTable;

  private Provider<AssetStatusTable> assetStatusTable;

  private Provider<DeviceManagerConnectionTable> deviceManagerConnectionTable;

  private Provider<DriverCalcTable> driverCalcTable;

  private Provider<EmailUtils> emailUtils;

  private Provider<LocationHelper> locationHelper;

  private Provider<UserPermissions> userPermissions;

  private Provider<WorkOrderCheckInManager> workOrderCheckInManager;

  private Provider<DeviceSessionHelper> deviceSessionHelper;

  private Provider<HosAccountProperties> hosAccountProperties;

  private Provider<MediaFileManager> mediaFileManager;

  private Provider<PdfSender> pdfSender;

  /**
   * Holds a DelegateFactory until late in initialize, then the real scoped provider. Factories
   * that received it before the swap keep the delegate. Factories created after the swap, and
   * lambdas, which read this field on each first resolution, reach the real provider.
   */
  private Provider<SessionManager> appConfig;

  /**
   * Same two-stage pattern as appConfig. Only assetRepository received the delegate, because it is
   * the only binding created while the delegate sat in this field.
   */
  private Provider<DailyLogManager> dailyLogManager;

  private Provider<AssetRepository> assetRepository;

  private Provider<IntegrationPointsPublisher> integrationPointsPublisher;

  private Provider<DvirManager> dvirManager;

  private Provider<Gson> gson;

  private Provider<AccountPropertyRequest> accountPropertyRequest;

  private Provider<AccountDetailsRequest> accountDetailsRequest;

  private Provider<AssetStatusRequest> assetStatusRequest;

  private Provider<AssetStatusSync> assetStatusSync;

  private Provider<UserAccountApi> userAccountApi;

  private Provider<DriverStatusApi> driverStatusApi;

  private Provider<DriverStatusPublisher> driverStatusPublisher;

  /**
   * Feeds userSessionFactory. It gathers the daily log, driver history, calc table and status
   * publisher bindings into one HosAlgUpdateManagerFactory.
   */
  private Provider<HosAlgUpdateManagerFactory> hosAlgUpdateManagerFactory;

  /**
   * Written fully qualified because the imported name UserSessionFactory refers to the
   * di.providers class, which VbusServiceComponentImpl uses.
   */
  private Provider<com.solnonia.vtlib.session.UserSessionFactory> userSessionFactory;

  private Provider<ConnectionDurationCalculator> connectionDurationCalculator;

  private Provider<ViolationAlertUtil> violationAlertUtil;

  private Provider<IntegrationPointsDvirHelper> integrationPointsDvirHelper;

  private Provider<AccountDataRemover> accountDataRemover;

  private Provider<FmcsaService> fmcsaService;

  private Provider<CurrentUserApi> currentUserApi;

  private Provider<MessagingTokenApi> messagingTokenApi;

  private Provider<VbusDataProcessor> vbusDataProcessor;

  private Provider<DvirFormHistoryApi> dvirFormHistoryApi;

  private Provider<DriverHistoryApi> driverHistoryApi;

  private Provider<DriverHistorySync> driverHistorySync;

  private Provider<DriverCalcApi> driverCalcApi;

  private Provider<DriverCalcSync> driverCalcSync;

  private Provider<DvirFormApi> dvirFormApi;

  private Provider<DvirFormTemplateSync> dvirFormTemplateSync;

  private Provider<DvirFormRecordSync> dvirFormRecordSync;

  private Provider<AssetRequest> assetRequest;

  private Provider<AssetSync> assetSync;

  private Provider<AccountPropertySync> accountPropertySync;

  private Provider<VbusDataRequest> vbusDataRequest;

  private Provider<VbusDataSyncAdapter> vbusDataSyncAdapter;

  private Provider<DriverDailyDocumentApi> driverDailyDocumentApi;

  private Provider<DriverDailyDocumentSync> driverDailyDocumentSync;

  private Provider<DriverDailyApi> driverDailyApi;

  private Provider<DriverDailySync> driverDailySync;

  private Provider<DvirApi> dvirApi;

  private Provider<DvirSync> dvirSync;

  private Provider<EldMalfunctionApi> eldMalfunctionApi;

  private Provider<EldMalfunctionSync> eldMalfunctionSync;

  private Provider<JobSiteApi> jobSiteApi;

  private Provider<JobSiteSyncAdapter> jobSiteSyncAdapter;

  private Provider<UserPreferenceApi> userPreferenceApi;

  private Provider<UserPreferenceSyncAdapter> userPreferenceSyncAdapter;

  private Provider<UserSyncAdapter> userSyncAdapter;

  private Provider<WorkOrderRequest> workOrderRequest;

  private Provider<WorkOrderSyncAdapter> workOrderSyncAdapter;

  /**
   * Private, so the only way in is Builder.build(), which has already checked that an application
   * was set.
   */
  private DaggerAppComponent(Builder builder) {
    initialize(builder);
    // Must run after initialize. It reads providers assigned there, such as assetSync,
    // gson, okHttpHelper and the real appConfig.
    initialize2(builder);
  }

  /**
   * Static entry point. Callers set the application on the returned builder and then call build().
   */
  public static AppComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Ordering rule for this method: a factory's create(...) receives the Provider object held in a
   * field at that moment, so the field must be assigned on an earlier line or the factory is
   * handed null. Bindings made with scoped(() -> ...) read their fields only when first resolved,
   * so their place here matters less.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // InstanceFactory.create rejects a null instance. Builder.build() has already thrown
    // IllegalStateException in that case, so this line always sees a non-null application.
    this.application = InstanceFactory.create(builder.application);
    // The application instance is also served as the Context binding. The raw Provider cast skips
    // the generic check, so this relies on VtApplication being a Context at run time.
    this.context = DoubleCheck.provider((Provider) application);
    // Each Context-based system service here is scoped, so AccountManager, ConnectivityManager and
    // WifiManager are each looked up once per root component.
    this.accountManager = DoubleCheck.provider(AccountManagerFactory.create(context));
    this.connectivityManager = DoubleCheck.provider(ConnectivityManagerFactory.create(context));
    this.wifiManager = DoubleCheck.provider(WifiManagerFactory.create(context));
    // Combines the connectivity and Wi-Fi managers from the two lines above. The result is shared
    // by accountHelper, syncAdapterHelper, a compliance test, the DVIR history presenter and the
    // login dialog.
    this.networkHelper = DoubleCheck.provider(NetworkInfoFactory.create(connectivityManager, wifiManager));
    // AccountHelper is the most widely passed binding in this file. API auth, tables, sync runners
    // and every child component read it, so it is set up right after its three inputs.
    this.accountHelper = DoubleCheck.provider(AuthenticatorFactory2.create(context, accountManager, networkHelper));
    // Has no dependencies. It is still scoped, so every user shares one ApiResponseParser.
    this.apiResponseParser = DoubleCheck.provider(AccountTypeFactory.create());
    // Reads accountHelper and apiResponseParser, so both must be assigned above this line.
    this.sessionCookieInterceptor = DoubleCheck.provider(OkHttpClientFactory.create(context, accountHelper, apiResponseParser));
    // Shared by requestMetricsInterceptor below and by FcmService injection, so both use the same
    // RequestDataMetricDao.
    this.requestDataMetricDao = DoubleCheck.provider(RequestDataMetricDaoFactory.create(context));
    this.sharedPreferences = DoubleCheck.provider(SharedPreferencesFactory.create(context));
    // The AssetProvider is needed this early because preferenceStore, a few lines down, takes it.
    this.assetProvider = DoubleCheck.provider(VehicleTableFactory.create(context));
    // AppPreferences reads both sharedPreferences and assetProvider, so both are assigned on
    // the lines above.
    this.preferenceStore = DoubleCheck.provider(PreferencesFactory.create(context, sharedPreferences, assetProvider));
    // The RequestMetricsInterceptor entry of interceptorMap, built from the metric DAO and the app
    // preferences.
    this.requestMetricsInterceptor = DoubleCheck.provider(ApiClientFactory.create(requestDataMetricDao, preferenceStore));
    // The CookieStoreInterceptor entry. Unlike sessionCookieInterceptor, it reads only
    // accountHelper.
    this.cookieStoreInterceptor = DoubleCheck.provider(AuthInterceptorFactory.create(accountHelper));
    // Keys are interceptor classes and values are their scoped providers. builder(3) is sized for
    // exactly the three put calls that follow.
    this.interceptorMap = MapFactory.<Class<?>, Interceptor>builder(3)
        .put(SessionCookieInterceptor.class, sessionCookieInterceptor)
        .put(RequestMetricsInterceptor.class, requestMetricsInterceptor)
        .put(CookieStoreInterceptor.class, cookieStoreInterceptor)
        .build();
    // The map is resolved only on the first okHttpClient.get(), because the DoubleCheck then keeps
    // that client for the life of the component.
    this.okHttpClient = DoubleCheck.provider(RetrofitFactory.create(interceptorMap));
    // One UserPreferenceDao is shared by userPreferenceStore, userSessionFactory, account cleanup,
    // the sync runners and the login dialog.
    this.userPreferenceDao = DoubleCheck.provider(UserPreferenceDaoFactory.create(context));
    // Takes the same SharedPreferences object as preferenceStore, so both stores sit on one
    // SharedPreferences instance.
    this.userPreferenceStore = DoubleCheck.provider(UserPreferencesFactory.create(context, sharedPreferences, userPreferenceDao));
    // okHttpHelper is the OkHttpHelper returned by getNetworkClient(). It depends on okHttpClient,
    // userPreferenceStore and preferenceStore, which must all be assigned above. Most API
    // providers below take it.
    this.okHttpHelper = DoubleCheck.provider(AuthRepositoryFactory.create(context, okHttpClient, userPreferenceStore, preferenceStore, accountManager, apiResponseParser));
    // A lambda binding: context.get() runs only on first use, and scoped() then caches the
    // ContentResolver.
    this.contentResolver = scoped(() -> ProvidersModule.provideContentResolver(context.get()));
    this.resources = DoubleCheck.provider(ResourcesFactory.create(context));
    this.notificationManager = DoubleCheck.provider(NotificationManagerFactory.create(context));
    this.schedulerProvider = DoubleCheck.provider(ModuleFactory.create());
    // Built from context and networkHelper. Every table, sync runner, service and presenter here
    // that takes syncAdapterHelper gets this one SyncRequestManager.
    this.syncAdapterHelper = DoubleCheck.provider(SyncAdapterFactory.create(context, networkHelper));
    // The tables and content adapters. Those whose module method has no factory are built through
    // ProvidersModule directly.
    this.driverDailyAdapter = scoped(() -> ProvidersModule.provideLocationTable(context.get()));
    // This one DriverHistoryTable is handed to hosAlgUpdateManagerFactory, appConfig, account
    // cleanup, three sync bindings and two compliance tests.
    this.driverHistoryTable = scoped(() -> ProvidersModule.provideReportTable(context.get()));
    // The DVIR providers form a chain (point media → point → area → form → DVIR), so they are
    // created in that order.
    this.dvirPointMediaAdapter = DoubleCheck.provider(ProviderDatabaseFactory.create(context));
    // Captures the dvirPointMediaAdapter provider object, so that line has to stay above this one.
    this.dvirPointAdapter = DoubleCheck.provider(ProviderHelperFactory.create(context, dvirPointMediaAdapter));
    // Reads dvirPointAdapter on first resolution. The area provider is then reused by the form,
    // template-form and deleting-form providers, by dvirManager and by Gson.
    this.dvirAreaProvider = scoped(() -> ProvidersModule.provideEngineCache(context.get(), dvirPointAdapter.get()));
    // Needs only context. It is shared with the same form providers that use dvirAreaProvider.
    this.dvirDefectProvider = scoped(() -> ProvidersModule.provideTripCache(context.get()));
    // Resolving this also builds the area and defect providers if they are not yet cached.
    this.dvirFormProvider = scoped(() -> ProvidersModule.provideEventCache(context.get(), dvirAreaProvider.get(), dvirDefectProvider.get()));
    // AlternateMediaAdapter is read by dvirProvider below and by dvirApi in initialize2.
    this.alternateMediaAdapter = DoubleCheck.provider(ProviderStoreFactory.create(context));
    // The only binding in the DVIR chain that also needs accountHelper.
    this.dvirProvider = scoped(() -> ProvidersModule.provideLogCache(context.get(), dvirFormProvider.get(), alternateMediaAdapter.get(), accountHelper.get()));
    // Needs only context. driverDailyDocumentAdapter on the next line reads it.
    this.dvirPointProvider = scoped(() -> ProvidersModule.provideDvirCache(context.get()));
    // Reads dvirPointProvider when resolved, so both bindings share one DvirPointProvider.
    this.driverDailyDocumentAdapter = scoped(() -> ProvidersModule.provideDvirTable(context.get(), dvirPointProvider.get()));
    // Takes the same area and defect instances as dvirFormProvider, so both form providers work on
    // one DvirAreaProvider and one DvirDefectProvider.
    this.dvirTemplateFormProvider = scoped(() -> ProvidersModule.provideStatusCache(context.get(), dvirAreaProvider.get(), dvirDefectProvider.get()));
    // Takes the same two inputs again, but passes them as provider objects to a factory rather
    // than reading them in a lambda.
    this.deletingDvirFormProvider = DoubleCheck.provider(ProviderAdapterFactory.create(context, dvirAreaProvider, dvirDefectProvider));
    // The tables from here through assetStatusTable need only context, except workOrderProvider,
    // which also takes workOrderAuxProvider.
    this.malfunctionTable = DoubleCheck.provider(ProviderCacheFactory.create(context));
    this.factTable = DoubleCheck.provider(ProviderRegistryFactory.create(context));
    this.jobSiteTable = DoubleCheck.provider(ProviderTableFactory.create(context));
    this.mileageDao = DoubleCheck.provider(ProviderQueueFactory.create(context));
    this.requestMetricDao = DoubleCheck.provider(RequestMetricDaoFactory.create(context));
    this.userDao = DoubleCheck.provider(UserDaoFactory.create(context));
    this.vbusDataDao = DoubleCheck.provider(VbusDataDaoFactory.create(context));
    this.accountTable = DoubleCheck.provider(ProviderLogFactory.create(context));
    // Assigned before workOrderProvider because that factory captures this provider object.
    this.workOrderAuxProvider = DoubleCheck.provider(WorkOrderAuxProviderFactory.create(context));
    this.workOrderCheckInOutProvider = DoubleCheck.provider(WorkOrderCheckInOutProviderFactory.create(context));
    this.zoneAdapter = DoubleCheck.provider(ZoneAdapterFactory.create(context));
    // The one WorkOrderProvider is later shared by workOrderCheckInManager, Gson, account cleanup
    // and the work order sync runner.
    this.workOrderProvider = DoubleCheck.provider(WorkOrderProviderFactory.create(context, workOrderAuxProvider));
    this.accountPropertyAdapter = DoubleCheck.provider(EventTableFactory.create(context));
    this.assetEventTable = DoubleCheck.provider(DeviceTableFactory.create(context));
    this.assetStatusTable = DoubleCheck.provider(TripTableFactory.create(context));
    // A lambda binding. connectionDurationCalculator and the VBUS manager and publisher all use
    // this same table.
    this.deviceManagerConnectionTable = scoped(() -> ProvidersModule.provideDutyStatusTable(context.get()));
    // DriverCalcTable is the only table that also needs the SyncRequestManager, which was
    // assigned above.
    this.driverCalcTable = scoped(() -> ProvidersModule.provideRouteTable(context.get(), syncAdapterHelper.get()));
    // dailyLogManager and dvirManager both take this EmailUtils instance.
    this.emailUtils = DoubleCheck.provider(ContextSettingsFactory.create(context));
    // LocationHelper needs factTable, which is assigned above.
    this.locationHelper = DoubleCheck.provider(UtilFactory.create(context, factTable));
    // Combines userDao with accountHelper. dailyLogManager, dvirManager, appConfig and
    // workOrderSyncAdapter all take this UserPermissions.
    this.userPermissions = DoubleCheck.provider(UtilProviderFactory.create(userDao, accountHelper));
    // Takes the four work-order-related stores assigned above: workOrderProvider, the check-in/out
    // provider, zoneAdapter and jobSiteTable.
    this.workOrderCheckInManager = DoubleCheck.provider(WorkOrderFactory.create(context, workOrderProvider, workOrderCheckInOutProvider, zoneAdapter, jobSiteTable));
    // Needs workOrderCheckInManager from the previous line, so the order of these two lines is
    // fixed.
    this.deviceSessionHelper = DoubleCheck.provider(DeviceSessionHelperFactory.create(context, preferenceStore, workOrderCheckInManager));
    // Built from context and accountPropertyAdapter. The compliance tests, sync adapter injection
    // and login dialog read this same instance.
    this.hosAccountProperties = DoubleCheck.provider(HosAccountPropertiesFactory.create(context, accountPropertyAdapter));
    // Gson and the APIs that carry media (DVIR form, daily document, DVIR and work order) reuse
    // this MediaFileManager.
    this.mediaFileManager = DoubleCheck.provider(HelperFactory.create(context, okHttpHelper));
    // Also takes userPreferenceStore. dailyLogManager below depends on it, so it must be assigned
    // first.
    this.pdfSender = DoubleCheck.provider(FormProviderFactory.create(context, okHttpHelper, userPreferenceStore));
    // Cyclic dependency: bound through a delegate until the real provider is created below.
    this.appConfig = new DelegateFactory<>();
    // Cyclic dependency: AssetRepository takes the DailyLogManager provider and DailyLogManager
    // takes the AssetRepository, so this delegate is bound a few lines below.
    this.dailyLogManager = new DelegateFactory<>();
    // Besides the delegate, it captures assetProvider, dvirFormProvider and syncAdapterHelper, all
    // assigned above.
    this.assetRepository = DoubleCheck.provider(SyncHelperFactory.create(assetProvider, dvirFormProvider, syncAdapterHelper, this.dailyLogManager));
    // This cast must be taken before the field is reassigned on the next line. Once the field
    // holds the real provider, the delegate that assetRepository already captured can no longer
    // be reached, setDelegatedProvider is never called, and the first lookup through it fails.
    DelegateFactory<DailyLogManager> dailyLogManagerDelegate = (DelegateFactory) this.dailyLogManager;
    // Nine inputs, all assigned above. assetRepository is the one that closes the cycle back to
    // this binding.
    this.dailyLogManager = DoubleCheck.provider(DailyLogManagerFactory.create(context, hosAccountProperties, emailUtils, assetRepository, pdfSender, userPermissions, syncAdapterHelper, malfunctionTable, driverDailyAdapter));
    // After this call, the delegate held by assetRepository forwards to this same DoubleCheck, so
    // assetRepository and every later user share one DailyLogManager.
    dailyLogManagerDelegate.setDelegatedProvider(this.dailyLogManager);
    // Reads assetRepository, whose DailyLogManager delegate is already bound by this line.
    this.integrationPointsPublisher = DoubleCheck.provider(IntegrationPublisherFactory.create(context, assetRepository, preferenceStore));
    // Twelve inputs. appConfig is still the delegate at this point, so the provider dvirManager's
    // factory keeps is the delegate, not the real one.
    this.dvirManager = DoubleCheck.provider(AppUtilsFactory.create(context, emailUtils, userPermissions, syncAdapterHelper, dvirAreaProvider, dvirProvider, dvirFormProvider, dvirPointAdapter, preferenceStore, appConfig, locationHelper, deviceSessionHelper));
    // gson depends on dvirManager and, through it, on the appConfig delegate. The first gson.get()
    // therefore has to come after the constructor has bound appConfig.
    this.gson = DoubleCheck.provider(GsonProviderFactory.create(context, assetProvider, driverDailyAdapter, dvirPointProvider, driverHistoryTable, dvirAreaProvider, dvirFormProvider, dvirDefectProvider, dvirPointMediaAdapter, alternateMediaAdapter, dvirManager, jobSiteTable, workOrderProvider, workOrderAuxProvider, mediaFileManager));
    // accountPropertyRequest sits on the appConfig cycle (SessionManager → accountPropertyRequest
    // → gson → dvirManager → appConfig).
    this.accountPropertyRequest = DoubleCheck.provider(DatabaseHelperFactory.create(context, okHttpHelper, gson));
    // The API bindings from here on share one shape: context, okHttpHelper and gson. Extra stores
    // are added where a request handles assets, DVIRs or media.
    this.accountDetailsRequest = DoubleCheck.provider(SessionStoreFactory.create(context, okHttpHelper, gson));
    this.assetStatusRequest = DoubleCheck.provider(ProvideLogStoreFactory.create(context, okHttpHelper, gson));
    // Wraps the request from the line above together with the asset and status tables.
    // getFormatter() returns this instance.
    this.assetStatusSync = DoubleCheck.provider(ContentRepositoryFactory.create(context, assetProvider, assetStatusTable, assetStatusRequest));
    // Also reads accountHelper. appConfig, the three AccountCreator bindings and userSyncAdapter
    // use this UserAccountApi.
    this.userAccountApi = DoubleCheck.provider(UserRepositoryFactory.create(context, accountHelper, okHttpHelper, gson));
    this.driverStatusApi = DoubleCheck.provider(ProvideShiftStoreFactory.create(context, okHttpHelper, gson));
    // Sends through driverStatusApi and also takes integrationPointsPublisher.
    // hosAlgUpdateManagerFactory and DriverStatusService both take this publisher.
    this.driverStatusPublisher = DoubleCheck.provider(IntegrationServiceFactory.create(context, driverStatusApi, preferenceStore, assetProvider, integrationPointsPublisher));
    // Comes after dailyLogManager was reassigned, so it gets the real DoubleCheck rather than the
    // delegate. It also needs driverStatusPublisher from the previous line.
    this.hosAlgUpdateManagerFactory = DoubleCheck.provider(IntegrationBinderFactory.create(context, syncAdapterHelper, deviceSessionHelper, preferenceStore, dailyLogManager, driverDailyAdapter, driverHistoryTable, driverCalcTable, driverStatusPublisher, integrationPointsPublisher));
    // Gathers account, preference, property and resource bindings plus hosAlgUpdateManagerFactory.
    // appConfig takes it a few lines below.
    this.userSessionFactory = DoubleCheck.provider(UserSessionProviderFactory.create(accountHelper, userPreferenceDao, hosAccountProperties, resources, hosAlgUpdateManagerFactory));
    // Take the delegate before appConfig is overwritten. dvirManager captured this delegate and
    // must see it bound before any code calls get() on it.
    DelegateFactory<SessionManager> appConfigDelegate = (DelegateFactory) appConfig;
    // The cycle closes here: SessionManager needs accountPropertyRequest, which needs gson, gson
    // needs dvirManager, and dvirManager needs appConfig (the delegate). Only the delegate lets
    // dvirManager be wired before SessionManager exists.
    this.appConfig = DoubleCheck.provider(AppFactory.create(context, accountPropertyRequest, accountHelper, deviceSessionHelper, assetStatusSync, dailyLogManager, driverHistoryTable, assetRepository, integrationPointsPublisher, accountTable, sharedPreferences, syncAdapterHelper, userAccountApi, userSessionFactory, userPermissions,
        preferenceStore));
    // From here the delegate forwards to the real SessionManager. Lines after this one receive
    // the real provider directly. Any get() on the delegate before this point throws, so nothing
    // above may resolve appConfig, dvirManager, gson or anything built on them while the
    // constructor runs.
    appConfigDelegate.setDelegatedProvider(appConfig);
    // Reads deviceManagerConnectionTable only. getLogger() is its only reader in this component.
    this.connectionDurationCalculator = DoubleCheck.provider(ConnectionDurationCalculatorFactory.create(deviceManagerConnectionTable));
    // Built with new, not a factory. The lambda reads appConfig at first use, and by then the
    // field holds the real SessionManager provider.
    this.violationAlertUtil = scoped(() -> new ViolationAlertUtil(context.get(), appConfig.get()));
    // Combines the DVIR form provider, dvirManager and assetRepository.
    // getIntegrationPointsDvirHelper() returns it.
    this.integrationPointsDvirHelper = DoubleCheck.provider(DvirHelperFactory.create(dvirFormProvider, dvirManager, assetRepository));
    // Takes accountHelper and twelve tables and DAOs. The same instance is handed to the
    // old-account removal task in VtJobServiceComponentImpl.
    this.accountDataRemover = DoubleCheck.provider(ServiceProviderFactory.create(accountHelper, deviceManagerConnectionTable, driverCalcTable, driverDailyAdapter, driverDailyDocumentAdapter, driverHistoryTable, dvirProvider, dvirFormProvider, malfunctionTable, requestMetricDao, userPreferenceDao, vbusDataDao, workOrderProvider));
    // FmcsaService is also used by the data-transfer compliance test in VtServiceComponentImpl.
    this.fmcsaService = DoubleCheck.provider(DeviceSettingsFactory.create(context, okHttpHelper, gson));
    // currentUserApi feeds the three AccountCreator bindings and the old-account removal task.
    this.currentUserApi = DoubleCheck.provider(EventLogFactory.create(context, okHttpHelper, gson));
    // Used only by the FCM registration task in VtJobServiceComponentImpl.
    this.messagingTokenApi = DoubleCheck.provider(LogEntryFactory.create(context, okHttpHelper, gson));
    // Captures the real appConfig provider and dailyLogManager. EldPositionService in
    // VtServiceComponentImpl is its only consumer here.
    this.vbusDataProcessor = DoubleCheck.provider(SyncUtilFactory.create(context, appConfig, hosAccountProperties, dailyLogManager, syncAdapterHelper));
    // Only the DVIR history presenter in DvirFileComponentImpl uses this API.
    this.dvirFormHistoryApi = DoubleCheck.provider(ProvideTripStoreFactory.create(context, okHttpHelper, gson));
  }

  /**
   * Second wiring pass. Factory lines here capture provider objects from earlier lines in this
   * method, so each Api or sync binding must come before the binding that takes it, for example
   * driverHistorySync before driverCalcApi.
   */
  private void initialize2(final Builder builder) {
    // The requests and sync runners handed to SyncPerformer. They read appConfig, gson and
    // okHttpHelper, which initialize has bound. This is why initialize2 must run second.
    this.driverHistoryApi = DoubleCheck.provider(ProvideUnitStoreFactory.create(context, okHttpHelper, gson));
    // A lambda, so appConfig and driverHistoryApi are read on first use. This is also the instance
    // driverCalcApi receives on the next line.
    this.driverHistorySync = scoped(() -> ProvidersModule.provideReportSyncAdapter(context.get(), appConfig.get(), accountHelper.get(), driverHistoryApi.get(), driverHistoryTable.get(), requestMetricDao.get(), userPreferenceStore.get()));
    // Captures driverHistorySync, so driverCalcApi and injectSyncAdapter2 share one
    // DriverHistorySync.
    this.driverCalcApi = DoubleCheck.provider(ProvideEventStoreFactory.create(context, okHttpHelper, gson, appConfig, driverHistoryTable, driverHistorySync));
    // Reads driverCalcApi and driverCalcTable on first use.
    this.driverCalcSync = scoped(() -> ProvidersModule.provideDutySyncAdapter(context.get(), accountHelper.get(), driverCalcApi.get(), driverCalcTable.get(), driverHistoryTable.get(), requestMetricDao.get(), userPreferenceStore.get()));
    // Takes the form provider, the point media adapter and mediaFileManager. Both DVIR form sync
    // bindings below use it.
    this.dvirFormApi = DoubleCheck.provider(ProvideScheduleStoreFactory.create(context, okHttpHelper, gson, dvirFormProvider, dvirPointMediaAdapter, mediaFileManager));
    // Most sync bindings follow this shape: context, accountHelper, one Api, one local store,
    // requestMetricDao and userPreferenceStore. This one pairs dvirFormApi with
    // deletingDvirFormProvider.
    this.dvirFormTemplateSync = DoubleCheck.provider(SyncUploadFactory.create(context, accountHelper, dvirFormApi, deletingDvirFormProvider, requestMetricDao, userPreferenceStore));
    // Same dvirFormApi instance as the line above, paired with dvirTemplateFormProvider.
    this.dvirFormRecordSync = DoubleCheck.provider(SyncSessionFactory.create(context, accountHelper, dvirFormApi, dvirTemplateFormProvider, requestMetricDao, userPreferenceStore));
    // assetRequest captures dvirFormTemplateSync, so that line must stay above this one.
    this.assetRequest = DoubleCheck.provider(SyncManagerFactory.create(context, okHttpHelper, gson, dvirFormProvider, dvirFormTemplateSync));
    // Reads the real appConfig and dailyLogManager on first use. eldMalfunctionApi and
    // userPreferenceApi below capture this provider.
    this.assetSync = scoped(() -> ProvidersModule.provideVehicleSyncAdapter(context.get(), appConfig.get(), accountHelper.get(), assetRequest.get(), assetProvider.get(), dailyLogManager.get(), requestMetricDao.get(), userPreferenceStore.get()));
    // Uses the top-level UserSyncAdapterFactory.create. userSyncAdapter below uses the nested
    // ForUserSyncAdapter.create instead.
    this.accountPropertySync = DoubleCheck.provider(UserSyncAdapterFactory.create(context, accountHelper, accountPropertyRequest, accountPropertyAdapter, requestMetricDao, userPreferenceStore));
    this.vbusDataRequest = DoubleCheck.provider(ProvideConfigStoreFactory.create(context, okHttpHelper, gson));
    // Pairs vbusDataRequest with vbusDataDao, the DAO that account cleanup and the VBUS publisher
    // also use.
    this.vbusDataSyncAdapter = DoubleCheck.provider(VbusDataSyncAdapterFactory.create(context, accountHelper, vbusDataRequest, vbusDataDao, requestMetricDao, userPreferenceStore));
    // Takes dvirPointProvider and mediaFileManager on top of the usual network inputs.
    this.driverDailyDocumentApi = DoubleCheck.provider(ProvideReportStoreFactory.create(context, okHttpHelper, gson, dvirPointProvider, mediaFileManager));
    this.driverDailyDocumentSync = scoped(() -> ProvidersModule.provideRouteSyncAdapter(context.get(), accountHelper.get(), driverDailyDocumentApi.get(), driverDailyDocumentAdapter.get(), requestMetricDao.get(), userPreferenceStore.get()));
    this.driverDailyApi = DoubleCheck.provider(ProvideFormStoreFactory.create(context, okHttpHelper, gson));
    // Like assetSync, it reads appConfig and dailyLogManager on first use.
    this.driverDailySync = scoped(() -> ProvidersModule.provideLocationSyncAdapter(context.get(), appConfig.get(), accountHelper.get(), driverDailyApi.get(), driverDailyAdapter.get(), requestMetricDao.get(), userPreferenceStore.get(), dailyLogManager.get()));
    // Takes alternateMediaAdapter and mediaFileManager on top of the usual network inputs.
    this.dvirApi = DoubleCheck.provider(ProvideClockStoreFactory.create(context, okHttpHelper, gson, alternateMediaAdapter, mediaFileManager));
    // Pairs dvirApi with dvirProvider.
    this.dvirSync = DoubleCheck.provider(SyncDownloadFactory.create(context, accountHelper, dvirApi, dvirProvider, requestMetricDao, userPreferenceStore));
    // Reads assetSync, which was set above.
    this.eldMalfunctionApi = DoubleCheck.provider(ProvideDutyStatusStoreFactory.create(context, okHttpHelper, gson, assetProvider, assetSync));
    // Stores into the same malfunctionTable the compliance tests and VBUS bindings write to.
    this.eldMalfunctionSync = DoubleCheck.provider(SyncMessageFactory.create(context, accountHelper, eldMalfunctionApi, malfunctionTable, requestMetricDao, userPreferenceStore));
    this.jobSiteApi = DoubleCheck.provider(ProvideVehicleStoreFactory.create(context, okHttpHelper, gson));
    // Captured by workOrderRequest below, so it must be assigned first.
    this.jobSiteSyncAdapter = DoubleCheck.provider(SyncNotificationFactory.create(context, accountHelper, jobSiteApi, jobSiteTable, requestMetricDao, userPreferenceStore));
    // Like eldMalfunctionApi, it captures assetProvider and assetSync.
    this.userPreferenceApi = DoubleCheck.provider(SyncServiceFactory.create(context, okHttpHelper, gson, assetProvider, assetSync));
    this.userPreferenceSyncAdapter = DoubleCheck.provider(UserPreferenceSyncAdapterFactory.create(context, accountHelper, userPreferenceApi, userPreferenceDao, requestMetricDao, userPreferenceStore));
    // Reuses userAccountApi from initialize, the same instance that appConfig and the
    // AccountCreators get.
    this.userSyncAdapter = DoubleCheck.provider(UserSyncAdapterFactory.ForUserSyncAdapter.create(context, accountHelper, userAccountApi, userDao, requestMetricDao, userPreferenceStore));
    // Needs jobSiteSyncAdapter from the lines above.
    this.workOrderRequest = DoubleCheck.provider(ProvideSyncStoreFactory.create(context, okHttpHelper, gson, jobSiteSyncAdapter, jobSiteTable, workOrderAuxProvider, mediaFileManager));
    // Ten inputs, the most of any sync binding. appConfig here is the real provider.
    this.workOrderSyncAdapter = DoubleCheck.provider(WorkOrderSyncAdapterFactory.create(context, appConfig, accountHelper, deviceSessionHelper, userPermissions, workOrderRequest, workOrderProvider, jobSiteTable, requestMetricDao, userPreferenceStore));
  }

  /**
   * Scopes a binding that is built straight from a module method, for the module methods that
   * have no factory of their own.
   */
  private static <T> Provider<T> scoped(Provider<T> provider) {
    // DoubleCheck guards the first build with a lock and then returns the cached result. If the
    // lambda throws, nothing is cached and the next get() tries again.
    return DoubleCheck.provider(provider);
  }

  @Override
  public AccountHelper getAuthenticationManager() {
    // The same AccountHelper instance that every child component and sync runner receives.
    return accountHelper.get();
  }

  @Override
  public AccountManager getAccountManager() {
    return accountManager.get();
  }

  @Override
  public SessionManager getAppConfig() {
    // Returns the real SessionManager. The first call also builds its dependencies, including
    // gson and dvirManager.
    return appConfig.get();
  }

  @Override
  public Context getContext() {
    // The application instance itself, served through the raw-cast binding.
    return context.get();
  }

  @Override
  public ContentResolver getContentResolver() {
    // Resolves the lambda binding, so the ContentResolver is fetched from the context once.
    return contentResolver.get();
  }

  @Override
  public Gson getGson() {
    // The first call can resolve dvirManager and, through the bound delegate, SessionManager.
    // Later calls return the cached Gson.
    return gson.get();
  }

  @Override
  public OkHttpHelper getNetworkClient() {
    // Returns the instance held in okHttpHelper.
    return okHttpHelper.get();
  }

  @Override
  public SyncRequestManager getSyncAdapterHelper() {
    return syncAdapterHelper.get();
  }

  @Override
  public AppPreferences getPreferencesStore() {
    return preferenceStore.get();
  }

  @Override
  public LocationHelper getDeviceUtil() {
    // Returns the LocationHelper built over factTable.
    return locationHelper.get();
  }

  @Override
  public NetworkHelper getPermissionUtil() {
    return networkHelper.get();
  }

  @Override
  public ConnectionDurationCalculator getLogger() {
    // No other binding here uses connectionDurationCalculator, so this accessor is its only exit.
    return connectionDurationCalculator.get();
  }

  @Override
  public ViolationAlertUtil getViolationAlertUtil() {
    // The only reader of violationAlertUtil in this component.
    return violationAlertUtil.get();
  }

  @Override
  public EmailUtils getTimeUtil() {
    return emailUtils.get();
  }

  @Override
  public UserPermissions getStorage() {
    return userPermissions.get();
  }

  @Override
  public DeviceSessionHelper getDateUtil() {
    return deviceSessionHelper.get();
  }

  @Override
  public DailyLogManager getNetworkUtil() {
    return dailyLogManager.get();
  }

  @Override
  public DvirManager getLocationUtil() {
    // dvirManager holds the appConfig delegate. Accessors can only run on a finished component, so
    // the delegate is always bound by then.
    return dvirManager.get();
  }

  @Override
  public AssetStatusSync getFormatter() {
    return assetStatusSync.get();
  }

  @Override
  public AssetRepository getEventBus() {
    // Returns the AssetRepository whose DailyLogManager delegate points at the shared real
    // instance.
    return assetRepository.get();
  }

  @Override
  public WorkOrderCheckInManager getWorkOrderRepository() {
    return workOrderCheckInManager.get();
  }

  @Override
  public PdfSender getFormFactory() {
    return pdfSender.get();
  }

  @Override
  public IntegrationPointsPublisher getIntegrationPointsPublisher() {
    return integrationPointsPublisher.get();
  }

  @Override
  public IntegrationPointsDvirHelper getIntegrationPointsDvirHelper() {
    return integrationPointsDvirHelper.get();
  }

  @Override
  public HosAccountProperties getClock() {
    return hosAccountProperties.get();
  }

  @Override
  public UserPreferenceStore getUserPreferences() {
    return userPreferenceStore.get();
  }

  @Override
  public AccountDataRemover getServiceScheduler() {
    // The same AccountDataRemover instance that the VtJobService removal task gets.
    return accountDataRemover.get();
  }

  @Override
  public FmcsaService getApiClient() {
    // Also the FmcsaService used by the data-transfer compliance test.
    return fmcsaService.get();
  }

  @Override
  public WorkOrderProvider getWorkOrderProvider() {
    return workOrderProvider.get();
  }

  @Override
  public UserPreferenceDao getEquipmentDao() {
    return userPreferenceDao.get();
  }

  @Override
  public AccountTable getFuelDao() {
    return accountTable.get();
  }

  @Override
  public RequestDataMetricDao getSyncStateDao() {
    return requestDataMetricDao.get();
  }

  @Override
  public DvirProvider getLocationCache() {
    return dvirProvider.get();
  }

  @Override
  public DvirPointMediaAdapter getSettingsCache() {
    return dvirPointMediaAdapter.get();
  }

  @Override
  public JobSiteTable getUnitDao() {
    return jobSiteTable.get();
  }

  @Override
  public ZoneAdapter getSessionDao() {
    return zoneAdapter.get();
  }

  @Override
  public MalfunctionTable getRouteDao() {
    return malfunctionTable.get();
  }

  @Override
  public AssetStatusTable getDvirDao() {
    return assetStatusTable.get();
  }

  @Override
  public DriverCalcTable getFormDao() {
    return driverCalcTable.get();
  }

  @Override
  public FactTable getMessageDao() {
    return factTable.get();
  }

  @Override
  public DriverHistoryTable getTripDao() {
    return driverHistoryTable.get();
  }

  @Override
  public AssetEventTable getLogDao() {
    return assetEventTable.get();
  }

  @Override
  public DriverDailyDocumentAdapter getVehicleDao() {
    return driverDailyDocumentAdapter.get();
  }

  @Override
  public UserDao getWorkOrderDao() {
    return userDao.get();
  }

  @Override
  public DriverDailyAdapter getUserDao() {
    return driverDailyAdapter.get();
  }

  @Override
  public AssetProvider getEldEventDao() {
    return assetProvider.get();
  }

  @Override
  public MileageDao getNotificationDao() {
    return mileageDao.get();
  }

  /**
   * The MediaFileManager, under the name its callers use. The other names callers use are default
   * methods of AppComponent.
   */
  @Override
  public MediaFileManager getMediaManager() {
    return mediaFileManager.get();
  }

  @Override
  public void injectAccountRemovedReceiver(AccountRemovedReceiver receiver) {
    // Runs on the calling thread. The first call may build SessionManager and its whole dependency
    // graph.
    injectAccountRemovedReceiver2(receiver);
  }

  @Override
  public void injectSyncAdapter(SyncPerformer syncAdapter) {
    // Hands every sync runner and four shared helpers to the adapter; see injectSyncAdapter2.
    injectSyncAdapter2(syncAdapter);
  }

  @Override
  public void injectFcmService(FcmService service) {
    injectFcmService2(service);
  }

  @Override
  public LoginComponent.Builder getLoginComponentBuilder() {
    // Each call returns a new builder bound to this root component.
    return new LoginComponentBuilder();
  }

  @Override
  public DvirFileComponent.Builder getDvirFileComponentBuilder() {
    // The builder needs setDvirFile before build(), or build() throws.
    return new DvirFileComponentBuilder();
  }

  @Override
  public EquipmentManageComponent.Builder getEquipmentManageComponentBuilder() {
    return new EquipmentManageComponentBuilder();
  }

  @Override
  public VbusServiceComponent.Builder getVbusServiceComponentBuilder() {
    // Each build() from the returned builder creates a separate HandlerThread for VBUS work.
    return new VbusServiceComponentBuilder();
  }

  /**
   * A new builder per call. Each component built holds its own TaskFactory.
   */
  @Override
  public VtJobServiceComponent.Builder getVtJobServiceComponentBuilder() {
    return new VtJobServiceComponentBuilder();
  }

  @Override
  public VtServiceComponent.Builder getVtServiceComponentBuilder() {
    // Each component built owns its own HandlerThread, user session and compliance-test set.
    return new VtServiceComponentBuilder();
  }

  @Override
  public AuthenticationComponent.Builder getAuthenticationComponentBuilder() {
    // setAuthentication is optional here, and build() succeeds without it.
    return new AuthenticationComponentBuilder();
  }

  @Override
  public MainActivityComponent.Builder getMainActivityComponentBuilder() {
    // The builder needs setMainActivity before build(), or build() throws.
    return new MainActivityComponentBuilder();
  }

  private AccountRemovedReceiver injectAccountRemovedReceiver2(AccountRemovedReceiver receiver) {
    // Assigns the receiver's fields directly from another package, so both fields must stay
    // public.
    receiver.accountTable = accountTable.get();
    // First use may construct SessionManager with its full dependency tree.
    receiver.appState = appConfig.get();
    return receiver;
  }

  /**
   * The first injection resolves every sync runner and so builds its full graph of APIs and
   * helpers. Later injections reuse the same instances.
   */
  private SyncPerformer injectSyncAdapter2(SyncPerformer syncAdapter) {
    // Fifteen sync runners are injected first, then four shared helpers. Each get() returns the
    // component-wide instance, so every SyncPerformer injected later gets the same objects.
    SyncComponentInjector.inject(syncAdapter, accountPropertySync.get());
    // Resolving assetSync pulls in dailyLogManager and the real SessionManager.
    SyncComponentInjector.inject(syncAdapter, assetSync.get());
    SyncComponentInjector.inject(syncAdapter, driverCalcSync.get());
    SyncComponentInjector.inject(syncAdapter, driverDailyDocumentSync.get());
    SyncComponentInjector.inject(syncAdapter, driverDailySync.get());
    // The same DriverHistorySync that driverCalcApi captured, because both read one DoubleCheck.
    SyncComponentInjector.inject(syncAdapter, driverHistorySync.get());
    SyncComponentInjector.inject(syncAdapter, dvirFormRecordSync.get());
    SyncComponentInjector.inject(syncAdapter, dvirFormTemplateSync.get());
    SyncComponentInjector.inject(syncAdapter, dvirSync.get());
    SyncComponentInjector.inject(syncAdapter, eldMalfunctionSync.get());
    SyncComponentInjector.inject(syncAdapter, jobSiteSyncAdapter.get());
    SyncComponentInjector.inject(syncAdapter, userPreferenceSyncAdapter.get());
    SyncComponentInjector.inject(syncAdapter, userSyncAdapter.get());
    SyncComponentInjector.inject(syncAdapter, vbusDataSyncAdapter.get());
    SyncComponentInjector.inject(syncAdapter, workOrderSyncAdapter.get());
    // From here on the calls hand over shared helpers rather than sync runners.
    SyncComponentInjector.inject(syncAdapter, accountHelper.get());
    SyncComponentInjector.inject(syncAdapter, userPreferenceDao.get());
    SyncComponentInjector.inject(syncAdapter, resources.get());
    SyncComponentInjector.inject(syncAdapter, hosAccountProperties.get());
    return syncAdapter;
  }

  private FcmService injectFcmService2(FcmService service) {
    // Five root-scoped bindings, so the service shares these instances with the rest of the app.
    FcmServiceInjector.injectMessageFilter(service, accountTable.get());
    FcmServiceInjector.injectAccountHelper(service, accountHelper.get());
    FcmServiceInjector.injectSyncDispatcher(service, syncAdapterHelper.get());
    FcmServiceInjector.injectRequestDataStore(service, requestDataMetricDao.get());
    FcmServiceInjector.injectDebugPreferences(service, preferenceStore.get());
    return service;
  }

  /**
   * Inner, non-static class, so it reads the root component's providers directly. Its own
   * DoubleCheck bindings are scoped to this subcomponent instance. Each MainActivityComponent
   * therefore gets its own presenter, SolnoNiaServerAuthenticator and AccountCreator, not shared
   * with the other subcomponents.
   */
  private final class MainActivityComponentImpl implements MainActivityComponent {
    /**
     * InstanceFactory over the fragment passed to setMainActivity.
     */
    private Provider<SplashScreenFragment> mainActivity;

    /**
     * The same object as mainActivity, typed as MainContract.View2 for the presenter.
     */
    private Provider<MainContract.View2> mainView;

    private Provider<Intent> mainIntent;

    private Provider<SolnoNiaServerAuthenticator> serverAuthenticator;

    private Provider<AccountCreator> accountCreator;

    /**
     * Eleven inputs: mainView, mainIntent and accountCreator from this component, plus eight root
     * bindings.
     */
    private Provider<MainContract.Presenter> mainPresenter;

    /**
     * Wires providers only. Nothing is built until inject() runs.
     */
    private MainActivityComponentImpl(MainActivityComponentBuilder builder) {
      initialize(builder);
    }

    /**
     * The unchecked warning comes from the raw cast that binds the fragment as the view.
     */
    @SuppressWarnings("unchecked")
    private void initialize(MainActivityComponentBuilder builder) {
      // The fragment given to the builder. It is the same instance used as the view and as the
      // source of mainIntent.
      this.mainActivity = InstanceFactory.create(builder.mainActivity);
      // The fragment itself is bound as the MainContract.View2 through a raw cast. It has to be
      // usable as that view for the presenter to work.
      this.mainView = DoubleCheck.provider((Provider) mainActivity);
      // Derives the Intent from the bound fragment on first use.
      this.mainIntent = DoubleCheck.provider(ProvideActivityIntentFactory.create(mainActivity));
      // A separate SolnoNiaServerAuthenticator and AccountCreator are built here, in
      // AuthenticationComponentImpl and in LoginComponentImpl. Instances are not shared between
      // these subcomponents.
      this.serverAuthenticator = DoubleCheck.provider(AuthenticatorFactory.create(context, okHttpHelper));
      // Ten inputs: this component's serverAuthenticator plus nine root bindings, including the
      // real appConfig.
      this.accountCreator = DoubleCheck.provider(AuthAccountFactory.create(context, accountHelper, serverAuthenticator, userAccountApi, accountDetailsRequest, accountPropertyRequest, currentUserApi, appConfig,
          syncAdapterHelper, preferenceStore));
      // mainIntent is derived from the bound fragment, so a new MainActivityComponent is needed
      // per fragment instance.
      this.mainPresenter = DoubleCheck.provider(ProvideMainActivityPresenterFactory.create(mainView, mainIntent, appConfig, accountHelper, userPermissions, accountCreator, context, hosAccountProperties, userPreferenceDao, preferenceStore,
          schedulerProvider));
    }

    /**
     * Call with the same fragment given to setMainActivity. The presenter's view and intent come
     * from that builder fragment, not from this argument.
     */
    @Override
    public void inject(SplashScreenFragment activity) {
      injectMainActivity(activity);
    }

    private SplashScreenFragment injectMainActivity(SplashScreenFragment activity) {
      // The first get() builds the presenter along with mainIntent, serverAuthenticator and
      // accountCreator. Later injections through this component get the same presenter.
      SplashScreenFragmentInjector.setPresenter(activity, mainPresenter.get());
      // NotificationManager comes from the root component and is shared app-wide.
      SplashScreenFragmentInjector.setNotificationManager(activity, notificationManager.get());
      return activity;
    }
  }

  /**
   * An inner class because build() creates an inner MainActivityComponentImpl, which needs the
   * enclosing DaggerAppComponent.
   */
  private final class MainActivityComponentBuilder implements MainActivityComponent.Builder {
    /**
     * Null until setMainActivity is called. build() checks it.
     */
    private SplashScreenFragment mainActivity;

    @Override
    public MainActivityComponent build() {
      // For example, build() without setMainActivity throws IllegalStateException with the
      // fragment's canonical class name followed by " must be set".
      if (mainActivity == null) {
        throw new IllegalStateException(SplashScreenFragment.class.getCanonicalName()
            + " must be set");
      }
      return new MainActivityComponentImpl(this);
    }

    @Override
    public MainActivityComponentBuilder setMainActivity(SplashScreenFragment mainActivity) {
      // checkNotNull throws NullPointerException at once, so a null fragment is rejected here
      // rather than at build().
      this.mainActivity = Preconditions.checkNotNull(mainActivity);
      return this;
    }
  }

  /**
   * Its two inject methods need different bindings. inject(SolnoNiaAccountAuthenticator) uses only
   * accountHelper, accountManager and serverAuthenticator, while inject(AuthenticatorFragment)
   * also needs the presenter and the fragment-derived bindings.
   */
  private final class AuthenticationComponentImpl implements AuthenticationComponent {
    /**
     * May hold null when no fragment was set. InstanceFactory.createNullable allows that.
     */
    private Provider<AuthenticatorFragment> authenticatorFragment;

    /**
     * Resolves to the same fragment, or to null when none was set.
     */
    private Provider<AuthCallbacks.AccountCallback> authenticatorView;

    private Provider<SolnoNiaServerAuthenticator> serverAuthenticator;

    private Provider<AccountCreator> accountCreator;

    /**
     * Built by AuthenticationIntentFactory from the fragment provider.
     */
    private Provider<Intent> authenticatorIntent;

    /**
     * The presenter, typed as AuthCallbacks.CredentialsCallback.
     */
    private Provider<AuthCallbacks.CredentialsCallback> authenticatorPresenter;

    private AuthenticationComponentImpl(AuthenticationComponentBuilder builder) {
      // Wires providers only. The fragment is not touched until a binding that needs it is
      // resolved.
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(AuthenticationComponentBuilder builder) {
      // The fragment given to the builder, or null when none was set. It is the same instance
      // used as the view and as the source of authenticatorIntent.
      this.authenticatorFragment = InstanceFactory.createNullable(builder.authenticatorFragment);
      // The fragment is bound as the AuthCallbacks.AccountCallback through a raw cast, and the
      // same fragment instance feeds authenticatorIntent.
      this.authenticatorView = DoubleCheck.provider((Provider) authenticatorFragment);
      // One per AuthenticationComponent. Both inject methods and accountCreator share it.
      this.serverAuthenticator = DoubleCheck.provider(AuthenticatorFactory.create(context, okHttpHelper));
      this.accountCreator = DoubleCheck.provider(AuthAccountFactory.create(context, accountHelper, serverAuthenticator, userAccountApi, accountDetailsRequest, accountPropertyRequest, currentUserApi, appConfig,
          syncAdapterHelper, preferenceStore));
      this.authenticatorIntent = DoubleCheck.provider(AuthenticationIntentFactory.create(authenticatorFragment));
      // Eight inputs. It draws on the fragment through authenticatorView and authenticatorIntent,
      // and on the root for appConfig, accountPropertyRequest and accountHelper.
      this.authenticatorPresenter = DoubleCheck.provider(AuthenticationPresenterFactory.create(authenticatorView, appConfig, accountCreator, schedulerProvider, context, accountPropertyRequest, authenticatorIntent, accountHelper));
    }

    @Override
    public void inject(AuthenticatorFragment fragment) {
      injectAuthenticatorFragment(fragment);
    }

    @Override
    public void inject(SolnoNiaAccountAuthenticator authenticator) {
      // Touches neither the fragment nor the presenter, so it works on a component built without
      // setAuthentication.
      AuthenticatorInjector.setAccountGeneral(authenticator, accountHelper.get());
      AuthenticatorInjector.setAccountManager(authenticator, accountManager.get());
      AuthenticatorInjector.setSolnoNiaServerAuthenticator(authenticator, serverAuthenticator.get());
    }

    private AuthenticatorFragment injectAuthenticatorFragment(AuthenticatorFragment fragment) {
      AuthenticatorFragmentInjector.setContext(fragment, context.get());
      // This get() is what first builds authenticatorView, authenticatorIntent, accountCreator and
      // serverAuthenticator.
      AuthenticatorFragmentInjector.setPresenter(fragment, authenticatorPresenter.get());
      AuthenticatorFragmentInjector.setPreferences(fragment, preferenceStore.get());
      // The root OkHttpHelper, the same one getNetworkClient() returns.
      AuthenticatorFragmentInjector.setApiClient(fragment, okHttpHelper.get());
      AuthenticatorFragmentInjector.setAccountPrefs(fragment, sharedPreferences.get());
      return fragment;
    }
  }

  private final class AuthenticationComponentBuilder implements AuthenticationComponent.Builder {
    /**
     * Stays null unless setAuthentication is called. build() does not check it.
     */
    private AuthenticatorFragment authenticatorFragment;

    @Override
    public AuthenticationComponent build() {
      // The fragment is needed only by inject(AuthenticatorFragment); SolnoNiaAccountAuthenticator
      // builds this component without one.
      return new AuthenticationComponentImpl(this);
    }

    @Override
    public AuthenticationComponentBuilder setAuthentication(AuthenticatorFragment authentication) {
      // Null is still rejected here, even though leaving the field unset is allowed.
      this.authenticatorFragment = Preconditions.checkNotNull(authentication);
      return this;
    }
  }

  /**
   * Wires the background services of VtService around one user session and one HandlerThread per
   * component. Six compliance tests are gathered into a set that MalfunctionService receives.
   */
  private final class VtServiceComponentImpl implements VtServiceComponent {
    private Provider<IUserSession> userSession;

    /**
     * One HandlerThread per component. The same instance is handed to VtService.
     */
    private Provider<HandlerThread> handlerThread;

    /**
     * A factory kept without DoubleCheck, so whatever it supplies is not cached by this component.
     * It is built over handlerThread.
     */
    private HandlerFactory handler;

    private Provider<DriverStatusService> driverStatusService;

    private Provider<DriverViolationService> violationService;

    private Provider<LocationManager> locationManager;

    private Provider<EldPositionService> eldPositionService;

    /**
     * The six test fields share the DataTransferMonitor type. Each is scoped and joins
     * complianceTests.
     */
    private Provider<DataTransferMonitor> storageCapacityTest;

    private Provider<DataTransferMonitor> dataTransferDiagnostics;

    private Provider<DataTransferMonitor> batteryChargingTest;

    private Provider<DataTransferMonitor> powerMalfunctionTest;

    private Provider<DataTransferMonitor> syncMalfunctionTest;

    private Provider<DataTransferMonitor> unidentifiedDrivingTest;

    /**
     * Not scoped: SetFactory builds a new Set on each get(). Its six members are the scoped tests,
     * so every set holds the same objects.
     */
    private Provider<Set<DataTransferMonitor>> complianceTests;

    private Provider<MalfunctionService> malfunctionService;

    private Provider<LocationTrackingService> locationTrackingService;

    private Provider<IUserPreferenceUtil> userPreferenceUtil;

    private VtServiceComponentImpl(VtServiceComponentBuilder builder) {
      initialize(builder);
    }

    /**
     * Wires providers only. The services start to exist when inject(VtService) resolves them.
     */
    @SuppressWarnings("unchecked")
    private void initialize(VtServiceComponentBuilder builder) {
      // The session is derived from the root SessionManager once per component and shared by
      // every service and compliance test in it.
      this.userSession = DoubleCheck.provider(UserSessionFactory2.create(appConfig));
      // HandlerThreadFactory.getInstance() supplies the factory, and the DoubleCheck makes one
      // HandlerThread per VtServiceComponent.
      this.handlerThread = DoubleCheck.provider(HandlerThreadFactory.getInstance());
      // Every service and compliance test below receives this same handler factory.
      this.handler = HandlerFactory.create(handlerThread);
      // Also gets the root driverStatusPublisher, the same one hosAlgUpdateManagerFactory uses.
      this.driverStatusService = DoubleCheck.provider(BackgroundServiceFactory.create(context, hosAccountProperties, preferenceStore, driverStatusPublisher, sharedPreferences, userSession, handler));
      this.violationService = DoubleCheck.provider(ViolationServiceFactory.create(context, handler, userSession, preferenceStore, sharedPreferences));
      // Scoped here rather than at root, so each VtServiceComponent looks up its own
      // LocationManager once.
      this.locationManager = DoubleCheck.provider(LocationManagerFactory.create(context));
      // Nine inputs. vbusDataProcessor is the root binding that carries appConfig and
      // dailyLogManager.
      this.eldPositionService = DoubleCheck.provider(LocationServiceFactory.create(appConfig, context, handler, userSession, malfunctionTable, preferenceStore, sharedPreferences, locationManager, vbusDataProcessor));
      // Each test takes userSession, handler, malfunctionTable and preferenceStore. Some below add
      // inputs such as fmcsaService, networkHelper, driverHistoryTable or syncAdapterHelper.
      this.storageCapacityTest = DoubleCheck.provider(SessionComplianceTestFactory.create(userSession, handler, malfunctionTable, preferenceStore));
      this.dataTransferDiagnostics = DoubleCheck.provider(UtilComplianceTestFactory.create(hosAccountProperties, preferenceStore, userSession, fmcsaService, networkHelper, malfunctionTable, handler));
      this.batteryChargingTest = DoubleCheck.provider(DriveComplianceTestFactory.create(userSession, handler, malfunctionTable, preferenceStore));
      this.powerMalfunctionTest = DoubleCheck.provider(PowerMalfunctionTestFactory.create(userSession, handler, malfunctionTable, driverHistoryTable, preferenceStore));
      this.syncMalfunctionTest = DoubleCheck.provider(SyncMalfunctionTestFactory.create(userSession, handler, malfunctionTable, preferenceStore));
      this.unidentifiedDrivingTest = DoubleCheck.provider(ComplianceTestsFactory.create(userSession, handler, driverHistoryTable, malfunctionTable, preferenceStore, syncAdapterHelper));
      // builder(6, 0) means six single-element providers and no collection providers, matching the
      // six addProvider calls.
      this.complianceTests = SetFactory.<DataTransferMonitor>builder(6, 0)
          .addProvider(storageCapacityTest)
          .addProvider(dataTransferDiagnostics)
          .addProvider(batteryChargingTest)
          .addProvider(powerMalfunctionTest)
          .addProvider(syncMalfunctionTest)
          .addProvider(unidentifiedDrivingTest)
          .build();
      // Resolves complianceTests only on its own first get(), since MalfunctionService is scoped.
      this.malfunctionService = DoubleCheck.provider(MalfunctionServiceFactory.create(context, handler, userSession, complianceTests, preferenceStore, sharedPreferences));
      this.locationTrackingService = DoubleCheck.provider(ServiceFactory.create(context, handler, userSession, preferenceStore, sharedPreferences));
      // Built from userSession only.
      this.userPreferenceUtil = DoubleCheck.provider(UserPreferenceUtilFactory.create(userSession));
    }

    @Override
    public void inject(VtService vtService) {
      injectVtService(vtService);
    }

    /**
     * VtJobService also builds its component through serviceComponentBuilder; it is injected as
     * VtJobServiceComponent injects it.
     */
    @Override
    public void inject(VtJobService vtJobService) {
      // Each call builds a new VtJobServiceComponentImpl, so every VtJobService injected here gets
      // its own TaskFactory instead of one shared through this VtServiceComponent.
      new VtJobServiceComponentImpl(new VtJobServiceComponentBuilder()).inject(vtJobService);
    }

    private VtService injectVtService(VtService vtService) {
      // Seven injections. Each service's first get() here is what builds it.
      VtServiceInjector.setDriverStatusService(vtService, driverStatusService.get());
      VtServiceInjector.setDriverViolationService(vtService, violationService.get());
      VtServiceInjector.setEldPositionService(vtService, eldPositionService.get());
      VtServiceInjector.setMalfunctionService(vtService, malfunctionService.get());
      VtServiceInjector.setLocationTrackingService(vtService, locationTrackingService.get());
      VtServiceInjector.setUserPreferenceUtil(vtService, userPreferenceUtil.get());
      // The same HandlerThread the handler factory was built over.
      VtServiceInjector.setHandlerThread(vtService, handlerThread.get());
      return vtService;
    }
  }

  /**
   * Takes no inputs, and every build() yields an independent component.
   */
  private final class VtServiceComponentBuilder implements VtServiceComponent.Builder {
    @Override
    public VtServiceComponent build() {
      return new VtServiceComponentImpl(this);
    }
  }

  /**
   * removeOldAccountsTask and fcmRegistrationTask are not scoped: TaskFactory builds a new task
   * from them each time. Only the TaskFactory is held as one instance per component.
   */
  private final class VtJobServiceComponentImpl implements VtJobServiceComponent {
    private AccountSettingsFactory removeOldAccountsTask;

    private AccountAuthenticatorFactory fcmRegistrationTask;

    private Provider<TaskFactory> jobCreator;

    private VtJobServiceComponentImpl(VtJobServiceComponentBuilder builder) {
      initialize(builder);
    }

    private void initialize(VtJobServiceComponentBuilder builder) {
      // Passes the root accountDataRemover, so cleanup tasks use the app-wide scoped tables.
      this.removeOldAccountsTask = AccountSettingsFactory.create(context, accountHelper, currentUserApi, accountDataRemover);
      // Uses the root messagingTokenApi and accountManager.
      this.fcmRegistrationTask = AccountAuthenticatorFactory.create(accountHelper, accountManager, preferenceStore, messagingTokenApi);
      // AccountSyncFactory combines the two task factories into the TaskFactory.
      this.jobCreator = DoubleCheck.provider(AccountSyncFactory.create(removeOldAccountsTask, fcmRegistrationTask));
    }

    @Override
    public void inject(VtJobService vtJobService) {
      injectVtJobService(vtJobService);
    }

    private VtJobService injectVtJobService(VtJobService vtJobService) {
      // Each VtJobService injected through one component receives the same TaskFactory.
      VtJobServiceInjector.setJobFactory(vtJobService, jobCreator.get());
      return vtJobService;
    }
  }

  /**
   * No inputs. VtServiceComponentImpl also constructs this builder directly for its VtJobService
   * injection.
   */
  private final class VtJobServiceComponentBuilder implements VtJobServiceComponent.Builder {
    @Override
    public VtJobServiceComponent build() {
      return new VtJobServiceComponentImpl(this);
    }
  }

  /**
   * Has its own userSession, HandlerThread and handler, separate from those in
   * VtServiceComponentImpl, even though both sessions come from the same SessionManager.
   */
  private final class VbusServiceComponentImpl implements VbusServiceComponent {
    /**
     * Comes from the imported di.providers UserSessionFactory, whereas VtServiceComponentImpl uses
     * UserSessionFactory2.
     */
    private Provider<IUserSession> userSession;

    private Provider<HandlerThread> handlerThread;

    /**
     * An unscoped factory over handlerThread, like the handler in VtServiceComponentImpl.
     */
    private VbusHandlerProviderFactory handler;

    private Provider<DataReaderFactory> vbusConnection;

    private Provider<VbusHandlerFactory> vbusManager;

    private Provider<VbusProcessingFactory> vbusPublisher;

    private Provider<VbusServiceFactory> vbusServiceHelper;

    private VbusServiceComponentImpl(VbusServiceComponentBuilder builder) {
      initialize(builder);
    }

    private void initialize(VbusServiceComponentBuilder builder) {
      // The session is derived from the root SessionManager once per VbusServiceComponent.
      this.userSession = DoubleCheck.provider(UserSessionFactory.create(appConfig));
      // VbusThreadFactory.create() makes a new factory each time, and the DoubleCheck keeps one
      // thread per component.
      this.handlerThread = DoubleCheck.provider(VbusThreadFactory.create());
      this.handler = VbusHandlerProviderFactory.create(handlerThread);
      // Built from preferences and this component's userSession.
      this.vbusConnection = DoubleCheck.provider(VbusConnectionFactory.create(context, preferenceStore, userSession));
      // Captures vbusConnection, so that line must stay above this one.
      this.vbusManager = DoubleCheck.provider(VbusManagerFactory.create(userSession, deviceManagerConnectionTable, malfunctionTable, preferenceStore, vbusConnection));
      // VbusProcessingFactory uses only root-level bindings. It is still scoped to this
      // component, so each VbusServiceComponent builds its own.
      this.vbusPublisher = DoubleCheck.provider(VbusPublisherFactory.create(assetProvider, deviceManagerConnectionTable, preferenceStore, malfunctionTable, integrationPointsPublisher, syncAdapterHelper, vbusDataDao));
      // Combines the handler, session, manager and publisher. VbusService receives it as its
      // service factory.
      this.vbusServiceHelper = DoubleCheck.provider(VbusServiceProviderFactory.create(context, preferenceStore, handler, sharedPreferences, userSession, vbusManager, vbusPublisher));
    }

    @Override
    public void inject(VbusService vbusService) {
      injectVbusService(vbusService);
    }

    private VbusService injectVbusService(VbusService vbusService) {
      // Six injections. The session and HandlerThread handed over are the same ones
      // vbusServiceHelper was built from.
      VbusServiceInjector.injectUserSession(vbusService, userSession.get());
      // assetRepository is root-scoped, so it carries the bound DailyLogManager delegate.
      VbusServiceInjector.injectHelper(vbusService, assetRepository.get());
      VbusServiceInjector.injectHandlerThread(vbusService, handlerThread.get());
      VbusServiceInjector.injectDevicePrefs(vbusService, preferenceStore.get());
      VbusServiceInjector.injectClock(vbusService, userPermissions.get());
      VbusServiceInjector.injectServiceFactory(vbusService, vbusServiceHelper.get());
      return vbusService;
    }
  }

  private final class VbusServiceComponentBuilder implements VbusServiceComponent.Builder {
    @Override
    public VbusServiceComponent build() {
      return new VbusServiceComponentImpl(this);
    }
  }

  /**
   * Binds the EquipmentFragment as its own EquipmentView and builds one presenter per component
   * from root bindings.
   */
  private final class EquipmentManageComponentImpl implements EquipmentManageComponent {
    private Provider<EquipmentFragment> equipmentFragment;

    private Provider<EquipmentView> equipmentView;

    private Provider<EquipmentPresenter> equipmentPresenter;

    private EquipmentManageComponentImpl(EquipmentManageComponentBuilder builder) {
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(EquipmentManageComponentBuilder builder) {
      // create rejects null, which the builder already prevents.
      this.equipmentFragment = InstanceFactory.create(builder.equipmentFragment);
      // A raw cast, as in the other fragment components, so the fragment must implement
      // EquipmentView at run time.
      this.equipmentView = DoubleCheck.provider((Provider) equipmentFragment);
      // Six inputs, five of them from the root, including contentResolver and the real appConfig.
      this.equipmentPresenter = DoubleCheck.provider(EquipmentPresenterFactory.create(equipmentView, appConfig, contentResolver, assetRepository, schedulerProvider, syncAdapterHelper));
    }

    @Override
    public void inject(EquipmentFragment fragment) {
      injectEquipmentFragment(fragment);
    }

    private EquipmentFragment injectEquipmentFragment(EquipmentFragment fragment) {
      // Only the presenter is injected. Its first get() builds it.
      EquipmentFragment_MembersInjector.injectPresenter(fragment, equipmentPresenter.get());
      return fragment;
    }
  }

  private final class EquipmentManageComponentBuilder implements EquipmentManageComponent.Builder {
    private EquipmentFragment equipmentFragment;

    @Override
    public EquipmentManageComponent build() {
      // build() without setEquipmentManage throws IllegalStateException naming EquipmentFragment.
      if (equipmentFragment == null) {
        throw new IllegalStateException(EquipmentFragment.class.getCanonicalName()
            + " must be set");
      }
      return new EquipmentManageComponentImpl(this);
    }

    @Override
    public EquipmentManageComponentBuilder setEquipmentManage(EquipmentFragment equipmentManage) {
      // A null fragment fails here with NullPointerException, before build().
      this.equipmentFragment = Preconditions.checkNotNull(equipmentManage);
      return this;
    }
  }

  /**
   * Binds the DvirHistoryFragment as its own DvirHistoryView and builds one history presenter per
   * component.
   */
  private final class DvirFileComponentImpl implements DvirFileComponent {
    private Provider<DvirHistoryFragment> dvirHistoryFragment;

    private Provider<DvirHistoryView> dvirHistoryView;

    private Provider<DvirHistoryContract.DvirHistoryPresenter> dvirHistoryPresenter;

    private DvirFileComponentImpl(DvirFileComponentBuilder builder) {
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(DvirFileComponentBuilder builder) {
      this.dvirHistoryFragment = InstanceFactory.create(builder.dvirHistoryFragment);
      // A raw cast, so the fragment must implement DvirHistoryView at run time.
      this.dvirHistoryView = DoubleCheck.provider((Provider) dvirHistoryFragment);
      // Seven inputs. dvirFormHistoryApi is the root API wired at the end of initialize.
      this.dvirHistoryPresenter = DoubleCheck.provider(DvirHistoryPresenterFactory.create(context, dvirHistoryView, dvirFormHistoryApi, assetRepository, networkHelper, schedulerProvider, userPermissions));
    }

    @Override
    public void inject(DvirHistoryFragment fragment) {
      injectDvirHistoryFragment(fragment);
    }

    private DvirHistoryFragment injectDvirHistoryFragment(DvirHistoryFragment fragment) {
      // Only the presenter is injected. Its first get() builds it.
      DvirHistoryFragment_MembersInjector.injectPresenter(fragment, dvirHistoryPresenter.get());
      return fragment;
    }
  }

  private final class DvirFileComponentBuilder implements DvirFileComponent.Builder {
    private DvirHistoryFragment dvirHistoryFragment;

    @Override
    public DvirFileComponent build() {
      // build() without setDvirFile throws IllegalStateException naming DvirHistoryFragment.
      if (dvirHistoryFragment == null) {
        throw new IllegalStateException(DvirHistoryFragment.class.getCanonicalName()
            + " must be set");
      }
      return new DvirFileComponentImpl(this);
    }

    @Override
    public DvirFileComponentBuilder setDvirFile(DvirHistoryFragment dvirFile) {
      // A null fragment fails here with NullPointerException, before build().
      this.dvirHistoryFragment = Preconditions.checkNotNull(dvirFile);
      return this;
    }
  }

  /**
   * Holds no instance from its builder. It shares only the root bindings and its own
   * SolnoNiaServerAuthenticator and AccountCreator.
   */
  private final class LoginComponentImpl implements LoginComponent {
    private Provider<SolnoNiaServerAuthenticator> serverAuthenticator;

    private Provider<AccountCreator> accountCreator;

    private LoginComponentImpl(LoginComponentBuilder builder) {
      initialize(builder);
    }

    private void initialize(LoginComponentBuilder builder) {
      // Its own authenticator over the root okHttpHelper.
      this.serverAuthenticator = DoubleCheck.provider(AuthenticatorFactory.create(context, okHttpHelper));
      // The same ten inputs as the other AccountCreator bindings, but with this component's
      // serverAuthenticator.
      this.accountCreator = DoubleCheck.provider(AuthAccountFactory.create(context, accountHelper, serverAuthenticator, userAccountApi, accountDetailsRequest, accountPropertyRequest, currentUserApi, appConfig,
          syncAdapterHelper, preferenceStore));
    }

    @Override
    public void inject(LoginTaskActivityDialog dialog) {
      injectLoginTaskActivityDialog(dialog);
    }

    @Override
    public void injectAuthenticator(SolnoNiaAccountAuthenticator authenticator) {
      injectAuthenticator2(authenticator);
    }

    private LoginTaskActivityDialog injectLoginTaskActivityDialog(LoginTaskActivityDialog dialog) {
      // Nine setter calls. accountCreator is the only one from this component, and the rest are
      // root-scoped.
      LoginTaskActivityDialog_MembersInjector.setLoggedInUserDbHelper(dialog, accountTable.get());
      LoginTaskActivityDialog_MembersInjector.setUserUtils(dialog, userPermissions.get());
      LoginTaskActivityDialog_MembersInjector.setUserPrefsDbHelper(dialog, userPreferenceDao.get());
      LoginTaskActivityDialog_MembersInjector.setDevicePrefs(dialog, preferenceStore.get());
      LoginTaskActivityDialog_MembersInjector.setNetworkUtils(dialog, networkHelper.get());
      LoginTaskActivityDialog_MembersInjector.setAppUtils(dialog, deviceSessionHelper.get());
      LoginTaskActivityDialog_MembersInjector.setAcctPropUtils(dialog, hosAccountProperties.get());
      LoginTaskActivityDialog_MembersInjector.setAccountCreator(dialog, accountCreator.get());
      LoginTaskActivityDialog_MembersInjector.setAccountGeneral(dialog, accountHelper.get());
      return dialog;
    }

    private SolnoNiaAccountAuthenticator injectAuthenticator2(SolnoNiaAccountAuthenticator authenticator) {
      // The same three setters as
      // AuthenticationComponentImpl.inject(SolnoNiaAccountAuthenticator), but with this
      // component's serverAuthenticator.
      AuthenticatorInjector.setAccountGeneral(authenticator, accountHelper.get());
      AuthenticatorInjector.setAccountManager(authenticator, accountManager.get());
      AuthenticatorInjector.setSolnoNiaServerAuthenticator(authenticator, serverAuthenticator.get());
      return authenticator;
    }
  }

  /**
   * No inputs. Each build() gets a fresh authenticator and AccountCreator.
   */
  private final class LoginComponentBuilder implements LoginComponent.Builder {
    @Override
    public LoginComponent build() {
      return new LoginComponentImpl(this);
    }
  }

  /**
   * A static nested class, because it needs no root instance: the root does not exist until
   * build().
   */
  private static final class Builder implements AppComponent.Builder {
    /**
     * Null until setApplication is called.
     */
    private VtApplication application;

    @Override
    public AppComponent build() {
      // For example, builder().build() with no application throws IllegalStateException with
      // VtApplication's canonical class name followed by " must be set".
      if (application == null) {
        throw new IllegalStateException(VtApplication.class.getCanonicalName() + " must be set");
      }
      // The constructor runs both wiring passes before returning.
      return new DaggerAppComponent(this);
    }

    @Override
    public Builder setApplication(VtApplication application) {
      // checkNotNull rejects null here with NullPointerException, so build() only has to handle
      // the never-set case.
      this.application = Preconditions.checkNotNull(application);
      return this;
    }
  }
}
