/*
 * Sends DVIR records as multipart forms holding the record JSON and, while it is still local, its
 * signature image, and downloads signatures after lists are parsed. Create and update both first
 * try to upload a PDF report for certified DVIRs. They then run the same upload path, which
 * chooses POST or PUT through a _method parameter. PDF upload failures are caught and reported, so
 * they never stop the DVIR request. When the server returns a body, the local signature sent with
 * the request is updated from the response and saved through the media adapter.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.google.firebase.crash.FirebaseCrash;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.mapping.MediaFileManager;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.contract.AlternateMediaAdapter;
import com.solnonia.vtlib.util.DateParser;
import com.solnonia.vtlib.util.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DvirApi extends ModelApi<Dvir> {

    private static final String TAG = DvirApi.class.getSimpleName();

    private final AlternateMediaAdapter dvirDbHelper;
    private final MediaFileManager parserUtils;
    private final Context appContext;

    public DvirApi(
            Context context,
            String apiPath,
            OkHttpHelper okHttpHelper,
            Gson gson,
            AlternateMediaAdapter dvirDbHelper,
            MediaFileManager parserUtils) {
        super(okHttpHelper, apiPath, new ListConverter<>(Dvir.class, gson));
        appContext = context.getApplicationContext();
        this.dvirDbHelper = dvirDbHelper;
        this.parserUtils = parserUtils;
    }

    @Override
    public VtResponse<Dvir> create(Account account, Dvir model) {
        uploadPdf(account, model);
        return uploadDvir(account, model);
    }

    @Override
    public VtResponse<Dvir> update(Account account, Dvir model, Map<String, String> queryStringParams) {
        uploadPdf(account, model);
        return uploadDvir(account, model);
    }

    private VtResponse<Dvir> uploadDvir(Account account, Dvir dvir) {

        // Stays null unless a signature file is actually attached, which tells copyServerIds
        // whether there is anything to copy back.
        Media uploadedSignature = null;

        // Setup api body JSON.
        RequestBody jsonBody = getConverter().serialize(Collections.singletonList(dvir));
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("json", null, jsonBody);

        // If signature has not been uploaded yet, then also upload the file.
        Media signature = dvir.getSignature();
        // A signature with server id 0 has not been uploaded. If its file is missing from disk, it
        // is neither sent nor tracked.
        if (signature != null && signature.getServerId() == 0) {
            File signatureFile = new File(signature.getAbsolutePath());
            if (signatureFile.exists()) {
                bodyBuilder.addFormDataPart(
                        signature.getFileName(),
                        signature.getFileName(),
                        RequestBody.create(OkHttpHelper.Companion.getJpegMediaType(), signatureFile));
                uploadedSignature = signature;
            }
        }

        // Send request to server.
        Map queryStringParams = new HashMap();
        // For example, a DVIR with serverId 0 is sent with _method=POST, and one with serverId 7
        // with _method=PUT. The HTTP verb is POST in both cases.
        queryStringParams.put("_method", dvir.getServerId() == 0 ? "POST" : "PUT");
        Response postResponse = getHttpHelper().executeAndCheck(getHttpHelper().newPostCall(account, getPath(), bodyBuilder.build(), queryStringParams));

        // Parse response JSON and copy server IDs to local model objects.
        VtResponse<Dvir> response = parseOne(postResponse, account);
        Dvir responseDvir = response.getBody();
        // With no parsed body, no signature values are copied back.
        if (responseDvir != null) {
            copyServerIds(uploadedSignature, responseDvir);
        }

        return response;
    }

    /**
     * Writes the response signature's server id into the local signature through setUpdatedMillis,
     * gives the response signature the local id, and saves the local signature. It only acts when
     * a signature was sent in this request.
     */
    private void copyServerIds(Media signature, Dvir dvirResponse) {

        // Copy signature file server IDs.
        if (signature != null) {
            signature.setUpdatedMillis(dvirResponse.getSignature().getServerId());
            dvirResponse.getSignature().setId(signature.getId());
            dvirDbHelper.update(signature);
        }
    }

    @Override
    protected void onListParsed(List<Dvir> dvirList, Account account) {

        // Make sure the signature directory exists.
        File sigDir = new File(FileUtils.dvirSignatureDir);
        // Ensures the signature directory and any missing parents exist before the downloads below
        // run.
        if (!sigDir.exists())
            sigDir.mkdirs();

        // Download signature file if it hasn't been downloaded yet.
        for (Dvir dvir : dvirList) {
            if (dvir.getSignature() != null) {
                // Signatures are downloaded with PNG as the compression format. DVIRs without a
                // signature are skipped.
                parserUtils.downloadMedia(dvir.getSignature(), account, Bitmap.CompressFormat.PNG);
            }
        }
    }

    private void uploadPdf(Account account, Dvir dvir) {

        // Only certified DVIRs have a PDF report to send. Others return at once with no request.
        if (!dvir.isCertified()) {
            return;
        }

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The PDF's file name depends on both the account and the DVIR, inside the app storage
        // directory.
        File file = new File(FileUtils.getStorageDir(appContext), FileUtils.getDvirFileName(account, dvir));

        if (file.exists()) {
            // The inspection type's localized label is sent in lower case as dvir-type. The start
            // time is sent as dvir-timestamp, formatted by DateParser.isoUtcMillisFormat.
            String type = dvir.getInspectionType().getLabel(appContext).toLowerCase();
            String timestamp = DateParser.isoUtcMillisFormat.print(dvir.getStartTime());
            bodyBuilder.addFormDataPart("file", file.getName(), RequestBody.create(OkHttpHelper.Companion.getPdfMediaType(), file));
            bodyBuilder.addFormDataPart("dvir-timestamp", timestamp);
            bodyBuilder.addFormDataPart("dvir-type", type);
            Call pdfDvirPost = getHttpHelper().newPdfPostCall(account, appContext.getString(R.string.api_dvir_reports),
                    bodyBuilder.build(), new HashMap());
            try {
                // The response is closed right after the status check, because nothing from its
                // body is used.
                Response pdfResponse = getHttpHelper().executeAndCheck(pdfDvirPost);
                pdfResponse.close();
            } catch (Exception e) {
                // Any exception is wrapped with the class tag, logged, and sent to both crash
                // reporters without being rethrown.
                ReportException exception = new ReportException(TAG + ".DVIR PDF upload error", e);
                Log.e(TAG, exception.getMessage(), e);
                FirebaseCrash.report(exception);
                CrashLogger.logException(exception);
            }
        }
    }
}
