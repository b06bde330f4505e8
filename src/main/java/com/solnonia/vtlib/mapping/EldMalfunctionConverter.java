/*
 * Converts the vehicle asset link of an EldMalfunction. On read, it copies the given object into a
 * Builder, sets the vehicle asset id to the raw JSON number without any lookup, and returns the
 * built result. On write, it looks the asset up by the stored vehicle asset id and writes that
 * asset's getUpdatedMillis value under "assetId".
 */
package com.solnonia.vtlib.mapping;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EldMalfunctionConverter extends MappedTypeAdapterFactory<EldMalfunction> {

    private final AssetProvider assetProvider;

    public EldMalfunctionConverter(AssetProvider assetProvider) {
        super(EldMalfunction.class);

        this.assetProvider = assetProvider;

        addFieldNames("assetId");
    }

    @Override
    protected EldMalfunction applyValues(EldMalfunction eldMalfunction, Map<String, JsonElement>
            values) {

        // The result is what build() returns, so callers must use the returned value rather than
        // the object passed in.
        EldMalfunction.Builder eldMalfunctionBuilder = new EldMalfunction.Builder(eldMalfunction);

        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            switch (entry.getKey()) {
                case "assetId":
                    long assetId = entry.getValue().getAsLong();
                    eldMalfunctionBuilder.setVehicleAssetId(assetId);
                    break;
            }
        }
        return eldMalfunctionBuilder.build();
    }

    @Override
    protected Map<String, JsonElement> extractValues(EldMalfunction eldMalfunction, List<String> fieldNames) {
        Map<String, JsonElement> values = new HashMap<>();
        for (String fieldName : fieldNames) {
            switch (fieldName) {
                case "assetId":
                    // When the provider finds no asset for the stored id, "assetId" is left out of
                    // the output.
                    IAsset vehicle = (IAsset) assetProvider.getById(eldMalfunction
                            .getVehicleAssetId());
                    if (vehicle != null)
                        values.put(fieldName, new JsonPrimitive(vehicle.getUpdatedMillis()));
                    break;
            }
        }

        return values;
    }
}
