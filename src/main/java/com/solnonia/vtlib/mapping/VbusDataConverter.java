/*
 * Converts VbusData's asset and driver-history links and three on/off flags between the model and
 * JSON. On read, incoming ids are looked up by server id through their providers, and the found
 * record's getCreatedMillis is stored. Flags become true when greater than 0. On write, the stored
 * ids are looked up with getById, and the record's getUpdatedMillis is emitted. Flags are written
 * as 1 or 0. Null values and unresolved records are left out of the output.
 */
package com.solnonia.vtlib.mapping;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VbusDataConverter extends MappedTypeAdapterFactory<VbusData> {

    private final AssetProvider assetProvider;
    private final DriverHistoryTable driverHistoryProvider;

    public VbusDataConverter(AssetProvider assetProvider, DriverHistoryTable driverHistoryProvider) {
        super(VbusData.class);

        this.assetProvider = assetProvider;
        this.driverHistoryProvider = driverHistoryProvider;

        addFieldNames("assetId", "driverHistoryId", "ignition", "ptoStatus", "seatBelt");
    }

    @Override
    protected VbusData applyValues(VbusData model, Map<String, JsonElement> fields) {
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            switch (entry.getKey()) {
                case "assetId":
                    long assetId = entry.getValue().getAsLong();
                    // An unknown server id leaves the model's asset id unchanged rather than
                    // clearing it; the driver-history case below works the same way.
                    IAsset asset = (IAsset) assetProvider.getByServerId(assetId);
                    if (asset != null) {
                        model.setAssetId(asset.getCreatedMillis());
                    }
                    break;
                case "driverHistoryId":
                    long driverHistoryid = entry.getValue().getAsLong();
                    IDriverHistory driverHistory = (IDriverHistory) driverHistoryProvider
                            .getByServerId(driverHistoryid);
                    if (driverHistory != null) {
                        model.setDriverHistoryId(driverHistory.getCreatedMillis());
                    }
                    break;
                case "ignition":
                    // Any positive number counts as on, e.g. 2 gives true while 0 or -1 give
                    // false; ptoStatus and seatBelt follow the same rule.
                    model.setIgnition(entry.getValue().getAsInt() > 0);
                    break;
                case "ptoStatus":
                    model.setPtoStatus(entry.getValue().getAsInt() > 0);
                    break;
                case "seatBelt":
                    model.setSeatBelt(entry.getValue().getAsInt() > 0);
                    break;
            }
        }
        // After the keys above are handled, the same map, including those keys, is also passed to
        // the parent applyValues, and its result is what gets returned.
        return super.applyValues(model, fields);
    }

    @Override
    protected Map<String, JsonElement> extractValues(VbusData model, List<String> fields) {
        Map<String, JsonElement> values = new HashMap<>();
        for (String fieldName : fields) {
            switch (fieldName) {
                case "assetId":
                    if (model.getAssetId() != null) {
                        IAsset asset = (IAsset) assetProvider.getById(model.getAssetId());
                        if (asset != null) {
                            values.put(fieldName, new JsonPrimitive(asset.getUpdatedMillis()));
                        }
                    }
                    break;
                case "driverHistoryId":
                    if (model.getDriverHistoryId() != null) {
                        IDriverHistory driverHistory = (IDriverHistory) driverHistoryProvider
                                .getById(model.getDriverHistoryId());
                        if (driverHistory != null) {
                            values.put(fieldName, new JsonPrimitive(driverHistory.getUpdatedMillis()));
                        }
                    }
                    break;
                case "ignition":
                    if (model.getIgnition() != null)
                        values.put(fieldName, new JsonPrimitive(model.getIgnition() ? 1 : 0));
                    break;
                case "ptoStatus":
                    if (model.getPtoStatus() != null)
                        values.put(fieldName, new JsonPrimitive(model.getPtoStatus() ? 1 : 0));
                    break;
                case "seatBelt":
                    if (model.getSeatBelt() != null)
                        values.put(fieldName, new JsonPrimitive(model.getSeatBelt() ? 1 : 0));
                    break;
            }
        }
        return values;
    }
}
