/*
 * Fetches status records for one asset from a remote request on a background thread and merges
 * them into the local asset-status table. fetchAssetStatus drops any earlier subscription and
 * starts a new one. Its callable loads the asset, calls the request with the asset's updated time,
 * and hands a non-empty result to saveStatuses. saveStatuses turns the records into insert or
 * update operations and applies them as one batch. getAssetStatus reads a stored row back.
 */
package com.solnonia.vtlib.util;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.api.AssetStatusRequest;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.AssetStatusTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;


public final class AssetStatusSync {
    private final AssetProvider assetDbHelper;
    private final AssetStatusTable assetStatusDbHelper;
    private final AssetStatusRequest assetStatusApiRequest;
    private final ContentResolver contentResolver;
    private final String logTag;
    /**
     * Holds the most recent fetch; each call to fetchAssetStatus replaces it.
     */
    private io.reactivex.disposables.Disposable subscription;

    public AssetStatusSync(Context appContext, AssetProvider assetDbHelper, AssetStatusTable assetStatusDbHelper, AssetStatusRequest assetStatusApiRequest) {
        this.logTag = AssetStatusSync.class.getSimpleName();
        this.assetDbHelper = assetDbHelper;
        this.assetStatusDbHelper = assetStatusDbHelper;
        this.assetStatusApiRequest = assetStatusApiRequest;
        ContentResolver cr = appContext.getContentResolver();
        this.contentResolver = cr;
    }

    public final void fetchAssetStatus(final Account account, final long assetId) {
        // The earlier subscription is disposed before a new one starts, so each instance keeps at
        // most one fetch subscribed.
        io.reactivex.disposables.Disposable currentSubscription = this.subscription;
        if (currentSubscription != null) {
            currentSubscription.dispose();
        }

        this.subscription = io.reactivex.Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                IAsset asset = (IAsset) assetDbHelper.getById(assetId);
                // An asset that is missing locally or has no positive updated time skips the
                // request entirely. The callable still returns true, so the outcome can't be told
                // from its result.
                if (asset != null && asset.getUpdatedMillis() > 0L) {
                    HashMap params = new HashMap();
                    String params1 = String.valueOf(asset.getUpdatedMillis());
                    // The value sent under "asset-id" is the asset's updated-millis as a decimal
                    // string.
                    params.put("asset-id", params1);
                    List list = null;

                    // Any exception from the request is logged and swallowed. The list then stays
                    // null and nothing is saved.
                    try {
                        list = (List) assetStatusApiRequest.getList(account, (Map) params).getBody();
                    } catch (Exception e) {
                        Log.e(logTag, "Error Retrieving Asset Status", (Throwable) e);
                    }

                    List statuses = list;
                    if (statuses != null && !statuses.isEmpty()) {
                        saveStatuses(statuses);
                    }
                }

                return true;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    /**
     * A record with no stored row matching its asset or server id is inserted. A record with a
     * later event time than the stored row updates that row. An equal or earlier one is skipped.
     * Example: incoming 10:05 against stored 10:00 gives an update; two records both at 10:00 give
     * no operation.
     */
    private void saveStatuses(List<AssetStatus> statuses) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(statuses.size());
        Iterator<AssetStatus> iterator = statuses.iterator();

        while (iterator.hasNext()) {
            AssetStatus status = iterator.next();
            AssetStatus existingStatus = this.assetStatusDbHelper.findByAssetOrServerId(status.getVehicleAssetId(), status.getServerId());
            if (existingStatus == null) {
                this.assetStatusDbHelper.addInsertOperation(operations, status);
            } else if (status.getEventTime().isAfter(existingStatus.getEventTime())) {
                // Copying the local id makes the update target the existing row rather than
                // describe a new one.
                status.setId(existingStatus.getId());
                this.assetStatusDbHelper.addUpdateOperation(operations, status);
            }
        }

        // All collected operations go in one batch call, even when the list is empty.
        DeviceSessionHelper.Companion.applyBatch(this.contentResolver, operations);
    }

    public final AssetStatus getAssetStatus(long assetId) {
        return this.assetStatusDbHelper.findByAssetId(assetId);
    }
}
