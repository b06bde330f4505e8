/*
 * Builds the app's HTTP and JSON stack and the endpoint clients that use it. Three interceptors
 * are created separately and reach provideOkHttpClient as a map keyed by their classes, which then
 * adds them in a fixed order. OkHttpHelper wraps that client together with the user's server name
 * and a query path. The Gson instance has Joda time adapters and adapter factories that read local
 * tables. Each request or API object is then built from an endpoint path string resource, the
 * shared OkHttpHelper and Gson, plus any tables or sync helpers it needs. One ApiResponseParser
 * type is handed to both the session cookie interceptor and OkHttpHelper.
 */
package com.solnonia.vtlib.di.providers;

import android.accounts.AccountManager;
import android.content.Context;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.R;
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
import com.solnonia.vtlib.mapping.ApiResponseParser;
import com.solnonia.vtlib.mapping.AssetStatusMapper;
import com.solnonia.vtlib.mapping.EldMalfunctionConverter;
import com.solnonia.vtlib.mapping.DriverHistoryMapper;
import com.solnonia.vtlib.mapping.DriverDailyMapper;
import com.solnonia.vtlib.mapping.UserConverter;
import com.solnonia.vtlib.mapping.DriverDailyDocumentMapper;
import com.solnonia.vtlib.mapping.VbusDataConverter;
import com.solnonia.vtlib.mapping.DvirConverter;
import com.solnonia.vtlib.mapping.DvirPointMapper;
import com.solnonia.vtlib.mapping.DvirFormMapper;
import com.solnonia.vtlib.mapping.AssetMapper;
import com.solnonia.vtlib.mapping.DvirAreaMapper;
import com.solnonia.vtlib.mapping.MediaFileManager;
import com.solnonia.vtlib.mapping.UserPreferenceConverter;
import com.solnonia.vtlib.mapping.JobSiteConverter;
import com.solnonia.vtlib.mapping.WorkOrderConverter;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.serialization.adapter.DateTimeAdapter;
import com.solnonia.vtlib.serialization.adapter.DateTimeZoneAdapter;
import com.solnonia.vtlib.serialization.adapter.DriverCalcAdapter;
import com.solnonia.vtlib.serialization.adapter.DurationAdapter;
import com.solnonia.vtlib.serialization.adapter.ExternalValueAdapter;
import com.solnonia.vtlib.serialization.adapter.LocalDateAdapter;
import com.solnonia.vtlib.serialization.adapter.LocalTimeAdapter;
import com.solnonia.vtlib.serialization.adapter.UserPermissionAdapter;
import com.solnonia.vtlib.model.IDriverCalc;
import com.solnonia.vtlib.network.CookieStoreInterceptor;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.network.RequestMetricsInterceptor;
import com.solnonia.vtlib.network.SessionCookieInterceptor;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.contract.AlternateMediaAdapter;
import com.solnonia.vtlib.provider.contract.DvirAreaProvider;
import com.solnonia.vtlib.provider.contract.DvirDefectProvider;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.provider.contract.DvirPointProvider;
import com.solnonia.vtlib.provider.contract.DvirPointMediaAdapter;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderAuxProvider;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher;
import com.solnonia.vtlib.sync.AssetSync;
import com.solnonia.vtlib.sync.DriverHistorySync;
import com.solnonia.vtlib.sync.DvirFormTemplateSync;
import com.solnonia.vtlib.sync.JobSiteSyncAdapter;
import com.solnonia.vtlib.util.DvirManager;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.vividsolutions.jts.geom.Geometry;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public abstract class ApiModule {

	/**
	 * Returns a new parser on every call; sharing one instance between the interceptor and
	 * OkHttpHelper depends on how the injection graph scopes it.
	 */
	static ApiResponseParser provideApiResponseParser() {
		return new ApiResponseParser();
	}

	static okhttp3.Interceptor provideSessionCookieInterceptor(
			Context applicationContext,
			AccountHelper accountHelper,
			ApiResponseParser apiResponseParser
	) {
		// The account type comes from a string resource, so it has to match the account type
		// AccountHelper works with for the interceptor to find the session.
		return new SessionCookieInterceptor(
				applicationContext.getString(R.string.account_type),
				accountHelper,
				apiResponseParser
		);
	}

	/**
	 * Gets both the metrics DAO it writes to and the app preferences, so the interceptor's
	 * behaviour can depend on stored settings.
	 */
	static okhttp3.Interceptor provideRequestMetricsInterceptor(RequestDataMetricDao metricDao, AppPreferences preferencesStore) {
		return new RequestMetricsInterceptor(metricDao, preferencesStore);
	}

	static okhttp3.Interceptor provideCookieStoreInterceptor(AccountHelper accountHelper) {
		return new CookieStoreInterceptor(accountHelper);
	}

	/**
	 * The map must hold an entry under each of the three interceptor classes below, since each is
	 * looked up by class; a missing key makes Map.get return null. OkHttp runs application
	 * interceptors in the order they were added. The metrics interceptor therefore sees each
	 * request first and its response last, around the cookie store and session cookie
	 * interceptors.
	 */
	static okhttp3.OkHttpClient provideOkHttpClient(Map<Class<?>, okhttp3.Interceptor> clientInterceptors) {

		// Both specs are allowed, so the client accepts plain http URLs as well as https over
		// modern TLS; which one is used follows the server name's scheme.
		List<okhttp3.ConnectionSpec> connectionSpecs = Arrays.asList(
				okhttp3.ConnectionSpec.CLEARTEXT,
				okhttp3.ConnectionSpec.MODERN_TLS
		);

		//create client with custom variables.
		return new okhttp3.OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(40, TimeUnit.SECONDS)
				.writeTimeout(40, TimeUnit.SECONDS)
				.connectionSpecs(connectionSpecs)
				.addInterceptor(clientInterceptors.get(RequestMetricsInterceptor.class))
				.addInterceptor(clientInterceptors.get(CookieStoreInterceptor.class))
				.addInterceptor(clientInterceptors.get(SessionCookieInterceptor.class))
				.build();
	}

	static OkHttpHelper provideOkHttpHelper(
			Context applicationContext,
			okhttp3.OkHttpClient okClient,
			UserPreferenceStore apiUserPreferenceStore,
			AppPreferences appPrefs,
			AccountManager accountManager,
			ApiResponseParser apiResponseParser
	) {
		// The base server name comes from the user preference store, read with the application
		// context at build time, so a later change to the server needs a new helper. The query
		// path comes from a string resource.
		return new OkHttpHelper(
				apiUserPreferenceStore.getServerName(applicationContext),
				applicationContext.getString(R.string.api_query),
				okClient,
				appPrefs,
				accountManager,
				apiResponseParser
		);
	}

	/**
	 * The Joda date and time types, IDriverCalc and UserPermission each get their own serializer.
	 * Each adapter factory receives the database helpers it reads from. The WorkOrderAuxProvider
	 * parameter, named workOrderAuxProvider, goes only to WorkOrderConverter.
	 */
	static Gson provideGson(
			Context context,
			AssetProvider assetAdapter,
			DriverDailyAdapter driverDailyAdapter,
			DvirPointProvider dvirPointAdapter,
			DriverHistoryTable driverHistoryAdapter,
			DvirAreaProvider dvirAreaAdapter,
			DvirFormProvider dvirFormAdapter,
			DvirDefectProvider dvirDefectAdapter,
			DvirPointMediaAdapter dvirPointMediaAdapter,
			AlternateMediaAdapter alternateMediaAdapter,
			DvirManager dvirManager,
			JobSiteTable jobSiteTable,
			WorkOrderProvider workOrderProvider,
			WorkOrderAuxProvider workOrderAuxProvider,
			MediaFileManager imageMapper
	) {
		// registerTypeAdapter matches the exact declared type only. A field declared as a subclass
		// of Geometry, for example, would not use ExternalValueAdapter, whereas the factories
		// below decide for themselves which types they handle.
		return new GsonBuilder()
				.registerTypeAdapter(DateTime.class, new DateTimeAdapter())
				.registerTypeAdapter(DateTimeZone.class, new DateTimeZoneAdapter())
				.registerTypeAdapter(Duration.class, new DurationAdapter())
				.registerTypeAdapter(LocalDate.class, new LocalDateAdapter())
				.registerTypeAdapter(LocalTime.class, new LocalTimeAdapter())
				.registerTypeAdapter(Geometry.class, new ExternalValueAdapter())
				.registerTypeAdapter(IDriverCalc.class, new DriverCalcAdapter(driverHistoryAdapter))
				.registerTypeAdapter(UserPermission.class, new UserPermissionAdapter())
				.registerTypeAdapterFactory(new AssetMapper(dvirFormAdapter))
				.registerTypeAdapterFactory(new AssetStatusMapper(assetAdapter))
				.registerTypeAdapterFactory(new DriverDailyMapper())
				.registerTypeAdapterFactory(new DriverDailyDocumentMapper(driverDailyAdapter, dvirPointAdapter, assetAdapter, imageMapper))
				.registerTypeAdapterFactory(new DriverHistoryMapper(assetAdapter))
				.registerTypeAdapterFactory(new EldMalfunctionConverter(assetAdapter))
				.registerTypeAdapterFactory(new DvirConverter(dvirManager, dvirFormAdapter, alternateMediaAdapter, imageMapper))
				.registerTypeAdapterFactory(new DvirFormMapper(assetAdapter, dvirDefectAdapter, imageMapper))
				.registerTypeAdapterFactory(new DvirAreaMapper(dvirFormAdapter))
				.registerTypeAdapterFactory(new DvirPointMapper(dvirAreaAdapter, dvirPointMediaAdapter, imageMapper))
				.registerTypeAdapterFactory(new JobSiteConverter())
				.registerTypeAdapterFactory(new UserConverter())
				.registerTypeAdapterFactory(new UserPreferenceConverter(context, assetAdapter))
				.registerTypeAdapterFactory(new VbusDataConverter(assetAdapter, driverHistoryAdapter))
				.registerTypeAdapterFactory(new WorkOrderConverter(jobSiteTable, workOrderProvider, workOrderAuxProvider, imageMapper))
				// skips fields whose expose annotation turns serialization off
				.addSerializationExclusionStrategy(new ExclusionStrategy() {
					// Unlike excludeFieldsWithoutExposeAnnotation, fields with no @Expose are
					// still written; only an explicit @Expose(serialize = false) drops a field
					// from output.
					@Override
					public boolean shouldSkipField(FieldAttributes f) {
						Expose annotation = f.getAnnotation(Expose.class);
						// For a field marked @Expose(serialize = false, deserialize = true), this
						// returns true, so the field is left out of JSON output but still read
						// from input by the check below.
						return annotation != null && !annotation.serialize();
					}

					@Override
					public boolean shouldSkipClass(Class<?> clazz) {
						// Never skips whole classes; exclusion here is per field only.
						return false;
					}
				})
				// skips fields whose expose annotation turns deserialization off
				.addDeserializationExclusionStrategy(new ExclusionStrategy() {
					@Override
					public boolean shouldSkipField(FieldAttributes f) {
						Expose annotation = f.getAnnotation(Expose.class);
						// Same rule as the check above, but it reads deserialize() of the annotation instead
						// of serialize().
						return annotation != null && !annotation.deserialize();
					}

					@Override
					public boolean shouldSkipClass(Class<?> clazz) {
						return false;
					}
				})
				.create();
	}

	/**
	 * The endpoint path is a string resource, and it is resolved against the helper's server name
	 * when requests are made.
	 */
	static AccountDetailsRequest provideAccountDetailsRequest(Context context, OkHttpHelper okClient, Gson gson) {
		return new AccountDetailsRequest(
				context.getString(R.string.api_account_details),
				okClient,
				gson
		);
	}

	static AccountPropertyRequest provideAccountPropertyRequest(Context context, OkHttpHelper okClient, Gson gson) {
		return new AccountPropertyRequest(
				context.getString(R.string.api_account_properties),
				okClient,
				gson
		);
	}

	/**
	 * Besides the usual arguments, AssetRequest gets the DVIR form table and the form template
	 * sync, and takes them in the same order as this method's parameters.
	 */
	static AssetRequest provideAssetRequest(Context context, OkHttpHelper okClient, Gson gson,
	                                    DvirFormProvider dvirFormProvider, DvirFormTemplateSync dvirFormTemplateSyncAdapter) {
		return new AssetRequest(
				context.getString(R.string.api_assets),
				okClient,
				gson,
				dvirFormProvider,
				dvirFormTemplateSyncAdapter
		);
	}

	static AssetStatusRequest provideAssetStatusRequest(Context context, OkHttpHelper okClient, Gson gson) {
		return new AssetStatusRequest(
				context.getString(R.string.api_asset_status),
				okClient,
				gson
		);
	}

	/**
	 * Besides the usual path, HTTP helper and gson, DriverCalcApi also holds the SessionManager,
	 * the driver history helper and a DriverHistorySync.
	 */
	static DriverCalcApi provideDriverCalcApi(
			Context context, OkHttpHelper okClient, Gson gson,
			SessionManager sessionManager, DriverHistoryTable driverHistoryTableAdapter,
			DriverHistorySync syncAdapter
	) {
		return new DriverCalcApi(
				context.getString(R.string.api_driver_calc),
				okClient,
				gson,
				sessionManager,
				driverHistoryTableAdapter,
				syncAdapter
		);
	}

	static DriverDailyApi provideDriverDailyApi(Context context, OkHttpHelper okClient, Gson gson) {
		// Unlike most request classes here, DriverDailyApi also receives the context as its first
		// constructor argument.
		return new DriverDailyApi(context,
				context.getString(R.string.api_driver_daily),
				okClient,
				gson
		);
	}

	static DriverDailyDocumentApi provideDriverDailyDocumentApi(Context context, OkHttpHelper okClient, Gson gson,
	                                            DvirPointProvider dvirPointAdapter,
	                                            MediaFileManager imageMapper) {
		return new DriverDailyDocumentApi(
				context.getString(R.string.api_driver_daily_documents),
				okClient,
				gson,
				dvirPointAdapter,
				imageMapper
		);
	}

	static DriverHistoryApi provideDriverHistoryApi(Context context, OkHttpHelper okClient, Gson gson) {
		return new DriverHistoryApi(
				context.getString(R.string.api_driver_history),
				okClient,
				gson
		);
	}

	static DriverStatusApi provideDriverStatusApi(Context context, OkHttpHelper okClient, Gson gson) {
		return new DriverStatusApi(
				context.getString(R.string.api_driver_status),
				okClient,
				gson
		);
	}

	static DvirApi provideDvirApi(Context context, OkHttpHelper okClient, Gson gson,
	                                         AlternateMediaAdapter alternateMediaAdapter,
	                                         MediaFileManager imageMapper) {
		// DvirApi also takes the context first, and receives the AlternateMediaAdapter where
		// DvirFormApi gets a DvirPointMediaAdapter.
		return new DvirApi(
				context,
				context.getString(R.string.api_dvir),
				okClient,
				gson,
				alternateMediaAdapter,
				imageMapper
		);
	}

	/**
	 * The parameter named alternateMediaAdapter is a DvirPointMediaAdapter, and that helper is
	 * what DvirFormApi receives. provideDvirApi takes the AlternateMediaAdapter instead.
	 */
	static DvirFormApi provideDvirFormApi(
			Context context,
			OkHttpHelper okClient,
			Gson gson,
			DvirFormProvider dvirFormAdapter,
			DvirPointMediaAdapter alternateMediaAdapter,
			MediaFileManager imageMapper
	) {
		return new DvirFormApi(
				context.getString(R.string.api_dvir_form),
				okClient,
				gson,
				dvirFormAdapter,
				alternateMediaAdapter,
				imageMapper
		);
	}

	static DvirFormHistoryApi provideDvirFormHistoryApi(Context context, OkHttpHelper okClient, Gson gson) {
		// Uses the same api_dvir_form resource as provideDvirFormApi, so both objects start from
		// one endpoint path.
		return new DvirFormHistoryApi(
				context.getString(R.string.api_dvir_form),
				okClient,
				gson
		);
	}

	/**
	 * Like UserPreferenceApi, this request takes the asset table and an AssetSync in
	 * addition to the usual arguments.
	 */
	static EldMalfunctionApi provideEldMalfunctionApi(Context context, OkHttpHelper httpClient, Gson gson, AssetProvider assetTable, AssetSync assetRequestSyncAdapter) {
		return new EldMalfunctionApi(
				context.getString(R.string.api_eld_malfunction),
				httpClient,
				gson,
				assetTable,
				assetRequestSyncAdapter
		);
	}

	static FmcsaService provideFmcsaService(Context context, OkHttpHelper httpClient, Gson gson) {
		// Unlike the other clients, FmcsaService gets no path resource here, and its argument
		// order is context, gson, then helper.
		return new FmcsaService(
				context, 
				gson, 
				httpClient
		);
	}

	static JobSiteApi provideJobSiteApi(Context context, OkHttpHelper okClient, Gson gson) {
		return new JobSiteApi(
				context.getString(R.string.api_jobsites),
				okClient,
				gson
		);
	}

	static MessagingTokenApi provideMessagingTokenApi(Context context, OkHttpHelper okHttpClient, Gson gson) {
		return new MessagingTokenApi(
				context.getString(R.string.api_google_cloud_messaging_registration),
				okHttpClient,
				gson
		);
	}

	static CurrentUserApi provideCurrentUserApi(Context context, OkHttpHelper okClient, Gson gson) {
		return new CurrentUserApi(
				context.getString(R.string.api_my_user),
				okClient,
				gson
		);
	}

	static UserAccountApi provideUserAccountApi(
			Context applicationContext,
			AccountHelper accountHelper, OkHttpHelper okClient, Gson gson) {

		// Takes two paths, one for users and one for user permissions, plus AccountHelper for
		// account data.
		return new UserAccountApi(
				applicationContext.getString(R.string.api_users),
				applicationContext.getString(R.string.api_users_permissions),
				accountHelper,
				okClient,
				gson
		);
	}

	static UserPreferenceApi provideUserPreferenceApi(Context context, OkHttpHelper okClient, Gson gson,
	                                       AssetProvider assetTable,
	                                       AssetSync assetRequestSyncAdapter) {
		return new UserPreferenceApi(
				context,
				context.getString(R.string.api_user_preference),
				okClient,
				gson,
				assetTable,
				assetRequestSyncAdapter
		);
	}

	static VbusDataRequest provideVbusDataRequest(Context context, OkHttpHelper okClient, Gson gson) {
		return new VbusDataRequest(
				context.getString(R.string.api_vbus),
				okClient,
				gson
		);
	}

	static WorkOrderRequest provideWorkOrderRequest(Context context, OkHttpHelper okClient, Gson gson,
	                                       JobSiteSyncAdapter jobSiteSyncAdapter,
	                                       JobSiteTable jobSiteTable,
	                                       WorkOrderAuxProvider coWorkerTable,
	                                       MediaFileManager imageMapper) {
		// The constructor's order differs from this method's parameters: the job site table comes
		// before the job site sync adapter, and the parameter named coWorkerTable is the
		// WorkOrderAuxProvider.
		return new WorkOrderRequest(
				context.getString(R.string.api_workorders),
				okClient,
				gson,
				jobSiteTable,
				jobSiteSyncAdapter,
				coWorkerTable,
				imageMapper
		);
	}

	static DriverStatusPublisher provideDriverStatusPublisher(
			Context context,
			DriverStatusApi driverStatusApi,
			AppPreferences appPrefs,
			AssetProvider assetTable,
			IntegrationPointsPublisher integrationPointsPublisher
	) {
		// Builds the publisher from a DriverStatusApi, the app preferences, the asset table and an
		// IntegrationPointsPublisher, keeping the context as the first argument.
		return new DriverStatusPublisher(
				context, 
				driverStatusApi,
				appPrefs,
				assetTable,
				integrationPointsPublisher
		);
	}
}
