package start;

import com.solnonia.drivertraq.certify.RapidClickGuard;
import java.lang.reflect.Field;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part between tests: Android starts each run in a new process, so the app's static
 * state starts anew. Robolectric keeps one class loader for many tests: each test gets a new
 * default EventBus (activities a test left open would otherwise get the next test's events) and
 * a cleared click guard (its last click time would otherwise lie ahead of the reset clock), and
 * the app-wide singletons that hold a context or a store (the Command Alkon preferences, the fleet
 * database, the DVIR cache, the device connection controller) are built anew.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        reset(EventBus.class, "defaultInstance", null);
        reset(RapidClickGuard.class, "lastClickTime", 0L);
        reset(com.solnonia.hvat.commandalkon.preferences.CommandAlkonPreferences.class, "instance", null);
        reset(com.solnonia.hvat.dao.HvatDatabase.class, "instance", null);
        reset(com.solnonia.vtlib.form.perform.DvirCache.class, "INSTANCE", null);
        reset(com.solnonia.vtlib.dialogs.device.VbusConnectionController.class, "instance", null);
    }

    private static void reset(Class<?> owner, String field, Object value) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
