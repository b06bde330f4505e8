/*
 * Converts a UserPreference's "stringVal". On read, it stores the raw string whatever the
 * preference type. On write, asset-related preferences are rewritten through AssetProvider. The
 * vehicle and trailer asset keys of LONG_PREF type send the asset's getUpdatedMillis. The
 * attached-trailers key sends a comma-separated list of getUpdatedMillis values. Every other key
 * sends its string value unchanged.
 */
package com.solnonia.vtlib.mapping;

import android.content.Context;

import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.PrefType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.UserPreference;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserPreferenceConverter extends MappedTypeAdapterFactory<UserPreference> {
    private final Context context;
    private final AssetProvider assetProvider;

    public UserPreferenceConverter(Context context, AssetProvider assetProvider) {
        super(UserPreference.class);
        this.context = context;
        this.assetProvider = assetProvider;

        addFieldNames("stringVal");
    }

    @Override
    protected UserPreference applyValues(UserPreference model, Map<String, JsonElement> values) {
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            switch (entry.getKey()) {
                case "stringVal":
                    model.withValue(entry.getValue().getAsString());
                    break;
            }
        }

        return model;
    }

    @Override
    protected Map<String, JsonElement> extractValues(UserPreference model, List<String> fieldNames) {
        Map<String, JsonElement> values = new HashMap<>();
        for (String fieldName : fieldNames) {
            switch (fieldName) {
                case "stringVal":
                    String val = model.getStringValue();
                    // The keys are resolved from string resources through the Context, so the
                    // match depends on those resource values. The asset is looked up with
                    // model.getId(), and if none is found the original string value is sent.
                    if ((model.getKey().equals(context.getString(R.string.key_prefs_vehicle_asset_id))
                            || model.getKey().equals(context.getString(R.string.key_prefs_trailer_asset_id)))
                            && model.getType() == PrefType.LONG_PREF) {
                        IAsset vehicle = (IAsset) assetProvider.getById(model.getId());
                        if (vehicle != null)
                            val = String.valueOf(vehicle.getUpdatedMillis());
                    } else if (model.getKey()
                            .equals(context.getString(R.string.key_prefs_attached_trailer_ids))) {
                        // Keep only numeric ids, then send the assets' server ids as a comma separated list
                        List<Long> assetIds = java8.util.J8Arrays.stream(model.getStringValue().split
                                (","))
                                .filter((java8.util.function.Predicate<String>) s -> s.matches("^[0-9]+$"))
                                .map((java8.util.function.Function<String, Long>) Long::valueOf)
                                .collect(java8.util.stream.Collectors.toList());
                        val = (String) java8.util.stream.StreamSupport.stream(assetProvider.findByIds(assetIds))
                                .map((java8.util.function.Function<IAsset, String>) assetItem -> String.valueOf(assetItem.getUpdatedMillis()))
                                .collect(java8.util.stream.Collectors.joining(","));
                    }
                    values.put(fieldName, new JsonPrimitive(val));
                    break;
            }
        }
        return values;
    }

}
