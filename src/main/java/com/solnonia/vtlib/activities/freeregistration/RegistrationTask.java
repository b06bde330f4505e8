/*
 * Runs one registration request off the main thread and shows the outcome in dialogs on a host
 * screen that subclasses supply. onPreExecute shows a progress dialog. doInBackground sends a GET
 * request built from buildRequestParams and returns the response text, or a fixed error sentence
 * if the call fails. onPostExecute dismisses the dialog and routes the text. The progressDialog
 * field links the first and last steps, so onPreExecute must run before showResult, and a failure
 * is any text starting with "Error:" or equal to the fixed sentence.
 */
package com.solnonia.vtlib.activities.freeregistration;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.util.Log;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.exception.VtlibException;
import com.solnonia.vtlib.network.OkHttpHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

public abstract class RegistrationTask extends AsyncTask<Void, Void, String> {

    private final OkHttpHelper apiClient;
    private ProgressDialogFragment progressDialog;

    /**
     * Returns an empty map by default, so the request carries no parameters unless a subclass
     * overrides this; it is called on the background thread from sendRegistration.
     */
    public Map<String, String> buildRequestParams(){
        return new HashMap<>();
    }

    public RegistrationTask(OkHttpHelper apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    protected void onPreExecute() {
        FragmentManager fragmentManager = provideFragmentManager();
        String progressMsg = getHostActivity().getString(R.string.free_registration_request_in_progress);
        // Reuses a progress dialog already attached under this tag, so a repeated run does not add
        // a duplicate; otherwise it creates one with an empty title and the in-progress message.
        progressDialog = (ProgressDialogFragment) fragmentManager.findFragmentByTag("ProgressDialog");
        if(progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance("", progressMsg, false);
        }
        progressDialog.show(provideFragmentManager());
    }

    protected String sendRegistration(Void... voids) {
        String respStr;
        String apiUrl = getHostActivity().getResources().getString(R.string.api_free_account_registration);
        Call request = apiClient.newGetCall(null, apiUrl, buildRequestParams());

        try {
            // A VtlibException or IOException is logged and replaced by the fixed error sentence
            // below, which handleResponse recognises by exact match, so the two strings must stay
            // identical.
            respStr = apiClient.executeAndCheck(request).body().string();
        } catch (VtlibException | IOException ex) {
            Log.e("SigUpActivity", "Error completing registration process.", ex);
            respStr = "An error occurred while processing the activation token request.";

        }

        return respStr;
    }

    protected void showResult(String result) {
        progressDialog.dismissIfShown();
        // A null result skips handleResponse and shows the generic token error dialog instead.
        if (result != null) {
            handleResponse(result);
        } else {
            ActionDialog.newInstance(getDialogTitle(), getHostActivity().getString(R.string.error_processing_token), null, null).show(provideFragmentManager(), "SignUpActivity");
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return sendRegistration(params);
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

    private void handleResponse(String response) {
        if ((response != null)
                && (response.startsWith("Error:") || response.equals("An error occurred while processing the activation token request."))) {
            // Strips fixed phrases from the server text, then upper-cases the first character:
            // "Error: Account name, and hardware id already registered" becomes "already
            // registered" and then "Already registered".
            response = response.replace("Error: ", "");
            response = response.replace("Account name, ", "");
            response = response.replace("and hardware id ", "");
            String title = getDialogTitle();
            String dialogMessage = response.substring(0, 1).toUpperCase(Locale.getDefault()) + response.substring(1);
            ActionDialog.newInstance(title, dialogMessage, null, null).show(provideFragmentManager(), "SignUpActivity");
        } else {
            // Any text that is not recognised as an error counts as success, including an empty
            // body.
            onRegistrationSuccess();
        }
    }



    /**
     * Overridable title used by both failure dialogs in this class.
     */
    public String getDialogTitle() {
        return "Registration Failed";
    }

    protected abstract FragmentManager provideFragmentManager();

    protected abstract Activity getHostActivity();

    protected abstract void onRegistrationSuccess();
}
