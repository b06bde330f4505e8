/*
 * After a list of ELD malfunctions is parsed, resolves each one's vehicle asset from the local
 * asset provider. When the asset is absent, it fetches the asset from the server through
 * syncParent. Malfunctions whose asset still cannot be found are removed from the list. The rest
 * are replaced in place by copies whose vehicle asset id is set to the asset's created millis. The
 * change set built during a fetch is not read afterwards.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.sync.AssetSync;

import java.util.List;
import java.util.ListIterator;

import kotlin.collections.CollectionsKt;

public final class EldMalfunctionApi extends ModelApi<EldMalfunction> {

    private final AssetProvider assetDbHelper;
    private final AssetSync assetSync;

    public EldMalfunctionApi(
            String apiPath,
            OkHttpHelper okHttpHelper,
            Gson gson,
            AssetProvider assetDbHelper,
            AssetSync assetSync) {
        super(okHttpHelper, apiPath, new ListConverter<>(EldMalfunction.class, gson));
        this.assetDbHelper = assetDbHelper;
        this.assetSync = assetSync;
    }

    @Override
    protected void onListParsed(List<EldMalfunction> eldMalfunctionList, Account account) {
        // A ListIterator is used because the loop both removes and replaces entries while walking
        // the list.
        for (ListIterator iterator = eldMalfunctionList.listIterator(); iterator.hasNext(); ) {

            EldMalfunction eldMalfunction = (EldMalfunction) iterator.next();

            // The vehicle asset id from the server is used as the asset's server id for the local
            // lookup.
            long serverId = eldMalfunction.getVehicleAssetId();
            IAsset vehicleAsset = (IAsset) assetDbHelper.getByServerId(serverId);

            if (vehicleAsset == null) {
                vehicleAsset = syncParent(account, assetSync, assetDbHelper,
                        CollectionsKt.listOf(serverId), new ModelChanges.Builder());
            }

            // Checked after the fetch because syncParent can also come back with nothing.
            if (vehicleAsset == null) {
                iterator.remove();
            } else {
                // Point the malfunction at the local asset id.
                iterator.set(new EldMalfunction.Builder(eldMalfunction)
                        .setVehicleAssetId(vehicleAsset.getCreatedMillis())
                        .build());
            }
        }
    }
}
