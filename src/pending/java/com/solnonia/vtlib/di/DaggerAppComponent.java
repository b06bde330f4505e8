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
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.solnonia.drivertraq.dvir.DvirHistoryFragment;
import com.solnonia.drivertraq.dvir.DvirHistoryFragment_MembersInjector;
import com.solnonia.drivertraq.dvir.DvirHistoryPresenter;
import com.solnonia.drivertraq.dvir.DvirHistoryView;
import com.solnonia.drivertraq.equipment.manage.EquipmentFragment;
import com.solnonia.drivertraq.equipment.manage.EquipmentFragment_MembersInjector;
import com.solnonia.drivertraq.equipment.manage.contract.EquipmentPresenter;
import com.solnonia.drivertraq.equipment.manage.contract.EquipmentView;
import com.solnonia.hos_integration.dialogs.LoginTaskActivityDialog;
import com.solnonia.hos_integration.dialogs.LoginTaskActivityDialog_MembersInjector;
import com.solnonia.hos_integration.util.IntegrationPointsDvirHelper;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.hvat.main_activity.MainActivity;
import com.solnonia.hvat.main_activity.MainActivity_MembersInjector;
import com.solnonia.hvat.main_activity.contract.MainPresenter;
import com.solnonia.hvat.main_activity.contract.MainView;
import com.solnonia.hvat.workorder.WorkOrderHelper;
import com.solnonia.vtlib.api.AccountApi;
import com.solnonia.vtlib.api.AssetApi;
import com.solnonia.vtlib.api.DiagnosticApi;
import com.solnonia.vtlib.api.DocumentApi;
import com.solnonia.vtlib.api.DriverCalcApi;
import com.solnonia.vtlib.api.DriverDailyApi;
import com.solnonia.vtlib.api.DriverHistoryApi;
import com.solnonia.vtlib.api.DriverStatusApi;
import com.solnonia.vtlib.api.DvirApi;
import com.solnonia.vtlib.api.DvirHistoryApi;
import com.solnonia.vtlib.api.DvirSignatureApi;
import com.solnonia.vtlib.api.EldDeviceApi;
import com.solnonia.vtlib.api.EventApi;
import com.solnonia.vtlib.api.LocationApi;
import com.solnonia.vtlib.api.LoginApi;
import com.solnonia.vtlib.api.MessageApi;
import com.solnonia.vtlib.api.SettingsApi;
import com.solnonia.vtlib.api.TokenApi;
import com.solnonia.vtlib.api.UserAccountApi;
import com.solnonia.vtlib.api.WorkOrderApi;
import com.solnonia.vtlib.api.WorkOrderTaskApi;
import com.solnonia.vtlib.api.common.AccountType;
import com.solnonia.vtlib.api.common.MediaUploader;
import com.solnonia.vtlib.app.AppConfig;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthenticatorFragment;
import com.solnonia.vtlib.authentication.AuthenticatorFragment_MembersInjector;
import com.solnonia.vtlib.authentication.account.AccountCreator;
import com.solnonia.vtlib.authentication.account.AuthenticationManager;
import com.solnonia.vtlib.authentication.authenticator.AccountAuthenticator;
import com.solnonia.vtlib.authentication.authenticator.AccountAuthenticator_MembersInjector;
import com.solnonia.vtlib.authentication.authenticator.ServerAuthenticator;
import com.solnonia.vtlib.authentication.contract.AuthenticatorPresenter;
import com.solnonia.vtlib.authentication.contract.AuthenticatorView;
import com.solnonia.vtlib.broadcast_receiver.AccountRemovedReceiver;
import com.solnonia.vtlib.broadcast_receiver.AccountRemovedReceiver_MembersInjector;
import com.solnonia.vtlib.compliance_tests.ComplianceTest;
import com.solnonia.vtlib.di.managers.AccountSetupManager;
import com.solnonia.vtlib.di.managers.DriverDataManager;
import com.solnonia.vtlib.di.providers.AccountApiFactory;
import com.solnonia.vtlib.di.providers.AccountCreatorFactory;
import com.solnonia.vtlib.di.providers.AccountDbHelperFactory;
import com.solnonia.vtlib.di.providers.AccountJobFactory;
import com.solnonia.vtlib.di.providers.AccountManagerFactory;
import com.solnonia.vtlib.di.providers.AccountSetupManagerFactory;
import com.solnonia.vtlib.di.providers.AccountSyncerFactory;
import com.solnonia.vtlib.di.providers.AccountTypeFactory;
import com.solnonia.vtlib.di.providers.AccountUtilFactory;
import com.solnonia.vtlib.di.providers.AlertUtilFactory;
import com.solnonia.vtlib.di.providers.AppConfigFactory;
import com.solnonia.vtlib.di.providers.AssetApiFactory;
import com.solnonia.vtlib.di.providers.AssetSyncerFactory;
import com.solnonia.vtlib.di.providers.AssetUtilFactory;
import com.solnonia.vtlib.di.providers.AuthenticationManagerFactory;
import com.solnonia.vtlib.di.providers.AuthenticatorIntentFactory;
import com.solnonia.vtlib.di.providers.AuthenticatorPresenterFactory;
import com.solnonia.vtlib.di.providers.CarrierDbHelperFactory;
import com.solnonia.vtlib.di.providers.ConnectivityManagerFactory;
import com.solnonia.vtlib.di.providers.ContentResolverFactory;
import com.solnonia.vtlib.di.providers.CookieStoreInterceptorFactory;
import com.solnonia.vtlib.di.providers.DataCleanupJobFactory;
import com.solnonia.vtlib.di.providers.DataRecordingComplianceTestFactory;
import com.solnonia.vtlib.di.providers.DataTransferComplianceTestFactory;
import com.solnonia.vtlib.di.providers.DebugPreferencesFactory;
import com.solnonia.vtlib.di.providers.DebugSettingsFactory;
import com.solnonia.vtlib.di.providers.DebugSettingsHelperFactory;
import com.solnonia.vtlib.di.providers.DiagnosticApiFactory;
import com.solnonia.vtlib.di.providers.DocumentApiFactory;
import com.solnonia.vtlib.di.providers.DocumentDbHelperFactory;
import com.solnonia.vtlib.di.providers.DocumentSyncerFactory;
import com.solnonia.vtlib.di.providers.DocumentTypeProviderFactory;
import com.solnonia.vtlib.di.providers.DriverCalcApiFactory;
import com.solnonia.vtlib.di.providers.DriverCalcDbHelperFactory;
import com.solnonia.vtlib.di.providers.DriverCalcSyncerFactory;
import com.solnonia.vtlib.di.providers.DriverDailyApiFactory;
import com.solnonia.vtlib.di.providers.DriverDailyDbHelperFactory;
import com.solnonia.vtlib.di.providers.DriverDailySyncerFactory;
import com.solnonia.vtlib.di.providers.DriverDataManagerFactory;
import com.solnonia.vtlib.di.providers.DriverHistoryApiFactory;
import com.solnonia.vtlib.di.providers.DriverHistoryDbHelperFactory;
import com.solnonia.vtlib.di.providers.DriverHistorySyncerFactory;
import com.solnonia.vtlib.di.providers.DriverStatusApiFactory;
import com.solnonia.vtlib.di.providers.DriverStatusHelperFactory;
import com.solnonia.vtlib.di.providers.DriverStatusServiceFactory;
import com.solnonia.vtlib.di.providers.DvirApiFactory;
import com.solnonia.vtlib.di.providers.DvirAreaProviderFactory;
import com.solnonia.vtlib.di.providers.DvirDraftProviderFactory;
import com.solnonia.vtlib.di.providers.DvirDraftSyncerFactory;
import com.solnonia.vtlib.di.providers.DvirFormProviderFactory;
import com.solnonia.vtlib.di.providers.DvirHistoryApiFactory;
import com.solnonia.vtlib.di.providers.DvirHistoryPresenterFactory;
import com.solnonia.vtlib.di.providers.DvirPointMediaProviderFactory;
import com.solnonia.vtlib.di.providers.DvirPointProviderFactory;
import com.solnonia.vtlib.di.providers.DvirProviderFactory;
import com.solnonia.vtlib.di.providers.DvirSignatureApiFactory;
import com.solnonia.vtlib.di.providers.DvirSignatureProviderFactory;
import com.solnonia.vtlib.di.providers.DvirTemplateProviderFactory;
import com.solnonia.vtlib.di.providers.DvirTemplateSyncerFactory;
import com.solnonia.vtlib.di.providers.DvirUtilFactory;
import com.solnonia.vtlib.di.providers.EldDeviceApiFactory;
import com.solnonia.vtlib.di.providers.EldDeviceDbHelperFactory;
import com.solnonia.vtlib.di.providers.EldDeviceSyncerFactory;
import com.solnonia.vtlib.di.providers.EldPositionServiceFactory;
import com.solnonia.vtlib.di.providers.EngineSyncComplianceTestFactory;
import com.solnonia.vtlib.di.providers.EquipmentPresenterFactory;
import com.solnonia.vtlib.di.providers.EventApiFactory;
import com.solnonia.vtlib.di.providers.EventDbHelperFactory;
import com.solnonia.vtlib.di.providers.EventSyncerFactory;
import com.solnonia.vtlib.di.providers.FeatureUtilFactory;
import com.solnonia.vtlib.di.providers.FormRepositoryFactory;
import com.solnonia.vtlib.di.providers.GsonFactory;
import com.solnonia.vtlib.di.providers.HandlerFactory;
import com.solnonia.vtlib.di.providers.HandlerThreadFactory;
import com.solnonia.vtlib.di.providers.IntegrationPointsDvirHelperFactory;
import com.solnonia.vtlib.di.providers.IntegrationPointsPublisherFactory;
import com.solnonia.vtlib.di.providers.JobCreatorFactory;
import com.solnonia.vtlib.di.providers.LocationApiFactory;
import com.solnonia.vtlib.di.providers.LocationDbHelperFactory;
import com.solnonia.vtlib.di.providers.LocationHelperFactory;
import com.solnonia.vtlib.di.providers.LocationManagerFactory;
import com.solnonia.vtlib.di.providers.LocationSyncerFactory;
import com.solnonia.vtlib.di.providers.LocationTrackingServiceFactory;
import com.solnonia.vtlib.di.providers.LoginApiFactory;
import com.solnonia.vtlib.di.providers.MainIntentFactory;
import com.solnonia.vtlib.di.providers.MainPresenterFactory;
import com.solnonia.vtlib.di.providers.MalfunctionServiceFactory;
import com.solnonia.vtlib.di.providers.MediaUploaderFactory;
import com.solnonia.vtlib.di.providers.MessageApiFactory;
import com.solnonia.vtlib.di.providers.MessageDbHelperFactory;
import com.solnonia.vtlib.di.providers.MessageUtilFactory;
import com.solnonia.vtlib.di.providers.NotificationManagerFactory;
import com.solnonia.vtlib.di.providers.OkHttpClientFactory;
import com.solnonia.vtlib.di.providers.OkHttpHelperFactory;
import com.solnonia.vtlib.di.providers.PositioningComplianceTestFactory;
import com.solnonia.vtlib.di.providers.PowerComplianceTestFactory;
import com.solnonia.vtlib.di.providers.RequestMetricDbHelperFactory;
import com.solnonia.vtlib.di.providers.RequestMetricsInterceptorFactory;
import com.solnonia.vtlib.di.providers.ResourcesFactory;
import com.solnonia.vtlib.di.providers.ScheduleUtilFactory;
import com.solnonia.vtlib.di.providers.SchedulerProviderFactory;
import com.solnonia.vtlib.di.providers.ServerAuthenticatorFactory;
import com.solnonia.vtlib.di.providers.SessionCookieInterceptorFactory;
import com.solnonia.vtlib.di.providers.SettingsApiFactory;
import com.solnonia.vtlib.di.providers.SettingsCacheFactory;
import com.solnonia.vtlib.di.providers.SettingsSyncerFactory;
import com.solnonia.vtlib.di.providers.SharedPreferencesFactory;
import com.solnonia.vtlib.di.providers.SignedDvirProviderFactory;
import com.solnonia.vtlib.di.providers.SignedDvirSyncerFactory;
import com.solnonia.vtlib.di.providers.StorageUtilFactory;
import com.solnonia.vtlib.di.providers.SyncAdapterHelperFactory;
import com.solnonia.vtlib.di.providers.SyncJobFactory;
import com.solnonia.vtlib.di.providers.SyncStateDbHelperFactory;
import com.solnonia.vtlib.di.providers.TerminalDbHelperFactory;
import com.solnonia.vtlib.di.providers.TimingComplianceTestFactory;
import com.solnonia.vtlib.di.providers.TokenApiFactory;
import com.solnonia.vtlib.di.providers.UserAccountApiFactory;
import com.solnonia.vtlib.di.providers.UserDbHelperFactory;
import com.solnonia.vtlib.di.providers.UserPermissionDbHelperFactory;
import com.solnonia.vtlib.di.providers.UserPermissionsFactory;
import com.solnonia.vtlib.di.providers.UserPreferenceUtilFactory;
import com.solnonia.vtlib.di.providers.UserSessionFactory;
import com.solnonia.vtlib.di.providers.UserSessionUtilFactory;
import com.solnonia.vtlib.di.providers.VbusConnectionFactory;
import com.solnonia.vtlib.di.providers.VbusDataDbHelperFactory;
import com.solnonia.vtlib.di.providers.VbusDataUtilFactory;
import com.solnonia.vtlib.di.providers.VbusHandlerFactory;
import com.solnonia.vtlib.di.providers.VbusHandlerThreadFactory;
import com.solnonia.vtlib.di.providers.VbusManagerFactory;
import com.solnonia.vtlib.di.providers.VbusPublisherFactory;
import com.solnonia.vtlib.di.providers.VbusServiceHelperFactory;
import com.solnonia.vtlib.di.providers.VbusUserSessionFactory;
import com.solnonia.vtlib.di.providers.ViolationServiceFactory;
import com.solnonia.vtlib.di.providers.WifiManagerFactory;
import com.solnonia.vtlib.di.providers.WorkOrderApiFactory;
import com.solnonia.vtlib.di.providers.WorkOrderCheckInOutProviderFactory;
import com.solnonia.vtlib.di.providers.WorkOrderHelperFactory;
import com.solnonia.vtlib.di.providers.WorkOrderProviderFactory;
import com.solnonia.vtlib.di.providers.WorkOrderSyncerFactory;
import com.solnonia.vtlib.di.providers.WorkOrderTaskApiFactory;
import com.solnonia.vtlib.di.providers.WorkOrderTaskDbHelperFactory;
import com.solnonia.vtlib.di.providers.WorkOrderTaskSyncerFactory;
import com.solnonia.vtlib.di.providers.ZoneAdapterFactory;
import com.solnonia.vtlib.di.providers.ZoneDbHelperFactory;
import com.solnonia.vtlib.form.data.FormRepository;
import com.solnonia.vtlib.gcm.FcmService;
import com.solnonia.vtlib.gcm.FcmService_MembersInjector;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.network.CookieStoreInterceptor;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.network.RequestMetricsInterceptor;
import com.solnonia.vtlib.network.SessionCookieInterceptor;
import com.solnonia.vtlib.preferences.DebugPreferences;
import com.solnonia.vtlib.preferences.DebugSettings;
import com.solnonia.vtlib.provider.adapters.AccountDbHelper;
import com.solnonia.vtlib.provider.adapters.CarrierDbHelper;
import com.solnonia.vtlib.provider.adapters.DebugSettingsHelper;
import com.solnonia.vtlib.provider.adapters.DocumentDbHelper;
import com.solnonia.vtlib.provider.adapters.DriverCalcDbHelper;
import com.solnonia.vtlib.provider.adapters.DriverDailyDbHelper;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDbHelper;
import com.solnonia.vtlib.provider.adapters.EldDeviceDbHelper;
import com.solnonia.vtlib.provider.adapters.EventDbHelper;
import com.solnonia.vtlib.provider.adapters.LocationDbHelper;
import com.solnonia.vtlib.provider.adapters.MessageDbHelper;
import com.solnonia.vtlib.provider.adapters.RequestMetricDbHelper;
import com.solnonia.vtlib.provider.adapters.SettingsCache;
import com.solnonia.vtlib.provider.adapters.SyncStateDbHelper;
import com.solnonia.vtlib.provider.adapters.TerminalDbHelper;
import com.solnonia.vtlib.provider.adapters.UserDbHelper;
import com.solnonia.vtlib.provider.adapters.UserPermissionDbHelper;
import com.solnonia.vtlib.provider.adapters.VbusDataDbHelper;
import com.solnonia.vtlib.provider.adapters.WorkOrderCheckInOutProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderTaskDbHelper;
import com.solnonia.vtlib.provider.adapters.ZoneAdapter;
import com.solnonia.vtlib.provider.adapters.ZoneDbHelper;
import com.solnonia.vtlib.provider.forms.DocumentTypeProvider;
import com.solnonia.vtlib.provider.contract.DvirAreaProvider;
import com.solnonia.vtlib.provider.forms.DvirDraftProvider;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.provider.forms.DvirPointMediaProvider;
import com.solnonia.vtlib.provider.contract.DvirPointProvider;
import com.solnonia.vtlib.provider.contract.DvirProvider;
import com.solnonia.vtlib.provider.forms.DvirSignatureProvider;
import com.solnonia.vtlib.provider.forms.DvirTemplateProvider;
import com.solnonia.vtlib.provider.forms.SignedDvirProvider;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.services.VtJobService;
import com.solnonia.vtlib.services.VtJobService_MembersInjector;
import com.solnonia.vtlib.services.VtService;
import com.solnonia.vtlib.services.VtService_MembersInjector;
import com.solnonia.vtlib.services.driver_status.DriverStatusHelper;
import com.solnonia.vtlib.services.driverstatus.DriverStatusService;
import com.solnonia.vtlib.services.gps.EldPositionService;
import com.solnonia.vtlib.services.job.DataCleanupJob;
import com.solnonia.vtlib.services.job.JobCreator;
import com.solnonia.vtlib.services.location.LocationTrackingService;
import com.solnonia.vtlib.services.service_malfunction.MalfunctionService;
import com.solnonia.vtlib.services.service_vbus.VbusPublisher;
import com.solnonia.vtlib.services.service_vbus.VbusService;
import com.solnonia.vtlib.services.service_vbus.VbusServiceHelper;
import com.solnonia.vtlib.services.service_vbus.VbusService_MembersInjector;
import com.solnonia.vtlib.services.service_violation.ViolationService;
import com.solnonia.vtlib.sync.AccountSyncer;
import com.solnonia.vtlib.sync.AssetSyncer;
import com.solnonia.vtlib.sync.DocumentSyncer;
import com.solnonia.vtlib.sync.DriverCalcSyncer;
import com.solnonia.vtlib.sync.DriverDailySyncer;
import com.solnonia.vtlib.sync.DriverHistorySyncer;
import com.solnonia.vtlib.sync.DvirDraftSyncer;
import com.solnonia.vtlib.sync.DvirTemplateSyncer;
import com.solnonia.vtlib.sync.EldDeviceSyncer;
import com.solnonia.vtlib.sync.EventSyncer;
import com.solnonia.vtlib.sync.LocationSyncer;
import com.solnonia.vtlib.sync.SettingsSyncer;
import com.solnonia.vtlib.sync.SignedDvirSyncer;
import com.solnonia.vtlib.sync.WorkOrderSyncer;
import com.solnonia.vtlib.sync.WorkOrderTaskSyncer;
import com.solnonia.vtlib.sync.syncadapter.SyncAdapter;
import com.solnonia.vtlib.sync.syncadapter.SyncAdapterHelper;
import com.solnonia.vtlib.sync.syncadapter.SyncAdapter_MembersInjector;
import com.solnonia.vtlib.util.AccountUtil;
import com.solnonia.vtlib.util.AlertUtil;
import com.solnonia.vtlib.util.AssetUtil;
import com.solnonia.vtlib.util.DvirUtil;
import com.solnonia.vtlib.util.FeatureUtil;
import com.solnonia.vtlib.util.LocationHelper;
import com.solnonia.vtlib.util.MessageUtil;
import com.solnonia.vtlib.util.ScheduleUtil;
import com.solnonia.vtlib.util.StorageUtil;
import com.solnonia.vtlib.util.UserPermissions;
import com.solnonia.vtlib.util.UserSessionUtil;
import com.solnonia.vtlib.util.VbusDataUtil;
import com.solnonia.vtlib.vbus.connection.VbusConnection;
import com.solnonia.vtlib.vbus.processing.VbusManager;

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
 * Root component. Each binding is held as a Provider. Almost all of them are wrapped in
 * DoubleCheck, so each is built lazily on its first get() and the same instance is returned for
 * the life of this component. The only instance supplied from outside is the VtApplication passed
 * to the Builder.
 */
public final class DaggerAppComponent implements AppComponent {
  private Provider<DvirFormProvider> dvirFormProvider;

  private Provider<DvirProvider> dvirProvider;

  private Provider<DvirSignatureProvider> dvirSignatureProvider;

  private Provider<StorageUtil> storageUtil;

  private Provider<LocationDbHelper> locationDbHelper;

  private Provider<LocationHelper> locationHelper;

  private Provider<SyncAdapterHelper> syncAdapterHelper;

  private Provider<SignedDvirProvider> signedDvirProvider;

  private Provider<AppConfig> appConfig;

  private Provider<UserPermissionDbHelper> userPermissionDbHelper;

  private Provider<UserPermissions> userPermissions;

  private Provider<ZoneDbHelper> zoneDbHelper;

  private Provider<ZoneAdapter> zoneAdapter;

  private Provider<WorkOrderProvider> workOrderProvider;

  private Provider<WorkOrderCheckInOutProvider> workOrderCheckInOutProvider;

  private Provider<WorkOrderTaskDbHelper> workOrderTaskDbHelper;

  private Provider<WorkOrderHelper> workOrderHelper;

  private Provider<FeatureUtil> featureUtil;

  private Provider<DvirUtil> dvirUtil;

  private Provider<MediaUploader> mediaUploader;

  private Provider<Gson> gson;

  private Provider<AccountApi> accountApi;

  private Provider<MessageDbHelper> messageDbHelper;

  private Provider<MessageApi> messageApi;

  private Provider<MessageUtil> messageUtil;

  private Provider<AccountDbHelper> accountDbHelper;

  private Provider<VtApplication> application;

  private Provider<DvirTemplateProvider> dvirTemplateProvider;

  private Provider<DvirTemplateSyncer> dvirTemplateSyncer;

  private Provider<AssetApi> assetApi;

  private Provider<AssetSyncer> assetSyncer;

  private Provider<DriverHistoryApi> driverHistoryApi;

  private Provider<DriverHistorySyncer> driverHistorySyncer;

  private Provider<DriverCalcApi> driverCalcApi;

  private Provider<DriverCalcSyncer> driverCalcSyncer;

  private Provider<DocumentApi> documentApi;

  private Provider<DocumentSyncer> documentSyncer;

  private Provider<DriverDailyApi> driverDailyApi;

  private Provider<DriverDailySyncer> driverDailySyncer;

  private Provider<DvirDraftProvider> dvirDraftProvider;

  private Provider<DvirDraftSyncer> dvirDraftSyncer;

  private Provider<DvirSignatureApi> dvirSignatureApi;

  private Provider<SignedDvirSyncer> signedDvirSyncer;

  private Provider<EventApi> eventApi;

  private Provider<EventSyncer> eventSyncer;

  private Provider<WorkOrderTaskApi> workOrderTaskApi;

  private Provider<WorkOrderTaskSyncer> workOrderTaskSyncer;

  private Provider<SettingsApi> settingsApi;

  private Provider<SettingsSyncer> settingsSyncer;

  private Provider<LocationSyncer> locationSyncer;

  private Provider<EldDeviceApi> eldDeviceApi;

  private Provider<EldDeviceSyncer> eldDeviceSyncer;

  private Provider<WorkOrderApi> workOrderApi;

  private Provider<AccountUtil> accountUtil;

  private Provider<UserSessionUtil> userSessionUtil;

  private Provider<AssetUtil> assetUtil;

  private Provider<FormRepository> formRepository;

  private Provider<EventDbHelper> eventDbHelper;

  private Provider<IntegrationPointsPublisher> integrationPointsPublisher;

  private Provider<UserDbHelper> userDbHelper;

  private Provider<LocationApi> locationApi;

  private Provider<Resources> resources;

  private Provider<DriverCalcDbHelper> driverCalcDbHelper;

  private Provider<DriverStatusApi> driverStatusApi;

  private Provider<DriverStatusHelper> driverStatusHelper;

  private Provider<DriverDataManager> driverDataManager;

  private Provider<AccountSetupManager> accountSetupManager;

  private Provider<ContentResolver> contentResolver;

  private Provider<VbusDataDbHelper> vbusDataDbHelper;

  private Provider<VbusDataUtil> vbusDataUtil;

  private Provider<IntegrationPointsDvirHelper> integrationPointsDvirHelper;

  private Provider<DocumentDbHelper> documentDbHelper;

  private Provider<SyncStateDbHelper> syncStateDbHelper;

  private Provider<EldDeviceDbHelper> eldDeviceDbHelper;

  private Provider<CarrierDbHelper> carrierDbHelper;

  private Provider<TerminalDbHelper> terminalDbHelper;

  private Provider<DiagnosticApi> diagnosticApi;

  private Provider<AccountSyncer> accountSyncer;

  private Provider<DvirApi> dvirApi;

  private Provider<Context> context;

  private Provider<WorkOrderSyncer> workOrderSyncer;

  private Provider<LoginApi> loginApi;

  private Provider<TokenApi> tokenApi;

  private Provider<DvirHistoryApi> dvirHistoryApi;

  private Provider<SchedulerProvider> schedulerProvider;

  private DataCleanupJobFactory dataCleanupJobFactory;

  private Provider<UserAccountApi> userAccountApi;

  private Provider<AlertUtil> alertUtil;

  private Provider<NotificationManager> notificationManager;

  private Provider<AccountManager> accountManager;

  private Provider<ConnectivityManager> connectivityManager;

  private Provider<WifiManager> wifiManager;

  private Provider<ScheduleUtil> scheduleUtil;

  private Provider<AuthenticationManager> authRepository;

  private Provider<AccountType> accountType;

  private Provider<Interceptor> sessionCookieInterceptor;

  private Provider<RequestMetricDbHelper> requestMetricDbHelper;

  private Provider<SharedPreferences> sharedPreferences;

  private Provider<DebugSettingsHelper> databaseHelper;

  private Provider<DebugPreferences> preferenceStore;

  private Provider<Interceptor> requestMetricsInterceptor;

  private Provider<Interceptor> cookieStoreInterceptor;

  private Provider<Map<Class<?>, Interceptor>> interceptorMap;

  private Provider<OkHttpClient> okHttpClient;

  private Provider<SettingsCache> settingsCache;

  private Provider<DebugSettings> settings;

  private Provider<OkHttpHelper> serviceApi;

  private Provider<DriverDailyDbHelper> driverDailyDbHelper;

  private Provider<DocumentTypeProvider> documentTypeProvider;

  private Provider<DriverHistoryDbHelper> driverHistoryDbHelper;

  private Provider<DvirPointMediaProvider> dvirPointMediaProvider;

  private Provider<DvirPointProvider> dvirPointProvider;

  private Provider<DvirAreaProvider> dvirAreaProvider;

  private DaggerAppComponent(Builder builder) {
    // Every factory receives the current value of a field, not the field itself. A field must
    // therefore be assigned before any later line passes it on. Moving a line above the line that
    // assigns what it reads hands a null provider to that factory.
    initialize(builder);
    // Must run after initialize. It reads providers assigned there, such as assetSyncer,
    // workOrderTaskSyncer, zoneDbHelper, appConfig and the real userSessionUtil.
    initialize2(builder);
  }

  public static AppComponent.Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    // The application handed to the Builder, returned as-is. Builder.build rejects a null
    // application before this line runs.
    this.application = InstanceFactory.create(builder.application);
    // VtApplication is a Context, so the application provider is reused as the Context provider
    // through a raw cast. The DoubleCheck always returns the same application object.
    this.context = DoubleCheck.provider((Provider) application);
    this.accountManager = DoubleCheck.provider(AccountManagerFactory.create(context));
    this.connectivityManager = DoubleCheck.provider(ConnectivityManagerFactory.create(context));
    this.wifiManager = DoubleCheck.provider(WifiManagerFactory.create(context));
    this.scheduleUtil = DoubleCheck.provider(ScheduleUtilFactory.create(connectivityManager, wifiManager));
    this.authRepository = DoubleCheck.provider(AuthenticationManagerFactory.create(context, accountManager, scheduleUtil));
    // Has no dependencies. It is still scoped, so every user shares one AccountType.
    this.accountType = DoubleCheck.provider(AccountTypeFactory.create());
    // Reads authRepository and accountType, so both must be assigned above this line.
    this.sessionCookieInterceptor = DoubleCheck.provider(SessionCookieInterceptorFactory.create(context, authRepository, accountType));
    this.requestMetricDbHelper = DoubleCheck.provider(RequestMetricDbHelperFactory.create(context));
    this.sharedPreferences = DoubleCheck.provider(SharedPreferencesFactory.create(context));
    this.databaseHelper = DoubleCheck.provider(DebugSettingsHelperFactory.create(context));
    // DebugPreferences reads both sharedPreferences and databaseHelper, so both are assigned on
    // the lines above.
    this.preferenceStore = DoubleCheck.provider(DebugPreferencesFactory.create(context, sharedPreferences, databaseHelper));
    this.requestMetricsInterceptor = DoubleCheck.provider(RequestMetricsInterceptorFactory.create(requestMetricDbHelper, preferenceStore));
    this.cookieStoreInterceptor = DoubleCheck.provider(CookieStoreInterceptorFactory.create(authRepository));
    // Keys are the interceptor classes, and each value is the scoped provider of that interceptor.
    // The 3 is the number of puts that follow, so keep it in step when an interceptor is added or
    // removed. Each map holds the same three interceptor instances, because every value is a
    // DoubleCheck.
    this.interceptorMap = MapFactory.<Class<?>, Interceptor>builder(3)
        .put(SessionCookieInterceptor.class, sessionCookieInterceptor)
        .put(RequestMetricsInterceptor.class, requestMetricsInterceptor)
        .put(CookieStoreInterceptor.class, cookieStoreInterceptor)
        .build();
    // The client is a single instance, so it gets its interceptors from one resolution of
    // interceptorMap.
    this.okHttpClient = DoubleCheck.provider(OkHttpClientFactory.create(interceptorMap));
    this.settingsCache = DoubleCheck.provider(SettingsCacheFactory.create(context));
    this.settings = DoubleCheck.provider(DebugSettingsFactory.create(context, sharedPreferences, settingsCache));
    // serviceApi is the OkHttpHelper returned by getNetworkClient(). It depends on okHttpClient,
    // settings and preferenceStore, which must all be assigned above. Most API providers below
    // take it.
    this.serviceApi = DoubleCheck.provider(OkHttpHelperFactory.create(context, okHttpClient, settings, preferenceStore, accountManager, accountType));
    this.driverDailyDbHelper = DoubleCheck.provider(DriverDailyDbHelperFactory.create(context));
    this.documentTypeProvider = DoubleCheck.provider(DocumentTypeProviderFactory.create(context));
    this.driverHistoryDbHelper = DoubleCheck.provider(DriverHistoryDbHelperFactory.create(context));
    this.dvirPointMediaProvider = DoubleCheck.provider(DvirPointMediaProviderFactory.create(context));
    // The DVIR providers form a chain (point media → point → area → DVIR), so they are created in
    // that order.
    this.dvirPointProvider = DoubleCheck.provider(DvirPointProviderFactory.create(context, dvirPointMediaProvider));
    this.dvirAreaProvider = DoubleCheck.provider(DvirAreaProviderFactory.create(context, dvirPointProvider));
    this.dvirFormProvider = DoubleCheck.provider(DvirFormProviderFactory.create(context));
    this.dvirProvider = DoubleCheck.provider(DvirProviderFactory.create(context, dvirAreaProvider, dvirFormProvider));
    this.dvirSignatureProvider = DoubleCheck.provider(DvirSignatureProviderFactory.create(context));
    this.storageUtil = DoubleCheck.provider(StorageUtilFactory.create(context));
    this.locationDbHelper = DoubleCheck.provider(LocationDbHelperFactory.create(context));
    this.locationHelper = DoubleCheck.provider(LocationHelperFactory.create(locationDbHelper, authRepository));
    // scheduleUtil was assigned earlier, from the connectivity and wifi managers.
    // SyncAdapterHelper depends on it, so that order must hold.
    this.syncAdapterHelper = DoubleCheck.provider(SyncAdapterHelperFactory.create(context, scheduleUtil));
    // signedDvirProvider depends on dvirProvider, dvirSignatureProvider and authRepository, all of
    // which are assigned above.
    this.signedDvirProvider = DoubleCheck.provider(SignedDvirProviderFactory.create(context, dvirProvider, dvirSignatureProvider, authRepository));
    // Cyclic dependency: bound through a delegate until the real provider is created below.
    this.appConfig = new DelegateFactory<>();
    this.userPermissionDbHelper = DoubleCheck.provider(UserPermissionDbHelperFactory.create(context));
    this.userPermissions = DoubleCheck.provider(UserPermissionsFactory.create(context, userPermissionDbHelper));
    this.zoneDbHelper = DoubleCheck.provider(ZoneDbHelperFactory.create(context));
    this.zoneAdapter = DoubleCheck.provider(ZoneAdapterFactory.create(context, zoneDbHelper));
    this.workOrderProvider = DoubleCheck.provider(WorkOrderProviderFactory.create(context));
    this.workOrderCheckInOutProvider = DoubleCheck.provider(WorkOrderCheckInOutProviderFactory.create(context));
    this.workOrderTaskDbHelper = DoubleCheck.provider(WorkOrderTaskDbHelperFactory.create(context));
    this.workOrderHelper = DoubleCheck.provider(WorkOrderHelperFactory.create(context, zoneAdapter, workOrderProvider, workOrderCheckInOutProvider, workOrderTaskDbHelper));
    this.featureUtil = DoubleCheck.provider(FeatureUtilFactory.create(context, preferenceStore, workOrderHelper));
    // appConfig is still the unbound delegate here. This works only because DoubleCheck builds
    // nothing until get(), and no get() happens before the constructor finishes.
    this.dvirUtil = DoubleCheck.provider(DvirUtilFactory.create(context, storageUtil, locationHelper, syncAdapterHelper, dvirAreaProvider, signedDvirProvider, dvirProvider, dvirPointProvider, preferenceStore, appConfig, userPermissions, featureUtil));
    this.mediaUploader = DoubleCheck.provider(MediaUploaderFactory.create(context, serviceApi));
    // gson depends on dvirUtil and, through it, on the appConfig delegate. The first gson.get()
    // therefore has to come after the constructor has bound appConfig.
    this.gson = DoubleCheck.provider(GsonFactory.create(context, databaseHelper, driverDailyDbHelper, documentTypeProvider, driverHistoryDbHelper, dvirAreaProvider, dvirProvider, dvirFormProvider, dvirPointMediaProvider, dvirSignatureProvider, dvirUtil, workOrderTaskDbHelper, zoneAdapter, zoneDbHelper, mediaUploader));
    // accountApi sits on the appConfig cycle (AppConfig → accountApi → gson → dvirUtil →
    // appConfig).
    this.accountApi = DoubleCheck.provider(AccountApiFactory.create(context, serviceApi, gson));
    this.messageDbHelper = DoubleCheck.provider(MessageDbHelperFactory.create(context));
    this.messageApi = DoubleCheck.provider(MessageApiFactory.create(context, serviceApi, gson));
    this.messageUtil = DoubleCheck.provider(MessageUtilFactory.create(context, databaseHelper, messageDbHelper, messageApi));
    this.accountDbHelper = DoubleCheck.provider(AccountDbHelperFactory.create(context));
    this.accountUtil = DoubleCheck.provider(AccountUtilFactory.create(context, accountDbHelper));
    // Cyclic dependency: bound through a delegate until the real provider is created below.
    this.userSessionUtil = new DelegateFactory<>();
    // this.userSessionUtil is still the delegate at this point. The AssetUtil built later calls
    // through it, and the delegate is bound a few lines below.
    this.assetUtil = DoubleCheck.provider(AssetUtilFactory.create(databaseHelper, dvirProvider, syncAdapterHelper, this.userSessionUtil));
    this.formRepository = DoubleCheck.provider(FormRepositoryFactory.create(context, serviceApi, settings));
    this.eventDbHelper = DoubleCheck.provider(EventDbHelperFactory.create(context));
    // This cast must be taken before the field is reassigned on the next line. Once the field
    // holds the real provider, the delegate that assetUtil already captured can no longer be
    // reached, setDelegatedProvider is never called, and the first assetUtil.get() fails.
    DelegateFactory<UserSessionUtil> userSessionUtilDelegate = (DelegateFactory) this.userSessionUtil;
    // The cycle is userSessionUtil → assetUtil → userSessionUtil. assetUtil was built with the
    // delegate, and UserSessionUtil is built with assetUtil. From this line on,
    // this.userSessionUtil is the real scoped provider, not the delegate.
    this.userSessionUtil = DoubleCheck.provider(UserSessionUtilFactory.create(context, accountUtil, storageUtil, assetUtil, formRepository, locationHelper, syncAdapterHelper, eventDbHelper, driverDailyDbHelper));
    // After this call, the delegate held by assetUtil forwards to this same DoubleCheck, so
    // assetUtil and every later user share one UserSessionUtil.
    userSessionUtilDelegate.setDelegatedProvider(this.userSessionUtil);
    this.integrationPointsPublisher = DoubleCheck.provider(IntegrationPointsPublisherFactory.create(context, assetUtil, preferenceStore));
    this.userDbHelper = DoubleCheck.provider(UserDbHelperFactory.create(context));
    this.locationApi = DoubleCheck.provider(LocationApiFactory.create(context, authRepository, serviceApi, gson));
    this.resources = DoubleCheck.provider(ResourcesFactory.create(context));
    this.driverCalcDbHelper = DoubleCheck.provider(DriverCalcDbHelperFactory.create(context, syncAdapterHelper));
    this.driverStatusApi = DoubleCheck.provider(DriverStatusApiFactory.create(context, serviceApi, gson));
    this.driverStatusHelper = DoubleCheck.provider(DriverStatusHelperFactory.create(context, driverStatusApi, preferenceStore, databaseHelper, integrationPointsPublisher));
    // Takes the real userSessionUtil provider, which was assigned on the line above the appConfig
    // wiring. No delegate is involved here.
    this.driverDataManager = DoubleCheck.provider(DriverDataManagerFactory.create(context, syncAdapterHelper, featureUtil, preferenceStore, this.userSessionUtil, driverDailyDbHelper, driverHistoryDbHelper, driverCalcDbHelper, driverStatusHelper, integrationPointsPublisher));
    this.accountSetupManager = DoubleCheck.provider(AccountSetupManagerFactory.create(authRepository, settingsCache, accountUtil, resources, driverDataManager));
    // Take the delegate before appConfig is overwritten. dvirUtil captured this delegate and must
    // see it bound before any code calls get() on it.
    DelegateFactory<AppConfig> appConfigDelegate = (DelegateFactory) appConfig;
    // The cycle closes here: AppConfig needs accountApi, accountApi needs gson, gson needs
    // dvirUtil, and dvirUtil needs appConfig (the delegate). Only the delegate lets dvirUtil be
    // wired before AppConfig exists.
    this.appConfig = DoubleCheck.provider(AppConfigFactory.create(context, accountApi, authRepository, featureUtil, messageUtil, this.userSessionUtil, driverHistoryDbHelper, assetUtil, integrationPointsPublisher, userDbHelper, sharedPreferences, syncAdapterHelper, locationApi, accountSetupManager,
        locationHelper, preferenceStore));
    // From here the delegate forwards to the real AppConfig. Lines after this one receive the real
    // provider directly. Any get() on the delegate before this point throws, so nothing above may
    // resolve appConfig, dvirUtil, gson or anything built on them while the constructor runs.
    appConfigDelegate.setDelegatedProvider(appConfig);
    this.contentResolver = DoubleCheck.provider(ContentResolverFactory.create(context));
    this.vbusDataDbHelper = DoubleCheck.provider(VbusDataDbHelperFactory.create(context));
    this.vbusDataUtil = DoubleCheck.provider(VbusDataUtilFactory.create(vbusDataDbHelper));
    this.integrationPointsDvirHelper = DoubleCheck.provider(IntegrationPointsDvirHelperFactory.create(dvirProvider, dvirUtil, assetUtil));
    this.documentDbHelper = DoubleCheck.provider(DocumentDbHelperFactory.create(context, documentTypeProvider));
    this.syncStateDbHelper = DoubleCheck.provider(SyncStateDbHelperFactory.create(context));
    this.eldDeviceDbHelper = DoubleCheck.provider(EldDeviceDbHelperFactory.create(context));
    this.carrierDbHelper = DoubleCheck.provider(CarrierDbHelperFactory.create(context));
    this.terminalDbHelper = DoubleCheck.provider(TerminalDbHelperFactory.create(context));
    this.diagnosticApi = DoubleCheck.provider(DiagnosticApiFactory.create(context, serviceApi, gson));
    this.accountSyncer = DoubleCheck.provider(AccountSyncerFactory.create(context, authRepository, accountApi, accountDbHelper, syncStateDbHelper, settings));
    this.dvirApi = DoubleCheck.provider(DvirApiFactory.create(context, serviceApi, gson, dvirProvider, dvirPointMediaProvider, mediaUploader));
    this.dvirTemplateProvider = DoubleCheck.provider(DvirTemplateProviderFactory.create(context, dvirAreaProvider, dvirFormProvider));
    this.dvirTemplateSyncer = DoubleCheck.provider(DvirTemplateSyncerFactory.create(context, authRepository, dvirApi, dvirTemplateProvider, syncStateDbHelper, settings));
    this.assetApi = DoubleCheck.provider(AssetApiFactory.create(context, serviceApi, gson, dvirProvider, dvirTemplateSyncer));
    // appConfig and userSessionUtil are both the real scoped providers by this point, because
    // their delegates were bound above.
    this.assetSyncer = DoubleCheck.provider(AssetSyncerFactory.create(context, appConfig, authRepository, assetApi, databaseHelper, this.userSessionUtil, syncStateDbHelper, settings));
    this.driverHistoryApi = DoubleCheck.provider(DriverHistoryApiFactory.create(context, serviceApi, gson));
    this.driverHistorySyncer = DoubleCheck.provider(DriverHistorySyncerFactory.create(context, appConfig, authRepository, driverHistoryApi, driverHistoryDbHelper, syncStateDbHelper, settings));
    this.driverCalcApi = DoubleCheck.provider(DriverCalcApiFactory.create(context, serviceApi, gson, appConfig, driverHistoryDbHelper, driverHistorySyncer));
    this.driverCalcSyncer = DoubleCheck.provider(DriverCalcSyncerFactory.create(context, authRepository, driverCalcApi, driverCalcDbHelper, driverHistoryDbHelper, syncStateDbHelper, settings));
    this.documentApi = DoubleCheck.provider(DocumentApiFactory.create(context, serviceApi, gson, documentTypeProvider, mediaUploader));
    this.documentSyncer = DoubleCheck.provider(DocumentSyncerFactory.create(context, authRepository, documentApi, documentDbHelper, syncStateDbHelper, settings));
    this.driverDailyApi = DoubleCheck.provider(DriverDailyApiFactory.create(context, serviceApi, gson));
    this.driverDailySyncer = DoubleCheck.provider(DriverDailySyncerFactory.create(context, appConfig, authRepository, driverDailyApi, driverDailyDbHelper, syncStateDbHelper, settings, this.userSessionUtil));
    this.dvirDraftProvider = DoubleCheck.provider(DvirDraftProviderFactory.create(context, dvirAreaProvider, dvirFormProvider));
    this.dvirDraftSyncer = DoubleCheck.provider(DvirDraftSyncerFactory.create(context, authRepository, dvirApi, dvirDraftProvider, syncStateDbHelper, settings));
    this.dvirSignatureApi = DoubleCheck.provider(DvirSignatureApiFactory.create(context, serviceApi, gson, dvirSignatureProvider, mediaUploader));
    this.signedDvirSyncer = DoubleCheck.provider(SignedDvirSyncerFactory.create(context, authRepository, dvirSignatureApi, signedDvirProvider, syncStateDbHelper, settings));
    this.eventApi = DoubleCheck.provider(EventApiFactory.create(context, serviceApi, gson, databaseHelper, assetSyncer));
    this.eventSyncer = DoubleCheck.provider(EventSyncerFactory.create(context, authRepository, eventApi, eventDbHelper, syncStateDbHelper, settings));
    this.workOrderTaskApi = DoubleCheck.provider(WorkOrderTaskApiFactory.create(context, serviceApi, gson));
    this.workOrderTaskSyncer = DoubleCheck.provider(WorkOrderTaskSyncerFactory.create(context, authRepository, workOrderTaskApi, workOrderTaskDbHelper, syncStateDbHelper, settings));
  }

  private void initialize2(final Builder builder) {
    // Reads assetSyncer, which was set in initialize. This is why initialize2 must run second.
    this.settingsApi = DoubleCheck.provider(SettingsApiFactory.create(context, serviceApi, gson, databaseHelper, assetSyncer));
    this.settingsSyncer = DoubleCheck.provider(SettingsSyncerFactory.create(context, authRepository, settingsApi, settingsCache, syncStateDbHelper, settings));
    this.locationSyncer = DoubleCheck.provider(LocationSyncerFactory.create(context, authRepository, locationApi, locationDbHelper, syncStateDbHelper, settings));
    this.eldDeviceApi = DoubleCheck.provider(EldDeviceApiFactory.create(context, serviceApi, gson));
    this.eldDeviceSyncer = DoubleCheck.provider(EldDeviceSyncerFactory.create(context, authRepository, eldDeviceApi, eldDeviceDbHelper, syncStateDbHelper, settings));
    // Needs workOrderTaskSyncer and zoneDbHelper from initialize.
    this.workOrderApi = DoubleCheck.provider(WorkOrderApiFactory.create(context, serviceApi, gson, workOrderTaskSyncer, workOrderTaskDbHelper, zoneDbHelper, mediaUploader));
    this.workOrderSyncer = DoubleCheck.provider(WorkOrderSyncerFactory.create(context, appConfig, authRepository, featureUtil, locationHelper, workOrderApi, zoneAdapter, workOrderTaskDbHelper, syncStateDbHelper, settings));
    this.loginApi = DoubleCheck.provider(LoginApiFactory.create(context, serviceApi, gson));
    this.tokenApi = DoubleCheck.provider(TokenApiFactory.create(context, serviceApi, gson));
    this.dvirHistoryApi = DoubleCheck.provider(DvirHistoryApiFactory.create(context, serviceApi, gson));
    this.schedulerProvider = DoubleCheck.provider(SchedulerProviderFactory.create());
    // Not wrapped in DoubleCheck. The factory is handed to SyncJobFactory, and each job created
    // from it gets a new DataCleanupJob built from the scoped helpers listed here.
    this.dataCleanupJobFactory = DataCleanupJobFactory.create(authRepository, vbusDataDbHelper, driverCalcDbHelper, driverDailyDbHelper, documentDbHelper, driverHistoryDbHelper, signedDvirProvider, dvirProvider, eventDbHelper, syncStateDbHelper, settingsCache, eldDeviceDbHelper, zoneAdapter);
    this.userAccountApi = DoubleCheck.provider(UserAccountApiFactory.create(context, serviceApi, gson));
    // Runs in initialize2, after both delegates have been bound, so it gets the real appConfig and
    // userSessionUtil.
    this.alertUtil = DoubleCheck.provider(AlertUtilFactory.create(context, appConfig, accountUtil, userSessionUtil, syncAdapterHelper));
    this.notificationManager = DoubleCheck.provider(NotificationManagerFactory.create(context));
  }

  /**
   * These getters return the component-wide instance of each binding and build it on the first
   * call.
   */
  @Override
  public AuthenticationManager getAuthenticationManager() {
    return authRepository.get();
  }

  @Override
  public AccountManager getAccountManager() {
    return accountManager.get();
  }

  @Override
  public AppConfig getAppConfig() {
    // Returns the real AppConfig. The first call also builds its dependencies, including gson and
    // dvirUtil.
    return appConfig.get();
  }

  @Override
  public Context getContext() {
    return context.get();
  }

  @Override
  public ContentResolver getContentResolver() {
    return contentResolver.get();
  }

  @Override
  public Gson getGson() {
    return gson.get();
  }

  @Override
  public OkHttpHelper getNetworkClient() {
    // Returns the instance held in serviceApi.
    return serviceApi.get();
  }

  @Override
  public SyncAdapterHelper getSyncAdapterHelper() {
    return syncAdapterHelper.get();
  }

  @Override
  public AccountUtil getAccountUtil() {
    return accountUtil.get();
  }

  @Override
  public FeatureUtil getFeatureUtil() {
    return featureUtil.get();
  }

  @Override
  public MessageUtil getMessageUtil() {
    return messageUtil.get();
  }

  @Override
  public WorkOrderHelper getWorkOrderHelper() {
    return workOrderHelper.get();
  }

  @Override
  public VbusDataUtil getVbusDataUtil() {
    return vbusDataUtil.get();
  }

  @Override
  public DebugPreferences getDebugPreferences() {
    // Returns the instance held in preferenceStore.
    return preferenceStore.get();
  }

  @Override
  public UserSessionUtil getUserSessionUtil() {
    // userSessionUtil now holds the real provider, the same instance that assetUtil sees through
    // the bound delegate.
    return userSessionUtil.get();
  }

  @Override
  public DvirUtil getDvirUtil() {
    return dvirUtil.get();
  }

  @Override
  public StorageUtil getStorageUtil() {
    return storageUtil.get();
  }

  @Override
  public AssetUtil getAssetUtil() {
    return assetUtil.get();
  }

  @Override
  public UserPermissions getUserPermissions() {
    return userPermissions.get();
  }

  @Override
  public ScheduleUtil getScheduleUtil() {
    return scheduleUtil.get();
  }

  @Override
  public FormRepository getFormRepository() {
    return formRepository.get();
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
  public DebugSettings getDebugSettings() {
    // Returns the instance held in settings.
    return settings.get();
  }

  @Override
  public DataCleanupJob getDataCleanupJob() {
    // Builds a new DataCleanupJob on every call rather than going through dataCleanupJobFactory.
    // The arguments are the same scoped instances, in the same order as the factory wiring above.
    // Keep the two lists aligned when a dependency is added.
    return DataCleanupJobFactory.newInstance(authRepository.get(), vbusDataDbHelper.get(), driverCalcDbHelper.get(), driverDailyDbHelper.get(), documentDbHelper.get(), driverHistoryDbHelper.get(), signedDvirProvider.get(), dvirProvider.get(), eventDbHelper.get(), syncStateDbHelper.get(), settingsCache.get(),
        eldDeviceDbHelper.get(), zoneAdapter.get());
  }

  @Override
  public LocationHelper getLocationHelper() {
    return locationHelper.get();
  }

  @Override
  public DebugSettingsHelper getDebugSettingsHelper() {
    // Returns the instance held in databaseHelper.
    return databaseHelper.get();
  }

  @Override
  public CarrierDbHelper getCarrierDbHelper() {
    return carrierDbHelper.get();
  }

  @Override
  public MessageDbHelper getMessageDbHelper() {
    return messageDbHelper.get();
  }

  @Override
  public DriverCalcDbHelper getDriverCalcDbHelper() {
    return driverCalcDbHelper.get();
  }

  @Override
  public DriverDailyDbHelper getDriverDailyDbHelper() {
    return driverDailyDbHelper.get();
  }

  @Override
  public DocumentDbHelper getDocumentDbHelper() {
    return documentDbHelper.get();
  }

  @Override
  public DriverHistoryDbHelper getDriverHistoryDbHelper() {
    return driverHistoryDbHelper.get();
  }

  @Override
  public SignedDvirProvider getSignedDvirProvider() {
    return signedDvirProvider.get();
  }

  @Override
  public EventDbHelper getEventDbHelper() {
    return eventDbHelper.get();
  }

  @Override
  public UserPermissionDbHelper getUserPermissionDbHelper() {
    return userPermissionDbHelper.get();
  }

  @Override
  public DvirPointMediaProvider getDvirPointMediaProvider() {
    return dvirPointMediaProvider.get();
  }

  @Override
  public WorkOrderTaskDbHelper getWorkOrderTaskDbHelper() {
    return workOrderTaskDbHelper.get();
  }

  @Override
  public UserDbHelper getUserDbHelper() {
    return userDbHelper.get();
  }

  @Override
  public TerminalDbHelper getTerminalDbHelper() {
    return terminalDbHelper.get();
  }

  @Override
  public RequestMetricDbHelper getRequestMetricDbHelper() {
    return requestMetricDbHelper.get();
  }

  @Override
  public LocationDbHelper getLocationDbHelper() {
    return locationDbHelper.get();
  }

  @Override
  public SettingsCache getSettingsCache() {
    return settingsCache.get();
  }

  @Override
  public ZoneAdapter getZoneAdapter() {
    return zoneAdapter.get();
  }

  @Override
  public WorkOrderCheckInOutProvider getWorkOrderCheckInOutProvider() {
    return workOrderCheckInOutProvider.get();
  }

  @Override
  public DiagnosticApi getDiagnosticApi() {
    return diagnosticApi.get();
  }

  @Override
  public void injectAccountRemovedReceiver(AccountRemovedReceiver receiver) {
    injectAccountRemovedReceiver2(receiver);
  }

  @Override
  public void injectSyncAdapter(SyncAdapter syncAdapter) {
    injectSyncAdapter2(syncAdapter);
  }

  @Override
  public void injectFcmService(FcmService service) {
    injectFcmService2(service);
  }

  /**
   * Each call returns a new builder, and each build() creates a new subcomponent with its own
   * scoped instances.
   */
  @Override
  public LoginComponent.Builder getLoginComponentBuilder() {
    return new LoginComponentBuilder();
  }

  @Override
  public DvirFileComponent.Builder getDvirFileComponentBuilder() {
    return new DvirFileComponentBuilder();
  }

  @Override
  public EquipmentManageComponent.Builder getEquipmentManageComponentBuilder() {
    return new EquipmentManageComponentBuilder();
  }

  /**
   * A new builder per call. Every VbusServiceComponent built from one gets its own HandlerThread.
   */
  @Override
  public VbusServiceComponent.Builder getVbusServiceComponentBuilder() {
    return new VbusServiceComponentBuilder();
  }

  /**
   * A new builder per call. The jobs built share the root's dataCleanupJobFactory.
   */
  @Override
  public VtJobServiceComponent.Builder getVtJobServiceComponentBuilder() {
    return new VtJobServiceComponentBuilder();
  }

  /**
   * A new builder per call. Every VtServiceComponent built from one gets its own HandlerThread and
   * services.
   */
  @Override
  public VtServiceComponent.Builder getVtServiceComponentBuilder() {
    return new VtServiceComponentBuilder();
  }

  @Override
  public AuthenticationComponent.Builder getAuthenticationComponentBuilder() {
    return new AuthenticationComponentBuilder();
  }

  @Override
  public MainActivityComponent.Builder getMainActivityComponentBuilder() {
    return new MainActivityComponentBuilder();
  }

  /**
   * Resolves appConfig, so this must not run before the component is fully constructed.
   */
  private AccountRemovedReceiver injectAccountRemovedReceiver2(AccountRemovedReceiver receiver) {
    AccountRemovedReceiver_MembersInjector.injectUserDbHelper(receiver, userDbHelper.get());
    AccountRemovedReceiver_MembersInjector.injectAuthenticationManager(receiver, authRepository.get());
    AccountRemovedReceiver_MembersInjector.injectAppConfig(receiver, appConfig.get());
    return receiver;
  }

  /**
   * The first injection resolves every syncer and so builds its full graph of APIs and helpers.
   * Later injections reuse the same instances.
   */
  private SyncAdapter injectSyncAdapter2(SyncAdapter syncAdapter) {
    SyncAdapter_MembersInjector.injectAccountSyncer(syncAdapter, accountSyncer.get());
    SyncAdapter_MembersInjector.injectAssetSyncer(syncAdapter, assetSyncer.get());
    SyncAdapter_MembersInjector.injectDriverCalcSyncer(syncAdapter, driverCalcSyncer.get());
    SyncAdapter_MembersInjector.injectDocumentSyncer(syncAdapter, documentSyncer.get());
    SyncAdapter_MembersInjector.injectDriverDailySyncer(syncAdapter, driverDailySyncer.get());
    SyncAdapter_MembersInjector.injectDriverHistorySyncer(syncAdapter, driverHistorySyncer.get());
    SyncAdapter_MembersInjector.injectDvirDraftSyncer(syncAdapter, dvirDraftSyncer.get());
    SyncAdapter_MembersInjector.injectDvirTemplateSyncer(syncAdapter, dvirTemplateSyncer.get());
    SyncAdapter_MembersInjector.injectSignedDvirSyncer(syncAdapter, signedDvirSyncer.get());
    SyncAdapter_MembersInjector.injectEventSyncer(syncAdapter, eventSyncer.get());
    SyncAdapter_MembersInjector.injectWorkOrderTaskSyncer(syncAdapter, workOrderTaskSyncer.get());
    SyncAdapter_MembersInjector.injectSettingsSyncer(syncAdapter, settingsSyncer.get());
    SyncAdapter_MembersInjector.injectLocationSyncer(syncAdapter, locationSyncer.get());
    SyncAdapter_MembersInjector.injectEldDeviceSyncer(syncAdapter, eldDeviceSyncer.get());
    SyncAdapter_MembersInjector.injectWorkOrderSyncer(syncAdapter, workOrderSyncer.get());
    SyncAdapter_MembersInjector.injectAuthenticationManager(syncAdapter, authRepository.get());
    SyncAdapter_MembersInjector.injectSettingsCache(syncAdapter, settingsCache.get());
    SyncAdapter_MembersInjector.injectResources(syncAdapter, resources.get());
    SyncAdapter_MembersInjector.injectAccountUtil(syncAdapter, accountUtil.get());
    return syncAdapter;
  }

  /**
   * All injected values are app-wide single instances, so every FcmService instance receives the
   * same objects.
   */
  private FcmService injectFcmService2(FcmService service) {
    FcmService_MembersInjector.injectUserDbHelper(service, userDbHelper.get());
    FcmService_MembersInjector.injectAuthenticationManager(service, authRepository.get());
    FcmService_MembersInjector.injectSyncAdapterHelper(service, syncAdapterHelper.get());
    FcmService_MembersInjector.injectRequestMetricDbHelper(service, requestMetricDbHelper.get());
    FcmService_MembersInjector.injectDebugPreferences(service, preferenceStore.get());
    return service;
  }

  /**
   * Inner, non-static class, so it reads the root component's providers directly. Its own
   * DoubleCheck bindings are scoped to this subcomponent instance. Each MainActivityComponent
   * therefore gets its own MainPresenter, ServerAuthenticator and AccountCreator, not shared with
   * the other subcomponents.
   */
  private final class MainActivityComponentImpl implements MainActivityComponent {
    private Provider<MainActivity> mainActivity;

    private Provider<MainView> mainView;

    private Provider<Intent> mainIntent;

    private Provider<ServerAuthenticator> serverAuthenticator;

    private Provider<AccountCreator> accountCreator;

    private Provider<MainPresenter> mainPresenter;

    private MainActivityComponentImpl(MainActivityComponentBuilder builder) {
      initialize(builder);
    }

    private void initialize(MainActivityComponentBuilder builder) {
      // The activity given to the builder. It is the same instance used as MainView and as the
      // source of mainIntent.
      this.mainActivity = InstanceFactory.create(builder.mainActivity);
      // The activity itself is bound as the MainView through a raw cast. MainActivity has to be
      // usable as a MainView for the presenter to work.
      this.mainView = DoubleCheck.provider((Provider) mainActivity);
      this.mainIntent = DoubleCheck.provider(MainIntentFactory.create(mainActivity));
      // A separate ServerAuthenticator and AccountCreator are built here, in
      // AuthenticationComponentImpl and in LoginComponentImpl. Instances are not shared between
      // these subcomponents.
      this.serverAuthenticator = DoubleCheck.provider(ServerAuthenticatorFactory.create(context, serviceApi));
      this.accountCreator = DoubleCheck.provider(AccountCreatorFactory.create(context, authRepository, serverAuthenticator, locationApi, loginApi, accountApi, tokenApi, appConfig,
          syncAdapterHelper, preferenceStore));
      // mainIntent is derived from the bound activity, so a new MainActivityComponent is needed
      // per activity instance.
      this.mainPresenter = DoubleCheck.provider(MainPresenterFactory.create(mainView, mainIntent, appConfig, authRepository, locationHelper, accountCreator, context, accountUtil, settingsCache, preferenceStore,
          schedulerProvider));
    }

    @Override
    public void inject(MainActivity activity) {
      injectMainActivity(activity);
    }

    private MainActivity injectMainActivity(MainActivity activity) {
      MainActivity_MembersInjector.injectPresenter(activity, mainPresenter.get());
      // notificationManager comes from the root and is one instance for the whole app, unlike the
      // presenter, which is per component.
      MainActivity_MembersInjector.injectNotificationManager(activity, notificationManager.get());
      return activity;
    }
  }

  private final class MainActivityComponentBuilder implements MainActivityComponent.Builder {
    private MainActivity mainActivity;

    @Override
    public MainActivityComponent build() {
      // build() fails with IllegalStateException when setMainActivity was never called. The setter
      // already rejects null with a NullPointerException.
      if (mainActivity == null) {
        throw new IllegalStateException(MainActivity.class.getCanonicalName()
            + " must be set");
      }
      return new MainActivityComponentImpl(this);
    }

    @Override
    public MainActivityComponentBuilder setMainActivity(MainActivity mainActivity) {
      this.mainActivity = Preconditions.checkNotNull(mainActivity);
      return this;
    }
  }

  private final class AuthenticationComponentImpl implements AuthenticationComponent {
    private Provider<AuthenticatorFragment> authenticatorFragment;

    private Provider<AuthenticatorView> authenticatorView;

    private Provider<ServerAuthenticator> serverAuthenticator;

    private Provider<AccountCreator> accountCreator;

    private Provider<Intent> authenticatorIntent;

    private Provider<AuthenticatorPresenter> authenticatorPresenter;

    private AuthenticationComponentImpl(AuthenticationComponentBuilder builder) {
      initialize(builder);
    }

    private void initialize(AuthenticationComponentBuilder builder) {
      // The fragment given to the builder. It is the same instance used as the view and as the
      // source of authenticatorIntent.
      this.authenticatorFragment = InstanceFactory.create(builder.authenticatorFragment);
      // The fragment is bound as the AuthenticatorView through a raw cast, and the same fragment
      // instance feeds authenticatorIntent.
      this.authenticatorView = DoubleCheck.provider((Provider) authenticatorFragment);
      this.serverAuthenticator = DoubleCheck.provider(ServerAuthenticatorFactory.create(context, serviceApi));
      this.accountCreator = DoubleCheck.provider(AccountCreatorFactory.create(context, authRepository, serverAuthenticator, locationApi, loginApi, accountApi, tokenApi, appConfig,
          syncAdapterHelper, preferenceStore));
      this.authenticatorIntent = DoubleCheck.provider(AuthenticatorIntentFactory.create(authenticatorFragment));
      this.authenticatorPresenter = DoubleCheck.provider(AuthenticatorPresenterFactory.create(authenticatorView, appConfig, accountCreator, schedulerProvider, context, accountApi, authenticatorIntent, authRepository));
    }

    @Override
    public void inject(AuthenticatorFragment fragment) {
      injectAuthenticatorFragment(fragment);
    }

    private AuthenticatorFragment injectAuthenticatorFragment(AuthenticatorFragment fragment) {
      // Context and preferences come from the root, while the presenter is per component.
      AuthenticatorFragment_MembersInjector.injectContext(fragment, context.get());
      AuthenticatorFragment_MembersInjector.injectPresenter(fragment, authenticatorPresenter.get());
      AuthenticatorFragment_MembersInjector.injectDebugPreferences(fragment, preferenceStore.get());
      AuthenticatorFragment_MembersInjector.injectOkHttpHelper(fragment, serviceApi.get());
      AuthenticatorFragment_MembersInjector.injectSharedPreferences(fragment, sharedPreferences.get());
      return fragment;
    }
  }

  private final class AuthenticationComponentBuilder implements AuthenticationComponent.Builder {
    private AuthenticatorFragment authenticatorFragment;

    @Override
    public AuthenticationComponent build() {
      // The fragment must be supplied before build(); otherwise IllegalStateException is thrown.
      if (authenticatorFragment == null) {
        throw new IllegalStateException(AuthenticatorFragment.class.getCanonicalName()
            + " must be set");
      }
      return new AuthenticationComponentImpl(this);
    }

    @Override
    public AuthenticationComponentBuilder setAuthentication(AuthenticatorFragment authentication) {
      this.authenticatorFragment = Preconditions.checkNotNull(authentication);
      return this;
    }
  }

  /**
   * One instance per VtServiceComponent. userSession, handlerThread and each service are scoped to
   * that instance, so a second component builds a second HandlerThread and a second set of
   * services.
   */
  private final class VtServiceComponentImpl implements VtServiceComponent {
    private Provider<IUserSession> userSession;

    private Provider<HandlerThread> handlerThread;

    private HandlerFactory handler;

    private Provider<DriverStatusService> driverStatusService;

    private Provider<ViolationService> violationService;

    private Provider<LocationManager> locationManager;

    private Provider<EldPositionService> eldPositionService;

    private Provider<ComplianceTest> powerComplianceTest;

    private Provider<ComplianceTest> dataTransferComplianceTest;

    private Provider<ComplianceTest> positioningComplianceTest;

    private Provider<ComplianceTest> engineSyncComplianceTest;

    private Provider<ComplianceTest> timingComplianceTest;

    private Provider<ComplianceTest> dataRecordingComplianceTest;

    private Provider<Set<ComplianceTest>> complianceTests;

    private Provider<MalfunctionService> malfunctionService;

    private Provider<LocationTrackingService> locationTrackingService;

    private Provider<IUserPreferenceUtil> userPreferenceUtil;

    private VtServiceComponentImpl(VtServiceComponentBuilder builder) {
      initialize(builder);
    }

    private void initialize(VtServiceComponentBuilder builder) {
      // The session is derived from the root AppConfig once per component and shared by every
      // service and compliance test in it.
      this.userSession = DoubleCheck.provider(UserSessionFactory.create(appConfig));
      // One HandlerThread per component. The same instance is passed to the handler below and
      // injected into VtService.
      this.handlerThread = DoubleCheck.provider(HandlerThreadFactory.create());
      // Not wrapped in DoubleCheck, so nothing is cached at this level. Each service factory below
      // asks it for its own value.
      this.handler = HandlerFactory.create(handlerThread);
      this.driverStatusService = DoubleCheck.provider(DriverStatusServiceFactory.create(context, accountUtil, preferenceStore, driverStatusHelper, sharedPreferences, userSession, handler));
      this.violationService = DoubleCheck.provider(ViolationServiceFactory.create(context, handler, userSession, preferenceStore, sharedPreferences));
      this.locationManager = DoubleCheck.provider(LocationManagerFactory.create(context));
      this.eldPositionService = DoubleCheck.provider(EldPositionServiceFactory.create(appConfig, context, handler, userSession, eventDbHelper, preferenceStore, sharedPreferences, locationManager, alertUtil));
      this.powerComplianceTest = DoubleCheck.provider(PowerComplianceTestFactory.create(userSession, handler, eventDbHelper, preferenceStore));
      this.dataTransferComplianceTest = DoubleCheck.provider(DataTransferComplianceTestFactory.create(accountUtil, preferenceStore, userSession, diagnosticApi, scheduleUtil, eventDbHelper, handler));
      this.positioningComplianceTest = DoubleCheck.provider(PositioningComplianceTestFactory.create(userSession, handler, eventDbHelper, preferenceStore));
      this.engineSyncComplianceTest = DoubleCheck.provider(EngineSyncComplianceTestFactory.create(userSession, handler, eventDbHelper, driverHistoryDbHelper, preferenceStore));
      this.timingComplianceTest = DoubleCheck.provider(TimingComplianceTestFactory.create(userSession, handler, eventDbHelper, preferenceStore));
      this.dataRecordingComplianceTest = DoubleCheck.provider(DataRecordingComplianceTestFactory.create(userSession, handler, driverHistoryDbHelper, eventDbHelper, preferenceStore, syncAdapterHelper));
      // The 6 is the number of single providers added below, and the 0 is the number of collection
      // providers. Keep both in step when a compliance test is added or removed. Each test
      // provider is a DoubleCheck, so every resolution of the set holds the same six test
      // instances.
      this.complianceTests = SetFactory.<ComplianceTest>builder(6, 0)
          .addProvider(powerComplianceTest)
          .addProvider(dataTransferComplianceTest)
          .addProvider(positioningComplianceTest)
          .addProvider(engineSyncComplianceTest)
          .addProvider(timingComplianceTest)
          .addProvider(dataRecordingComplianceTest)
          .build();
      // MalfunctionService receives the whole set of compliance tests. A test added to the set
      // builder reaches it with no change here.
      this.malfunctionService = DoubleCheck.provider(MalfunctionServiceFactory.create(context, handler, userSession, complianceTests, preferenceStore, sharedPreferences));
      this.locationTrackingService = DoubleCheck.provider(LocationTrackingServiceFactory.create(context, handler, userSession, preferenceStore, sharedPreferences));
      this.userPreferenceUtil = DoubleCheck.provider(UserPreferenceUtilFactory.create(userSession));
    }

    @Override
    public void inject(VtService vtService) {
      injectVtService(vtService);
    }

    private VtService injectVtService(VtService vtService) {
      VtService_MembersInjector.injectDriverStatusService(vtService, driverStatusService.get());
      VtService_MembersInjector.injectViolationService(vtService, violationService.get());
      VtService_MembersInjector.injectEldPositionService(vtService, eldPositionService.get());
      VtService_MembersInjector.injectMalfunctionService(vtService, malfunctionService.get());
      VtService_MembersInjector.injectLocationTrackingService(vtService, locationTrackingService.get());
      VtService_MembersInjector.injectUserPreferenceUtil(vtService, userPreferenceUtil.get());
      // The injected thread is the same one the handlers of this component were built on.
      VtService_MembersInjector.injectHandlerThread(vtService, handlerThread.get());
      return vtService;
    }
  }

  private final class VtServiceComponentBuilder implements VtServiceComponent.Builder {
    @Override
    public VtServiceComponent build() {
      return new VtServiceComponentImpl(this);
    }
  }

  /**
   * syncJobFactory and accountJobFactory are not scoped. Only jobCreator is held as one instance
   * per component.
   */
  private final class VtJobServiceComponentImpl implements VtJobServiceComponent {
    private SyncJobFactory syncJobFactory;

    private AccountJobFactory accountJobFactory;

    private Provider<JobCreator> jobCreator;

    private VtJobServiceComponentImpl(VtJobServiceComponentBuilder builder) {
      initialize(builder);
    }

    private void initialize(VtJobServiceComponentBuilder builder) {
      // Passes the root dataCleanupJobFactory, so cleanup jobs use the app-wide scoped helpers.
      this.syncJobFactory = SyncJobFactory.create(context, authRepository, tokenApi, dataCleanupJobFactory);
      this.accountJobFactory = AccountJobFactory.create(authRepository, accountManager, preferenceStore, userAccountApi);
      this.jobCreator = DoubleCheck.provider(JobCreatorFactory.create(syncJobFactory, accountJobFactory));
    }

    @Override
    public void inject(VtJobService vtJobService) {
      injectVtJobService(vtJobService);
    }

    private VtJobService injectVtJobService(VtJobService vtJobService) {
      // Each VtJobService injected through one component receives the same JobCreator.
      VtJobService_MembersInjector.injectJobCreator(vtJobService, jobCreator.get());
      return vtJobService;
    }
  }

  private final class VtJobServiceComponentBuilder implements VtJobServiceComponent.Builder {
    @Override
    public VtJobServiceComponent build() {
      return new VtJobServiceComponentImpl(this);
    }
  }

  /**
   * Has its own userSession, HandlerThread and handler, separate from those in
   * VtServiceComponentImpl, even though both sessions come from the same AppConfig.
   */
  private final class VbusServiceComponentImpl implements VbusServiceComponent {
    private Provider<IUserSession> userSession;

    private Provider<HandlerThread> handlerThread;

    private VbusHandlerFactory handler;

    private Provider<VbusConnection> vbusConnection;

    private Provider<VbusManager> vbusManager;

    private Provider<VbusPublisher> vbusPublisher;

    private Provider<VbusServiceHelper> vbusServiceHelper;

    private VbusServiceComponentImpl(VbusServiceComponentBuilder builder) {
      initialize(builder);
    }

    private void initialize(VbusServiceComponentBuilder builder) {
      // The session is derived from the root AppConfig once per VbusServiceComponent.
      this.userSession = DoubleCheck.provider(VbusUserSessionFactory.create(appConfig));
      this.handlerThread = DoubleCheck.provider(VbusHandlerThreadFactory.create());
      this.handler = VbusHandlerFactory.create(handlerThread);
      // The connection and manager share this component's userSession, so a session change applies
      // to both.
      this.vbusConnection = DoubleCheck.provider(VbusConnectionFactory.create(context, preferenceStore, userSession));
      this.vbusManager = DoubleCheck.provider(VbusManagerFactory.create(userSession, vbusDataDbHelper, eventDbHelper, preferenceStore, vbusConnection));
      // VbusPublisher uses only root-level bindings. It is still scoped to this component, so each
      // VbusServiceComponent builds its own publisher.
      this.vbusPublisher = DoubleCheck.provider(VbusPublisherFactory.create(databaseHelper, vbusDataDbHelper, preferenceStore, eventDbHelper, integrationPointsPublisher, syncAdapterHelper, eldDeviceDbHelper));
      this.vbusServiceHelper = DoubleCheck.provider(VbusServiceHelperFactory.create(context, preferenceStore, handler, sharedPreferences, userSession, vbusManager, vbusPublisher));
    }

    @Override
    public void inject(VbusService vbusService) {
      injectVbusService(vbusService);
    }

    private VbusService injectVbusService(VbusService vbusService) {
      // This is the same userSession instance used by vbusConnection, vbusManager and
      // vbusServiceHelper in this component.
      VbusService_MembersInjector.injectUserSession(vbusService, userSession.get());
      VbusService_MembersInjector.injectAssetUtil(vbusService, assetUtil.get());
      VbusService_MembersInjector.injectHandlerThread(vbusService, handlerThread.get());
      VbusService_MembersInjector.injectDebugPreferences(vbusService, preferenceStore.get());
      VbusService_MembersInjector.injectLocationHelper(vbusService, locationHelper.get());
      VbusService_MembersInjector.injectVbusServiceHelper(vbusService, vbusServiceHelper.get());
      return vbusService;
    }
  }

  private final class VbusServiceComponentBuilder implements VbusServiceComponent.Builder {
    @Override
    public VbusServiceComponent build() {
      return new VbusServiceComponentImpl(this);
    }
  }

  private final class EquipmentManageComponentImpl implements EquipmentManageComponent {
    private Provider<EquipmentFragment> equipmentFragment;

    private Provider<EquipmentView> equipmentView;

    private Provider<EquipmentPresenter> equipmentPresenter;

    private EquipmentManageComponentImpl(EquipmentManageComponentBuilder builder) {
      initialize(builder);
    }

    private void initialize(EquipmentManageComponentBuilder builder) {
      this.equipmentFragment = InstanceFactory.create(builder.equipmentFragment);
      // The fragment is bound as the EquipmentView through a raw cast.
      this.equipmentView = DoubleCheck.provider((Provider) equipmentFragment);
      this.equipmentPresenter = DoubleCheck.provider(EquipmentPresenterFactory.create(equipmentView, appConfig, contentResolver, assetUtil, schedulerProvider, syncAdapterHelper));
    }

    @Override
    public void inject(EquipmentFragment fragment) {
      injectEquipmentFragment(fragment);
    }

    private EquipmentFragment injectEquipmentFragment(EquipmentFragment fragment) {
      EquipmentFragment_MembersInjector.injectPresenter(fragment, equipmentPresenter.get());
      return fragment;
    }
  }

  private final class EquipmentManageComponentBuilder implements EquipmentManageComponent.Builder {
    private EquipmentFragment equipmentFragment;

    @Override
    public EquipmentManageComponent build() {
      // build() throws IllegalStateException unless setEquipmentManage was called first.
      if (equipmentFragment == null) {
        throw new IllegalStateException(EquipmentFragment.class.getCanonicalName()
            + " must be set");
      }
      return new EquipmentManageComponentImpl(this);
    }

    @Override
    public EquipmentManageComponentBuilder setEquipmentManage(EquipmentFragment equipmentManage) {
      this.equipmentFragment = Preconditions.checkNotNull(equipmentManage);
      return this;
    }
  }

  private final class DvirFileComponentImpl implements DvirFileComponent {
    private Provider<DvirHistoryFragment> dvirHistoryFragment;

    private Provider<DvirHistoryView> dvirHistoryView;

    private Provider<DvirHistoryPresenter> dvirHistoryPresenter;

    private DvirFileComponentImpl(DvirFileComponentBuilder builder) {
      initialize(builder);
    }

    private void initialize(DvirFileComponentBuilder builder) {
      this.dvirHistoryFragment = InstanceFactory.create(builder.dvirHistoryFragment);
      // The fragment is bound as the DvirHistoryView through a raw cast.
      this.dvirHistoryView = DoubleCheck.provider((Provider) dvirHistoryFragment);
      this.dvirHistoryPresenter = DoubleCheck.provider(DvirHistoryPresenterFactory.create(context, dvirHistoryView, dvirHistoryApi, assetUtil, scheduleUtil, schedulerProvider, locationHelper));
    }

    @Override
    public void inject(DvirHistoryFragment fragment) {
      injectDvirHistoryFragment(fragment);
    }

    private DvirHistoryFragment injectDvirHistoryFragment(DvirHistoryFragment fragment) {
      DvirHistoryFragment_MembersInjector.injectPresenter(fragment, dvirHistoryPresenter.get());
      return fragment;
    }
  }

  private final class DvirFileComponentBuilder implements DvirFileComponent.Builder {
    private DvirHistoryFragment dvirHistoryFragment;

    @Override
    public DvirFileComponent build() {
      // build() throws IllegalStateException unless setDvirFile was called first.
      if (dvirHistoryFragment == null) {
        throw new IllegalStateException(DvirHistoryFragment.class.getCanonicalName()
            + " must be set");
      }
      return new DvirFileComponentImpl(this);
    }

    @Override
    public DvirFileComponentBuilder setDvirFile(DvirHistoryFragment dvirFile) {
      this.dvirHistoryFragment = Preconditions.checkNotNull(dvirFile);
      return this;
    }
  }

  /**
   * Holds no instance from its builder. It shares only the root bindings and its own
   * ServerAuthenticator and AccountCreator.
   */
  private final class LoginComponentImpl implements LoginComponent {
    private Provider<ServerAuthenticator> serverAuthenticator;

    private Provider<AccountCreator> accountCreator;

    private LoginComponentImpl(LoginComponentBuilder builder) {
      initialize(builder);
    }

    private void initialize(LoginComponentBuilder builder) {
      this.serverAuthenticator = DoubleCheck.provider(ServerAuthenticatorFactory.create(context, serviceApi));
      this.accountCreator = DoubleCheck.provider(AccountCreatorFactory.create(context, authRepository, serverAuthenticator, locationApi, loginApi, accountApi, tokenApi, appConfig,
          syncAdapterHelper, preferenceStore));
    }

    @Override
    public void inject(LoginTaskActivityDialog dialog) {
      injectLoginTaskActivityDialog(dialog);
    }

    /**
     * Uses the same serverAuthenticator instance that backs accountCreator in this component.
     */
    @Override
    public void injectAuthenticator(AccountAuthenticator authenticator) {
      injectAuthenticator2(authenticator);
    }

    private LoginTaskActivityDialog injectLoginTaskActivityDialog(LoginTaskActivityDialog dialog) {
      LoginTaskActivityDialog_MembersInjector.injectAccountCreator(dialog, accountCreator.get());
      LoginTaskActivityDialog_MembersInjector.injectAuthenticationManager(dialog, authRepository.get());
      LoginTaskActivityDialog_MembersInjector.injectAccountUtil(dialog, accountUtil.get());
      LoginTaskActivityDialog_MembersInjector.injectFeatureUtil(dialog, featureUtil.get());
      LoginTaskActivityDialog_MembersInjector.injectDebugPreferences(dialog, preferenceStore.get());
      LoginTaskActivityDialog_MembersInjector.injectScheduleUtil(dialog, scheduleUtil.get());
      LoginTaskActivityDialog_MembersInjector.injectSettingsCache(dialog, settingsCache.get());
      LoginTaskActivityDialog_MembersInjector.injectLocationHelper(dialog, locationHelper.get());
      LoginTaskActivityDialog_MembersInjector.injectUserDbHelper(dialog, userDbHelper.get());
      return dialog;
    }

    private AccountAuthenticator injectAuthenticator2(AccountAuthenticator authenticator) {
      AccountAuthenticator_MembersInjector.injectAuthenticationManager(authenticator, authRepository.get());
      AccountAuthenticator_MembersInjector.injectAccountManager(authenticator, accountManager.get());
      AccountAuthenticator_MembersInjector.injectServerAuthenticator(authenticator, serverAuthenticator.get());
      return authenticator;
    }
  }

  private final class LoginComponentBuilder implements LoginComponent.Builder {
    @Override
    public LoginComponent build() {
      return new LoginComponentImpl(this);
    }
  }

  /**
   * The only way to create the root component. build() throws IllegalStateException when
   * setApplication was not called, and setApplication throws NullPointerException on null.
   */
  private static final class Builder implements AppComponent.Builder {
    private VtApplication application;

    @Override
    public AppComponent build() {
      if (application == null) {
        throw new IllegalStateException(VtApplication.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    @Override
    public Builder setApplication(VtApplication application) {
      // A second call replaces the application set earlier. Only the value present at build() is
      // used.
      this.application = Preconditions.checkNotNull(application);
      return this;
    }
  }
}
