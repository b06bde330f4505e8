/*
 * Runs PDF generation for a single Dvir on an AsyncTask, owned by a retained fragment so the task
 * outlives activity recreation. The host creates it with newInstance, sets the Dvir and listener,
 * and calls startGeneration once onActivityCreated has prepared the progress dialog. On KitKat and
 * later the report is rendered on the device by DvirReportBuilder; on older releases it is
 * serialized to XML and posted through PdfSender, which saves the returned bytes. A result of -1
 * means success, and the listener is told either way. The finished flag lets onResume close a
 * dialog left open if the task ended while the fragment was paused.
 */
package com.solnonia.vtlib.form.pdf;

import android.accounts.Account;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.exception.VtlibException;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.FileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvirPdfFragment extends BaseFragment {

    private static final String TAG = DvirPdfFragment.class.getSimpleName();

    private Dvir dvir;
    private PdfListener listener;
    private AccountHelper authenticationManager;
    private ProgressDialogFragment progressDialog;
    private Activity activity;
    private GenerateTask task;
    private AssetRepository settings;
    private PdfSender uploader;
    /**
     * Cleared by onPreExecute and set by onPostExecute; lets onResume dismiss the progress dialog
     * when the task finished while the fragment was not resumed.
     */
    private boolean finished = false;


    public DvirPdfFragment() {
    }


    public static DvirPdfFragment newInstance() {
        DvirPdfFragment fragment = new DvirPdfFragment();
        // Arguments stay empty; the Dvir and listener come through setters and live only in
        // fields, which survive because the instance is retained.
        fragment.setArguments(new Bundle());
        return fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reuses a progress dialog already registered under this tag, if any, instead of creating
        // a second one for a recreated activity.
        progressDialog = (ProgressDialogFragment) getFragmentManager()
                .findFragmentByTag("ProgressDialog");

        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance(null,
                    getString(R.string.generating_pdf_ellipsis), false);
        }

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for showError, which shows its dialog on this activity's fragment manager;
        // refreshed on each attach.
        this.activity = activity;
        // Retaining the instance keeps the running GenerateTask and these fields across
        // configuration changes.
        setRetainInstance(true);

        authenticationManager = getAppComponent().getAccountHelper();
        settings = getAppComponent().getAssetRepository();
        uploader = getAppComponent().getPdfSender();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Drops any target-fragment link whenever state is saved.
        setTargetFragment(null, -1);
    }


    public void setListener(PdfListener listener) {
        this.listener = listener;
    }


    public DvirPdfFragment setDvir(Dvir dvir) {
        this.dvir = dvir;
        return this;
    }


    /**
     * Needs setDvir and onActivityCreated first: doInBackground reads dvir and onPreExecute shows
     * progressDialog. As with any AsyncTask, call on the main thread.
     */
    public void startGeneration() {
        task = new GenerateTask();
        task.execute();
    }


    public boolean isGenerating() {
        // Only RUNNING counts, so this is false before startGeneration and after the task has
        // finished.
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
    }


    @Override
    public void onResume() {
        super.onResume();

        if (finished) {
            progressDialog.dismissIfShown();
        }

    }


    private class GenerateTask extends AsyncTask<Void, Void, Integer> {

        private String outputPath;


        @Override
        protected void onPreExecute() {
            finished = false;
            progressDialog.show(getFragmentManager());
        }


        @Override
        protected Integer doInBackground(Void... params) {
            // Looks up the driver's daily log for the day the inspection started; the list wraps
            // the single Dvir because both report paths take a list.
            IDriverDaily daily = getHosAlgorithm().getDriverDaily(dvir.getStartTime());
            List<Dvir> dvirs = new ArrayList<>();
            dvirs.add(dvir);

            // outputPath is used only by the upload branch; renderPdf does not take it.
            outputPath = FileUtils.getDvirFileName(getUserSession().getAccount(), dvir);

            int uploaded = 0;

            try {

                // From KitKat on, the PDF is built locally with the platform PDF classes; older
                // devices rely on the server to produce it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uploaded = renderPdf(daily, dvirs);
                } else {
                    uploaded = uploadPdf(daily, dvirs);
                }

            } catch (VtlibException | IOException | NullPointerException e) {
                CrashLogger.logException(e);
                Log.e(TAG, "PDF Generation Failed", e);
            }

            return uploaded;
        }


        @Override
        protected void onPostExecute(Integer uploaded) {

            // -1 signals a successfully generated PDF
            if (uploaded == -1) {

                if (listener != null) {
                    listener.onSuccess(dvir);
                }

            } else {
                // Both a caught exception and an empty XML body from sendAndSave arrive here as 0.
                showError();

                if (listener != null) {
                    listener.onError(dvir);
                }

            }

            // Set before dismissing so that, if the dialog cannot be closed now, onResume closes
            // it later.
            finished = true;
            progressDialog.dismissIfShown();
        }


        private int uploadPdf(IDriverDaily daily, List<Dvir> dvirs) throws FileNotFoundException {

            // The account token is passed to the serializer as the user id.
            String userId = authenticationManager.getAccountToken(getUserSession().getAccount());

            PdfInspXmlSerializer serializer = new PdfInspXmlSerializer(
                    getAppContext(),
                    getUserSession(),
                    settings,
                    dvirs,
                    daily,
                    userId, uploader
                        .getUploadPath());

            String xml = serializer.toXmlString();
            Account account = getUserSession().getAccount();

            // Returns -1 after saving the server's response to outputPath, and 0 when the XML is
            // empty.
            return uploader.sendAndSave(account, xml, outputPath);
        }


        private int renderPdf(IDriverDaily daily, List<Dvir> dvirs) throws FileNotFoundException {
            DvirReportBuilder reportBuilder = new DvirReportBuilder(getAppContext(), daily, dvirs);
            reportBuilder.generate();

            // Local rendering reports success with the same -1 that sendAndSave uses; its failures
            // arrive as exceptions instead.
            return -1;
        }


        private void showError() {
            String errorMsg = getAppContext().getString(R.string.error_pdf_generation_failed);

            // A DialogFragment is shown only while resumed, since committing one after state is
            // saved is not allowed; otherwise a Toast, which needs no fragment transaction,
            // carries the message.
            if (isResumed()) {
                ErrorDialog dialog = ErrorDialog.newInstance(errorMsg);
                dialog.show(activity.getFragmentManager(), "PdfErrorDialog");
            } else {
                Toast toast = Toast.makeText(getAppContext(), errorMsg, Toast.LENGTH_LONG);
                toast.show();
            }

        }

    }


    public interface PdfListener {
        void onSuccess(Dvir dvir);

        void onError(Dvir dvir);
    }

}
