/*
 * Reads a DvirForm's equipmentId and media keys from JSON and writes equipmentId back. On input,
 * equipmentId is a server id that AssetProvider.getByServerId resolves to the asset's
 * getCreatedMillis(). On output, the stored id is resolved with getById and the asset's
 * getUpdatedMillis() is sent. The single media object becomes a Media through MediaFileManager,
 * with the DvirDefectProvider as its source.
 */
package com.solnonia.vtlib.mapping;

import com.google.gson.JsonObject;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.contract.DvirDefectProvider;
import com.solnonia.vtlib.provider.adapters.AssetProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvirFormMapper extends MappedTypeAdapterFactory<DvirForm> {
    private final AssetProvider assetProvider;
    private final DvirDefectProvider formMediaProvider;
    private final MediaFileManager mediaLoader;

    public DvirFormMapper(AssetProvider assetProvider,
                          DvirDefectProvider formMediaProvider,
                          MediaFileManager mediaLoader) {
        super(DvirForm.class);
        this.assetProvider = assetProvider;
        this.formMediaProvider = formMediaProvider;
        this.mediaLoader = mediaLoader;

        addFieldNames("media", "equipmentId");
    }

    @Override
    protected DvirForm applyFields(DvirForm instance, Map<String, com.google.gson.JsonElement> map) {
        for (Map.Entry<String, com.google.gson.JsonElement> entry : map.entrySet()) {
            switch (entry.getKey()) {
                case "equipmentId":
                    long assetId = entry.getValue().getAsLong();
                    IAsset asset = assetProvider.getByServerId(assetId);
                    // With no matching asset, the equipment id keeps its prior value.
                    if (asset != null) {
                        instance.setEquipmentId(asset.getCreatedMillis());
                    }

                    break;
                case "media":
                    List<Media> mediaList = new ArrayList<>();
                    // media is a singular object in this collection
                    JsonObject dvirMediaObj = map.get("media").getAsJsonObject();

                    // The object needs both id and filename. For a missing one, get returns null
                    // and the getter call throws.
                    long mediaId = dvirMediaObj.get("id").getAsLong();
                    String fileName = dvirMediaObj.get("filename").getAsString();

                    mediaList.add(mediaLoader.loadMedia(formMediaProvider, mediaId, fileName));

                    // When media is present, the form's media becomes this one-element list,
                    // replacing any earlier list.
                    instance.setMedia(mediaList);
                    break;
            }
        }

        return instance;
    }

    @Override
    protected Map<String, com.google.gson.JsonElement> extractFields(DvirForm instance, List<String> fieldsToExtract) {
        Map<String, com.google.gson.JsonElement> fields = new HashMap<>();

        for (String field : fieldsToExtract) {
            switch (field) {
                case "equipmentId":
                    // A null equipment id, or one with no matching asset, leaves the key out.
                    if (instance.getEquipmentId() != null) {
                        IAsset asset = assetProvider.getById(instance.getEquipmentId());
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
