/*
 * Serves the PDF of a certified daily log for the date in the CL_DATE extra. An unparsable or
 * future date is rejected with code 80, and a daily that is not off duty with code 81. Otherwise
 * it broadcasts a URI to an already stored PDF or, if none exists, starts
 * CertifiedLogPdfGeneratorActivity with the original request.
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solnonia.hos_integration.driverlogs.CertifiedLogPdfGeneratorActivity;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.util.FileUtils;

import java.io.File;

import org.joda.time.LocalDate;

public class CertifiedLogPdfReceiver extends AbstractReceiver {

    private static final String TAG = CertifiedLogPdfReceiver.class.getSimpleName();

    CertifiedLogPdfReceiver(Context context, Intent intent) {
        super(context, intent);
    }

    public void handle() {
        // A null result means parseLogDate has already sent failure 80, so nothing more is done.
        LocalDate date = parseLogDate();
        if (isAuthenticated() && date != null) {
            // The comparison uses the device's current local date; today itself passes.
            if (date.isAfter(LocalDate.now())) {
                sendFailure(80, "Log with date ['" + date.toString() + "'] was not yet exists");
            } else {

                IDriverDaily driverDaily = getHosAlgorithm().getDailyForDate(date);

                if (!driverDaily.isOffDuty()) {
                    sendFailure(81,
                            "Log was not yet certified, cannot retrieve its pdf report");
                } else {
                    // The file name is derived from the daily, so one file per daily is looked up
                    // in the storage directory.
                    File pdfFile = new File(FileUtils.getStorageDir(getContext()),
                            FileUtils.getDotFileName(driverDaily));
                    if (pdfFile.exists()) {
                        sendPdfResult(getContext(), getIntent().getAction(), pdfFile, date);
                    } else {
                        Intent intent = new Intent(getContext(), CertifiedLogPdfGeneratorActivity.class);
                        intent.setAction(getIntent().getAction());
                        // Copies every extra of the request, including CL_DATE and REQUEST_CODE,
                        // to the activity.
                        intent.putExtras(getIntent());
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                        // non-activity context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        getContext().startActivity(intent);
                    }
                }
            }
        }
    }


    private LocalDate parseLogDate() {
        String logDate = getIntent().getStringExtra("CL_DATE");
        LocalDate result = null;
        try {
            // Expects the ISO form yyyy-MM-dd; any exception is reported with its message as code
            // 80.
            result = LocalDate.parse(logDate);
        } catch (Exception e) {
            sendFailure(80, e.getMessage());
        }

        return result;
    }

    /**
     * The reply has no REQUEST_CODE extra; the date is echoed back as its ISO string.
     */
    public static void sendPdfResult(Context context, String action, File pdfFile, LocalDate logDate) {
        Uri fileUri = FileUtils.getFileUri(context, pdfFile);
        Intent intent = new Intent(action.concat("_RESULT"))
                .putExtra("RESULT_CODE", Activity.RESULT_OK)
                .putExtra("CL_DATE", logDate.toString())
                .putExtra("HOS_EXTRA_CL_PDF_FILE", fileUri);

        context.sendBroadcast(intent);
    }
}
