/*
 * Maps the assetId key of an AssetStatus between JSON and the instance, converting through
 * AssetProvider. Reading resolves the JSON server id with getByServerId and stores that asset's
 * getCreatedMillis(). Writing resolves the stored value with getById and emits the asset's
 * getUpdatedMillis().
 */
package com.solnonia.vtlib.mapping;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.provider.adapters.AssetProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetStatusMapper extends MappedTypeAdapterFactory<AssetStatus> {
    private final AssetProvider assetProvider;

    public AssetStatusMapper(AssetProvider assetProvider) {
        super(AssetStatus.class);
        this.assetProvider = assetProvider;

        addFieldNames("assetId");
    }

    @Override
    protected AssetStatus applyFields(AssetStatus instance, Map<String, com.google.gson.JsonElement> map) {
        for (Map.Entry<String, com.google.gson.JsonElement> entry : map.entrySet()) {
            switch (entry.getKey()) {
                case "assetId":
                    long assetId = entry.getValue().getAsLong();
                    IAsset asset = assetProvider.getByServerId(assetId);
                    // If no asset has that server id, setVehicleAssetId is not called and the
                    // instance keeps its prior value.
                    if (asset != null) {
                        instance.setVehicleAssetId(asset.getCreatedMillis());
                    }
                    break;
            }
        }

        return instance;
    }

    @Override
    protected Map<String, com.google.gson.JsonElement> extractFields(AssetStatus instance, List<String> fieldsToExtract) {
        Map<String, com.google.gson.JsonElement> fields = new HashMap<>();

        for (String field : fieldsToExtract) {
            switch (field) {
                case "assetId":
                    // Zero is treated as no asset and omits the key. A lookup that finds nothing
                    // omits it too.
                    if (instance.getVehicleAssetId() != 0) {
                        IAsset asset = assetProvider.getById(instance.getVehicleAssetId());
                        if (asset != null) {
                            fields.put(field, new com.google.gson.JsonPrimitive(asset.getUpdatedMillis()));
                        }
                    }

                    break;
            }
        }

        return fields;
    }
}
