/*
 * Writes collaborators directly into the fields of a SyncPerformer, with one static overload per
 * collaborator type, so a caller can fill in an instance's sync handlers, account helper,
 * preference DAO, Android resources and account properties one at a time. Java picks the overload
 * from the argument's declared type at compile time, so each call sets exactly one field. These
 * assignments compile only because the target fields are visible within this package. No overload
 * checks its argument, and calling one again replaces the value stored earlier.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.content.res.Resources;

import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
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
import com.solnonia.vtlib.util.HosAccountProperties;

/**
 * Holds no state of its own; every member is static and only passes a value through to the target
 * object.
 */
public final class SyncComponentInjector {

    /**
     * Each overload is a single assignment: a null argument is stored as is, clearing that field,
     * while a null SyncPerformer makes the assignment throw NullPointerException.
     */
    public static void inject(SyncPerformer syncPerformer, AccountPropertySync accountPropertySync) {
        syncPerformer.accountPropertySync = accountPropertySync;
    }

    public static void inject(SyncPerformer syncPerformer, AssetSync assetSync) {
        syncPerformer.assetSync = assetSync;
    }

    public static void inject(SyncPerformer syncPerformer, DriverCalcSync driverCalcSync) {
        syncPerformer.driverCalcSync = driverCalcSync;
    }

    public static void inject(SyncPerformer syncPerformer, DriverDailyDocumentSync driverDailyDocumentSync) {
        syncPerformer.driverDailyDocumentSync = driverDailyDocumentSync;
    }

    public static void inject(SyncPerformer syncPerformer, DriverDailySync driverDailySync) {
        syncPerformer.driverDailySync = driverDailySync;
    }

    public static void inject(SyncPerformer syncPerformer, DriverHistorySync driverHistorySync) {
        syncPerformer.driverHistorySync = driverHistorySync;
    }

    public static void inject(SyncPerformer syncPerformer, DvirFormRecordSync dvirFormRecordSync) {
        syncPerformer.dvirFormRecordSync = dvirFormRecordSync;
    }

    public static void inject(SyncPerformer syncPerformer, DvirFormTemplateSync dvirFormTemplateSync) {
        syncPerformer.dvirFormTemplateSync = dvirFormTemplateSync;
    }

    public static void inject(SyncPerformer syncPerformer, DvirSync dvirSync) {
        syncPerformer.dvirSync = dvirSync;
    }

    public static void inject(SyncPerformer syncPerformer, EldMalfunctionSync eldMalfunctionSync) {
        syncPerformer.eldMalfunctionSync = eldMalfunctionSync;
    }

    /**
     * The adapter-typed overloads from here on follow the same pattern as the sync ones above;
     * only the parameter type picks which field is written.
     */
    public static void inject(SyncPerformer syncPerformer, JobSiteSyncAdapter jobSiteSyncAdapter) {
        syncPerformer.jobSiteSyncAdapter = jobSiteSyncAdapter;
    }

    public static void inject(SyncPerformer syncPerformer, UserPreferenceSyncAdapter userPreferenceSyncAdapter) {
        syncPerformer.userPreferenceSyncAdapter = userPreferenceSyncAdapter;
    }

    public static void inject(SyncPerformer syncPerformer, UserSyncAdapter userSyncAdapter) {
        syncPerformer.userSyncAdapter = userSyncAdapter;
    }

    public static void inject(SyncPerformer syncPerformer, VbusDataSyncAdapter vbusDataSyncAdapter) {
        syncPerformer.vbusDataSyncAdapter = vbusDataSyncAdapter;
    }

    public static void inject(SyncPerformer syncPerformer, WorkOrderSyncAdapter workOrderSyncAdapter) {
        syncPerformer.workOrderSyncAdapter = workOrderSyncAdapter;
    }

    /**
     * The last four overloads set the non-sync dependencies, which the SyncPerformer keeps next to
     * its sync handlers.
     */
    public static void inject(SyncPerformer syncPerformer, AccountHelper accountHelper) {
        syncPerformer.accountHelper = accountHelper;
    }

    public static void inject(SyncPerformer syncPerformer, UserPreferenceDao userPreferenceDao) {
        syncPerformer.userPreferenceDao = userPreferenceDao;
    }

    /**
     * The Resources object is stored by reference; the injector keeps no copy and does not hold on
     * to it after returning.
     */
    public static void inject(SyncPerformer syncPerformer, Resources resources) {
        syncPerformer.resources = resources;
    }

    public static void inject(SyncPerformer syncPerformer, HosAccountProperties hosAccountProperties) {
        syncPerformer.hosAccountProperties = hosAccountProperties;
    }
}
