/*
 * Syncs asset records and reacts to asset changes. Created or fetched assets are written through
 * the batched onModelsCreated path. After changes are applied, updated assets are copied into
 * today's daily of every logged-in session, and the active asset is refreshed. Full syncs and
 * fetches by id add a from-deleted-at filter, and the sync start is fixed at the epoch.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.drivertraq.certify.VehiclesUsedUtil;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.api.AssetRequest;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.util.DailyLogManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class AssetSync extends ModelSync<IAsset> {

    private final DailyLogManager driverDailyUpdater;
    private final SessionManager app;

    public AssetSync(Context context,
                     SessionManager app,
                     AccountHelper accountHelper,
                     AssetRequest dataSource,
                     AssetProvider assetProvider,
                     DailyLogManager driverDailyUpdater,
                     RequestMetricDao metricDao,
                     UserPreferenceStore userPreferenceStore) {
        super(context, accountHelper, SyncObjectType.ASSET, dataSource, assetProvider, metricDao, userPreferenceStore);
        this.driverDailyUpdater = driverDailyUpdater;
        this.app = app;

        addEnabledType(SyncObjectType.DRIVER_HISTORY);
        addEnabledType(SyncObjectType.DVIR_FORM_RECORD);
        addEnabledType(SyncObjectType.DVIR);
        addEnabledType(SyncObjectType.ELD_MALFUNCTION);
        addEnabledType(SyncObjectType.ASSET_EVENT);
        addEnabledType(SyncObjectType.VBUS_DATA);

        setUserIdEnabled(false);
    }

    @Override
    protected void onModelCreated(Account account, IAsset remote, ModelChanges.Builder<IAsset> changes) {
        // A single created asset goes through the batch insert-or-update path instead of the base
        // handler, which only deletes a local row holding the same server id. A newly created
        // asset therefore ends up stored rather than removed.
        super.onModelsCreated(account, Collections.singletonList(remote), changes);
    }

    @Override
    protected void addSyncParams(Account account, Map<String, String> params, RequestType requestType) {
        // The from-deleted-at=* filter is added only on FULL_SYNC requests. Incremental requests
        // get only whatever super adds.
        if (requestType == RequestType.FULL_SYNC) {
            params.put("from-deleted-at", "*");
        }
        super.addSyncParams(account, params, requestType);
    }

    @Override
    protected DateTime getSyncSince(Account account) {
        return new DateTime(0);
    }

    @Override
    public List<IAsset> fetchByIds(Account account, List<Long> ids, ModelChanges.Builder<IAsset> changes) {
        // The same from-deleted-at=* filter used on full syncs is passed here, so a fetch by id is
        // filtered the same way as a full sync.
        Map<String, String> filters = new HashMap<>();
        filters.put("from-deleted-at", "*");

        List<IAsset> models = getDataSource().getListByIds(account, filters, ids).getModels();
        // Fetched assets are stored through the batched insert-or-update path before being
        // returned, so the caller receives models that are already saved.
        onModelsCreated(account, models, changes);

        return models;
    }

    @Override
    protected void onChangesApplied(Account account, ModelChanges<IAsset> changes) {
        super.onChangesApplied(account, changes);

        // Dailies are touched only when at least one asset was updated. Created or deleted assets
        // alone skip this loop, but they can still trigger updateActiveAsset below.
        if (changes.getUpdateList().size() > 0) {
            for (IUserSession session : app.getLoggedInSessions()) {
                IHosAlgorithm hosAlg = session.getHosAlgorithm();
                // Each session resolves today's date through its own HOS algorithm, so sessions
                // can land on different dailies.
                IDriverDaily daily = hosAlg.getDailyForDate(hosAlg.getLocalDate(DateTime.now()));
                updateDailyFromAssets(session, daily, changes.getUpdateList());
            }
        }

        // hasChanges covers creates, updates and deletes, so the active asset is refreshed even
        // when the loop above did not run.
        if (changes.hasChanges()) {
            app.updateActiveAsset();
        }
    }

    /**
     * A matching asset's description goes into the remark list when getCreatedMillis() equals the
     * preference getSessionTimeout(). It goes into the legacy notes when it equals
     * getLastSyncMillis(). One asset can match both.
     */
    private void updateDailyFromAssets(IUserSession session, IDriverDaily daily, List<IAsset> assets) {
        IUserPreferenceUtil prefUtil = session.getPreferenceUtil();
        boolean daily_changed = false;

        for (IAsset asset : assets) {
            if (asset.getCreatedMillis() == prefUtil.getSessionTimeout()) {
                daily.setRemarkList(VehiclesUsedUtil.addFirstUnique(daily.getRemarkList(), asset.getDescription()));
                daily_changed = true;
            }

            if (asset.getCreatedMillis() == prefUtil.getLastSyncMillis()) {
                daily.setLegacyNotes(VehiclesUsedUtil.addFirstUnique(daily.getLegacyNotes(), asset.getDescription()));
                daily_changed = true;
            }
        }

        // The daily is saved at most once per session, and only when at least one list was
        // rewritten, so assets that match nothing cause no write.
        if (daily_changed) {
            driverDailyUpdater.saveDaily(session, daily);
        }
    }
}
