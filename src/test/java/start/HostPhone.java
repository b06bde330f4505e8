package start;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Binder;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The phone the app is installed on (its runtime permissions granted at the install), as the host
 * declares it: the GPS and telephony hardware the manifest uses (PackageManager's system features,
 * which Robolectric leaves undeclared) and the battery state that every Android device holds as a
 * sticky ACTION_BATTERY_CHANGED broadcast (none under Robolectric): charging on AC at 80 % until
 * battery(...) changes it. Its SMS service (the platform's "isms", which Robolectric leaves out)
 * names the SIM's subscription that messages go out on; Robolectric's SmsManager records what is
 * sent.
 */
public final class HostPhone {

    /** The subscription id of the phone's SIM. */
    private static final int SIM_SUBSCRIPTION = 1;

    private HostPhone() {
    }

    public static void play() {
        Application app = RuntimeEnvironment.getApplication();
        // installed with its runtime permissions granted, as `adb install -g` does
        try {
            Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        battery(80, BatteryManager.BATTERY_PLUGGED_AC);
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, (sms, method, args) -> {
                    if (method.getName().equals("getPreferredSmsSubscription")) return SIM_SUBSCRIPTION;
                    if (method.getName().equals("asBinder")) return new Binder();
                    // no IMS, no other service: false, zero or nothing
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                }));
    }

    /** The battery's new state: its level in percent and where it is plugged in (0: not plugged). */
    public static void battery(int percent, int plugged) {
        int status = plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING
                : percent >= 100 ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING;
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }
}
