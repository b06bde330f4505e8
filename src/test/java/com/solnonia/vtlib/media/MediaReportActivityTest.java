/*
 * Opens the report for one point, named "Brakes", with comment "worn", point id 12 and one stored
 * photo, after a signed-in driver has been set up. One test checks the result the OK and cancel
 * buttons hand back. Another removes a photo, saves state and recreates the activity from that
 * state. A third blocks the pictures folder before tapping the camera. The last works on
 * MediaMessage alone, to show which photos count as pending.
 */
package com.solnonia.vtlib.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo and comment report of a DVIR point: OK hands back the typed comment, cancel keeps the
 * comment the point had; photos taken during the report are the pending ones.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaReportActivityTest {

    /**
     * The one photo the point already had; the pending-photo test treats it as the baseline.
     */
    private Media stored;

    @Before
    public void signIn() {
        // Signs in user id 5 before each test, since the report activity runs inside a signed-in
        // session.
        LoggedInDriver.login("driver@example.com", 5L);
        stored = new Media(Uri.parse("file:///sdcard/stored.jpg"));
    }

    private Intent intent() {
        // This is the message the report starts from; the cancel result is checked against its
        // comment, "worn".
        MediaMessage message = new MediaMessage().setName("Brakes").setComment("worn")
                .setPointId("12").setMedia(Collections.singletonList(stored));
        // showCamera is false here, so the report opens without starting the camera; the camera
        // test overrides it.
        return new Intent(RuntimeEnvironment.getApplication(), MediaReportActivity.class)
                .putExtra("mediaMessage", message).putExtra("showCamera", false);
    }

    private Activity open() {
        return Robolectric.buildActivity(MediaReportActivity.class, intent()).setup().get();
    }

    /** The photos' previews, once their thumbnails have loaded. */
    private static ViewGroup previews(Activity report) throws InterruptedException {
        // Twenty rounds of sleeping 25 ms and idling the main looper give about 500 ms for
        // thumbnail work to post its results to the views.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return report.findViewById(R.id.previewImageContainer);
    }

    /**
     * The result is read from the "mediaMessage" extra of the result intent the activity set; the
     * cast is needed because it comes back as a Serializable.
     */
    private static MediaMessage result(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        return (MediaMessage) shadow.getResultIntent().getSerializableExtra("mediaMessage");
    }

    @Test
    public void okReturnsTheTypedCommentAndCancelKeepsTheOldOne() {
        Activity activity = open();
        // The title is "Report: " followed by the point's name from the intent.
        assertEquals("Report: Brakes", ((TextView) activity.findViewById(R.id.commentDialogTitle)).getText().toString());
        ((EditText) activity.findViewById(R.id.image_report_message)).setText("replaced pads");
        activity.findViewById(R.id.image_report_ok_button).performClick();

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals("replaced pads", result(activity).getComment());
        // The point id comes back unchanged, so the caller can match the result to its point.
        assertEquals("12", result(activity).getPointId());

        // A fresh activity built from the same intent; the text "ignored" is typed into it only to
        // show that cancel drops it.
        Activity cancelled = open();
        ((EditText) cancelled.findViewById(R.id.image_report_message)).setText("ignored");
        cancelled.findViewById(R.id.image_report_cancel_button).performClick();

        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(cancelled).getResultCode());
        assertEquals("worn", result(cancelled).getComment());
    }

    @Test
    public void aPhotoRemovedBeforeTheAppIsRestoredStaysRemoved() throws Exception {
        // The controller is kept so that pause and saveInstanceState can later be driven on this
        // same instance.
        ActivityController<MediaReportActivity> report = Robolectric.buildActivity(MediaReportActivity.class, intent()).setup();
        // Tapping the first preview asks for confirmation; idling lets the fragment transaction
        // commit, so the dialog can be found.
        previews(report.get()).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // The confirm dialog is picked out by its type among the activity's fragments.
        DialogFragment confirm = (DialogFragment) report.get().getFragmentManager().getFragments().stream()
                .filter(shown -> shown instanceof ConfirmDialog).findFirst().get();
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Pausing and then saving mirrors what Android does before it ends the process, so the
        // bundle holds the state as it stands after the removal.
        Bundle saved = new Bundle();
        report.pause().saveInstanceState(saved);

        // The process was ended; Android opens the report again from its intent and saved state.
        assertEquals(0, previews(Robolectric.buildActivity(MediaReportActivity.class, intent()).setup(saved).get()).getChildCount());
    }

    @Test
    public void withoutAPicturesFolderTheCameraIsNotOpened() throws Exception {
        // The storage can't take the app's pictures folder: a broken link stands in its place.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SolnoNia");
        // The link points to a child of the link itself, so it never resolves and the folder path
        // cannot be used as a directory.
        Files.createSymbolicLink(folder.toPath(), new File(folder, "gone").toPath());
        // putExtra on the same key replaces the false set by intent(), so this report offers the
        // camera.
        Activity report = Robolectric.buildActivity(MediaReportActivity.class, intent().putExtra("showCamera", true)).setup().get();

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the rapid-click guard
        report.findViewById(R.id.btnCamera).performClick();
        // No activity was started for a result, so the camera never opened, and the error toast
        // below is the only outcome.
        assertNull(Shadows.shadowOf(report).getNextStartedActivityForResult());
        assertEquals(report.getString(R.string.error_image_capture_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyPhotosAddedAfterTheStoredOnesArePending() {
        // Only the stored photo is set, and the new one is added through the live list, so it
        // lands after the stored photos.
        MediaMessage message = new MediaMessage().setMedia(Collections.singletonList(stored));
        Media taken = new Media(Uri.parse("file:///sdcard/new.jpg"));
        message.getMediaList().add(taken);

        // Pending holds only the added photo, as that very instance rather than a copy.
        List<Media> pending = message.getPendingMedia();
        assertEquals(1, pending.size());
        assertSame(taken, pending.get(0));

        // Removing the new photo leaves nothing pending, while the stored photo remains in
        // getMedia.
        message.removeMedia(taken);
        assertEquals(0, message.getPendingMedia().size());
        assertEquals(1, message.getMedia().size());
    }
}
