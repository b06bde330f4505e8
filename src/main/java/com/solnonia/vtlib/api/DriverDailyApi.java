/*
 * Sends driver daily logs through the generic create and update calls, but first tries to upload a
 * certified PDF of the log when the daily is off duty. The PDF is read from the app storage
 * directory under a name derived from the daily, and if that file does not exist nothing extra is
 * sent. Upload failures are caught, logged and reported, so the JSON create or update still runs
 * afterwards. The nested Companion only exposes the class's simple-name tag for log messages.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.firebase.crash.FirebaseCrash;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.impl.DriverDaily;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class DriverDailyApi extends ModelApi<IDriverDaily> {

    /**
     * Application context taken in the constructor, used to resolve the storage directory and the
     * certified-log endpoint string.
     */
    private final Context appContext;

    public DriverDailyApi(Context context, String apiPath, OkHttpHelper okHttpHelper, Gson gson) {
        super(okHttpHelper, apiPath, new ListConverter<>(DriverDaily.class, gson));
        Context applicationContext = context.getApplicationContext();

        this.appContext = applicationContext;
    }

    @Override
    public VtResponse<IDriverDaily> create(Account account, IDriverDaily model) {

        // The PDF upload runs before the JSON request, and its outcome never changes the response
        // returned here.
        uploadCertifiedLog(account, model);
        VtResponse<IDriverDaily> create = super.create(account, model);

        return create;
    }

    @Override
    public VtResponse<IDriverDaily> update(Account account, IDriverDaily model, Map<String, String> queryStringParams) {

        // Same ordering as create: the PDF goes first, then the JSON update with the caller's
        // query parameters.
        uploadCertifiedLog(account, model);
        VtResponse<IDriverDaily> update = super.update(account, model, queryStringParams);

        return update;
    }

    private final void uploadCertifiedLog(Account account, IDriverDaily driverDaily) {

        // Only off-duty dailies trigger a PDF upload. Any other daily goes straight to the JSON
        // request.
        if (driverDaily.isOffDuty()) {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            File file = new File(FileUtils.getStorageDir(this.appContext), FileUtils.getDotFileName(driverDaily));
            // A missing file is skipped silently, with no request and no report.
            if (file.exists()) {
                bodyBuilder.addFormDataPart(
                        "file",
                        file.getName(),
                        RequestBody.create(OkHttpHelper.Companion.getPdfMediaType(), file));
                // The log date travels as a text field in the same multipart form as the file.
                bodyBuilder.addFormDataPart("log-date", driverDaily.getLocalDate().toString("YYYY-MM-dd"));
                Call logDailyPost = getHttpHelper().newPdfPostCall(
                        account,
                        this.appContext.getString(R.string.api_certified_logs),
                        bodyBuilder.build(),
                        new HashMap());

                // Try-with-resources closes the response, which is all that is done with it.
                try (Response response = getHttpHelper().executeAndCheck(logDailyPost)) {
                    // The response body is not needed; closing releases the connection.
                } catch (Exception exception) {
                    // Any exception from building, executing or checking the call is wrapped with
                    // the class tag. It is written to logcat and sent to both crash reporters, and
                    // it is not rethrown.
                    ReportException reportException =
                            new ReportException(Companion.tagFor(Companion) + ".Driver Daily PDF upload error", exception);
                    Log.e(Companion.tagFor(Companion), reportException.getMessage(), exception);
                    FirebaseCrash.report(reportException);
                    CrashLogger.logException(reportException);
                }
            }
        }
    }


    public static final class Companion {

        private Companion() {
        }

        public static final String tagFor(Companion companion) {
            return companion.getTag();
        }

        private final String getTag() {
            return TAG;
        }
    }

    /**
     * Read at call time by Companion.getTag, so the tag is always this class's simple name.
     */
    private static final String TAG = DriverDailyApi.class.getSimpleName();
    public static final Companion Companion = new Companion();
}
