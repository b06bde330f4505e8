package com.solnonia.vtlib.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.R;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * The photo and comment report of a DVIR point: OK hands back the typed comment, cancel keeps the
 * comment the point had; photos taken during the report are the pending ones.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaReportActivityTest {

    private Media stored;

    @Before
    public void signIn() {
        LoggedInDriver.login("driver@example.com", 5L);
        stored = new Media(Uri.parse("file:///sdcard/stored.jpg"));
    }

    private Activity open() {
        MediaMessage message = new MediaMessage().setName("Brakes").setComment("worn")
                .setPointId("12").setMedia(Collections.singletonList(stored));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaReportActivity.class)
                .putExtra("mediaMessage", message).putExtra("showCamera", false);
        return Robolectric.buildActivity(MediaReportActivity.class, intent).setup().get();
    }

    private static MediaMessage result(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        return (MediaMessage) shadow.getResultIntent().getSerializableExtra("mediaMessage");
    }

    @Test
    public void okReturnsTheTypedCommentAndCancelKeepsTheOldOne() {
        Activity activity = open();
        assertEquals("Report: Brakes", ((TextView) activity.findViewById(R.id.commentDialogTitle)).getText().toString());
        ((EditText) activity.findViewById(R.id.image_report_message)).setText("replaced pads");
        activity.findViewById(R.id.image_report_ok_button).performClick();

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals("replaced pads", result(activity).getComment());
        assertEquals("12", result(activity).getPointId());

        Activity cancelled = open();
        ((EditText) cancelled.findViewById(R.id.image_report_message)).setText("ignored");
        cancelled.findViewById(R.id.image_report_cancel_button).performClick();

        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(cancelled).getResultCode());
        assertEquals("worn", result(cancelled).getComment());
    }

    @Test
    public void onlyPhotosAddedAfterTheStoredOnesArePending() {
        MediaMessage message = new MediaMessage().setMedia(Collections.singletonList(stored));
        Media taken = new Media(Uri.parse("file:///sdcard/new.jpg"));
        message.getMediaList().add(taken);

        List<Media> pending = message.getPendingMedia();
        assertEquals(1, pending.size());
        assertSame(taken, pending.get(0));

        message.removeMedia(taken);
        assertEquals(0, message.getPendingMedia().size());
        assertEquals(1, message.getMedia().size());
    }
}
