/*
 * Asks an external camera app for a photo through ACTION_IMAGE_CAPTURE, with an output URI made by
 * MediaUtils. The URI is kept across re-creation through the saved state. When the camera replies,
 * the URI and result code go back to this activity's caller and the activity finishes.
 */
package com.solnonia.vtlib.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.media.MediaUtils;

/**
 * The home screen's camera tile: takes a photo with the device's camera app into the app's media
 * folder (MediaUtils), then closes. Without a camera app it says so and closes.
 */
public class CameraActivity extends Activity {

    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final String KEY_MEDIA_URI = "mediaUri";

    private Uri mediaUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After re-creation only the saved URI is restored and no second capture request is
        // started.
        if (savedInstanceState != null) {
            mediaUri = savedInstanceState.getParcelable(KEY_MEDIA_URI);
            return;
        }
        mediaUri = MediaUtils.createOutputMediaUri(this, MediaUtils.MediaFileType.IMAGE);
        // If no output file could be made there is nowhere for the camera to write, so the
        // activity ends before any camera app is asked.
        if (mediaUri == null) {
            Toast.makeText(this, R.string.error_image_capture_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
            startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_no_camera_application_installed, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_MEDIA_URI, mediaUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // The camera's result code is passed on as it is, and the URI is attached even after a
            // cancelled capture, so only the code tells whether a photo was written.
            setResult(resultCode, new Intent().setData(mediaUri));
            finish();
        }
    }
}
