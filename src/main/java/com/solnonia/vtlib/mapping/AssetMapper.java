/*
 * Converts Asset objects to and from the JSON keys fields, formIds and assetGroup. The constructor
 * registers those three keys with addFieldNames, and applyFields and extractFields each switch on
 * exactly those names, so a new key needs all three places changed. Reading copies the JSON values
 * into the given Asset and returns it. Writing builds a new map from the asset, turning each
 * stored form id into that form's server id through the DvirFormProvider.
 */
package com.solnonia.vtlib.mapping;

import com.google.gson.JsonObject;
import com.solnonia.model.IAssetGroup;
import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.AssetGroup;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetMapper extends MappedTypeAdapterFactory<Asset> {
    /**
     * Only extractFields uses this provider, to turn the form ids held on an asset into server
     * ids. Reading stores the JSON ids with no lookup.
     */
    private final DvirFormProvider formProvider;

    public AssetMapper(DvirFormProvider formProvider) {
        super(Asset.class);
        this.formProvider = formProvider;

        addFieldNames("fields", "formIds", "assetGroup");
    }

    @Override
    protected Asset applyFields(Asset asset, Map<String, com.google.gson.JsonElement> map) {
        // Keys that match none of the three cases fall through the switch and are left alone here.
        for (Map.Entry<String, com.google.gson.JsonElement> entry : map.entrySet()) {
            switch (entry.getKey()) {
                case "fields":
                    // Each element must be an object with a name. JsonObject.get returns null for
                    // a missing name, so getAsString would then throw a NullPointerException.
                    com.google.gson.JsonArray fields = map.get("fields").getAsJsonArray();

                    for (int i = 0; i < fields.size(); i++) {
                        JsonObject obj = fields.get(i).getAsJsonObject();

                        String name = obj.get("name").getAsString();
                        com.google.gson.JsonElement rawValue = obj.get("value");
                        // A missing or JSON null "value" is stored as an empty string. extractFields writes
                        // null values the same way, so both directions agree.
                        String value = rawValue == null || rawValue.isJsonNull() ? "" : rawValue.getAsString();

                        asset.putField2(name, value);
                    }

                    break;
                case "formIds":
                    // Ids are added exactly as read, with no provider lookup.
                    for (com.google.gson.JsonElement formId : map.get("formIds").getAsJsonArray()) {
                        asset.addFormId(formId.getAsLong());
                    }
                    break;
                case "assetGroup":
                    // A fresh AssetGroup replaces any group already on the asset, so attributes
                    // missing from the JSON are not carried over from the old group.
                    AssetGroup assetGroup = new AssetGroup();
                    JsonObject assetGroupObj = map.get("assetGroup").getAsJsonObject();

                    // An attribute is copied only when its key exists and isJsonNull() is false for its
                    // value. Otherwise the new group keeps its default.
                    if (assetGroupObj.has("id") && !assetGroupObj.get("id").isJsonNull()) {
                        assetGroup.setUpdatedMillis(assetGroupObj.get("id").getAsLong());
                    }

                    if (assetGroupObj.has("name") && !assetGroupObj.get("name").isJsonNull()) {
                        assetGroup.setName(assetGroupObj.get("name").getAsString());
                    }

                    if (assetGroupObj.has("useImage") && !assetGroupObj.get("useImage").isJsonNull()) {
                        assetGroup.setPrimary(assetGroupObj.get("useImage").getAsBoolean());
                    }

                    asset.setAssetGroup(assetGroup);

                    break;
            }

        }

        return asset;
    }

    @Override
    protected Map<String, com.google.gson.JsonElement> extractFields(Asset asset, List<String> fieldsToExtract) {
        Map<String, com.google.gson.JsonElement> fields = new HashMap<>();

        for (String field : fieldsToExtract) {
            switch (field) {
                case "fields":
                    com.google.gson.JsonArray fieldsJson = new com.google.gson.JsonArray();
                    for (Map.Entry<String, String> fieldEntry : asset.getFields().entrySet()) {
                        JsonObject fieldJson = new JsonObject();
                        fieldJson.addProperty("name", fieldEntry.getKey());
                        fieldJson.addProperty("value", fieldEntry.getValue() == null ? "" : fieldEntry.getValue());
                        fieldsJson.add(fieldJson);
                    }

                    fields.put(field, fieldsJson);
                    break;
                case "formIds":
                    com.google.gson.JsonArray formIds = new com.google.gson.JsonArray();
                    // Each stored id is looked up with getById, and ids with no matching form are
                    // dropped. For example, an asset holding ids 5 and 9 where only 5 resolves
                    // writes a one-element array holding form 5's server id.
                    for (long formId : asset.getFormIdsArray()) {
                        DvirForm dvirForm = (DvirForm) formProvider.getById(formId);
                        if (dvirForm != null) {
                            formIds.add(dvirForm.getServerId());
                        }
                    }

                    fields.put("formIds", formIds);
                    break;
                case "assetGroup":
                    IAssetGroup assetGroup = asset.getAssetGroup();
                    // With no group, the key is left out of the map entirely instead of being
                    // written as null.
                    if (assetGroup != null) {
                        JsonObject assetGroupJson = new JsonObject();
                        // id carries getUpdatedMillis(), which applyFields reads back through
                        // setUpdatedMillis(), so the pair round-trips.
                        assetGroupJson.addProperty("id", assetGroup.getUpdatedMillis());
                        assetGroupJson.addProperty("name", assetGroup.getName());
                        assetGroupJson.addProperty("useImage", assetGroup.isPrimary());

                        fields.put(field, assetGroupJson);
                    }

                    break;
            }
        }

        return fields;
    }

}
