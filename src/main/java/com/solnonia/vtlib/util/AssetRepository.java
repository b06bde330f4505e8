/*
 * Reads and writes fleet equipment through AssetProvider, and finds the DVIR form tied to an asset
 * through DvirFormProvider. Lookups go by row id, server id, name or visibility set, and every
 * write marks the asset RestState.DIRTY before handing it to the provider. Session methods read
 * the vehicle and trailer ids held in a user session's preferences. syncSessions copies the
 * primary driver's equipment ids into each other session, refreshes that session's daily through
 * DailyLogManager, then requests a preference sync for its account. The static no-trailer asset is
 * shared by all instances, and each constructor resets its name and VIN to the R.string.none text.
 */
package com.solnonia.vtlib.util;

import android.accounts.Account;
import android.content.Context;
import android.content.res.Resources;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public final class AssetRepository {

   public static final Companion Companion = new Companion();
   /**
    * Also the starting value of vinPrefix, which copies it once when the class loads; assigning
    * emptyValue later does not change vinPrefix.
    */
   public static String emptyValue = "-";
   /**
    * Null until the static block below runs; that block builds it as a Trailer with name2 and VIN
    * "None", and initTrailerNone renames it later.
    */
   public static IAsset trailerNone;
   /**
    * Marks a VIN typed in by hand; the one-character mark is dropped for display, as emptyValue is.
    */
   public static String vinPrefix = emptyValue;
   /** The same one-character mark, under the name the vehicle-bus code reads it. */
   public static String unknownVinPrefix = vinPrefix;
   private final AssetProvider assetDbHelper;
   private final Context context;
   /**
    * Read with get() only inside applyPrimaryToCoDriver, so a DailyLogManager is obtained only
    * when a co-driver session is updated.
    */
   private final javax.inject.Provider<DailyLogManager> driverDailyUtil;
   private final DvirFormProvider dvirFormDbHelper;
   private final SyncRequestManager syncHelper;


   static {
      // Must stay above TRAILER_NONE: static initializers run in source order, so TRAILER_NONE
      // declared before this block would capture null.
      String none = "None";
      trailerNone = (IAsset)(new Asset()).setName2(none).setAssetType(AssetType.Trailer).setVin(none);
   }

   /**
    * The "no trailer" choice of the equipment lists (the same object as Companion.getTrailerNone).
    */
   public static final IAsset TRAILER_NONE = trailerNone;

   /**
    * The ELD device model configured on a vehicle (Companion.getEldDevice), for Kotlin callers,
    * which reach a Java class's static members only.
    */
   public static EldDeviceType2 getVbusDeviceInfo(IAsset vehicle) {
      return Companion.getEldDevice(vehicle);
   }

   public static String vinPrefix() {
      return vinPrefix;
   }

   /**
    * Every dependency is required and a null one fails at once through the Kotlin null checks. The
    * Context is not passed in but taken from the VtApplication singleton, so the application must
    * exist before any repository is built.
    */
   public AssetRepository(AssetProvider assetDbHelper, DvirFormProvider dvirFormDbHelper, SyncRequestManager syncHelper, javax.inject.Provider<DailyLogManager> driverDailyUtil) {
      Intrinsics.checkParameterIsNotNull(assetDbHelper, "assetDbHelper");
      Intrinsics.checkParameterIsNotNull(dvirFormDbHelper, "dvirFormDbHelper");
      Intrinsics.checkParameterIsNotNull(syncHelper, "syncHelper");
      Intrinsics.checkParameterIsNotNull(driverDailyUtil, "driverDailyUtil");
      this.assetDbHelper = assetDbHelper;
      this.dvirFormDbHelper = dvirFormDbHelper;
      this.syncHelper = syncHelper;
      this.driverDailyUtil = driverDailyUtil;
      VtApplication context = VtApplication.Companion.getInstance();
      Context applicationContext = context.getApplicationContext();
      Intrinsics.checkExpressionValueIsNotNull(applicationContext, "VtApplication.instance.applicationContext");
      this.context = applicationContext;
      // Runs last because it needs this.context; it rewrites the shared static no-trailer object,
      // so each new repository overwrites that object's name and VIN.
      this.initTrailerNone();
   }

   /**
    * Replaces the "None" from the static block with the localized R.string.none text, setting the
    * name through setName (the static block used setName2) and the VIN.
    */
   private final void initTrailerNone() {
      Resources res = this.context.getResources();
      IAsset asset = Companion.getTrailerNone().setName(res.getString(R.string.none));
      Intrinsics.checkExpressionValueIsNotNull(asset, "TRAILER_NONE.setName(res\u2026getString(R.string.none))");
      asset.setVin(res.getString(R.string.none));
   }

   public final int countAssetsByVisibilitySets(long[] visibilitySetIds) {
      Intrinsics.checkParameterIsNotNull(visibilitySetIds, "visibilitySetIds");
      return this.assetDbHelper.countVisibleAssets(visibilitySetIds);
   }

   /**
    * Builds a new asset from the arguments, marks it DIRTY and inserts it. Success is read back
    * from the object rather than from insert: true only when getCreatedMillis is above 0
    * afterwards, so a created time of 0 gives false. iftaState is the only object argument not
    * null-checked.
    */
   public final boolean createAsset(AssetType assetType, String equipmentName, Map<String, String> fields, String licensePlate, double mileage, GpsSource gpsSource, IftaState iftaState, RegulationMode regulationMode, boolean active, boolean retired, String vin, long[] visibilitySets) {
      Intrinsics.checkParameterIsNotNull(assetType, "assetType");
      Intrinsics.checkParameterIsNotNull(equipmentName, "equipmentName");
      Intrinsics.checkParameterIsNotNull(fields, "fields");
      Intrinsics.checkParameterIsNotNull(licensePlate, "licensePlate");
      Intrinsics.checkParameterIsNotNull(gpsSource, "gpsSource");
      Intrinsics.checkParameterIsNotNull(regulationMode, "regulationMode");
      Intrinsics.checkParameterIsNotNull(vin, "vin");
      Intrinsics.checkParameterIsNotNull(visibilitySets, "visibilitySets");
      IAsset equipment = (IAsset)(new Asset()).setName2(equipmentName).setLicensePlate(licensePlate).setAssetType(assetType).setMileage(mileage).setGpsSource(gpsSource).setIftaState(iftaState).setAttributes(fields).setRegulationMode(regulationMode).setActive(active).setRetired(retired).setVin(vin).setRecordIds(visibilitySets);
      Intrinsics.checkExpressionValueIsNotNull(equipment, "equipment");
      equipment.setRestState(RestState.DIRTY);
      this.assetDbHelper.insert(equipment);
      long createdMillis = equipment.getCreatedMillis();
      boolean created;
      if(createdMillis > 0L) {
         created = true;
      } else {
         created = false;
      }

      return created;
   }

   /**
    * Queries by local row id, the same call getAssetByRowId makes; getAssetByKey queries by server
    * id instead.
    */
   public final IAsset getAssetById(long id) {
      return (IAsset)this.assetDbHelper.getById(id);
   }

   public final IAsset getAssetByKey(long id) {
      return (IAsset)this.assetDbHelper.getByServerId(id);
   }

   public final IAsset getAssetByName(String equipmentName) {
      Intrinsics.checkParameterIsNotNull(equipmentName, "equipmentName");
      return this.assetDbHelper.findByName(equipmentName);
   }

   /**
    * The type check applies to the single asset findByName returns: if that name belongs to a
    * trailer, asking for Vehicle gives null rather than a further search, and an unknown name also
    * gives null.
    */
   public final IAsset getAssetByNameAndType(String equipmentName, AssetType equipmentType) {
      Intrinsics.checkParameterIsNotNull(equipmentName, "equipmentName");
      Intrinsics.checkParameterIsNotNull(equipmentType, "equipmentType");
      IAsset equipment = this.getAssetByName(equipmentName);
      return Intrinsics.areEqual(equipment != null ? equipment.getAssetType() : null, equipmentType)?equipment:null;
   }

   public final IAsset getAssetByRowId(long assetId) {
      return (IAsset)this.assetDbHelper.getById(assetId);
   }

   public final List<IAsset> getAssetsByIds(List<Long> assetIds) {
      Intrinsics.checkParameterIsNotNull(assetIds, "assetIds");
      return this.assetDbHelper.findByIds(assetIds);
   }

   /**
    * One name lookup per entry: names with no asset are skipped, results keep input order, a name
    * listed twice yields its asset twice, and empty input gives an empty list.
    */
   public final List<IAsset> getAssetsByNames(List<String> ids) {
      Intrinsics.checkParameterIsNotNull(ids, "ids");
      Collection<IAsset> assets = new ArrayList<>();

      for(String name : ids) {
         IAsset asset = this.getAssetByName(name);
         if(asset != null) {
            assets.add(asset);
         }
      }

      return (List<IAsset>)assets;
   }

   public final List<IAsset> getAssetsByVisibilitySets(long[] visibilitySetIds) {
      Intrinsics.checkParameterIsNotNull(visibilitySetIds, "visibilitySetIds");
      return this.assetDbHelper.findVisibleAssets(visibilitySetIds);
   }

   public final List<IAsset> getAssetsPage(int startAssetId, int maxAssets, long[] visibilitySetIds) {
      Intrinsics.checkParameterIsNotNull(visibilitySetIds, "visibilitySetIds");
      return this.assetDbHelper.queryVisibleAssets(startAssetId, maxAssets, visibilitySetIds);
   }

   /**
    * Resolves the daily's attached trailer names through getAssetsByNames, so unknown names drop
    * out and the asset type is not checked.
    */
   public final List<IAsset> getAttachedTrailers(IDriverDaily daily) {
      Intrinsics.checkParameterIsNotNull(daily, "daily");
      List<String> trailerNames = daily.getAttachedTrailerNames();
      Intrinsics.checkExpressionValueIsNotNull(trailerNames, "daily.attachedTrailerNames");
      return this.getAssetsByNames(trailerNames);
   }

   /**
    * Returns the asset whose row id the session's preferences hold as the vehicle asset id.
    */
   public final IAsset getCoDriverAsset(IUserSession userSession) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      return (IAsset)this.assetDbHelper.getById(userSession.getPreferenceUtil().getVehicleAssetId());
   }

   /**
    * Only the asset's first group id is used as the form id; a null asset, an asset with no group
    * ids, or an id with no form gives null.
    */
   public final DvirForm getDvirForm(IAsset equipment) {
      DvirForm form = null;
      if(equipment != null) {
         List<Long> formIds = equipment.getGroupIds();
         if(formIds.size() > 0) {
            Long formId = formIds.get(0);
            Intrinsics.checkExpressionValueIsNotNull(formId, "formIds[0]");
            form = (DvirForm)this.dvirFormDbHelper.getById(formId.longValue());
         }
      }

      return form;
   }

   /**
    * Reads the trailer asset id from the session's preferences and falls back to the shared
    * no-trailer object when no asset has that id, so the result is never null.
    */
   public final IAsset getSessionAsset(IUserSession userSession) {
      Intrinsics.checkParameterIsNotNull(userSession, "userSession");
      IAsset asset = (IAsset)this.assetDbHelper.getById(userSession.getPreferenceUtil().getTrailerAssetId());
      if(asset == null) {
         asset = Companion.getTrailerNone();
         Intrinsics.checkExpressionValueIsNotNull(asset, "TRAILER_NONE");
      }

      return asset;
   }

   /** The names the daily log form reads the daily's equipment under. */
   public final IAsset getSelectedVehicle(IDriverDaily daily) {
      return getVehicleAsset(daily);
   }

   public final List<IAsset> getSelectedTrailers(IDriverDaily daily) {
      return getAttachedTrailers(daily);
   }

   /**
    * The daily's getRemarks value is used as the vehicle name; the asset comes back only when that
    * name resolves to a Vehicle, otherwise null.
    */
   public final IAsset getVehicleAsset(IDriverDaily daily) {
      Intrinsics.checkParameterIsNotNull(daily, "daily");
      String vehicleId = daily.getRemarks();
      Intrinsics.checkExpressionValueIsNotNull(vehicleId, "daily.vehicleId");
      return this.getAssetByNameAndType(vehicleId, AssetType.Vehicle);
   }

   public final boolean hasAssetNamed(String equipmentName) {
      Intrinsics.checkParameterIsNotNull(equipmentName, "equipmentName");
      boolean found;
      if(this.getAssetByName(equipmentName) != null) {
         found = true;
      } else {
         found = false;
      }

      return found;
   }

   /**
    * Marks the asset DIRTY and writes it, returning the provider's update result; unlike
    * updateAsset it leaves the timestamp unchanged.
    */
   public final int saveAsset(IAsset equipment) {
      Intrinsics.checkParameterIsNotNull(equipment, "equipment");
      equipment.setRestState(RestState.DIRTY);
      return this.assetDbHelper.update(equipment);
   }

   /**
    * For each other session the ids are copied and the daily refreshed before the sync request, so
    * the sync carries the new values. The primary session itself is not synced here, and with no
    * other sessions nothing happens.
    */
   public final void syncSessions(IUserSession primarySession) {
      Intrinsics.checkParameterIsNotNull(primarySession, "primarySession");

      for(IUserSession coDriverSession : primarySession.getOtherSessions()) {
         Account account = coDriverSession.getAccount();
         this.applyPrimaryToCoDriver(primarySession, coDriverSession);
         this.syncHelper.requestAccountSync(account, SyncObjectType.USER_PREFERENCE, RequestType.INCREMENTAL_SYNC);
      }

   }

   /**
    * Stamps the current time, marks the asset DIRTY and writes it; the provider's update result is
    * discarded.
    */
   public final void updateAsset(IAsset equipment) {
      Intrinsics.checkParameterIsNotNull(equipment, "equipment");
      equipment.setTimestamp(DateTime.now());
      equipment.setRestState(RestState.DIRTY);
      this.assetDbHelper.update(equipment);
   }

   /**
    * Overwrites the co-driver's vehicle asset id, trailer asset id and attached trailer ids with
    * the primary session's values.
    */
   public final void applyPrimaryToCoDriver(IUserSession primarySession, IUserSession coDriverSession) {
      Intrinsics.checkParameterIsNotNull(primarySession, "primarySession");
      Intrinsics.checkParameterIsNotNull(coDriverSession, "coDriverSession");
      coDriverSession.getPreferenceUtil().setVehicleAssetId(primarySession.getPreferenceUtil().getVehicleAssetId());
      coDriverSession.getPreferenceUtil().setTrailerAssetId(primarySession.getPreferenceUtil().getTrailerAssetId());
      coDriverSession.getPreferenceUtil().setAttachedTrailerAssetIds(primarySession.getPreferenceUtil().getAttachedTrailerAssetIds());
      // The daily is refreshed only after all three ids are copied, so it reflects the new
      // vehicle, trailer and attached trailers together.
      this.driverDailyUtil.get().refreshDaily(coDriverSession);
   }

   public static final class Companion {


      private Companion() {
      }

      public final String getEmptyValue() {
         return AssetRepository.emptyValue;
      }

      public final String getVinPrefix() {
         return AssetRepository.vinPrefix;
      }

      public final IAsset getTrailerNone() {
         return AssetRepository.trailerNone;
      }

      /**
       * Goes through getEldDevice, so a vehicle with no eldDevice value fails the same null check.
       */
      public final EldDeviceType getVbusClient(IAsset selectedVehicle) {
         Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
         return ((Companion)this).getEldDevice(selectedVehicle).getVbusDevice();
      }

      /**
       * Maps the vehicle's eldDevice string through EldDeviceType2's lookup table; a null string
       * fails the Kotlin null check before the lookup runs.
       */
      public final EldDeviceType2 getEldDevice(IAsset selectedVehicle) {
         Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
         EldDeviceType2.EldDeviceTypeLookup lookup = EldDeviceType2.lookup;
         String eldDevice = selectedVehicle.getEldDevice();
         Intrinsics.checkExpressionValueIsNotNull(eldDevice, "selectedVehicle.eldDevice");
         return lookup.fromDeviceValue(eldDevice);
      }
   
      // Names the vehicle-bus code calls getEldDevice by.
      public final EldDeviceType2 getEldDeviceType(IAsset selectedVehicle) {
         return getEldDevice(selectedVehicle);
      }

      public final EldDeviceType2 getVbusDevice(IAsset selectedVehicle) {
         return getEldDevice(selectedVehicle);
      }

      public final EldDeviceType2 getDeviceType(IAsset selectedVehicle) {
         return getEldDevice(selectedVehicle);
      }
   }
}
