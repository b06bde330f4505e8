/*
 * Maps a DriverDailyDocument's asset, document type, driver daily and media keys to and from JSON.
 * applyFields copies the instance into a DriverDailyDocument.Builder, applies each recognised key
 * to the builder and returns builder.build(). Asset and driver daily references arrive as server
 * ids and are resolved with getByServerId on the matching provider. extractFields goes the other
 * way, using getById and sending each entity's getUpdatedMillis(). Media entries become Media
 * objects through the MediaFileManager, with the DvirPointProvider passed as their source.
 */
package com.solnonia.vtlib.mapping;

import com.google.gson.JsonObject;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DocumentType;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.provider.contract.DvirPointProvider;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.util.EnumParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriverDailyDocumentMapper extends MappedTypeAdapterFactory<DriverDailyDocument> {
    private final DriverDailyAdapter driverDailyAdapter;
    private final DvirPointProvider documentMediaProvider;
    private final AssetProvider entityProvider;
    /**
     * Builds each Media from the provider together with an id and a file name read from the JSON.
     */
    private final MediaFileManager mediaLoader;

    public DriverDailyDocumentMapper(DriverDailyAdapter driverDailyAdapter,
                                     DvirPointProvider documentMediaProvider,
                                     AssetProvider entityProvider,
                                     MediaFileManager mediaLoader) {
        super(DriverDailyDocument.class);
        this.driverDailyAdapter = driverDailyAdapter;
        this.documentMediaProvider = documentMediaProvider;
        this.entityProvider = entityProvider;
        this.mediaLoader = mediaLoader;

        addFieldNames("assetId", "documentType", "driverDailyId", "media");
    }

    @Override
    protected DriverDailyDocument applyFields(DriverDailyDocument instance, Map<String, com.google.gson.JsonElement> map) {
        DriverDailyDocument.Builder builder = new DriverDailyDocument.Builder(instance);

        for (Map.Entry<String, com.google.gson.JsonElement> entry : map.entrySet()) {
            switch (entry.getKey()) {
                case "assetId":
                    long assetId = entry.getValue().getAsLong();
                    // An unknown server id leaves the builder's asset id as it was copied from the
                    // instance.
                    IAsset asset = entityProvider.getByServerId(assetId);
                    if (asset != null) {
                        builder.setVehicleAssetId(asset.getCreatedMillis());
                    }
                    break;
                case "documentType":
                    String value = entry.getValue().getAsString();

                    // The value is tried first as an enum constant name and then as a label
                    // through DocumentType.Companion.findByLabel. If neither matches, the document
                    // type is left unchanged. extractFields writes name(), so values it produced
                    // resolve on the first step.
                    DocumentType docType = EnumParser.parseEnum(DocumentType.class, value, null);
                    if (docType == null) docType = DocumentType.Companion.findByLabel(value, null);
                    if (docType != null) builder.setDocumentType(docType);

                    break;
                case "driverDailyId":
                    // The builder briefly holds the raw server id. After a successful lookup it is
                    // replaced with that daily's getCreatedMillis().
                    builder.setDriverDailyId(entry.getValue().getAsLong());
                    long driverDailyId = entry.getValue().getAsLong();
                    IDriverDaily driverDaily = (IDriverDaily) driverDailyAdapter.getByServerId(driverDailyId);
                    // A server id with no matching daily makes applyFields return null instead of
                    // a built document. Any keys already applied to the builder are discarded with
                    // it.
                    if (driverDaily == null) return null;

                    builder.setDriverDailyId(driverDaily.getCreatedMillis());

                    break;
                case "media":
                    List<Media> mediaList = new ArrayList<>();
                    com.google.gson.JsonArray mediaArray = map.get("media").getAsJsonArray();

                    for (int i = 0; i < mediaArray.size(); i++) {
                        final JsonObject dvirPointMediaObj = mediaArray.get(i).getAsJsonObject();

                        long mediaId = dvirPointMediaObj.get("id").getAsLong();
                        String fileName = dvirPointMediaObj.get("filename").getAsString();

                        // Each entry needs id and filename. The name property, which mediaToJson
                        // also writes, is ignored here.
                        mediaList.add(mediaLoader.loadMedia(documentMediaProvider, mediaId, fileName));
                        // setMedia runs inside the loop with the same growing list. For an empty
                        // array it is never called, so the builder keeps the media copied from the
                        // instance.
                        builder.setMedia(mediaList);
                    }
                    break;
            }
        }

        return builder.build();
    }

    @Override
    protected Map<String, com.google.gson.JsonElement> extractFields(DriverDailyDocument instance, List<String> fieldsToExtract) {
        Map<String, com.google.gson.JsonElement> fields = new HashMap<>();

        for (String field : fieldsToExtract) {
            switch (field) {
                case "assetId":
                    // An id with no matching asset leaves the key out.
                    IAsset asset = entityProvider.getById(instance.getVehicleAssetId());
                    if (asset != null) {
                        fields.put(field, new com.google.gson.JsonPrimitive(asset.getUpdatedMillis()));
                    }
                    break;
                case "documentType":
                    fields.put(field, new com.google.gson.JsonPrimitive(instance.getDocumentType().name()));
                    break;
                case "driverDailyId":
                    // The local id is resolved to its daily, and that daily's getUpdatedMillis()
                    // is sent. A missing daily omits the key.
                    IDriverDaily driverDaily = (IDriverDaily) driverDailyAdapter.getById(instance.getDriverDailyId());
                    if (driverDaily != null) {
                        fields.put(field, new com.google.gson.JsonPrimitive(driverDaily.getUpdatedMillis()));
                    }
                    break;
                case "media":
                    final com.google.gson.JsonArray mediaArray = mediaToJson(instance.getMedia());
                    fields.put(field, mediaArray);
                    break;
            }
        }

        return fields;
    }

    /**
     * Writes each Media as an object with id from getServerId() and the file name under both name
     * and filename. applyFields reads back only id and filename.
     */
    private com.google.gson.JsonArray mediaToJson(List<Media> media) {
        com.google.gson.JsonArray array = new com.google.gson.JsonArray();

        for (Media m : media) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", m.getServerId());
            obj.addProperty("name", m.getFileName());
            obj.addProperty("filename", m.getFileName());
            array.add(obj);
        }

        return array;
    }
}
