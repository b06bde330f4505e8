package start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.InputStream;
import java.io.OutputStream;
import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's camera app: answers the image capture an activity asked for as a camera does, writing
 * a JPEG through the content resolver to the EXTRA_OUTPUT uri it was given and answering OK.
 */
public final class HostCamera {

    private HostCamera() {
    }

    /** Takes the photo asked for; returns the uri it was written to. */
    public static Uri takePhoto(Activity asker) throws Exception {
        ShadowActivity.IntentForResult capture = Shadows.shadowOf(asker).getNextStartedActivityForResult();
        Assert.assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream photo = asker.getContentResolver().openOutputStream(out)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        Shadows.shadowOf(asker).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        return out;
    }

    /** What the photo's file holds now, read back through the uri the camera was given. */
    public static byte[] read(Uri photo) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(photo)) {
            return in.readAllBytes();
        }
    }
}
