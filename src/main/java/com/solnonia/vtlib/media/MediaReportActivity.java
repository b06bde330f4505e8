/*
 * Shows a message's media and comment for editing and hands the MediaMessage back as the activity
 * result, either RESULT_OK with the typed comment or RESULT_CANCELED. Taking a photo first gets
 * camera permission, then captures into the file named by mediaUri; onActivityResult adds a Media
 * and starts an async rewrite, and onImageSaved adds its thumbnail. Voice input appends recognised
 * speech to the comment. Existing media are decoded on a background task once storage permission
 * is held. A thumbnail's position in the preview row must match its Media's position in the
 * message list, since removal uses one index for both.
 */
package com.solnonia.vtlib.media;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.drivertraq.certify.RapidClickGuard;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionManager;
import com.solnonia.vtlib.util.VtActivity;

import java.util.ArrayList;
import java.util.List;

public class MediaReportActivity extends VtActivity implements View.OnClickListener, ConfirmDialog.ConfirmListener,
        PermissionCallback, MediaUtils.ImageSaveListener {
    private static final String TAG = MediaReportActivity.class.getSimpleName();

    /**
     * Permission request codes and activity request codes are separate sets here;
     * onPermissionsGranted and onActivityResult each switch on their own.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_AUDIO_PERMISSION = 2;
    private static final int REQUEST_CODE_FOR_SPEECH = 3;
    private static final int REQUEST_STORAGE_PERMISSION = 4;
    private static final int REQUEST_CODE_FOR_IMAGE = 5;
    /**
     * Passed as maxLength to decodeSampledBitmap, so a thumbnail's longer side is reduced toward
     * this many pixels.
     */
    private static final int IMAGE_PREVIEW_HEIGHT = 200;

    private EditText commentEditText;
    private LinearLayout previewContainer;
    /**
     * Output uri of the capture in progress; the image result is matched to its file only through
     * this field.
     */
    private Uri mediaUri;
    /**
     * Media whose save task is running; onImageSaved reads it when the task reports back.
     */
    private Media currentMedia;
    private MediaMessage mediaMessage;
    private PermissionManager permissionManager;
    /**
     * Created on every preview load, so onDestroy always has a task whose status it can check.
     */
    private ThumbnailLoadTask thumbnailTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Callers may hide the camera button; it shows unless this extra is false.
        boolean cameraCanBeOpened = getIntent().getBooleanExtra("showCamera", true);
        // The intent must carry a "mediaMessage" extra. A saved copy replaces it, keeping any
        // media added or removed before recreation.
        mediaMessage = (MediaMessage) getIntent().getExtras().get("mediaMessage");
        if (savedInstanceState != null) {
            mediaMessage = (MediaMessage) savedInstanceState.getSerializable("media_message");
        }

        permissionManager = new PermissionManager(this);

        setContentView(R.layout.activity_media_report);
        commentEditText = (EditText) findViewById(R.id.image_report_message);
        commentEditText.setText(mediaMessage.getComment());

        Button btnVoiceComment = (Button) findViewById(R.id.btnVoiceComment);
        Button btnCamera = (Button) findViewById(R.id.btnCamera);
        TextView dialogTitle = (TextView) findViewById(R.id.commentDialogTitle);
        dialogTitle.setText(String.format(getString(R.string.media_report_title_format), mediaMessage.getDescription()));
        findViewById(R.id.image_report_ok_button).setOnClickListener(this);
        findViewById(R.id.image_report_cancel_button).setOnClickListener(this);
        btnVoiceComment.setOnClickListener(this);
        btnCamera.setOnClickListener(this);
        btnCamera.setVisibility(cameraCanBeOpened ? View.VISIBLE : View.GONE);

        previewContainer = (LinearLayout) findViewById(R.id.previewImageContainer);

        // Asks for storage permission if it is missing. The load just below skips without it, and
        // a grant reloads the previews through onPermissionsGranted.
        isVbusConnected();

        loadMediaPreviews(mediaMessage);
    }

    private void loadMediaPreviews(MediaMessage mediaMessage) {
        thumbnailTask = new ThumbnailLoadTask();
        if (PermissionManager.hasPermission(this, Permission.Storage)) {
            // Runs only with storage permission. toArray hands the task a new array, so media
            // added to the list later are not decoded by this task.
            thumbnailTask.execute(mediaMessage.getMediaList().toArray(new Media[mediaMessage.getMediaList().size()]));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A task that never ran is PENDING and gets cancelled too; a running one stops at its next
        // isCancelled check.
        if (thumbnailTask.getStatus() != AsyncTask.Status.FINISHED) {
            thumbnailTask.cancel(true);
        }

    }

    private void addPreviewImage(Bitmap image) {
        final ImageView preview = new ImageView(this);
        preview.setImageBitmap(image);
        preview.setPadding(10, 10, 10, 10);
        // The position is read at click time, not when the preview is added, so removing an
        // earlier preview keeps it in step with the media list.
        preview.setOnClickListener(view -> {
            Bundle extras = new Bundle();
            extras.putInt("imageIndex", previewContainer.indexOfChild(preview));

            // The index travels in the dialog's extras and comes back in onPositiveClicked.
            ConfirmDialog dialog = ConfirmDialog.newInstance(null,
                    getString(R.string.remove_media_image_confirmation_message),
                    extras);
            dialog.show(this.getFragmentManager(), null);
        });
        previewContainer.addView(preview);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The uri must survive recreation, which can happen while the camera app is in front;
        // otherwise the capture result would have no file.
        outState.putParcelable("media_uri", mediaUri);
        outState.putSerializable("media_message", mediaMessage);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mediaUri = savedInstanceState.getParcelable("media_uri");
        // This runs after onCreate, which has already read the same saved message.
        mediaMessage = (MediaMessage) savedInstanceState.getSerializable("media_message");
    }

    @Override
    public void onClick(View v) {
        Intent result = new Intent();
        // The result carries the message on cancel as well, so media added or removed here are
        // returned either way; only OK stores the comment text.
        result.putExtra("mediaMessage", mediaMessage);

        if (v.getId() == R.id.image_report_cancel_button) {
            setResult(RESULT_CANCELED, result);
            finish();
        } else if (v.getId() == R.id.image_report_ok_button) {
            mediaMessage.setComment(commentEditText.getText().toString());
            setResult(RESULT_OK, result);
            finish();
        } else if (v.getId() == R.id.btnVoiceComment) {
            // Without microphone permission, a grant resumes here through onPermissionsGranted; a
            // denial does nothing.
            if (PermissionManager.hasPermission(this, Permission.Microphone)) {
                showPendingDialogs();
            } else {
                permissionManager.requestPermissions(new Permission[]{Permission.Microphone}, REQUEST_AUDIO_PERMISSION,
                        this);
            }
        } else if (v.getId() == R.id.btnCamera) {
            // prevent rapid taking of two images
            if (!RapidClickGuard.INSTANCE.isRapidClick()) {
                if (PermissionManager.hasPermission(this, Permission.Camera)) {
                    isVbusConnecting();
                } else {
                    permissionManager.requestPermissions(new Permission[]{Permission.Camera}, REQUEST_CAMERA_PERMISSION,
                            this);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_FOR_IMAGE:

                if (resultCode == RESULT_OK) {
                    // The file is found through the saved mediaUri, not through the result data.
                    currentMedia = new Media(mediaUri);
                    // Added before the save so onImageSaved can drop it again if decoding fails.
                    mediaMessage.getMediaList().add(currentMedia);
                    // Re-asks for storage permission. Without it saveImageAsync starts no task, so
                    // no preview appears for this item.
                    isVbusConnected();
                    MediaUtils.saveImageAsync(currentMedia, this);
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(getBaseContext(), getString(R.string.user_canceled), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.error_image_capture_failed), Toast.LENGTH_LONG).show();
                }

                break;

            case REQUEST_CODE_FOR_SPEECH:
                // Only the first, most likely result is used. It is appended after a space, so an
                // empty comment plus "check tires" becomes " check tires".
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String commentText = commentEditText.getText().toString();
                    commentText += " " + text.get(0);
                    commentEditText.setText(commentText);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the up button return the message as cancelled, just as the cancel button does.
        Intent result = new Intent();
        result.putExtra("mediaMessage", mediaMessage);
        setResult(RESULT_CANCELED, result);
        super.onBackPressed();
    }

    @Override
    public void onPositiveClicked(DialogFragment dialog) {
        // Removes the preview and the Media at the same position.
        int index = dialog.getArguments().getBundle("extras").getInt("imageIndex");
        previewContainer.removeViewAt(index);
        mediaMessage.removeMedia(mediaMessage.getMediaList().get(index));
    }

    @Override
    public void onNegativeClicked(DialogFragment dialog) {
        // No action necessary.
    }

    @Override
    public void onNeutralClicked(DialogFragment dialog) {
        // No action necessary.
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<Permission> permissions) {
        // Each code resumes the action that was waiting for that permission.
        switch (requestCode) {
            case REQUEST_AUDIO_PERMISSION:
                showPendingDialogs();
                break;
            case REQUEST_CAMERA_PERMISSION:
                isVbusConnecting();
                break;
            case REQUEST_STORAGE_PERMISSION:
                loadMediaPreviews(mediaMessage);
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<Permission> permissions) {
        // No action.
    }

    @Override
    public void onImageSaved(int status) {
        // The save task returns -1 once it has a decoded bitmap. The thumbnail is then decoded
        // from the rewritten file on the main thread.
        if (status == -1) {
            int rotation = MediaUtils.getRotationDegrees(currentMedia);
            Bitmap preview = MediaUtils.decodeSampledBitmap(currentMedia.getAbsolutePath(),
                    IMAGE_PREVIEW_HEIGHT);
            preview = MediaUtils.rotateBitmap(preview, rotation);
            addPreviewImage(preview);
        } else {
            // 0 means the image could not be decoded, so the Media added in onActivityResult is
            // dropped.
            mediaMessage.removeMedia(currentMedia);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The up button goes through onBackPressed so the result is set.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Requests storage permission only when it is missing; the answer reaches onPermissionsGranted
     * with REQUEST_STORAGE_PERMISSION.
     */
    private void isVbusConnected() {
        if (!PermissionManager.hasPermission(this, Permission.Storage)) {
            permissionManager.requestPermissions(new Permission[]{Permission.Storage}, REQUEST_STORAGE_PERMISSION,
                    this);
        }
    }

    /**
     * Starts the camera writing to a new file; createOutputMediaUri gives null when the picture
     * folder cannot be made. The result returns to onActivityResult as REQUEST_CODE_FOR_IMAGE.
     */
    private void isVbusConnecting() {
        mediaUri = MediaUtils.createOutputMediaUri(getAppContext(), MediaUtils.MediaFileType.IMAGE);
        if (mediaUri == null) {
            Toast.makeText(getBaseContext(), getString(R.string.error_image_capture_failed), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT has the camera app write the full image to this uri.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
            startActivityForResult(intent, REQUEST_CODE_FOR_IMAGE);
        } catch (ActivityNotFoundException e) {
            String msg = getAppContext()
                    .getString(R.string.error_no_camera_application_installed);
            ErrorDialog.newInstance(msg).show(getFragmentManager(), "ActivityNotFoundError");
            Log.e(TAG, msg, e);
        }
    }

    /**
     * Launches free-form speech recognition in US English. Text comes back to onActivityResult as
     * REQUEST_CODE_FOR_SPEECH, and a device with no recogniser only shows a toast.
     */
    private void showPendingDialogs() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

        try {
            startActivityForResult(intent, REQUEST_CODE_FOR_SPEECH);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_device_doesnt_support_speech_to_text),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes and rotates each stored image off the main thread and publishes each bitmap as soon
     * as it is ready, so onProgressUpdate adds the previews on the main thread in list order.
     */
    private class ThumbnailLoadTask extends AsyncTask<Media, Bitmap, Void> {
        @Override
        protected Void doInBackground(Media... mediaArray) {
            return generateThumbnails(mediaArray);
        }

        @Override
        protected void onProgressUpdate(Bitmap... progress) {
            addThumbnails(progress);

        }

        protected Void generateThumbnails(Media... args) {
            for (Media media : args) {
                // Stops between images once onDestroy has cancelled the task.
                if (isCancelled()) break;

                int rotation = MediaUtils.getRotationDegrees(media);
                Bitmap preview = MediaUtils.decodeSampledBitmap(media.getAbsolutePath(), IMAGE_PREVIEW_HEIGHT);
                preview = MediaUtils.rotateBitmap(preview, rotation);

                // A file that cannot be decoded yields null, which is still published. The result
                // is an empty preview that keeps positions in step with the media list.
                publishProgress(preview);
            }
            return null;
        }

        protected void addThumbnails(Bitmap... previewImages) {
            super.onProgressUpdate(previewImages);

            for (Bitmap preview : previewImages) {
                addPreviewImage(preview);
            }
        }
    }
}
