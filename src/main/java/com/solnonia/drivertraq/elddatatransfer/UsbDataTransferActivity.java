/*
 * Runs a two-step export of a generated file to storage the user picks. First the user must pick a
 * verification file, which is compared line by line with the bundled raw resource on an IO thread.
 * A match shows a non-cancelable success dialog, and dismissing it opens a directory chooser. The
 * chooser is the system document-tree picker where one resolves, otherwise an in-app picker. The
 * chosen folder gets a copy of the file in a background task, the source is deleted, and the
 * activity finishes with a result code telling the caller which step ended the flow.
 */
package com.solnonia.drivertraq.elddatatransfer;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.DirectoryPickerDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class UsbDataTransferActivity extends AppCompatActivity implements DirectoryPickerDialog.PickerListener {
    private static final String TAG = UsbDataTransferActivity.class.getSimpleName();
    private static final String VERIFY_PROGRESS_TAG = "VERIFY_PROGRESS_TAG";

    /**
     * Intent extra key holding the File to export; onCreate reads it as a Serializable.
     */
    public static final String ARG_GENERATED_FILE = "GENERATED_FILE";
    /**
     * Finishing result when the picked verification file's content differs from the bundled
     * resource.
     */
    public static final int RESULT_INVALID_VERIFICATION = 10;
    /**
     * Finishing result for a missing or invalid generated file, a non-file verification pick, a
     * stream error during verification, or a failed copy.
     */
    public static final int RESULT_TRANSFER_ERROR = 11;
    private static final String DIRECTOR_PICKER_TAG = "DIRECTOR_PICKER_TAG";
    /**
     * Matches the document-tree chooser's reply in onActivityResult.
     */
    private static final int REQUEST_CODE_SELECT_DIRECTORY = 1;

    /**
     * Set once in onCreate and read later by the copy task, which also deletes it after a
     * successful copy.
     */
    private File generatedFile;
    /**
     * Looked up or created in onStart, so it exists before any verification starts.
     */
    private ProgressDialogFragment progressDialog;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // Window features must be requested before the window's content is set up, so this runs
        // ahead of super.onCreate.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
        } else {
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }

        super.onCreate( savedInstanceState );

        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LOCKED );

        AppPreferences prefs = VtApplication.instance.getAppComponent().getAppPreferences();

        setTheme( prefs.getThemeResId() );
        getTheme().applyStyle( prefs.getFontStyle(), true );
        if( getSupportActionBar() != null ) {
            getSupportActionBar().hide();
        }

        // A missing extra, a path that no longer exists or a directory all end the activity at
        // once, before any picker is shown.
        generatedFile = ( File ) getIntent().getSerializableExtra( ARG_GENERATED_FILE );

        if( generatedFile == null || !generatedFile.exists() || !generatedFile.isFile() ) {
            setResult( RESULT_TRANSFER_ERROR );
            finish();
        } else {
            showVerificationPicker();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reuses a progress fragment still attached from an earlier instance under the same tag,
        // so dismissIfShown later reaches the dialog actually on screen.
        progressDialog = ( ProgressDialogFragment ) getFragmentManager()
                .findFragmentByTag( VERIFY_PROGRESS_TAG );

        if( progressDialog == null ) {
            progressDialog = ProgressDialogFragment.newInstance( null, "Verifying File Transfer", false );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        DocumentFile destinationDir;

        if( requestCode == REQUEST_CODE_SELECT_DIRECTORY && data != null ) {

            Uri uri = data.getData();

            destinationDir = DocumentFile.fromTreeUri( this, uri );
            new MoveFileAsyncTask( destinationDir ).execute();
        } else {
            finish();
        }
    }

    /**
     * Copies generatedFile into destinationDir off the main thread and returns true only when the
     * copy finished and the source delete was attempted. Every path finishes the activity in
     * onPostExecute.
     */
    private class MoveFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final DocumentFile destinationDir;

        MoveFileAsyncTask( DocumentFile rootDir ) {
            destinationDir = rootDir;
        }

        @Override protected Boolean doInBackground( Void... params ) {
            Boolean result;

            // A destination that is not a writable directory fails at once, with no file created.
            if( !destinationDir.isDirectory() || !destinationDir.canWrite() ) {
                result = false;
            } else {
                try {
                    // An existing file with the same name is reused as the target, so a second
                    // export to the same folder writes into it rather than adding a new entry.
                    DocumentFile destFile = destinationDir.findFile( generatedFile.getName() );

                    if( destFile == null ) {
                        destFile = destinationDir.createFile( "text/csv", generatedFile.getName() );
                    }

                    // createFile gives null when the provider cannot create the document, which
                    // counts as a failed transfer.
                    if( destFile == null ) {
                        result = false;
                    } else {
                        try( InputStream inputStream = getContentResolver().openInputStream( Uri.fromFile( generatedFile ) );
                             OutputStream outputStream = getContentResolver().openOutputStream( destFile.getUri() ) ) {

                            // Transfer bytes from in to out
                            if( inputStream != null && outputStream != null ) {
                                byte[] buf = new byte[1024];
                                int len;
                                while( ( len = inputStream.read( buf ) ) != -1 ) {
                                    outputStream.write( buf, 0, len );
                                }

                                // Streams are flushed and closed before the source is deleted, so
                                // every byte is written first. The try-with-resources closes them
                                // again on exit.
                                outputStream.flush();
                                outputStream.close();

                                inputStream.close();

                                generatedFile.delete();
                                result = true;
                            } else {
                                result = false;
                            }
                        }
                    }
                } catch( final Exception e ) {
                    Log.e( TAG, "Error encountered while creating CSV file", e );
                    CrashLogger.logException( e );
                    result = false;
                }
            }

            return result;
        }

        @Override protected void onPostExecute( Boolean result ) {
            super.onPostExecute( result );

            if( result ) {
                setResult( RESULT_OK );
                finish();
            } else {
                setResult( RESULT_TRANSFER_ERROR );
                finish();
            }
        }
    }

    /**
     * The tag check keeps a second verification or directory picker from stacking when a new
     * instance of the activity starts while one is still attached.
     */
    private void showVerificationPicker() {
        if( getFragmentManager().findFragmentByTag( DIRECTOR_PICKER_TAG ) != null
                || getFragmentManager().findFragmentByTag( "VerificationPickerTag" ) != null ) {
            return;
        }

        DirectoryPickerDialog picker = DirectoryPickerDialog
                .newInstance( getString( R.string.select_verification_file ), DirectoryPickerDialog.PickType.FILE );
        picker.injectComponent( new DirectoryPickerDialog.PickerListener() {
            @Override public void onCancelled( DialogInterface dialog ) {
                setResult( RESULT_CANCELED );
                finish();
            }

            @Override public void onFileSelected( final DialogFragment fragment, final File file ) {
                if( file == null || !file.isFile() ) {
                    setResult( RESULT_TRANSFER_ERROR );
                    finish();
                } else {
                    progressDialog.show( fragment.getFragmentManager() );

                    // compareStreams runs on an IO scheduler and its result comes back on the main
                    // thread. An IOException, such as a failure opening the picked file, goes to
                    // the error callback and yields RESULT_TRANSFER_ERROR.
                    Observable.fromCallable( () -> compareStreams(
                                new FileInputStream( file ),
                                getResources().openRawResource( R.raw.eldusbtx ) )
                    )
                            .subscribeOn( Schedulers.io() )
                            .observeOn( AndroidSchedulers.mainThread() )
                            .subscribe( success -> {
                                progressDialog.dismissIfShown();

                                if( success ) {
                                    showVerificationSuccess();
                                } else {
                                    setResult( RESULT_INVALID_VERIFICATION );
                                    finish();
                                }
                            }, error -> {
                                progressDialog.dismissIfShown();
                                setResult( RESULT_TRANSFER_ERROR );
                                Log.e( TAG, "Unknown error occurred", error );
                                finish();
                            } );
                }
            }
        } );
        picker.show( getFragmentManager(), "VerificationPickerTag" );
    }

    private void showVerificationSuccess() {
        Bundle extras = new Bundle();
        // Passed to the dialog through its extras so it cannot be dismissed without going through
        // onDismissed.
        extras.putBoolean( "EXTRA_IS_CANCELABLE", false );

        final ActionDialog actionDialog = ActionDialog.newInstance(
                getString( R.string.verification_successful_title ),
                getString( R.string.verification_successful_message ),
                null, extras
        );

        actionDialog.setListener( new ActionDialog.ActionListener() {
            @Override public void onConfirmed( DialogFragment fragment ) {

            }

            // Dismissal, not confirmation, moves the flow on to choosing the output folder, and
            // onConfirmed does nothing.
            @Override public void onDismissed( DialogFragment dialogFragment ) {
                launchDirectoryChooser();
            }
        } );

        actionDialog.show( getFragmentManager(), "MessageDialog" );
    }

    private void launchDirectoryChooser() {
        // The document-tree intent needs Lollipop or later. Even there, a device with no app to
        // handle it falls back to the in-app picker.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

            if( intent.resolveActivity( getPackageManager() ) == null ) {
                showDirectoryPicker();
            } else {
                startActivityForResult( intent, REQUEST_CODE_SELECT_DIRECTORY );
            }
        } else {
            showDirectoryPicker();
        }
    }

    /**
     * Results from this picker come back through the activity's own PickerListener methods,
     * onCancelled and onFileSelected.
     */
    private void showDirectoryPicker() {
        DirectoryPickerDialog picker = DirectoryPickerDialog
                .newInstance( getString( R.string.select_output_file_storage ), DirectoryPickerDialog.PickType.DIRECTORY );

        picker.injectComponent( this );
        picker.show( getFragmentManager(), DIRECTOR_PICKER_TAG );
    }

    /**
     * Reads both streams fully and joins their lines without the line terminators, so only line
     * content is compared. For example "a\nb" and "a\r\nb" both become "ab" and count as equal.
     * The length check short-circuits before the full string comparison.
     */
    private boolean compareStreams( InputStream input1, InputStream input2 ) throws IOException {
        try (
                BufferedReader reader1 = new BufferedReader( new InputStreamReader( input1 ) );
                BufferedReader reader2 = new BufferedReader( new InputStreamReader( input2 ) )
        ) {
            String line;
            StringBuilder stringBuilder1 = new StringBuilder();
            StringBuilder stringBuilder2 = new StringBuilder();

            while( ( line = reader1.readLine() ) != null ) {
                stringBuilder1.append( line );
            }

            while( ( line = reader2.readLine() ) != null ) {
                stringBuilder2.append( line );
            }

            return stringBuilder1.length() == stringBuilder2.length()
                    && stringBuilder1.toString().contentEquals( stringBuilder2.toString() );
        }
    }

    /**
     * Cancelling the in-app output directory picker ends the flow with RESULT_CANCELED.
     */
    @Override public void onCancelled( DialogInterface dialog ) {
        setResult( RESULT_CANCELED );
        finish();
    }

    @Override public void onFileSelected( DialogFragment fragment, File file ) {
        // Wraps the chosen plain File as a DocumentFile, so the same copy task serves both chooser
        // paths.
        DocumentFile destinationDir = DocumentFile.fromFile( file );
        new MoveFileAsyncTask( destinationDir ).execute();
    }
}
