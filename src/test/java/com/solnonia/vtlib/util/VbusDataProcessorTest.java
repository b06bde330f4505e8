package com.solnonia.vtlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.solnonia.cycle.CanadaHosCalc;
import com.solnonia.cycle.UsaHosRules;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.IftaState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.VtService;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The border rule as the background service's position core feeds it: a phone GPS fix in another
 * country than the driver's switches the driver's country, and the HOS is recalculated under that
 * country's rules; a fix in the same country changes neither, and a state line crossed is noted on
 * the driver's log.
 */
@RunWith(RobolectricTestRunner.class)
public class VbusDataProcessorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LoggedInDriver driver;

    @After
    public void stopBackend() {
        driver.backend.stop();
    }

    private void fix(double latitude, double longitude) throws InterruptedException {
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES); // past the position core's 30-second interval
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void crossingIntoCanadaSwitchesTheDriverToCanadianRules() throws Exception {
        driver = new LoggedInDriver("PERM_IS_DRIVER");
        IUserSession session = driver.session;
        UserPreferenceUtil prefs = (UserPreferenceUtil) session.getPreferenceUtil();
        prefs.getPrefsDataStore().putBoolean(app.getString(R.string.preference_show_driverlogs_key), true);
        prefs.clearCache();
        ServiceController<VtService> service = Robolectric.buildService(VtService.class).create();
        assertEquals(Country.USA, prefs.getCountry());

        fix(42.33, -83.05); // Detroit
        fix(41.88, -87.63); // Chicago
        assertEquals(Country.USA, prefs.getCountry());
        assertTrue(session.getHosAlgorithm() instanceof UsaHosRules);
        // the state line is noted on the driver's log, with the state the truck is in
        boolean noted = false;
        for (IDriverHos h : session.getHosAlgorithm().getHosList()) {
            noted |= "Crossed into Illinois, USA from Michigan, USA".equals(h.getNote()) && h.getIftaState() == IftaState.IL;
        }
        assertTrue(noted);

        fix(43.65, -79.38); // Toronto
        for (int i = 0; i < 200 && !(session.getHosAlgorithm() instanceof CanadaHosCalc); i++) {
            Thread.sleep(10); // the recalculation runs on the update manager's own thread
        }
        assertEquals(Country.Canada, prefs.getCountry());
        assertTrue(session.getHosAlgorithm() instanceof CanadaHosCalc);
        service.destroy();
    }
}
