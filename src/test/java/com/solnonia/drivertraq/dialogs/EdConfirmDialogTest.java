package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The exempt-driver prompt a USA driver gets when the app starts after the login: Yes keeps no log today. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class EdConfirmDialogTest {

    @Test
    public void anExemptDriverAnsweringYesKeepsNoLogToday() {
        IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
        Activity activity = Robolectric.buildActivity(HosDashboardIntegrationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Shown as VtActivity.showExemptDriverPrompt shows it after the login to an exempt driver.
        EdConfirmDialog.newInstance().show(activity.getFragmentManager(), "ExemptDriverPrompt");
        ShadowLooper.idleMainLooper();

        DialogFragment prompt = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ExemptDriverPrompt");
        assertNotNull(prompt);
        assertFalse(session.getHosAlgorithm().getDailyAt(DateTime.now()).getExceptions().contains(HosException.ShortHaulNoLog));
        ((AlertDialog) prompt.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(session.getHosAlgorithm().getDailyAt(DateTime.now()).getExceptions().contains(HosException.ShortHaulNoLog));

        // Asked again, No takes it back.
        EdConfirmDialog.newInstance().show(activity.getFragmentManager(), "ExemptDriverPrompt2");
        ShadowLooper.idleMainLooper();
        prompt = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ExemptDriverPrompt2");
        ((AlertDialog) prompt.getDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(session.getHosAlgorithm().getDailyAt(DateTime.now()).getExceptions().contains(HosException.ShortHaulNoLog));
    }
}
