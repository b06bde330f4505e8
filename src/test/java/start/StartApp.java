package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.EditText;
import com.google.gson.JsonObject;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.R;
import java.security.KeyPairGenerator;
import org.robolectric.RuntimeEnvironment;
import standin.backend.BackendStandIn;

/**
 * The README's start command: plays the host's part and no more. Starts the activity named by
 * -Dstart.activity (default: the manifest's launcher), follows the activities it starts, prints
 * the texts on screen and writes a PNG of the last screen to target/start.png.
 * The host's part: the phone the app is installed on (HostPhone) with a device's storage (the
 * public folders on the external storage), the backend stand-in on a free 127.0.0.1 port, the
 * app's server port setting pointed at it, the account service (HostAccountManager), the sync
 * manager (HostSyncManager) and the PT web service stand-in, the app's setting pointed at it
 * (HostResourceOverlay).
 * With -Dstart.user=name:password the stand-in knows that user and the runner acts as the user
 * would: taps Accept on the EULA and types the name and password into the login screen's fields.
 * That user is a driver whose fleet settings show the driver's HOS screens (see driverOfFleet).
 * Not part of the test run (surefire excludes it); run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostAccountManager.class, HostSyncManager.class, HostResourceOverlay.class, HostPdfDocument.class})
public class StartApp {
    @Test
    public void start() throws Exception {
        String[] user = System.getProperty("start.user", "").isEmpty() ? null : System.getProperty("start.user").split(":", 2);
        BackendStandIn backend = backend(user == null ? new String[0] : user);
        if (user != null) driverOfFleet(backend, user[0]);
        com.solnonia.devices.PtWebServiceStandIn ptWebService = HostResourceOverlay.ptWebService();
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) name = launcher();
        Activity a = follow(open(Class.forName(name), null), user, null);
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView().getRootView();
        System.out.println("screen: " + a.getClass().getName());
        print(root);
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        new File("target").mkdirs();
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("picture: target/start.png");
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        backend.stop();
        ptWebService.close();
    }

    /**
     * The backend stand-in on a free 127.0.0.1 port, knowing the given users (name, password,
     * name, password...) and the account properties that sign-in and the driver's screens read,
     * with the app's server port setting (as typed in the communications settings) and its http
     * setting pointed at it, for the app installed on the host's phone.
     */
    public static BackendStandIn backend(String... users) throws Exception {
        BackendStandIn backend = new BackendStandIn(0);
        for (int i = 0; i + 1 < users.length; i += 2) backend.addUser(users[i], users[i + 1]);
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(1024);
        property(backend, "hos.eld.reseller.private.key", "-----BEGIN PRIVATE KEY-----\n"
                + Base64.encodeToString(keys.generateKeyPair().getPrivate().getEncoded(), Base64.DEFAULT) + "-----END PRIVATE KEY-----\n");
        property(backend, "hos.eld.reseller.certificate", "reseller certificate");
        property(backend, "app.version.minimum", "0");
        // the account's settings that the driver's screens read without a default: the HOS
        // exceptions and the ELD device types the fleet offers (every one the app knows)
        Context app = RuntimeEnvironment.getApplication();
        property(backend, app.getString(R.string.account_prop_hos_ui_driver_hidden_exceptions), java.util.Arrays.stream(
                com.solnonia.model.impl.HosException.values()).map(Enum::name).collect(java.util.stream.Collectors.joining("|")));
        property(backend, app.getString(R.string.account_prop_hos_supported_vbus_devices), java.util.Arrays.stream(
                com.solnonia.vtlib.services.service_vbus.EldDeviceType.values()).map(Enum::name).collect(java.util.stream.Collectors.joining(",")));
        backend.start();
        // the public folders (Pictures) lie on the external storage, as on a device (Robolectric keeps them apart)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        HostPhone.play(); // installed on a phone
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_server_port_key), String.valueOf(backend.getPort()))
                .putBoolean(app.getString(R.string.preference_use_http_protocol_key), true).commit();
        return backend;
    }

    /**
     * The user is a driver, and the fleet's settings for the user (kept on the server as user
     * preferences) show the driver's HOS screens and the inspection, job site and work order tiles,
     * and give the driver the three one-day HOS reliefs to claim.
     * The fleet has two trucks and a trailer in visibility set 1, the set the office gives the driver.
     */
    public static void driverOfFleet(BackendStandIn backend, String name) {
        backend.grantPermission(name, "PERM_IS_DRIVER");
        backend.setVisibilitySets(name, 1L);
        for (String[] asset : new String[][] {{"Truck 1", "Vehicle"}, {"Truck 2", "Vehicle"}, {"Trailer 1", "Trailer"}}) {
            backend.store("api/assets", asset(asset[0], asset[1]));
        }
        for (int key : new int[] {R.string.preference_show_driverlogs_key, R.string.preference_show_insp_key,
                R.string.preference_show_jobsite_key, R.string.preference_show_workorder_key}) {
            preference(backend, name, key, "true");
        }
        // the driver's HOS exceptions: the one-day reliefs, which no new day starts with
        preference(backend, name, R.string.key_prefs_hos_exceptions, HosException.joinSet(java.util.EnumSet.of(
                HosException.AdverseDrivingConditions, HosException.EmergencyConditions, HosException.DrivingWindow16Hour)));
    }

    /** An asset of the fleet as the office keeps it on the server: in its group Fleet and in visibility set 1. */
    public static JsonObject asset(String name, String type) {
        JsonObject asset = new JsonObject();
        asset.addProperty("name", name);
        asset.addProperty("assetType", type);
        asset.add("visibilitySetIds", new com.google.gson.JsonArray());
        asset.getAsJsonArray("visibilitySetIds").add(1L);
        asset.add("assetGroup", new JsonObject());
        asset.getAsJsonObject("assetGroup").addProperty("id", 1L);
        asset.getAsJsonObject("assetGroup").addProperty("name", "Fleet");
        return asset;
    }

    /**
     * A setting the office gives the user: a user preference (given key; a flag for "true" or
     * "false", else a text) kept on the server, as a sync brings it.
     */
    public static void preference(BackendStandIn backend, String user, int key, String value) {
        long userId = backend.objects("api/users").stream().filter(u -> user.equals(u.get("username").getAsString()))
                .findFirst().get().get("id").getAsLong();
        JsonObject preference = new JsonObject();
        preference.addProperty("userId", userId);
        preference.addProperty("prefType", value.equals("true") || value.equals("false") ? "BOOL_PREF" : "STRING_PREF");
        preference.addProperty("stringVal", value);
        preference.addProperty("key", RuntimeEnvironment.getApplication().getString(key));
        backend.store("api/user-preference", preference);
    }

    /** An account property as the office keeps it on the server. */
    public static void property(BackendStandIn backend, String name, String value) {
        JsonObject property = new JsonObject();
        property.addProperty("name", name);
        property.addProperty("value", value);
        backend.store(accountProperties(), property);
    }

    private static String accountProperties() {
        return RuntimeEnvironment.getApplication().getString(R.string.api_account_properties);
    }

    /**
     * Follows the screens the app starts from the given one, opening each as Android would and acting
     * as the user (if any) on it (actAsUser), up to a screen of the type until; with until null, up to
     * the screen that starts no other (within 20 s, or at once without a user). A start that stalls
     * before a screen of the type until fails.
     */
    public static Activity follow(Activity screen, String[] user, Class<?> until) throws Exception {
        for (int hop = 0; hop < 12 && (until == null || !until.isInstance(screen)); hop++) {
            Intent next = null;
            boolean acted = false;
            for (long end = System.currentTimeMillis() + (user == null ? 0 : 20000); next == null; Thread.sleep(20)) {
                ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (user != null && !acted) acted = actAsUser(screen, user);
                next = Shadows.shadowOf(screen).getNextStartedActivity();
                if (next != null && next.getComponent() == null) {
                    System.out.println("start: " + screen.getClass().getName() + " asks the host for " + next.getAction());
                    next = null;
                }
                if (System.currentTimeMillis() >= end) break;
            }
            if (next == null) {
                if (until != null) throw new AssertionError("the start stalled on " + screen.getClass().getName());
                break;
            }
            System.out.println("start: " + screen.getClass().getName() + " -> " + next.getComponent().getClassName());
            screen = open(Class.forName(next.getComponent().getClassName()), next);
        }
        return screen;
    }

    /** Taps Accept on the EULA, or types the user's name and password and taps the login button. */
    public static boolean actAsUser(Activity a, String[] user) {
        View accept = a.findViewById(R.id.acceptBtn);
        if (accept != null) return accept.performClick();
        View login = a.findViewById(R.id.loginBtn);
        if (login == null) return false;
        ((EditText) a.findViewById(R.id.accountNameEt)).setText(user[0]);
        ((EditText) a.findViewById(R.id.passwordEt)).setText(user.length > 1 ? user[1] : "");
        return login.performClick();
    }

    /** Taps the view at (x, y) of it, as the user's finger would: down, and up 50 ms later. */
    public static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws one stroke on the signature screen's pad, as the user's finger would. */
    public static void sign(Activity pad) {
        View gestures = pad.findViewById(R.id.signaturePad);
        long t = android.os.SystemClock.uptimeMillis();
        gestures.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 20; i++) {
            gestures.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, 10 + i * 10, 10 + i * 3, 0));
        }
        gestures.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, 210, 70, 0));
    }

    /** Creates the activity and, as Android does, starts and resumes it unless it finished in onCreate. */
    public static Activity open(Class<?> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<? extends Activity> c =
                Robolectric.buildActivity(type.asSubclass(Activity.class), intent).create();
        if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
        return c.get();
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }

    private static String launcher() throws Exception {
        org.w3c.dom.NodeList acts = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < acts.getLength(); i++) {
            org.w3c.dom.Element a = (org.w3c.dom.Element) acts.item(i);
            org.w3c.dom.NodeList cats = a.getElementsByTagName("category");
            for (int j = 0; j < cats.getLength(); j++)
                if ("android.intent.category.LAUNCHER".equals(((org.w3c.dom.Element) cats.item(j)).getAttribute("android:name")))
                    return a.getAttribute("android:name");
        }
        throw new IllegalStateException("no launcher activity in the manifest");
    }
}
