package start;

import android.app.Activity;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part in Up navigation (Android's activity task manager, which Robolectric leaves
 * out): Activity.navigateUpTo finishes the activity; this host keeps no task, so no parent is found
 * in it to bring forward, and the answer is false, as Android's is then.
 * Use with @Config(shadows = HostUpNavigation.class).
 */
@Implements(Activity.class)
public class HostUpNavigation extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        activity.finish();
        return false;
    }
}
