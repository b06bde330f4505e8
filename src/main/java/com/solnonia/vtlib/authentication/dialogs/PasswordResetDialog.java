/*
 * Asks the server to send a password reset for an e-mail address and reports the outcome in the
 * dialog. Pressing OK starts a PasswordResetTask, which runs a GET in the background and turns the
 * reply into null on success or into an error message. The task can finish while the fragment is
 * paused, so onPostExecute stores the message and onResume shows it later. showResult either opens
 * a success dialog and dismisses this one, or shows the error and hides the progress bar.
 */
package com.solnonia.vtlib.authentication.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.mapping.ApiResponseParser;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.exception.RequestExecutionException;
import com.solnonia.vtlib.exception.VtlibException;
import com.solnonia.vtlib.network.OkHttpHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.Call;

/**
 * Dialog that requests a password reset for the entered e-mail address.
 */
public class PasswordResetDialog extends DialogFragment {
    private EditText emailField;
    private TextView errorMessageView;
    private ProgressBar progressBar;
    /**
     * Starts true, so a result that arrives before the first onResume is held rather than shown.
     */
    private boolean paused = true;
    /**
     * Null means success, which showResult treats as empty.
     */
    private String pendingMessage = null;
    private PasswordResetTask resetTask;
    private OkHttpHelper okHttpHelper;

    public static PasswordResetDialog newInstance(String defaultEmail) {
        Bundle args = new Bundle();
        if (defaultEmail == null) {
            // Null is stored as an empty string, so onCreateDialog can call length on it without a
            // check.
            defaultEmail = "";
        }
        args.putString("email", defaultEmail);
        PasswordResetDialog f = new PasswordResetDialog();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // A task that is created but never run stays PENDING, so onResume shows nothing before the
        // first submit. It also keeps resetTask non-null for onResume, onDestroy and the click
        // handler.
        resetTask = new PasswordResetTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        okHttpHelper = VtApplication.Companion.getInstance().getAppComponent().getOkHttpHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Shows a result that arrived while paused. A FINISHED task's message is shown again on
        // every later resume until the dialog is dismissed.
        if (resetTask.getStatus() == AsyncTask.Status.FINISHED) {
            showResult(pendingMessage);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask does not call onPostExecute, so no result is delivered to a
        // destroyed fragment.
        resetTask.cancel(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View body = inflater.inflate(R.layout.dialog_password_reset, null);

        String prefillEmail = getArguments().getString("email");
        emailField = (EditText) body.findViewById(R.id.username);
        emailField.setText(prefillEmail);
        // Puts the cursor after the prefilled address.
        emailField.setSelection(prefillEmail.length());
        progressBar = body.findViewById(R.id.progressBar);
        errorMessageView = body.findViewById(R.id.errorMessage);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.reset_password)
                .setView(body)
                .setPositiveButton(R.string.ok, null) // null because we deal with this below
                .setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The positive button only exists once the dialog is shown, so its listener is attached in
        // onShow. Replacing the builder's handler this way stops the button from closing the
        // dialog, which leaves room to show an error.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                bindSubmitButton(dialog);
            }
        });

        return dialog;
    }

    private void bindSubmitButton(AlertDialog dialog) {

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Affirm button clicked
                progressBar.setVisibility(View.VISIBLE);
                errorMessageView.setVisibility(View.GONE);
                // A second tap while a request runs only shows the progress bar again. A finished
                // AsyncTask cannot be executed again, so each attempt gets a new task.
                if (resetTask.getStatus() != AsyncTask.Status.RUNNING) {
                    resetTask = new PasswordResetTask();
                    resetTask.execute(emailField.getText().toString());
                }
            }
        });
    }

    private void showResult(String error) {
        // Null or empty means success, and the success text inserts the address from the field.
        if (TextUtils.isEmpty(error)) {
            String formattedText = String.format(getString(R.string.reset_password_success_message_format), emailField.getText().toString());
            ActionDialog actionDialog = ActionDialog.newInstance(
                    getString(R.string.reset_password),
                    formattedText,
                    getString(R.string.ok),
                    null);
            actionDialog.show(getFragmentManager(), null);
            dismiss();
        } else {
            errorMessageView.setText(error);
            errorMessageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private class PasswordResetTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... inputs) {
            String username = inputs[0];

            String result;

            String pathApiForgottenPassword = getResources().getString(R.string.api_password_reset);
            Map<String, String> queryMap = new HashMap<>();
            // parseResponse checks the reply body for the plain text OK or for a document starting
            // with <Error>.
            queryMap.put("response", "xml");
            queryMap.put("email", username);
            Call request = okHttpHelper.newGetCall(null, pathApiForgottenPassword, queryMap);

            try {
                Response response = okHttpHelper.executeAndCheck(request);
                try {
                    // The response is closed in finally whether parsing succeeds or throws. Any
                    // exception from the request or from parsing becomes the generic error
                    // message.
                    result = parseResponse(response);
                } finally {
                    response.close();
                }
            } catch (Exception e) {
                // Request failed
                Log.e("PasswordResetDialog", "Error resetting password.", e);
                result = getString(R.string.error_occurred_on_password_request);
            }

            return result;
        }

        private String parseResponse(Response response) {
            String result;
            String responseBodyString = null;
            try {
                // peekBody copies the body without consuming it, so ApiResponseParser can still
                // read the response below.
                responseBodyString = response.peekBody(Long.MAX_VALUE).string();
                if ("OK".equals(responseBodyString)) {
                    result = null;
                } else {
                    Log.e("PasswordResetDialog", "Error resetting password.");
                    if (responseBodyString.startsWith("<Error>")) {
                        // The server returned an error document.
                        VtlibException parsedException = new ApiResponseParser().parseResponse(response, false);
                        if (parsedException instanceof RequestExecutionException && parsedException.getCause() instanceof VtlibException) {
                            VtlibException cause = (VtlibException) parsedException.getCause();
                            // Only for these two codes is the server's own message shown. Any
                            // other code, or a reply that does not parse to this shape, falls
                            // through to the generic message.
                            if (cause.getCode().getCode() == 13300 || cause.getCode().getCode() == 11001) {
                                return cause.getMessage();
                            }
                        }
                    }
                    result = getString(R.string.error_occurred_on_password_request);
                }
            } catch (IOException e) {
                Log.e("PasswordResetDialog", "Error resetting password.", e);
                result = getString(R.string.error_occurred_on_password_request);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String error) {
            // Stored before paused is checked, so onResume can show it if the fragment is not
            // resumed now.
            pendingMessage = error;
            if (!paused) {
                showResult(error);
            }
        }
    }
}
