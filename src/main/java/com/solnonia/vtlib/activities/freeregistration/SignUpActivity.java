/*
 * Collects name, email and phone fields, checks the email, and runs a RegistrationTask subclass
 * that sends them as request parameters. onCreate gets the email validator and network client from
 * the app component and wires the sign-up button to onClick. An invalid email shows a failure
 * dialog and sends nothing, while a valid one starts a new task. The inner task reads the fields
 * again when it builds the parameters. On success it returns the email to the launching screen as
 * a result extra and finishes.
 */
package com.solnonia.vtlib.activities.freeregistration;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.util.EmailUtils;

import java.util.HashMap;
import java.util.Map;

public class SignUpActivity extends Activity implements View.OnClickListener {
    private OkHttpHelper serviceClient;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText phoneField;
    private EmailUtils validator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        final AppComponent appComponent = VtApplication.companion.getAppComponent();
        validator = appComponent.getEmailUtils();
        serviceClient = appComponent.getNetworkClient();
        firstNameField = (EditText) findViewById(R.id.etFirstName);
        lastNameField = (EditText) findViewById(R.id.etLastName);
        emailField = (EditText) findViewById(R.id.etEmailAddress);
        phoneField = (EditText) findViewById(R.id.etPhoneNum);
        Button signUpButton = (Button) findViewById(R.id.btnSignUp);
        signUpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the sign-up button is handled, and each click with a valid email creates and
        // executes a fresh task, because an AsyncTask instance can run only once.
        if(v.getId() == R.id.btnSignUp) {
            String email = emailField.getText().toString();
            if(!validator.isValidEmail(email)){
                ActionDialog.newInstance("Registration Failed", getString(R.string.error_invalid_email_address), null, null).show(getFragmentManager(), "InvalidEmail");
            } else {
                new SignUpTask(serviceClient).execute();
            }
        }
    }

    /**
     * Inner (non-static) class so it can read the EditText fields and call getString, setResult
     * and finish on the enclosing activity.
     */
    private class SignUpTask extends RegistrationTask {

        public SignUpTask(OkHttpHelper serviceClient) {
            super(serviceClient);
        }

        @Override
        public Map<String, String> buildRequestParams() {
            // Runs on the background thread through doInBackground and sendRegistration; the email
            // is sent as both accountName and email.
            String email = emailField.getText().toString();
            // The platform device serial is sent as hardwareId.
            String hardwareId = Build.SERIAL;
            // Sent as parentAccountToken from a string resource, not from user input.
            String tokenPrefix = getString(R.string.signup_account_parent_token);

            Map<String, String> jsonParams = new HashMap<>();
            jsonParams.put("accountName", email);
            jsonParams.put("phoneNumber", phoneField.getText().toString());
            jsonParams.put("email", email);
            jsonParams.put("firstName", firstNameField.getText().toString());
            jsonParams.put("lastName", lastNameField.getText().toString());
            jsonParams.put("hardwareId", hardwareId);
            jsonParams.put("parentAccountToken", tokenPrefix);
            return jsonParams;
        }

        @Override
        protected FragmentManager provideFragmentManager() {
            // Uses the enclosing activity's FragmentManager for the progress and result dialogs.
            return getFragmentManager();
        }

        @Override
        protected Activity getHostActivity() {
            return SignUpActivity.this;
        }

        @Override
        protected void onRegistrationSuccess() {
            // Reads the email field again, so it returns whatever the field holds when the
            // response arrives, under result_intent_extra_email with RESULT_OK, then closes this
            // screen.
            String accountName = emailField.getText().toString();
            Intent intent = new Intent();
            intent.putExtra("result_intent_extra_email", accountName);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


}
