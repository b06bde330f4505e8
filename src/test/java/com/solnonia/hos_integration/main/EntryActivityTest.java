package com.solnonia.hos_integration.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.activities.EulaActivity;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.StartMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher chain up to the EULA: the entry screen hands on to the start screen, which shows
 * the EULA first on a fresh install; accepting it is kept and goes back to the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    private static Intent next(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void launcherLeadsToTheEulaAndAcceptingItIsKept() {
        Activity entry = Robolectric.buildActivity(EntryActivity.class).create().get();
        assertTrue(entry.isFinishing());

        Activity start = Robolectric.buildActivity(StartMainActivity.class, next(entry, StartMainActivity.class)).create().get();
        assertTrue(start.isFinishing());

        Activity eula = Robolectric.buildActivity(EulaActivity.class, next(start, EulaActivity.class)).setup().get();
        eula.findViewById(R.id.acceptBtn).performClick();

        assertTrue(VtApplication.companion.getAppComponent().getPreferencesStore().isEulaAccepted());
        next(eula, StartMainActivity.class);
        assertTrue(eula.isFinishing());
    }
}
