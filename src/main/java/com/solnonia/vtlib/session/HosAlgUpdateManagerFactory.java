/*
 * Builds a HosAlgUpdateManager for a given user session from a fixed set of collaborators captured
 * at construction. The ten collaborators sit in final fields and are shared by every manager this
 * factory makes. The session and a new DriverDailyCache are specific to each call. The cache is
 * built first from the session, the daily log manager, the driver daily adapter and the sync
 * manager, then handed to the manager with the remaining collaborators.
 */
package com.solnonia.vtlib.session;

import android.content.Context;

import com.solnonia.hos.calc.DriverDailyCache;
import com.solnonia.hos.calc.HosAlgUpdateManager;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.model.IDriverDailyCache;
import com.solnonia.vtlib.model.IHosAlgUpdateManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverCalcTable;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceSessionHelper;

public final class HosAlgUpdateManagerFactory {
   private final Context context;
   private final SyncRequestManager syncHelper;
   private final DeviceSessionHelper appUtils;
   private final AppPreferences vtDevicePrefs;
   private final DailyLogManager driverDailyUtil;
   private final DriverDailyAdapter driverDailyDbHelper;
   private final DriverHistoryTable driverHistoryDbHelper;
   private final DriverCalcTable driverCalcDbHelper;
   private final DriverStatusPublisher driverStatusSender;
   private final IntegrationPointsPublisher integrationPointsPublisher;

   /**
    * Only stores references. The sync manager and the driver daily adapter are used only by the
    * cache, and the integration publisher only by the manager. The daily log manager goes to both.
    */
   public HosAlgUpdateManagerFactory(Context context, SyncRequestManager syncHelper, DeviceSessionHelper appUtils, AppPreferences vtDevicePrefs, DailyLogManager driverDailyUtil, DriverDailyAdapter driverDailyDbHelper, DriverHistoryTable driverHistoryDbHelper, DriverCalcTable driverCalcDbHelper, DriverStatusPublisher driverStatusSender, IntegrationPointsPublisher integrationPointsPublisher) {
      this.context = context;
      this.syncHelper = syncHelper;
      this.appUtils = appUtils;
      this.vtDevicePrefs = vtDevicePrefs;
      this.driverDailyUtil = driverDailyUtil;
      this.driverDailyDbHelper = driverDailyDbHelper;
      this.driverHistoryDbHelper = driverHistoryDbHelper;
      this.driverCalcDbHelper = driverCalcDbHelper;
      this.driverStatusSender = driverStatusSender;
      this.integrationPointsPublisher = integrationPointsPublisher;
   }

   public final IHosAlgUpdateManager createHosAlgUpdateManager(IUserSession userSession) {
      // A new cache is made on every call, so each returned manager holds its own DriverDailyCache
      // object, even for the same session.
      DriverDailyCache driverDailyCache = new DriverDailyCache(userSession, this.driverDailyUtil, this.driverDailyDbHelper, this.syncHelper);
      // Arguments follow HosAlgUpdateManager's parameter order. The cache is passed through its
      // IDriverDailyCache interface, and the result is exposed to callers only as
      // IHosAlgUpdateManager.
      IHosAlgUpdateManager manager = (IHosAlgUpdateManager)(new HosAlgUpdateManager(this.context, userSession, this.integrationPointsPublisher, this.appUtils, this.driverDailyUtil, (IDriverDailyCache)driverDailyCache, this.driverStatusSender, this.vtDevicePrefs, this.driverHistoryDbHelper, this.driverCalcDbHelper));
      return manager;
   }
}
