package start;

import com.solnonia.drivertraq.certify.RapidClickGuard;
import java.lang.reflect.Field;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part between tests: Android starts each run in a new process, so the app's static
 * state starts anew. Robolectric keeps one class loader for many tests: each test gets a new
 * default EventBus and local broadcast manager (activities and fragments a test left open would
 * otherwise get the next test's events and broadcasts) and
 * a cleared click guard (its last click time would otherwise lie ahead of the reset clock; it is
 * set an hour before the test clock's start, as on a device booted long before the app started,
 * so a test's first click is not taken for a second one), and
 * the app-wide singletons that hold a context or a store (the Command Alkon preferences, the fleet
 * database, the DVIR cache, the device connection controller, the sync adapter, which
 * would keep the first test's application and its accounts) are built anew. So are those a
 * test's services leave behind: the location fix search (it would keep the earlier search's
 * timeout and accuracy) and the tracker SDK (its upgrade, link and API key). The file provider's
 * roots are read anew too (each test has its own storage folders), and the list of IFTA boundaries
 * that the app's start fills is emptied (each start would append its own copy). The default time
 * zone of Joda-Time is the system's again (the drawer sets it to the driver's home terminal zone,
 * and the next test would write its times in that zone).
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        awaitLastTestsThreads();
        // a content provider that a thread of the last test looked up after its end belongs to the last app
        org.robolectric.shadows.ShadowContentResolver.reset();
        reset(EventBus.class, "defaultInstance", null);
        reset(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        reset(RapidClickGuard.class, "lastClickTime", -3_600_000L);
        reset(com.solnonia.hvat.commandalkon.preferences.CommandAlkonPreferences.class, "instance", null);
        reset(com.solnonia.hvat.dao.HvatDatabase.class, "instance", null);
        reset(com.solnonia.vtlib.form.perform.DvirCache.class, "INSTANCE", null);
        reset(com.solnonia.vtlib.dialogs.device.VbusConnectionController.class, "instance", null);
        reset(com.solnonia.vtlib.sync.syncadapter.SyncService.class, "syncAdapter", null);
        reset(com.solnonia.vtlib.services.location.LocationFinder.class, "instance", null);
        reset(com.pt.sdk.Sdk.class, "ourInstance", fresh(com.pt.sdk.Sdk.class));
        reset(com.pt.sdk.TrackerService.class, "ourInstance", fresh(com.pt.sdk.TrackerService.class));
        reset(com.solnonia.ifta.IftaStateLocator.class, "regions", new java.util.LinkedList<>());
        reset(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        org.joda.time.DateTimeZone.setDefault(org.joda.time.DateTimeZone.forTimeZone(java.util.TimeZone.getDefault()));
    }

    /**
     * The last test's process ends with its threads: its syncs and loaders' queries end before its
     * providers and main-thread messages are dropped. A query after that would make the provider
     * without an application (the next app gets one with no context) or hand the last test's
     * loader an empty result in the next test.
     */
    private static void awaitLastTestsThreads() {
        try {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("SyncAdapterThread-")) thread.join(60000);
            }
            java.util.concurrent.ThreadPoolExecutor loads = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                    && (loads.getActiveCount() > 0 || !loads.getQueue().isEmpty()); Thread.sleep(10)) {
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object fresh(Class<?> type) {
        try {
            java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
