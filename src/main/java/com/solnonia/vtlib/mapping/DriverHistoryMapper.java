/*
 * Maps a DriverHistory's asset, change requester and co-driver keys to and from JSON. The asset
 * reference goes through AssetProvider: on the way in, a server id becomes the asset's
 * getCreatedMillis(). On the way out, getById finds the asset and its getUpdatedMillis() is sent.
 * The two co-driver keys travel as comma-separated strings, which applyFields splits into lists
 * and extractFields joins with TextUtils.join.
 */
package com.solnonia.vtlib.mapping;

import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.provider.adapters.AssetProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriverHistoryMapper extends MappedTypeAdapterFactory<DriverHistory> {
    private final AssetProvider assetProvider;

    public DriverHistoryMapper(AssetProvider assetProvider) {
        super(DriverHistory.class);
        this.assetProvider = assetProvider;

        addFieldNames("assetId",
                "changeRequestedBy",
                "coDriverUserIds",
                "coDriverUsernames");
    }

    @Override
    protected DriverHistory applyFields(DriverHistory instance, Map<String, com.google.gson.JsonElement> map) {
        for (Map.Entry<String, com.google.gson.JsonElement> entry : map.entrySet()) {
            switch (entry.getKey()) {
                case "assetId":
                    long assetId = entry.getValue().getAsLong();
                    IAsset asset = assetProvider.getByServerId(assetId);
                    if (asset != null) {
                        // With no matching asset, the vehicle id keeps its prior value.
                        instance.setVehicleId(asset.getCreatedMillis());
                    }

                    break;
                case "changeRequestedBy":
                    instance.setParentId(entry.getValue().getAsLong());
                    break;
                case "coDriverUserIds":
                    // Empty pieces are skipped, and pieces that fail Long.parseLong are logged and
                    // skipped, so the remaining ids still load. For example, "12,,abc,7" yields
                    // [12, 7] with one log entry.
                    String[] coDriverArr = entry.getValue().getAsString().split(",");
                    List<Long> coDriverIds = new ArrayList<>(coDriverArr.length);
                    for (String coDriverId : coDriverArr) {
                        if (!TextUtils.isEmpty(coDriverId)) {
                            try {
                                coDriverIds.add(Long.parseLong(coDriverId));
                            } catch (NumberFormatException e) {
                                Log.e(DriverHistoryMapper.class.getSimpleName(),
                                    "Invalid co-driver id.",
                                    e);
                            }
                        }
                    }

                    instance.setAssetIds(coDriverIds);
                    break;
                case "coDriverUsernames":
                    // No filtering is done here. String.split keeps inner empty pieces and drops
                    // trailing ones, so "a,,b," becomes [a, "", b]. An empty string becomes a
                    // one-element list holding an empty string.
                    String[] usernames = entry.getValue().getAsString().split(",");
                    instance.setNotes(new ArrayList<String>(Arrays.asList(usernames)));
                    break;
            }
        }

        return instance;
    }

    @Override
    protected Map<String, com.google.gson.JsonElement> extractFields(DriverHistory instance, List<String> fieldsToExtract) {
        Map<String, com.google.gson.JsonElement> fields = new HashMap<>();

        for (String field : fieldsToExtract) {
            switch (field) {
                case "assetId":
                    // A null owner id, or one with no matching asset, leaves the key out.
                    if (instance.getOwnerId() != null) {
                        IAsset asset = assetProvider.getById(instance.getOwnerId());
                        if (asset != null) {
                            fields.put(field, new com.google.gson.JsonPrimitive(asset.getUpdatedMillis()));
                        }
                    }

                    break;
                case "changeRequestedBy":
                    // Zero or negative record ids are not written.
                    if (instance.getRecordId() > 0) {
                        fields.put(field, new com.google.gson.JsonPrimitive(instance.getRecordId()));
                    }
                    break;
                case "coDriverUserIds":
                    if (instance.getAssetIds() != null) {
                        // An empty list joins to an empty string, which applyFields reads back as
                        // an empty id list because it skips the single empty piece.
                        final String assetIds = TextUtils.join(",", instance.getAssetIds());
                        fields.put(field, new com.google.gson.JsonPrimitive(assetIds));
                    }

                    break;
                case "coDriverUsernames":
                    if (instance.getNotes() != null) {
                        final String usernames = TextUtils.join(",", instance.getNotes());
                        fields.put(field, new com.google.gson.JsonPrimitive(usernames));
                    }

                    break;
            }
        }

        return fields;
    }
}
