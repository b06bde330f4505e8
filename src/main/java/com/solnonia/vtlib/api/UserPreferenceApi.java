/*
 * Reads user preferences and, after each list is decoded, rewrites values that refer to assets by
 * server id into the local asset's getCreatedMillis() value. The vehicle and trailer asset keys
 * hold one id; if that asset is missing locally and the id is positive, it is fetched through
 * AssetSync first. The attached-trailers key holds a comma-separated list that is mapped only
 * against assets already stored through AssetProvider. Preferences with any other key pass through
 * unchanged.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;
import android.content.Context;

import java8.util.stream.StreamSupport;

import com.google.gson.Gson;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.model.impl.PrefType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IUserPreference;
import com.solnonia.vtlib.model.impl.UserPreference;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.sync.AssetSync;

import java.util.Collections;
import java.util.List;

public class UserPreferenceApi extends ModelApi<IUserPreference> {
    private final Context context;
    private final AssetSync assetSyncer;
    private final AssetProvider preferenceProvider;

    public UserPreferenceApi(Context context, String userPrefPath, OkHttpHelper okHttpHelper, Gson gson, AssetProvider preferenceProvider, AssetSync assetSync) {
        super(okHttpHelper, userPrefPath, new ListConverter<>(UserPreference.class, gson));
        this.context = context.getApplicationContext();
        this.assetSyncer = assetSync;
        this.preferenceProvider = preferenceProvider;
    }

    @Override
    protected void onListParsed(List<IUserPreference> result, Account account) {
        for (IUserPreference userPerf : result) {
            if (userPerf.getKey().equals(context.getString(R.string.key_prefs_vehicle_asset_id))
                    || userPerf.getKey().equals(context.getString(R.string.key_prefs_trailer_asset_id))) {
                // Only LONG_PREF entries carry an id to map; any other type is treated as -1,
                // which never triggers a fetch.
                long serverId = (userPerf.getType() == PrefType.LONG_PREF) ? userPerf.getId() : -1L;
                IAsset asset = preferenceProvider.getByServerId(serverId);
                // The fetch runs only for a positive id that has no local asset; the new asset is
                // read back through preferenceProvider by fetchFirst.
                if (asset == null && serverId > 0) {
                    asset = fetchFirst(account, assetSyncer, preferenceProvider, Collections.singletonList(serverId), new ModelChanges.Builder<>());
                }
                // -1 marks "no asset" both for a non-LONG_PREF entry and for an asset that could
                // not be found or fetched.
                userPerf.setLongValue((asset == null) ? -1L : asset.getCreatedMillis());
            } else if (userPerf.getKey().equals(context.getString(R.string.key_prefs_attached_trailer_ids))) {
                // Blanks and non-digit entries are dropped: "12,abc,7" gives [12, 7], and "" gives
                // an empty list. A digit run too large for a long still passes the regex, and
                // Long.valueOf then throws NumberFormatException.
                List<Long> longList = java8.util.J8Arrays.stream(userPerf.getStringValue().split(","))
                        .filter((java8.util.function.Predicate<String>) item -> item.matches("^[0-9]+$"))
                        .map((java8.util.function.Function<String, Long>) Long::valueOf).collect(java8.util.stream.Collectors.toList());
                // Ids with no local asset are left out and are not fetched; an empty id list joins
                // to "".
                String trailerGuidList = java8.util.stream.StreamSupport.stream(preferenceProvider.findByServerIds(longList))
                        .map((java8.util.function.Function<IAsset, String>) asset -> String.valueOf(asset.getCreatedMillis()))
                        .collect(java8.util.stream.Collectors.joining(","));
                userPerf.setStringValue(trailerGuidList);
            }
        }
    }
}
