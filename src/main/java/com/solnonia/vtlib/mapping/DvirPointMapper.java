/*
 * Maps a DvirPoint's repaired flag, area reference and media list to and from JSON. repaired is a
 * boolean standing for two RepairedStatus values. dvirAreaId is stored as read but written as the
 * area's server id, looked up through DvirAreaProvider. Media entries are built by
 * MediaFileManager with DvirPointMediaAdapter as their source. After handling its own keys,
 * applyFields passes the same instance and map to the base class applyFields and returns that
 * result.
 */
package com.solnonia.vtlib.mapping;

import com.google.gson.JsonObject;
import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.model.impl.DvirPoint.RepairedStatus;
import com.solnonia.vtlib.provider.contract.DvirAreaProvider;
import com.solnonia.vtlib.provider.contract.DvirPointMediaAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvirPointMapper extends MappedTypeAdapterFactory<DvirPoint> {

    private final DvirAreaProvider dvirAreaProvider;
    private final DvirPointMediaAdapter mediaProvider;
    private final MediaFileManager mediaLoader;

    public DvirPointMapper(DvirAreaProvider dvirAreaProvider,
                           DvirPointMediaAdapter mediaProvider,
                           MediaFileManager mediaLoader) {
        super(DvirPoint.class);
        this.dvirAreaProvider = dvirAreaProvider;
        this.mediaProvider = mediaProvider;
        this.mediaLoader = mediaLoader;

        addFieldNames("dvirAreaId", "repaired", "media");
    }

    @Override
    protected DvirPoint applyFields(DvirPoint instance, Map<String, com.google.gson.JsonElement> map) {
        for (Map.Entry<String, com.google.gson.JsonElement> entry : map.entrySet()) {
            switch (entry.getKey()) {
                case "repaired":
                    // true maps to REPAIRS_MADE and false to REPAIRS_NOT_NEEDED. Any other
                    // non-null status is written as false and so comes back as REPAIRS_NOT_NEEDED.
                    instance.setRepairedStatus(entry.getValue().getAsBoolean() ?
                            RepairedStatus.REPAIRS_MADE : RepairedStatus.REPAIRS_NOT_NEEDED);
                    break;
                case "dvirAreaId":
                    long dvirAreaId = entry.getValue().getAsLong();
                    // Stored exactly as read, without a provider lookup.
                    instance.setDvirAreaId(dvirAreaId);
                    break;
                case "media":
                    List<Media> mediaList = new ArrayList<>();
                    com.google.gson.JsonArray mediaArray = map.get("media").getAsJsonArray();

                    for (int i = 0; i < mediaArray.size(); i++) {
                        final JsonObject dvirPointMediaObj = mediaArray.get(i).getAsJsonObject();

                        long mediaId = dvirPointMediaObj.get("id").getAsLong();
                        String fileName = dvirPointMediaObj.get("filename").getAsString();

                        // Each entry needs id and filename. An empty array still replaces the
                        // point's media with an empty list.
                        mediaList.add(mediaLoader.loadMedia(mediaProvider, mediaId, fileName));
                    }

                    instance.setMedia(mediaList);

                    break;
            }
        }

        // Unlike the other mappers here, the returned object comes from the base class applyFields
        // rather than being the instance itself.
        return super.applyFields(instance, map);
    }

    @Override
    protected Map<String, com.google.gson.JsonElement> extractFields(DvirPoint instance, List<String> fieldsToExtract) {
        Map<String, com.google.gson.JsonElement> fields = new HashMap<>();

        for (String fieldName : fieldsToExtract) {
            switch (fieldName) {
                case "repaired":
                    if (instance.getRepairedStatus() != null) {
                        boolean isRepaired = instance.getRepairedStatus()
                                .equals(RepairedStatus.REPAIRS_MADE);
                        fields.put(fieldName, new com.google.gson.JsonPrimitive(isRepaired));
                    }
                    break;
                case "dvirAreaId":
                    DvirArea dvirArea = (DvirArea) dvirAreaProvider.getById(instance.getDvirAreaId());
                    // Only an existing area with a positive server id is written. Otherwise the
                    // key is omitted.
                    if (dvirArea != null && dvirArea.getServerId() > 0) {
                        fields.put(fieldName, new com.google.gson.JsonPrimitive(dvirArea.getServerId()));
                    }
                    break;
                case "media":
                    final com.google.gson.JsonArray mediaArr = new com.google.gson.JsonArray();
                    for (Media media : instance.getMedia()) {
                        final JsonObject mediaObj = new JsonObject();
                        // The file name goes under both name and filename, the same shape
                        // DriverDailyDocumentMapper writes. applyFields reads only id and filename
                        // back.
                        mediaObj.addProperty("id", media.getServerId());
                        mediaObj.addProperty("name", media.getFileName());
                        mediaObj.addProperty("filename", media.getFileName());

                        mediaArr.add(mediaObj);
                    }
                    fields.put(fieldName, mediaArr);
                    break;
            }
        }

        return fields;
    }
}
