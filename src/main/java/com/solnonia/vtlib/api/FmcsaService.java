/*
 * Talks to three FMCSA endpoints on behalf of an Android account, using paths read from string
 * resources. submit posts a model as JSON and decodes the reply, ping sends the two ELD
 * identifiers as query parameters and decodes a status reply, and sendEmail uploads a PDF file
 * with those identifiers and a message as a multipart form. Each call is built by OkHttpHelper and
 * run through executeAndCheck. In every method the response body is closed in all cases. Both
 * decoding methods return null when the response has no body, and turn Gson parse failures into
 * ParsingException.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;
import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.model.impl.FmcsaPingResponseModel;
import com.solnonia.model.impl.FmcsaResponseModel;
import com.solnonia.model.impl.FmcsaSubmitModel;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.exception.ParsingException;
import com.solnonia.vtlib.network.OkHttpHelper;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class FmcsaService {
    private final Context appContext;
    private final Gson gson;
    private final OkHttpHelper okHttpHelper;

    public FmcsaService(Context context, Gson gson, OkHttpHelper okHttpHelper) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(gson, "gson");
        Intrinsics.checkParameterIsNotNull(okHttpHelper, "okHttpHelper");
        this.gson = gson;
        this.okHttpHelper = okHttpHelper;
        // Only the application context is kept, so the service does not hold on to a shorter-lived
        // context such as an activity.
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "context.applicationContext");
        this.appContext = applicationContext;
    }

    public final FmcsaResponseModel submit(Account account, FmcsaSubmitModel fmcsaSubmitModel) {
        Intrinsics.checkParameterIsNotNull(account, "account");
        Intrinsics.checkParameterIsNotNull(fmcsaSubmitModel, "fmcsaSubmitModel");
        // The model is written with its declared class, so the JSON follows the fields of
        // FmcsaSubmitModel even when a subclass instance is passed.
        String json = this.gson.toJson(fmcsaSubmitModel, FmcsaSubmitModel.class);
        RequestBody requestBody = RequestBody.create(OkHttpHelper.Companion.getJsonMediaType(), json);
        OkHttpHelper okHttpHelper = this.okHttpHelper;
        String string = this.appContext.getString(R.string.api_fmcsa_submit);
        Intrinsics.checkExpressionValueIsNotNull(string, "appContext.getString(R.string.api_fmcsa_submit)");
        Intrinsics.checkExpressionValueIsNotNull(requestBody, "requestBody");
        // No query parameters are sent; the JSON body carries the whole request.
        Response response = okHttpHelper.executeAndCheck(okHttpHelper.newPostCall(account, string, requestBody, null));
        ResponseBody body = response.body();
        // A response without a body yields null rather than an exception, so callers must handle a
        // null result.
        if (body == null) {
            return null;
        }
        try {
            // The body is read as a character stream straight into Gson, without first copying the
            // whole reply into a String.
            return (FmcsaResponseModel) this.gson.fromJson(body.charStream(), FmcsaResponseModel.class);
        } catch (com.google.gson.JsonParseException e) {
            throw new ParsingException("Error parsing JSON.", (Throwable) e);
        } finally {
            // Closing in finally frees the connection on success, on ParsingException and on any
            // other error thrown while reading.
            body.close();
        }
    }

    public final FmcsaPingResponseModel ping(Account account, String eldIdentifier, String eldRegistrationId) {
        Intrinsics.checkParameterIsNotNull(account, "account");
        Intrinsics.checkParameterIsNotNull(eldIdentifier, "eldIdentifier");
        Intrinsics.checkParameterIsNotNull(eldRegistrationId, "eldRegistrationId");
        // These two keys become query parameters of the GET request; sendEmail sends the same
        // names as form fields.
        HashMap<String, String> params = new HashMap<>();
        params.put("eld-identifier", eldIdentifier);
        params.put("eld-registration-id", eldRegistrationId);
        OkHttpHelper okHttpHelper = this.okHttpHelper;
        String string = this.appContext.getString(R.string.api_fmcsa_ping);
        Intrinsics.checkExpressionValueIsNotNull(string, "appContext.getString(R.string.api_fmcsa_ping)");
        Response response = okHttpHelper.executeAndCheck(okHttpHelper.newGetCall(account, string, params));
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        try {
            return (FmcsaPingResponseModel) this.gson.fromJson(body.charStream(), FmcsaPingResponseModel.class);
        } catch (com.google.gson.JsonParseException e) {
            throw new ParsingException("Error parsing JSON.", (Throwable) e);
        } finally {
            body.close();
        }
    }

    public final void sendEmail(Account account, File dataOutputFile, String eldIdentifier, String eldRegistrationId, String outputFileComment) {
        Intrinsics.checkParameterIsNotNull(account, "account");
        Intrinsics.checkParameterIsNotNull(dataOutputFile, "dataOutputFile");
        Intrinsics.checkParameterIsNotNull(eldIdentifier, "eldIdentifier");
        Intrinsics.checkParameterIsNotNull(eldRegistrationId, "eldRegistrationId");
        Intrinsics.checkParameterIsNotNull(outputFileComment, "outputFileComment");
        // The FORM type makes the body multipart/form-data, so the text fields and the file travel
        // as named parts of one request.
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        bodyBuilder.addFormDataPart("eld-identifier", eldIdentifier);
        bodyBuilder.addFormDataPart("eld-registration-id", eldRegistrationId);
        // The PDF part uses the file's own name as its filename. OkHttp reads the file when the
        // body is written, so the file must still exist when the call runs.
        bodyBuilder.addFormDataPart("eld-file", dataOutputFile.getName(), RequestBody.create(OkHttpHelper.Companion.getPdfMediaType(), dataOutputFile));
        bodyBuilder.addFormDataPart("email-message", outputFileComment);
        OkHttpHelper okHttpHelper = this.okHttpHelper;
        String string = this.appContext.getString(R.string.api_fmcsa_email);
        Intrinsics.checkExpressionValueIsNotNull(string, "appContext.getString(R.string.api_fmcsa_email)");
        MultipartBody build = bodyBuilder.build();
        Intrinsics.checkExpressionValueIsNotNull(build, "bodyBuilder.build()");
        // Only success matters here: the reply body is closed unread so the connection is
        // released.
        ResponseBody body = okHttpHelper.executeAndCheck(okHttpHelper.newPdfPostCall(account, string, build, null)).body();
        if (body != null) {
            body.close();
        }
    }
}
