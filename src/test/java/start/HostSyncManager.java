package start;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's sync manager (Android's SyncManager, which Robolectric leaves out): a requested sync
 * later binds the app's sync adapter service (the manifest's android.content.SyncAdapter) and runs
 * it on the adapter's own thread, as Android does. Use with @Config(shadows = HostSyncManager.class).
 */
@Implements(ContentResolver.class)
public class HostSyncManager extends ShadowContentResolver {

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        new Handler(Looper.getMainLooper()).post(() -> run(account, authority, extras));
    }

    /** Runs a requested sync as the host does; test helpers call it where a test has no host sync manager. */
    public static void run(Account account, String authority, Bundle extras) {
        try {
            Intent bind = new Intent("android.content.SyncAdapter").setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(bind, 0).get(0);
            Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), bind).create().get();
            ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter answers the system only
            ISyncAdapter.Stub.asInterface(service.onBind(bind)).startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    System.out.println("sync: " + account.name + " " + authority + " " + result);
                    // one sync at a time: a request that finds one running is run again later
                    if (result.syncAlreadyInProgress) new Handler(Looper.getMainLooper()).postDelayed(() -> run(account, authority, extras), 500);
                }
            }, authority, account, extras);
            ShadowBinder.setCallingUid(Process.myUid());
        } catch (Exception e) {
            throw new IllegalStateException("the sync adapter can't be run", e);
        }
    }
}
