/*
 * Maps a WorkOrder's custom fields, job site link, photo list and signature between the model and
 * JSON. On read, fields are copied as strings and the job site id is stored as received. Each
 * media object becomes a Media in the Pictures folder through MediaFileManager. A base64 signature
 * is decoded to a bitmap and saved under the filename that WorkOrderProvider finds for the order's
 * server id. On write, the local job site id is turned into the job site's server id, media is
 * listed by buildMediaArray, and the signature bitmap is encoded back to base64.
 */
package com.solnonia.vtlib.mapping;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.WorkOrderAuxProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;
import com.solnonia.vtlib.util.DeviceSessionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkOrderConverter extends MappedTypeAdapterFactory<WorkOrder> {
    private final WorkOrderAuxProvider workOrderMediaProvider;
    private final WorkOrderProvider signatureProvider;
    private final MediaFileManager mediaStorage;
    private final JobSiteTable jobSiteProvider;

    public WorkOrderConverter(JobSiteTable jobSiteProvider, WorkOrderProvider
            signatureProvider, WorkOrderAuxProvider workOrderMediaProvider, MediaFileManager mediaStorage) {
        super(WorkOrder.class);

        this.jobSiteProvider = jobSiteProvider;
        this.signatureProvider = signatureProvider;
        this.workOrderMediaProvider = workOrderMediaProvider;
        this.mediaStorage = mediaStorage;

        addFieldNames("fields", "jobSiteId", "media", "signature");
    }

    @Override
    protected WorkOrder applyValues(WorkOrder workOrder, Map<String, JsonElement> values) {
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            switch (entry.getKey()) {
                case "fields":
                    JsonObject jFields = entry.getValue().getAsJsonObject();
                    for (Map.Entry<String, JsonElement> jField : jFields.entrySet()) {
                        workOrder.putField(jField.getKey(), jField.getValue() == null || jField.getValue().isJsonNull() ?
                                "" :
                                jField.getValue().getAsString());
                    }
                    break;
                case "jobSiteId":
                    long jobSiteId = entry.getValue().getAsLong();
                    // No lookup happens on read, whereas extractValues looks the id up with
                    // getById and writes the job site's server id.
                    workOrder.setJobSiteId(jobSiteId);
                    break;
                case "media":
                    // Each entry needs "id" and "filename", and "name" is ignored. setMedia runs
                    // inside the loop, so an empty array sets nothing and the order's previous
                    // media stays in place.
                    List<Media> mediaList = new ArrayList<>();
                    JsonArray jArray = entry.getValue().getAsJsonArray();
                    for (int i = 0; i < jArray.size(); i++) {
                        JsonObject jMedia = jArray.get(i).getAsJsonObject();
                        long serverId = jMedia.get("id").getAsLong();
                        String fileName = jMedia.get("filename").getAsString();
                        Media media = mediaStorage
                                .createPicturesMedia(workOrderMediaProvider, serverId, fileName);
                        mediaList.add(media);
                        workOrder.setMedia(mediaList);
                    }
                    break;
                case "signature":
                    // The filename is set first so it is in place when saveSignature runs with the
                    // decoded bitmap.
                    workOrder.setSignatureFilename(signatureProvider
                            .findSignatureFilenameByServerId(workOrder.getServerId()));
                    workOrder.saveSignature(DeviceSessionHelper.Companion.decodeBase64ToBitmap(entry
                            .getValue().getAsString()));
                    break;
            }
        }
        return workOrder;
    }

    @Override
    protected Map<String, JsonElement> extractValues(WorkOrder workOrder, List<String> fieldNames) {
        Map<String, JsonElement> values = new HashMap<>();
        for (String fieldName : fieldNames) {
            switch (fieldName) {
                case "fields":
                    JsonObject jFields = new JsonObject();
                    for (Map.Entry<String, String> field : workOrder.getFields().entrySet()) {
                        jFields.addProperty(field.getKey(), field.getValue() == null ?
                                "" :
                                field.getValue());
                    }
                    values.put(fieldName, jFields);
                    break;
                case "jobSiteId":
                    JobSite activeJobSite = (JobSite) jobSiteProvider
                            .getById(workOrder.getJobSiteId());
                    // When no job site exists for the stored id, "jobSiteId" is omitted.
                    if (activeJobSite != null)
                        values.put("jobSiteId", new JsonPrimitive(activeJobSite.getServerId()));
                    break;
                case "media":
                    values.put(fieldName, buildMediaArray(workOrder.getMedia()));
                    break;
                case "signature":
                    // A signature is sent only when the order has a signature filename; the bitmap
                    // from getSignatureBitmap is base64-encoded.
                    if (workOrder.getSignatureFilename() != null) {
                        String base64Signature = DeviceSessionHelper.Companion.encodeBitmapToBase64(workOrder.getSignatureBitmap());
                        values.put(fieldName, new JsonPrimitive(base64Signature));
                    }
            }
        }
        return values;
    }

    private JsonArray buildMediaArray(List<Media> mediaList) {
        JsonArray mediaArray = new JsonArray();
        for (Media media : mediaList) {
            // A new photo (id 0) is listed too: the upload names its file part by this filename.
            JsonObject jMedia = new JsonObject();
            // For example, a photo with server id 9 and file "p.jpg" becomes {"id": 9, "name":
            // "p.jpg", "filename": "p.jpg"}.
            jMedia.addProperty("id", media.getServerId());
            jMedia.addProperty("name", media.getFileName());
            jMedia.addProperty("filename", media.getFileName());
            mediaArray.add(jMedia);
        }
        return mediaArray;
    }
}
