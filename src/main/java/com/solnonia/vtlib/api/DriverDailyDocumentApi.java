/*
 * Uploads driver daily documents as a multipart form carrying the document JSON plus each attached
 * image that has no server id and exists on disk. After lists are parsed, it downloads the
 * documents' media. Create and update share one path that always issues an HTTP POST and signals
 * POST or PUT through a _method query parameter. When the response has a body, its media are
 * matched to the sent local media by file name, and the server values are copied back and saved
 * through the media provider.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.vtlib.mapping.MediaFileManager;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.contract.DvirPointProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public final class DriverDailyDocumentApi extends ModelApi<DriverDailyDocument> {

    private final DvirPointProvider dailyDocumentMediaDbHelper;
    private final MediaFileManager parserUtils;

    public DriverDailyDocumentApi(
            String apiPath,
            OkHttpHelper okHttpHelper,
            Gson gson,
            DvirPointProvider dailyDocumentMediaDbHelper,
            MediaFileManager parserUtils) {
        super(okHttpHelper, apiPath, new ListConverter<>(DriverDailyDocument.class, gson));
        this.dailyDocumentMediaDbHelper = dailyDocumentMediaDbHelper;
        this.parserUtils = parserUtils;
    }

    @Override
    public VtResponse<DriverDailyDocument> create(Account account, DriverDailyDocument model) {

        return uploadDocument(account, model);
    }

    @Override
    public VtResponse<DriverDailyDocument> update(Account account, DriverDailyDocument model, Map<String, String> queryStringParams) {
        return uploadDocument(account, model);
    }

    private VtResponse<DriverDailyDocument> uploadDocument(Account account, DriverDailyDocument driverDailyDocument) {
        // The document is serialized as a one-element list, matching the list converter used for
        // parsing. It goes into the "json" part, which has no file name.
        RequestBody jsonBody = getConverter().serialize(kotlin.collections.CollectionsKt.listOf(driverDailyDocument));
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("json", null, jsonBody);
        // Keyed by file name so response media can be matched back to local objects. If two
        // attachments share a file name, both files are sent but only the later one stays in the
        // map.
        Map<String, Media> mediaByFileName = new HashMap<>();

        // Only upload media not already on the server.
        for (Media attachedMedia : driverDailyDocument.getMedia()) {

            // A server id of 0 marks media that has not been uploaded yet. Media whose file is
            // missing on disk is neither sent nor tracked.
            if (attachedMedia.getServerId() == 0L) {
                File file = new File(attachedMedia.getAbsolutePath());

                if (file.exists()) {
                    bodyBuilder.addFormDataPart(
                            attachedMedia.getFileName(),
                            attachedMedia.getFileName(),
                            RequestBody.create(OkHttpHelper.Companion.getJpegMediaType(), file));
                    mediaByFileName.put(attachedMedia.getFileName(), attachedMedia);
                }
            }
        }

        Map queryStringParams = new HashMap();

        // A document server id of 0 means the document is new. For example, serverId 0 sends
        // _method=POST, while serverId 42 sends _method=PUT.
        queryStringParams.put("_method", driverDailyDocument.getServerId() == 0L ? "POST" : "PUT");
        OkHttpHelper okHttpHelper = getHttpHelper();
        String apiRequestPath = getPath();
        Call documentCall = okHttpHelper.newPostCall(account, apiRequestPath, bodyBuilder.build(), queryStringParams);
        VtResponse<DriverDailyDocument> response =
                parseOne(getHttpHelper().executeAndCheck(documentCall), account);

        DriverDailyDocument body = response.getBody();
        // With no parsed body, nothing is copied back and the response is returned as is.
        if (body != null) {
            copyServerIds(mediaByFileName, body);
        }
        return response;
    }

    /**
     * For each response media whose file name was uploaded, it stores the response media's server
     * id into the local media through setUpdatedMillis. It then gives the response media the local
     * id and persists the local media. Response media with unknown names are left untouched.
     */
    private void copyServerIds(Map<String, ? extends Media> mediaByFileName, DriverDailyDocument driverDailyDocument) {


        for (Iterator iterator = driverDailyDocument.getMedia().iterator(); iterator.hasNext(); ) {

            Media media = (Media) iterator.next();

            Media mediaToChange = (Media) mediaByFileName.get(media.getFileName());
            if (mediaToChange != null) {
                mediaToChange.setUpdatedMillis(media.getServerId());
                media.setId(mediaToChange.getId());
                dailyDocumentMediaDbHelper.update(mediaToChange);
            }
        }
    }

    @Override
    protected void onListParsed(List<DriverDailyDocument> driverDailyDocuments, Account account) {

        // Null entries are removed first so the second pass can call getMedia on every document
        // without a null check.
        for (Iterator iterator = driverDailyDocuments.iterator(); iterator.hasNext(); ) {

            DriverDailyDocument driverDailyDocument = (DriverDailyDocument) iterator.next();
            if (driverDailyDocument == null) {
                iterator.remove();
            }
        }
        for (Iterator iterator = driverDailyDocuments.iterator(); iterator.hasNext(); ) {

            DriverDailyDocument driverDailyDocument = (DriverDailyDocument) iterator.next();
            Iterable<Media> media = driverDailyDocument.getMedia();

            for (Iterator mediaIterator = media.iterator(); mediaIterator.hasNext(); ) {
                // Each media item of every remaining document is handed to the media file manager
                // for download with the account.
                parserUtils.downloadMedia((Media) mediaIterator.next(), account);
            }
        }
    }
}
