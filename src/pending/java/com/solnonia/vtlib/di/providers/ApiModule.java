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
import com.solnonia.vtlib.api.adapter.AssetAdapterFactory;
import com.solnonia.vtlib.api.adapter.AssetLookupAdapterFactory;
import com.solnonia.vtlib.api.adapter.AssetRefAdapterFactory;
import com.solnonia.vtlib.api.adapter.BaseModelAdapterFactory;
import com.solnonia.vtlib.api.adapter.DefaultModelAdapterFactory;
import com.solnonia.vtlib.api.adapter.DriverDailyAdapterFactory;
import com.solnonia.vtlib.api.adapter.DriverHistoryAdapterFactory;
import com.solnonia.vtlib.api.adapter.DvirAdapterFactory;
import com.solnonia.vtlib.api.adapter.DvirAreaAdapterFactory;
import com.solnonia.vtlib.api.adapter.DvirDefectAdapterFactory;
import com.solnonia.vtlib.api.adapter.DvirFormAdapterFactory;
import com.solnonia.vtlib.api.adapter.DvirFormRefAdapterFactory;
import com.solnonia.vtlib.api.adapter.ImageMapper;
import com.solnonia.vtlib.api.adapter.LocalizedAssetAdapterFactory;
import com.solnonia.vtlib.api.adapter.SimpleModelAdapterFactory;
import com.solnonia.vtlib.api.adapter.WorkOrderAdapterFactory;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.json.serializer.DateTimeSerializer;
import com.solnonia.vtlib.json.serializer.DateTimeZoneSerializer;
import com.solnonia.vtlib.json.serializer.DriverCalcSerializer;
import com.solnonia.vtlib.json.serializer.DurationSerializer;
import com.solnonia.vtlib.json.serializer.ExternalTypeSerializer;
import com.solnonia.vtlib.json.serializer.LocalDateSerializer;
import com.solnonia.vtlib.json.serializer.LocalTimeSerializer;
import com.solnonia.vtlib.json.serializer.UserPermissionSerializer;
import com.solnonia.vtlib.model.IDriverCalc;
import com.solnonia.vtlib.network.CookieStoreInterceptor;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.network.RequestMetricsInterceptor;
import com.solnonia.vtlib.network.SessionCookieInterceptor;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.dvir.AlternateMediaDbHelper;
import com.solnonia.vtlib.provider.dvir.DvirAreaDbHelper;
import com.solnonia.vtlib.provider.dvir.DvirDefectDbHelper;
import com.solnonia.vtlib.provider.dvir.DvirFormDbHelper;
import com.solnonia.vtlib.provider.dvir.DvirPointDbHelper;
import com.solnonia.vtlib.provider.dvir.DvirPointMediaDbHelper;
import com.solnonia.vtlib.provider.table.AssetDbHelper;
import com.solnonia.vtlib.provider.table.CoWorkerDbHelper;
import com.solnonia.vtlib.provider.table.DriverDailyDbHelper;
import com.solnonia.vtlib.provider.table.DriverHistoryDbHelper;
import com.solnonia.vtlib.provider.table.JobSiteDbHelper;
import com.solnonia.vtlib.provider.table.MetricDbHelper;
import com.solnonia.vtlib.provider.table.WorkOrderDbHelper;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher;
import com.solnonia.vtlib.sync.AssetSyncAdapter;
import com.solnonia.vtlib.sync.DriverCalcSyncAdapter;
import com.solnonia.vtlib.sync.DvirFormTemplateSyncAdapter;
import com.solnonia.vtlib.sync.JobSiteSyncAdapter;
import com.solnonia.vtlib.util.DvirManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Static provider methods for the HTTP client, the JSON converter and the API request objects.
 * Most request objects get a path read here through Context.getString, which throws
 * Resources.NotFoundException if the resource id is missing.
 */
public abstract class ApiModule {

	/**
	 * Returns a new parser on every call. SessionCookieInterceptor and OkHttpHelper each keep the
	 * instance they are given.
	 */
	static ApiResponseParser provideApiResponseParser() {
		return new ApiResponseParser();
	}

	/**
	 * The account type string is read from resources once, when the interceptor is built.
	 */
	static okhttp3.v provideSessionCookieInterceptor(
			Context applicationContext,
			AccountHelper accountHelper,
			ApiResponseParser apiResponseParser
	) {
		return new SessionCookieInterceptor(
				applicationContext.getString(R.string.account_type),
				accountHelper,
				apiResponseParser
		);
	}

	static okhttp3.v provideRequestMetricsInterceptor(MetricDbHelper metricDao, AppPreferences preferencesStore) {
		return new RequestMetricsInterceptor(metricDao, preferencesStore);
	}

	static okhttp3.v provideCookieStoreInterceptor(AccountHelper accountHelper) {
		return new CookieStoreInterceptor(accountHelper);
	}

	/**
	 * The map is keyed by the concrete interceptor classes. An absent key makes Map.get return
	 * null, and that null is passed to the builder unchanged. The lookups run in a fixed order:
	 * metrics first, then cookie store, then session cookie. The three durations set are 30, 40
	 * and 40 seconds.
	 */
	static okhttp3.y provideOkHttpClient(Map<Class<?>, okhttp3.v> clientInterceptors) {

		// Arrays.asList returns a fixed-size list, so no further spec can be appended to it later.
		List<okhttp3.l> connectionSpecs = Arrays.asList(
				okhttp3.l.c,
				okhttp3.l.a
		);

		//create client with custom variables.
		return new okhttp3.y.a_2()
				.a(30, TimeUnit.SECONDS)
				.b(40, TimeUnit.SECONDS)
				.c(40, TimeUnit.SECONDS)
				.b(connectionSpecs)
				.a(clientInterceptors.get(RequestMetricsInterceptor.class))
				.a(clientInterceptors.get(CookieStoreInterceptor.class))
				.a(clientInterceptors.get(SessionCookieInterceptor.class))
				.a();
	}

	/**
	 * The server URL is read once and passed as a string, so a later change to the stored URL does
	 * not reach this helper; only a new OkHttpHelper picks it up. The first two arguments are both
	 * Strings, so swapping them would still compile.
	 */
	static OkHttpHelper provideOkHttpHelper(
			Context applicationContext,
			okhttp3.y okClient,
			UserPreferenceStore apiUserPreferenceStore,
			AppPreferences appPrefs,
			AccountManager accountManager,
			ApiResponseParser apiResponseParser
	) {
		return new OkHttpHelper(
				apiUserPreferenceStore.getServerUrl(applicationContext),
				applicationContext.getString(R.string.api_query),
				okClient,
				appPrefs,
				accountManager,
				apiResponseParser
		);
	}

	/**
	 * The Joda date and time types, IDriverCalc and UserPermission each get their own serializer.
	 * Each adapter factory receives the database helpers it reads from. The CoWorkerDbHelper
	 * parameter, named workOrderAuxProvider, goes only to WorkOrderAdapterFactory.
	 */
	static com.google.b.f_2 provideGson(
			Context context,
			AssetDbHelper assetAdapter,
			DriverDailyDbHelper driverDailyAdapter,
			DvirPointDbHelper dvirPointAdapter,
			DriverHistoryDbHelper driverHistoryAdapter,
			DvirAreaDbHelper dvirAreaAdapter,
			DvirFormDbHelper dvirFormAdapter,
			DvirDefectDbHelper dvirDefectAdapter,
			DvirPointMediaDbHelper dvirPointMediaAdapter,
			AlternateMediaDbHelper alternateMediaAdapter,
			DvirManager dvirManager,
			JobSiteDbHelper jobSiteTable,
			WorkOrderDbHelper workOrderProvider,
			CoWorkerDbHelper workOrderAuxProvider,
			ImageMapper imageMapper
	) {
		return new com.google.b.g()
				.a(DateTime.class, new DateTimeSerializer())
				.a(DateTimeZone.class, new DateTimeZoneSerializer())
				.a(Duration.class, new DurationSerializer())
				.a(LocalDate.class, new LocalDateSerializer())
				.a(LocalTime.class, new LocalTimeSerializer())
				.a(com.c.a.b.i.class, new ExternalTypeSerializer())
				.a(IDriverCalc.class, new DriverCalcSerializer(driverHistoryAdapter))
				.a(UserPermission.class, new UserPermissionSerializer())
				.a(new DvirFormAdapterFactory(dvirFormAdapter))
				.a(new AssetAdapterFactory(assetAdapter))
				.a(new BaseModelAdapterFactory())
				.a(new DriverDailyAdapterFactory(driverDailyAdapter, dvirPointAdapter, assetAdapter, imageMapper))
				.a(new AssetRefAdapterFactory(assetAdapter))
				.a(new AssetLookupAdapterFactory(assetAdapter))
				.a(new DvirAdapterFactory(dvirManager, dvirFormAdapter, alternateMediaAdapter, imageMapper))
				.a(new DvirDefectAdapterFactory(assetAdapter, dvirDefectAdapter, imageMapper))
				.a(new DvirFormRefAdapterFactory(dvirFormAdapter))
				.a(new DvirAreaAdapterFactory(dvirAreaAdapter, dvirPointMediaAdapter, imageMapper))
				.a(new SimpleModelAdapterFactory())
				.a(new DefaultModelAdapterFactory())
				.a(new LocalizedAssetAdapterFactory(context, assetAdapter))
				.a(new DriverHistoryAdapterFactory(assetAdapter, driverHistoryAdapter))
				.a(new WorkOrderAdapterFactory(jobSiteTable, workOrderProvider, workOrderAuxProvider, imageMapper))
				// skips fields whose expose annotation turns serialization off
				.a(new com.google.b.b_2() {
					@Override
					public boolean a(com.google.b.c_2 f) {
						com.google.b.a.a_2 annotation = f.a(com.google.b.a.a_2.class);
						// Matches only fields that carry the annotation with this flag false.
						// Fields without the annotation are never excluded by this check.
						return annotation != null && !annotation.a();
					}

					@Override
					public boolean a(Class<?> clazz) {
						// Always false, so this strategy never excludes a whole class.
						return false;
					}
				})
				// skips fields whose expose annotation turns deserialization off
				.b(new com.google.b.b_2() {
					@Override
					public boolean a(com.google.b.c_2 f) {
						com.google.b.a.a_2 annotation = f.a(com.google.b.a.a_2.class);
						// Same rule as the check above, but it reads b() of the annotation instead
						// of a().
						return annotation != null && !annotation.b();
					}

					@Override
					public boolean a(Class<?> clazz) {
						return false;
					}
				})
				.a();
	}

	static AccountDetailsRequest provideAccountDetailsRequest(Context context, OkHttpHelper okClient, com.google.b.f_2 gson) {
		return new AccountDetailsRequest(
				context.getString(R.string.api_account_details),
				okClient,
				gson
		);
	}

	static AccountPropertyRequest provideAccountPropertyRequest(Context context, OkHttpHelper okClient, com.google.b.f_2 gson) {
		return new AccountPropertyRequest(
				context.getString(R.string.api_account_properties),
				okClient,
				gson
		);
	}

	static AssetRequest provideAssetRequest(Context context, OkHttpHelper okClient, com.google.b.f_2 gson,
	                                    DvirFormDbHelper dvirFormProvider, DvirFormTemplateSyncAdapter dvirFormTemplateSyncAdapter) {
		return new AssetRequest(
				context.getString(R.string.api_assets),
				okClient,
				gson,
				dvirFormProvider,
				dvirFormTemplateSyncAdapter
		);
	}

	static AssetStatusRequest provideAssetStatusRequest(Context context, OkHttpHelper okClient, com.google.b.f_2 gson) {
		return new AssetStatusRequest(
				context.getString(R.string.api_asset_status),
				okClient,
				gson
		);
	}

	/**
	 * Besides the usual path, HTTP helper and gson, DriverCalcApi also holds the SessionManager,
	 * the driver history helper and a DriverCalcSyncAdapter.
	 */
	static DriverCalcApi provideDriverCalcApi(
			Context context, OkHttpHelper okClient, com.google.b.f_2 gson,
			SessionManager sessionManager, DriverHistoryDbHelper driverHistoryTableAdapter,
			DriverCalcSyncAdapter syncAdapter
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

	static DriverDailyApi provideDriverDailyApi(Context context, OkHttpHelper okClient, com.google.b.f_2 gson) {
		// DriverDailyApi receives the context itself ahead of its path string.
		return new DriverDailyApi(context,
				context.getString(R.string.api_driver_daily),
				okClient,
				gson
		);
	}

	static DriverDailyDocumentApi provideDriverDailyDocumentApi(Context context, OkHttpHelper okClient, com.google.b.f_2 gson,
	                                            DvirPointDbHelper dvirPointAdapter,
	                                            ImageMapper imageMapper) {
		return new DriverDailyDocumentApi(
				context.getString(R.string.api_driver_daily_documents),
				okClient,
				gson,
				dvirPointAdapter,
				imageMapper
		);
	}

	static DriverHistoryApi provideDriverHistoryApi(Context context, OkHttpHelper okClient, com.google.b.f_2 gson) {
		return new DriverHistoryApi(
				context.getString(R.string.api_driver_history),
				okClient,
				gson
		);
	}

	static DriverStatusApi provideDriverStatusApi(Context context, OkHttpHelper okClient, com.google.b.f_2 gson) {
		return new DriverStatusApi(
				context.getString(R.string.api_driver_status),
				okClient,
				gson
		);
	}

	static DvirApi provideDvirApi(Context context, OkHttpHelper okClient, com.google.b.f_2 gson,
	                                         AlternateMediaDbHelper alternateMediaAdapter,
	                                         ImageMapper imageMapper) {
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
	 * The parameter named alternateMediaAdapter is a DvirPointMediaDbHelper, and that helper is
	 * what DvirFormApi receives. provideDvirApi takes the AlternateMediaDbHelper instead.
	 */
	static DvirFormApi provideDvirFormApi(
			Context context,
			OkHttpHelper okClient,
			com.google.b.f_2 gson,
			DvirFormDbHelper dvirFormAdapter,
			DvirPointMediaDbHelper alternateMediaAdapter,
			ImageMapper imageMapper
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

	/**
	 * Uses the same R.string.api_dvir_form resource as provideDvirFormApi, so editing that string
	 * changes the path for both.
	 */
	static DvirFormHistoryApi provideDvirFormHistoryApi(Context context, OkHttpHelper okClient, com.google.b.f_2 gson) {
		return new DvirFormHistoryApi(
				context.getString(R.string.api_dvir_form),
				okClient,
				gson
		);
	}

	/**
	 * Like UserPreferenceApi, this request takes the asset table and an AssetSyncAdapter in
	 * addition to the usual arguments.
	 */
	static EldMalfunctionApi provideEldMalfunctionApi(Context context, OkHttpHelper httpClient, com.google.b.f_2 gson, AssetDbHelper assetTable, AssetSyncAdapter assetRequestSyncAdapter) {
		return new EldMalfunctionApi(
				context.getString(R.string.api_eld_malfunction),
				httpClient,
				gson,
				assetTable,
				assetRequestSyncAdapter
		);
	}

	/**
	 * The argument order differs from the other request objects: the context comes first instead
	 * of a path string, then gson, then the HTTP helper.
	 */
	static FmcsaService provideFmcsaService(Context context, OkHttpHelper httpClient, com.google.b.f_2 gson) {
		return new FmcsaService(
				context, 
				gson, 
				httpClient
		);
	}

	static JobSiteApi provideJobSiteApi(Context context, OkHttpHelper okClient, com.google.b.f_2 gson) {
		return new JobSiteApi(
				context.getString(R.string.api_jobsites),
				okClient,
				gson
		);
	}

	static MessagingTokenApi provideMessagingTokenApi(Context context, OkHttpHelper okHttpClient, com.google.b.f_2 gson) {
		return new MessagingTokenApi(
				context.getString(R.string.api_google_cloud_messaging_registration),
				okHttpClient,
				gson
		);
	}

	static CurrentUserApi provideCurrentUserApi(Context context, OkHttpHelper okClient, com.google.b.f_2 gson) {
		return new CurrentUserApi(
				context.getString(R.string.api_my_user),
				okClient,
				gson
		);
	}

	static UserAccountApi provideUserAccountApi(
			Context applicationContext,
			AccountHelper accountHelper, OkHttpHelper okClient, com.google.b.f_2 gson) {

		// The two path strings sit in adjacent String positions, so swapping the users and
		// permissions resources would still compile.
		return new UserAccountApi(
				applicationContext.getString(R.string.api_users),
				applicationContext.getString(R.string.api_users_permissions),
				accountHelper,
				okClient,
				gson
		);
	}

	static UserPreferenceApi provideUserPreferenceApi(Context context, OkHttpHelper okClient, com.google.b.f_2 gson,
	                                       AssetDbHelper assetTable,
	                                       AssetSyncAdapter assetRequestSyncAdapter) {
		return new UserPreferenceApi(
				context,
				context.getString(R.string.api_user_preference),
				okClient,
				gson,
				assetTable,
				assetRequestSyncAdapter
		);
	}

	static VbusDataRequest provideVbusDataRequest(Context context, OkHttpHelper okClient, com.google.b.f_2 gson) {
		return new VbusDataRequest(
				context.getString(R.string.api_vbus),
				okClient,
				gson
		);
	}

	/**
	 * The parameter list names the sync adapter before the table, but the constructor takes the
	 * table first.
	 */
	static WorkOrderRequest provideWorkOrderRequest(Context context, OkHttpHelper okClient, com.google.b.f_2 gson,
	                                       JobSiteSyncAdapter jobSiteSyncAdapter,
	                                       JobSiteDbHelper jobSiteTable,
	                                       CoWorkerDbHelper coWorkerTable,
	                                       ImageMapper imageMapper) {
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

	/**
	 * Unlike the request objects above, this publisher takes a DriverStatusApi instead of the HTTP
	 * helper and gson.
	 */
	static DriverStatusPublisher provideDriverStatusPublisher(
			Context context,
			DriverStatusApi driverStatusApi,
			AppPreferences appPrefs,
			AssetDbHelper assetTable,
			IntegrationPointsPublisher integrationPointsPublisher
	) {
		return new DriverStatusPublisher(
				context, 
				driverStatusApi,
				appPrefs,
				assetTable,
				integrationPointsPublisher
		);
	}
}
