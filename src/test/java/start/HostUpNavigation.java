package start;

import android.app.ActivityClient;
import android.app.ActivityThread;
import android.content.Intent;
import android.os.IBinder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in Up navigation (Android's activity task manager, which Robolectric leaves
 * out): the activity that navigates up finishes; this host keeps no task, so no parent is found in
 * it to bring forward, and the answer is false, as Android's is then. The activity client (it holds
 * no state) is made anew for each call, since the one Robolectric keeps may predate this shadow.
 * Use with @Config(shadows = HostUpNavigation.class).
 */
@Implements(value = ActivityClient.class, isInAndroidSdk = false)
public class HostUpNavigation {

    @Implementation
    protected static ActivityClient getInstance() {
        return ReflectionHelpers.callConstructor(ActivityClient.class);
    }

    @Implementation
    protected boolean navigateUpTo(IBinder token, Intent destIntent, String resolvedType, int resultCode, Intent resultData) {
        ActivityThread.currentActivityThread().getActivity(token).finish();
        return false;
    }
}
