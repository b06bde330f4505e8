/*
 * Logs a driver in, registers ELD "SOL001" with registration id "REG42" on the backend, and takes
 * FmcsaService from the application's object graph. The test then makes three calls in order with
 * the session's account: ping, submit of an output-file model, and sendEmail with a file written
 * to the cache directory. What the backend recorded for the submit and the upload is read back to
 * check what was sent. The backend is stopped after the test.
 */
package com.solnonia.vtlib.api;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;

import com.solnonia.model.impl.FmcsaPingResponseModel;
import com.solnonia.model.impl.FmcsaResponseModel;
import com.solnonia.model.impl.FmcsaSubmitModel;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The FMCSA calls of the driver's data transfer (the app's FmcsaService from its object graph)
 * against the backend stand-in: ping, submit of the output file, and the emailed file.
 */
@RunWith(RobolectricTestRunner.class)
public class FmcsaServiceTest {

    private LoggedInDriver driver;
    private FmcsaService fmcsa;
    private Account account;

    @Before
    public void logIn() throws Exception {
        driver = new LoggedInDriver("PERM_IS_DRIVER");
        driver.backend.registerEld("SOL001", "REG42");
        fmcsa = VtApplication.instance.getAppComponent().getApiClient();
        account = driver.session.getAccount();
    }

    @After
    public void stopBackend() {
        driver.backend.stop();
    }

    /**
     * Only the identifier and the content vary. The registration id matches the one registered in
     * logIn.
     */
    private static FmcsaSubmitModel output(String eldIdentifier, String content) {
        return new FmcsaSubmitModel.Builder().setComment("Roadside check").setEldIdentifier(eldIdentifier)
                .setEldFilename("Doe08152026-000000001.csv").setEldFileContent(content).setEldRegistrationId("REG42").build();
    }

    @Test
    public void aRegisteredEldPingsSubmitsAndEmailsItsOutputFile() throws Exception {
        assertEquals(FmcsaPingResponseModel.DiagnosticResponseStatus.Success, fmcsa.ping(account, "SOL001", "REG42").getStatus());

        FmcsaResponseModel answer = fmcsa.submit(account, output("SOL001", "ELD File Header Segment:\n"));
        assertEquals(FmcsaResponseModel.ValidationStatus.Valid, answer.getStatus());
        // The first recorded submission must carry the same file name that was submitted.
        assertEquals("Doe08152026-000000001.csv", driver.backend.fmcsaSubmissions().get(0).get("eldFilename").getAsString());

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Doe08152026-000000001.csv");
        // sendEmail takes a File, so the content is written to disk first under the name used for
        // the submit.
        Files.write(file.toPath(), "ELD File Header Segment:\n".getBytes(StandardCharsets.UTF_8));
        fmcsa.sendEmail(account, file, "SOL001", "REG42", "Roadside check");
        // The email goes out as an upload to api/fmcsa-email, with the registration id as a form
        // field and the file in the eld-file part.
        BackendStandIn.Upload mail = driver.backend.uploads().get(0);
        assertEquals("api/fmcsa-email", mail.path);
        assertEquals("REG42", mail.fields.get("eld-registration-id"));
        assertEquals("Doe08152026-000000001.csv", mail.fileNames.get("eld-file"));
    }
}
