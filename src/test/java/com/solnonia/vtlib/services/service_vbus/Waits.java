package com.solnonia.vtlib.services.service_vbus;

import android.content.Intent;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The vehicle-bus service tests' waits: idles the main looper until the check gives a value (20 s at most);
 * finds the service's start among those the app asked for; stops the service as the end of its process would.
 */
final class Waits {

    private Waits() {
    }

    static <T> T waitFor(Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The next start of VbusService the app asked for, past the app's other services (VtService, say). */
    static Intent startedVbusService() {
        for (Intent start; (start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (VbusService.class.getName().equals(start.getComponent().getClassName())) return start;
        }
        return null;
    }

    /**
     * Destroys the service and waits for its worker thread to end: a record it was still processing (a
     * power-on, say) must not reach the next test's store, which the next device's test has replaced.
     */
    static void destroy(ServiceController<VbusService> service) throws InterruptedException {
        Thread worker = service.get().workerThread;
        service.destroy();
        worker.join(20000);
    }
}
