/*
 * Generates the certified-log PDF for the one date in the CL_DATE extra, reports the outcome
 * through CertifiedLogPdfReceiver, then finishes. onCreate finds or adds a PdfDriverTraqFragment
 * that has no view container and is registered only by tag. onPostCreate starts generation on
 * first creation only, and the fragment reports back through onGenerated or onError as this
 * activity's listener. Success is judged by whether the expected file is on disk. Each failure is
 * sent with code 2 and the caller's REQUEST_CODE extra.
 */
package com.solnonia.hos_integration.driverlogs;

import android.os.Bundle;

import com.solnonia.hos_integration.receivers.CertifiedLogPdfReceiver;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.form.pdf.PdfDriverTraqFragment;
import com.solnonia.vtlib.util.BaseVtActivity;
import com.solnonia.vtlib.util.FileUtils;

import java.io.File;
import java.util.Collections;

import org.joda.time.LocalDate;

/**
 * Activity providing access to generating HOS Certified Pdf Log.
 */
public class CertifiedLogPdfGeneratorActivity extends BaseVtActivity implements PdfDriverTraqFragment.Listener {
    private PdfDriverTraqFragment pdfFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance already added under this tag is reused after recreation, and reports to this
        // activity. A new one is added only when none exists.
        pdfFragment = (PdfDriverTraqFragment) getFragmentManager().findFragmentByTag("pdfDriverTraqFragment");
        if (pdfFragment == null) {
            pdfFragment = PdfDriverTraqFragment.Companion.newInstance(PdfDriverTraqFragment.GenerationType.MISSING_PDF);
            getFragmentManager().beginTransaction().add(pdfFragment, "pdfDriverTraqFragment").commit();
        }
        pdfFragment.onAppComponentReady(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Generation starts only when there is no saved state, so recreating the activity does not
        // start a second run; the fragment found by tag keeps reporting here.
        if (savedInstanceState == null) {
            String dateStr = getIntent().getStringExtra("CL_DATE");
            // Joda's LocalDate.parse reads the extra as an ISO-8601 date string.
            LocalDate certLogDate = LocalDate.parse(dateStr);
            pdfFragment.startGeneration(Collections.singletonList(certLogDate));
        }
    }

    @Override
    public void onGenerated(int generatedCount, String errorMessage, LocalDate date) {
        // The daily log for the generated date is looked up to build the file name under which the
        // PDF is expected.
        IDriverDaily dailyLog = getHosAlgorithm().getDailyForDate(date);
        File certifiedLogPdfFile = new File(FileUtils.getStorageDir(this), FileUtils.getDotFileName(dailyLog));

        // The outcome is decided by the file on disk, not by generatedCount or errorMessage. The
        // success result carries the file and date but no request code.
        if(certifiedLogPdfFile.exists()){
            CertifiedLogPdfReceiver.sendPdfResult(this,
                                                  getIntent().getAction(),
                                                  certifiedLogPdfFile,
                                                  date);
        } else {
            CertifiedLogPdfReceiver.sendResult(this,
                                               getIntent().getIntExtra("REQUEST_CODE", -1),
                                               getIntent().getAction(),
                                               2,
                                               "Unknown error occurred, pdf generation was completed but the pdf file was not found.");
        }
        // The activity finishes after either result is sent, so it handles exactly one request.
        finish();
    }

    @Override
    public void onError(String errorMessage) {
        CertifiedLogPdfReceiver.sendResult(this,
                                           getIntent().getIntExtra("REQUEST_CODE", -1),
                                           getIntent().getAction(),
                                           2,
                                           errorMessage);
        finish();
    }
}
