package start;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import com.solnonia.devices.PtWebServiceStandIn;
import com.solnonia.vtlib.R;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's resource overlay (Android's runtime resource overlays let a device replace values
 * of an app's resources): the host points the settings the app keeps as resources, the PT web
 * service's scheme and host (pt_ws_scheme, pt_ws_host), at the stand-in on this machine.
 * Use with @Config(shadows = HostResourceOverlay.class).
 */
@Implements(Resources.class)
public class HostResourceOverlay extends ShadowResources {
    private static final Map<Integer, String> overlay = new ConcurrentHashMap<>();

    @RealObject
    private Resources real;

    /** Starts the PT web service stand-in on a free 127.0.0.1 port and points the app's setting at it. */
    public static PtWebServiceStandIn ptWebService() throws IOException {
        PtWebServiceStandIn webService = new PtWebServiceStandIn(0,
                RuntimeEnvironment.getApplication().getString(R.string.pt_api_key));
        overlay.put(R.string.pt_ws_scheme, "http");
        overlay.put(R.string.pt_ws_host, webService.getHost());
        return webService;
    }

    @Implementation
    protected CharSequence getText(int id) {
        String value = overlay.get(id);
        return value != null ? value : reflector(ResourcesReflector.class, real).getText(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        CharSequence getText(int id);
    }
}
