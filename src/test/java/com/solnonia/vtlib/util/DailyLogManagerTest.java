/*
 * Signs a driver in, stores three HOS exceptions in the driver's preferences, asks the app
 * component's DailyLogManager for a new daily on a fixed date, and checks which exceptions the
 * daily carries.
 */
package com.solnonia.vtlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.services.LoggedInDriver;

import java.util.EnumSet;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The daily log a driver starts a day with, built by the DailyLogManager the object graph hands
 * the screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class DailyLogManagerTest {

    @Test
    public void aNewDailyTakesTheDriversExceptionsButNotTheOneDayReliefs() {
        // The driver session whose preferences receive the exceptions below; the daily is created
        // for this same session.
        IUserSession driver = LoggedInDriver.login("driver@example.com", 41L).session;
        driver.getPreferenceUtil().setHosExceptions(EnumSet.of(
                HosException.ShortHaulNoBreak, HosException.AdverseDrivingConditions, HosException.EmergencyConditions));
        LocalDate day = new LocalDate(2020, 5, 4);

        IDriverDaily daily = VtApplication.Companion.getAppComponent().getDailyLogManager().createDaily(driver, day);

        // The daily is dated to the day asked for, not to today.
        assertEquals(day, daily.getLogDate());
        EnumSet<HosException> exceptions = daily.getExceptions();
        // Of the three exceptions set, only ShortHaulNoBreak is carried into the new daily; the
        // adverse-driving and emergency exceptions are left out.
        assertTrue(exceptions.contains(HosException.ShortHaulNoBreak));
        assertFalse(exceptions.contains(HosException.AdverseDrivingConditions));
        assertFalse(exceptions.contains(HosException.EmergencyConditions));
    }
}
