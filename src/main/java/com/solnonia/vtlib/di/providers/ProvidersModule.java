/*
 * Construction recipes for the library's local data adapters, providers and sync objects, written
 * as static methods that each build a new instance from a Context plus collaborators built
 * elsewhere. The methods form dependency chains: the point media adapter feeds the point adapter,
 * then the area provider, then the three DVIR form providers, and the plain form provider then
 * feeds the DVIR provider and its sync. The work-order auxiliary provider feeds the work-order
 * provider. Every sync method takes an AccountHelper, its API, its local store, the
 * RequestMetricDao and the UserPreferenceStore. Factories such as EventTableFactory call these
 * methods by name, and none of the methods caches its result.
 */
package com.solnonia.vtlib.di.providers;

import android.content.ContentResolver;
import android.content.Context;
import com.solnonia.vtlib.api.AccountPropertyRequest;
import com.solnonia.vtlib.api.AssetRequest;
import com.solnonia.vtlib.api.DriverCalcApi;
import com.solnonia.vtlib.api.DriverDailyApi;
import com.solnonia.vtlib.api.DriverDailyDocumentApi;
import com.solnonia.vtlib.api.DriverHistoryApi;
import com.solnonia.vtlib.api.DvirApi;
import com.solnonia.vtlib.api.DvirFormApi;
import com.solnonia.vtlib.api.EldMalfunctionApi;
import com.solnonia.vtlib.api.JobSiteApi;
import com.solnonia.vtlib.api.UserAccountApi;
import com.solnonia.vtlib.api.UserPreferenceApi;
import com.solnonia.vtlib.api.VbusDataRequest;
import com.solnonia.vtlib.api.WorkOrderRequest;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountHelper;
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
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.UserPermissions;

/**
 * Abstract with only static methods, so it is never instantiated. Package-private methods are
 * reachable only from this package; the public ones are reachable from anywhere.
 */
public abstract class ProvidersModule {
  /**
   * Returns the Context's own ContentResolver rather than building one, so what it resolves
   * follows that Context.
   */
  public static ContentResolver provideContentResolver(Context context) {
    return context.getContentResolver();
  }

  /**
   * Reached through EventTableFactory.provideEventTable; each call builds a separate adapter on
   * the given Context.
   */
  static AccountPropertyAdapter provideEventTable(Context context) {
    return new AccountPropertyAdapter(context);
  }

  /**
   * Its AssetProvider type is the local store parameter of provideVehicleSyncAdapter.
   */
  static AssetProvider provideVehicleTable(Context context) {
    return new AssetProvider(context);
  }

  /**
   * Reached through DeviceTableFactory with the Context that factory resolves.
   */
  static AssetEventTable provideDeviceTable(Context context) {
    return new AssetEventTable(context);
  }

  /**
   * Reached through TripTableFactory; no other method in this module takes an AssetStatusTable.
   */
  static AssetStatusTable provideTripTable(Context context) {
    return new AssetStatusTable(context);
  }

  public static DeviceManagerConnectionTable provideDutyStatusTable(
      Context context) {
    return new DeviceManagerConnectionTable(context);
  }

  /**
   * The only table here that also needs the SyncRequestManager; provideDutySyncAdapter takes the
   * result as its routeTable.
   */
  public static DriverCalcTable provideRouteTable(Context context, SyncRequestManager sync) {
    return new DriverCalcTable(context, sync);
  }

  public static DriverDailyAdapter provideLocationTable(Context context) {
    return new DriverDailyAdapter(context);
  }

  /**
   * Builds the DvirPointProvider that provideDvirTable needs, so it must be resolvable before the
   * DriverDailyDocumentAdapter can be built.
   */
  public static DvirPointProvider provideDvirCache(Context context) {
    return new DvirPointProvider(context);
  }

  /**
   * The logCache argument is the DvirPointProvider from provideDvirCache; the resulting adapter is
   * the local store for provideRouteSyncAdapter.
   */
  public static DriverDailyDocumentAdapter provideDvirTable(Context context, DvirPointProvider logCache) {
    return new DriverDailyDocumentAdapter(context, logCache);
  }

  public static DriverHistoryTable provideReportTable(Context context) {
    return new DriverHistoryTable(context);
  }

  /**
   * The AlternateMediaAdapter built here is the cellCache argument of provideLogCache.
   */
  static AlternateMediaAdapter provideMessageCache(Context context) {
    return new AlternateMediaAdapter(context);
  }

  /**
   * Top of the DVIR chain. It needs the DvirFormProvider from provideEventCache (itself built on
   * the area and defect providers), the media adapter and an AccountHelper.
   * provideMessageSyncAdapter takes the result.
   */
  public static DvirProvider provideLogCache(Context context,
      DvirFormProvider dvirFormCache, AlternateMediaAdapter cellCache,
                                          AccountHelper mSchedulerHelperImpl) {
    return new DvirProvider(context, dvirFormCache, cellCache, mSchedulerHelperImpl);
  }

  /**
   * Wraps the DvirPointAdapter from provideSyncCache; all three DVIR form providers take the
   * result as engineCache.
   */
  public static DvirAreaProvider provideEngineCache(Context context, DvirPointAdapter logFieldAdapter) {
      return new DvirAreaProvider(context, logFieldAdapter);
  }

  /**
   * Needs only a Context; it is passed as tripCache to the three DVIR form providers.
   */
  public static DvirDefectProvider provideTripCache(
      Context context) {
    return new DvirDefectProvider(context);
  }

  /**
   * Leaf of the DVIR chain: provideSyncCache wraps this media adapter into a DvirPointAdapter.
   */
  static DvirPointMediaAdapter provideTimeCache(Context context) {
    return new DvirPointMediaAdapter(context);
  }


  /**
   * Builds the form provider used by provideLogCache. It and the template and deleting variants
   * below take the same area and defect providers in the same order.
   */
  public static DvirFormProvider provideEventCache(Context context,
        DvirAreaProvider engineCache,
        DvirDefectProvider tripCache) {
    return new DvirFormProvider(context, engineCache, tripCache);
  }

  /**
   * Local store for provideLogSyncAdapter's DvirFormRecordSync.
   */
  public static DvirTemplateFormProvider provideStatusCache(Context context,
        DvirAreaProvider engineCache, DvirDefectProvider tripCache) {
    return new DvirTemplateFormProvider(context, engineCache, tripCache);
  }

  /**
   * Local store for provideRecordSyncAdapter's DvirFormTemplateSync.
   */
  static DeletingDvirFormProvider provideRecordCache(Context context,
      DvirAreaProvider engineCache, DvirDefectProvider tripCache) {
    return new DeletingDvirFormProvider(context, engineCache, tripCache);
  }

  /**
   * Middle of the chain: a DvirPointMediaAdapter goes in and a DvirPointAdapter comes out, which
   * provideEngineCache then wraps.
   */
  static DvirPointAdapter provideSyncCache(Context context,
      DvirPointMediaAdapter cellCache) {
    return new DvirPointAdapter(context, cellCache);
  }

  static MalfunctionTable provideLogEntryTable(
      Context context) {
    return new MalfunctionTable(context);
  }

  static FactTable provideMessageTable(Context context) {
    return new FactTable(context);
  }

  /**
   * JobSiteTable is shared: provideAlertSyncAdapter and provideSyncManager both take one as
   * alertTable.
   */
  static JobSiteTable provideDriverTable(Context context) {
    return new JobSiteTable(context);
  }

  static MileageDao provideAlertTable(Context context) {
    return new MileageDao(context);
  }

  static RequestDataMetricDao provideFormTable(Context context) {
    return new RequestDataMetricDao(context);
  }

  /**
   * RequestMetricDao is taken by every sync method below as settingsTable, alongside the
   * UserPreferenceStore.
   */
  static RequestMetricDao provideSettingsTable(Context context) {
    return new RequestMetricDao(context);
  }

  /**
   * UserDao is the local store for provideFormSyncAdapter and for the nested factory in
   * UserSyncAdapterFactory.
   */
  static UserDao provideStatusTable(Context context) {
    return new UserDao(context);
  }

  static UserPreferenceDao provideLocationHistoryTable(
      Context context) {
    return new UserPreferenceDao(context);
  }

  /**
   * Local store for provideAttachmentSyncAdapter's VbusDataSyncAdapter.
   */
  static VbusDataDao provideAuditTable(Context context) {
    return new VbusDataDao(context);
  }

  static AccountTable provideNoteTable(Context context) {
    return new AccountTable(context);
  }

  /**
   * Builds the auxiliary provider that provideAttachmentRepository wraps.
   */
  static WorkOrderAuxProvider provideAttachmentTable(Context context) {
    return new WorkOrderAuxProvider(context);
  }

  static WorkOrderCheckInOutProvider provideUnitTable(Context context) {
    return new WorkOrderCheckInOutProvider(context);
  }

  static ZoneAdapter provideConfigTable(
      Context context) {
    return new ZoneAdapter(context);
  }

  /**
   * Wraps the WorkOrderAuxProvider; the result is provideSyncManager's attachmentTable.
   */
  static WorkOrderProvider provideAttachmentRepository(Context context,
                                                WorkOrderAuxProvider attachmentTable) {
    return new WorkOrderProvider(context, attachmentTable);
  }

  /**
   * Reached through UserSyncAdapterFactory; the arguments pass straight through in the same order.
   */
  static AccountPropertySync provideUserSyncAdapter(
          Context context, AccountHelper credentials,
          AccountPropertyRequest dataManager, AccountPropertyAdapter eventTable,
          RequestMetricDao settingsTable, UserPreferenceStore prefs) {
    return new AccountPropertySync(context, credentials, dataManager, eventTable,
            settingsTable, prefs);
  }

  /**
   * Same six-part shape as the other syncs, with the VbusDataDao as its local store.
   */
  static VbusDataSyncAdapter provideAttachmentSyncAdapter(
      Context context, AccountHelper credentials,
      VbusDataRequest dataManager, VbusDataDao auditTable,
      RequestMetricDao settingsTable, UserPreferenceStore prefs) {
    return new VbusDataSyncAdapter(context, credentials, dataManager,
        auditTable, settingsTable, prefs);
  }


  /**
   * Unlike most syncs, this one also needs the SessionManager and the DailyLogManager, and all
   * eight values go to AssetSync in parameter order.
   */
  public static AssetSync provideVehicleSyncAdapter(Context context,
      SessionManager appState, AccountHelper credentials,
      AssetRequest dataManager, AssetProvider vehicleTable,
      DailyLogManager logManager, RequestMetricDao settingsTable,
      UserPreferenceStore prefs) {
    return new AssetSync(context, appState, credentials,
        dataManager, vehicleTable, logManager, settingsTable, prefs);
  }

  /**
   * Takes both the driver calc table and the driver history table, so provideRouteTable and
   * provideReportTable must both be resolvable.
   */
  public static DriverCalcSync provideDutySyncAdapter(
      Context context, AccountHelper credentials, DriverCalcApi dataManager,
      DriverCalcTable routeTable, DriverHistoryTable reportTable,
      RequestMetricDao settingsTable, UserPreferenceStore prefs) {
    return new DriverCalcSync(context, credentials, dataManager,
        routeTable, reportTable, settingsTable, prefs);
  }

  public static DriverDailyDocumentSync provideRouteSyncAdapter(
      Context context, AccountHelper credentials,
      DriverDailyDocumentApi dataManager, DriverDailyDocumentAdapter routeTable,
      RequestMetricDao settingsTable, UserPreferenceStore prefs) {
      return new DriverDailyDocumentSync(context, credentials, dataManager,
              routeTable, settingsTable, prefs);
  }

  /**
   * The argument order changes here: DriverDailySync takes the DailyLogManager before the
   * UserPreferenceStore, while this method's parameters list them the other way round.
   */
  public static DriverDailySync provideLocationSyncAdapter(Context context,
      SessionManager appState, AccountHelper credentials,
      DriverDailyApi locationData, DriverDailyAdapter locationTable,
      RequestMetricDao settingsTable, UserPreferenceStore prefs,
      DailyLogManager dailyLogManager) {
    return new DriverDailySync(context, appState, credentials, locationData,
        locationTable, settingsTable, dailyLogManager, prefs);
  }

  /**
   * Shares the DriverHistoryTable type with provideDutySyncAdapter.
   */
  public static DriverHistorySync provideReportSyncAdapter(Context context,
                                             SessionManager appState, AccountHelper credentials,
                                             DriverHistoryApi dataManager, DriverHistoryTable reportTable,
                                             RequestMetricDao settingsTable, UserPreferenceStore prefs) {
    return new DriverHistorySync(context, appState, credentials,
            dataManager, reportTable, settingsTable, prefs);
  }

  /**
   * This method and provideRecordSyncAdapter both use the DvirFormApi but write through different
   * form providers: the template provider here, the deleting provider below.
   */
  static DvirFormRecordSync provideLogSyncAdapter(
      Context context, AccountHelper credentials, DvirFormApi dataManager,
      DvirTemplateFormProvider logTable, RequestMetricDao settingsTable,
      UserPreferenceStore prefs) {
    return new DvirFormRecordSync(context, credentials, dataManager, logTable,
        settingsTable, prefs);
  }

  static DvirFormTemplateSync provideRecordSyncAdapter(
      Context context, AccountHelper credentials, DvirFormApi dataManager,
      DeletingDvirFormProvider recordTable, RequestMetricDao settingsTable,
      UserPreferenceStore prefs) {
    return new DvirFormTemplateSync(context, credentials, dataManager, recordTable,
        settingsTable, prefs);
  }

  /**
   * Uses the full DvirProvider from provideLogCache, so the whole DVIR chain is built before this
   * sync.
   */
  static DvirSync provideMessageSyncAdapter(
      Context context, AccountHelper credentials,
      DvirApi dataManager, DvirProvider logCache, RequestMetricDao settingsTable,
      UserPreferenceStore prefs) {
    return new DvirSync(context, credentials, dataManager, logCache,
        settingsTable, prefs);
  }

  /**
   * Its local store is the MalfunctionTable from provideLogEntryTable.
   */
  static EldMalfunctionSync provideDriverSyncAdapter(
      Context context, AccountHelper credentials,
      EldMalfunctionApi dataManager, MalfunctionTable driverTable,
      RequestMetricDao settingsTable, UserPreferenceStore prefs) {
    return new EldMalfunctionSync(context, credentials, dataManager, driverTable,
        settingsTable, prefs);
  }

  static JobSiteSyncAdapter provideAlertSyncAdapter(Context context,
      AccountHelper credentials, JobSiteApi dataManager,
      JobSiteTable alertTable, RequestMetricDao settingsTable,
      UserPreferenceStore prefs) {
    return new JobSiteSyncAdapter(context, credentials, dataManager,
        alertTable, settingsTable, prefs);
  }

  static UserSyncAdapter provideFormSyncAdapter(Context context,
      AccountHelper credentials, UserAccountApi dataManager,
      UserDao formTable, RequestMetricDao settingsTable,
      UserPreferenceStore prefs) {
    return new UserSyncAdapter(context, credentials, dataManager, formTable,
        settingsTable, prefs);
  }

  static UserPreferenceSyncAdapter provideNoteSyncAdapter(
      Context context, AccountHelper credentials,
      UserPreferenceApi dataManager, UserPreferenceDao locationTable,
      RequestMetricDao settingsTable, UserPreferenceStore prefs) {
    return new UserPreferenceSyncAdapter(context, credentials, dataManager,
        locationTable, settingsTable, prefs);
  }

  /**
   * The widest sync. Besides the common parts it takes the SessionManager, DeviceSessionHelper,
   * UserPermissions, the WorkOrderProvider and the shared JobSiteTable, all passed to
   * WorkOrderSyncAdapter in parameter order.
   */
  static WorkOrderSyncAdapter provideSyncManager(
      Context context, SessionManager appState, AccountHelper credentials,
      DeviceSessionHelper session, UserPermissions drivers,
      WorkOrderRequest dataManager, WorkOrderProvider attachmentTable,
      JobSiteTable alertTable, RequestMetricDao settingsTable,
      UserPreferenceStore prefs) {
    return new WorkOrderSyncAdapter(context, appState, credentials, session,
        drivers, dataManager, attachmentTable, alertTable, settingsTable, prefs);
  }
}
