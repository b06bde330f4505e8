/*
 * Shows a progress dialog that cannot be cancelled while a background task writes the request
 * metrics for a given time range to a CSV file on external storage. The dialog dismisses itself
 * when the task ends. newInstance stores the range as epoch milliseconds in the arguments and
 * marks the fragment retained. onCreateDialog rebuilds the range, gets the DAO from the
 * application component and starts the task only if none exists yet. This way a dialog recreated
 * after a configuration change reuses the task that is already running instead of starting a
 * second export.
 */
package com.solnonia.vtlib.preferences;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.solnonia.hvat.csv.CsvWriter;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IRequestDataMetric;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricDao;
import com.solnonia.vtlib.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CsvExportDialogFragment extends DialogFragment {

    private static final String TAG = CsvExportDialogFragment.class.getSimpleName();

    /**
     * Both range bounds are rebuilt from the arguments each time the dialog is created.
     */
    private DateTime startTime;
    private DateTime endTime;
    /**
     * Null until the first onCreateDialog. Because the instance is retained, the reference
     * outlives the dialog, and the export runs once per fragment instance.
     */
    private CsvExportTask exportTask;
    private RequestDataMetricDao usageStore;

    /**
     * Bundle cannot hold a DateTime, so only the instants are stored. The zone is dropped, and
     * onCreateDialog rebuilds both bounds in the default zone.
     */
    public static CsvExportDialogFragment newInstance(DateTime startTime, DateTime endTime){
        Bundle args = new Bundle();
        args.putLong("startTime", startTime.getMillis());
        args.putLong("endTime", endTime.getMillis());

        CsvExportDialogFragment df = new CsvExportDialogFragment();
        df.setArguments(args);
        df.setRetainInstance(true);

        return df;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        startTime = new DateTime(getArguments().getLong("startTime"));
        endTime = new DateTime(getArguments().getLong("endTime"));

        usageStore = VtApplication.instance.getAppComponent().getRequestDataMetricDao();

        // Back presses and outside touches cannot close this dialog, so it stays up until the task
        // dismisses it.
        ProgressDialog pdf = new ProgressDialog(getActivity());
        pdf.setIndeterminate(true);
        pdf.setMessage(getString(R.string.generating_csv_file));
        pdf.setCancelable(false);
        pdf.setCanceledOnTouchOutside(false);

        // The task survives configuration changes because the instance is retained.
        if(exportTask == null){
            exportTask = new CsvExportTask();
            exportTask.execute();
        }

        return pdf;
    }

    @Override
    public void onDestroyView(){
        Dialog dialog = getDialog();

        // On a retained fragment, the dismiss message would dismiss the dialog and remove the
        // fragment when the view is torn down during a rotation. Clearing it here keeps the export
        // dialog alive across the change.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Runs the export off the main thread. It takes no parameters, reports no progress and returns
     * no result, and it reads the outer fragment's range and DAO.
     */
    private class CsvExportTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            File file = createExportFile();
            // If the folder or file could not be created, nothing is written and the task goes
            // straight to dismissal.
            if(file != null){
                FileWriter fileWriter = null;
                try{
                    fileWriter = new FileWriter(file);

                    // All matching metrics are loaded into memory before any row is written.
                    List<IRequestDataMetric> metrics = usageStore.findBetween(startTime, endTime);
                    // Uses a comma separator, double-quote quoting, a backslash escape and newline
                    // line endings.
                    CsvWriter writer = new CsvWriter(fileWriter, ',', '"', '\\', "\n");
                    String[] headers = new String[] {
                            "User",
                            "Url",
                            "Start Timestamp",
                            "End Timestamp",
                            "Request Length",
                            "Compressed Response Length",
                            "Response Length"
                    };

                    // The header always comes first, so an empty range still produces a file
                    // holding only this row.
                    writer.writeNext(headers);

                    for(IRequestDataMetric metric : metrics){
                        // Fall back to the plain response length when the compressed length is -1.
                        long compressedResponseLength = (metric.getBytesSent() != -1) ? metric.getBytesSent() : metric.getBytesReceived();
                        String[] row = new String[] { metric.getRequestUrl(),
                                metric.getRequestMethod(),
                                metric.getStartedAt().withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss'Z'"),
                                metric.getEndedAt().withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss'Z'"),
                                Long.toString(metric.getErrorCount()),
                                Long.toString(compressedResponseLength),
                                Long.toString(metric.getBytesReceived())
                        };

                        writer.writeNext(row);
                    }

                    // Pushes any buffered CSV text into the FileWriter before the finally block
                    // closes it.
                    writer.flush();
                }catch(FileNotFoundException ex){
                    Log.e(TAG, "Unable to open file: " + file.getAbsolutePath(), ex);
                }catch(IOException ex){
                    Log.e(TAG, "Error writing to file: " + file.getAbsolutePath(), ex);
                }finally{
                    // Runs on success and on failure. fileWriter is still null here if opening the
                    // file threw.
                    FileUtils.closeQuietly(fileWriter);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, so the dismissal happens there.
            onExportFinished(result);
        }

        /**
         * Returns the export file, or null when the folder or file cannot be created. mkdir
         * creates only the last path segment, so the external storage root must already exist.
         */
        private File createExportFile(){
            File file = null;

            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File (sdCard.getAbsolutePath() + File.separator + "SolnoNia");
            if(dir.exists() || dir.mkdir()){
                file = new File(dir.getAbsolutePath() + File.separator + "data_usage.csv");
                try{
                    // The boolean result is ignored. False only means the file already exists, and
                    // FileWriter then overwrites its contents because it is not opened in append
                    // mode.
                    file.createNewFile();
                }catch(IOException ex){
                    Log.e(TAG, "Unable to create file: " + file.getAbsolutePath(), ex);
                    // Null tells doInBackground to skip writing.
                    file = null;
                }
            }

            return file;
        }

        protected void onExportFinished(Void result){
            // Allowing state loss lets the dismissal go through even if the task finishes after
            // the host has saved its state, where a plain dismiss would throw.
            dismissAllowingStateLoss();
        }

    }

}
