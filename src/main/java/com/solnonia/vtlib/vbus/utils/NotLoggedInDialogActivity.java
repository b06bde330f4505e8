/*
 * Warns the driver, as a dialog that a touch outside does not close, that no user is logged in.
 * onCreate sets the text, posts a status-bar notification, plays a looping alarm unless an earlier
 * instance already stopped it, and registers a local broadcast receiver for "KILL_AUDIBLE_WARNING"
 * that silences the alarm and closes the dialog. The OK button opens StartMainActivity and closes
 * the dialog. The stopped flag survives recreation through the saved instance state, and onDestroy
 * releases the player and unregisters the receiver that onCreate registered.
 */
package com.solnonia.vtlib.vbus.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.util.DialogActivity;

import java.io.IOException;

import org.joda.time.DateTime;

/**
 * This dialog activity is used to warn the driver that they are not logged into the app.
 */
public class NotLoggedInDialogActivity extends DialogActivity
{
    private static final String TAG = NotLoggedInDialogActivity.class.getSimpleName();

    /**
     * One player per activity instance; it is released in onDestroy and must not be used after
     * that.
     */
    private android.media.MediaPlayer alarmPlayer = new android.media.MediaPlayer();
    /**
     * Written to the saved state so that a recreated dialog does not start the alarm again after a
     * kill broadcast.
     */
    private boolean audibleWarningStopped;

    // Listen for the broadcast to kill the audible warning
    private BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the alarm, records that it was stopped so the flag is saved if the activity is
            // recreated, then closes the dialog.
            alarmPlayer.stop();
            audibleWarningStopped = true;
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Null on first creation; the key must match the one written in onSaveInstanceState.
        if (savedInstanceState != null)
            audibleWarningStopped = savedInstanceState.getBoolean("KEY_AUDIBLE_WARNING_STOPPED");

        setTitle(getString(R.string.warning));
        setMessage(getString(R.string.warning_not_logged_in));
        setPositiveButton(getString(android.R.string.ok), 4);

        // A touch outside does not dismiss the dialog; only a button or the kill broadcast closes
        // it.
        setFinishOnTouchOutside(false);

        // Runs on every creation, recreation included; the fixed notification id makes each call
        // replace the previous notification.
        showNotLoggedInNotification();

        if (!audibleWarningStopped)
            initThemedInflater();

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(killReceiver, new IntentFilter("KILL_AUDIBLE_WARNING"));
    }

    @Override
    protected void onButtonClicked(View view, ButtonType buttonType)
    {
        switch (buttonType)
        {
            case POSITIVE:
                Intent intent = new Intent(this, StartMainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing StartMainActivity to the front
                // instead of stacking a new one, and the task is kept out of the recents list.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                finish();
                break;
            default:
                // Buttons other than POSITIVE keep the base dialog behaviour.
                super.onButtonClicked(view, buttonType);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEY_AUDIBLE_WARNING_STOPPED", audibleWarningStopped);
    }

    @Override
    protected void onDestroy()
    {
        // reset then release frees the player's native resources.
        alarmPlayer.reset();
        alarmPlayer.release();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver);

        super.onDestroy();
    }

    /**
     * Play the warning sound
     */
    private void initThemedInflater()
    {
        try
        {
            // Loads the warning sound from the app's raw resources through an android.resource URI
            // built from the package name and resource id.
            alarmPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.hos_warning_sound));
            alarmPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            alarmPlayer.setLooping(true);
            // prepare is synchronous and throws IOException if the source cannot be read; that is
            // caught below.
            alarmPlayer.prepare();

            // Login state is checked again at this point: if the user has logged in by now, the
            // player stays prepared but silent.
            if (!getAppComponent().getAppState().isLoggedIn(getAppComponent().getUserSession().getPreferenceUtil().getUserServerId()))
                alarmPlayer.start();
        }
        catch (IOException e)
        {
            // On failure the dialog still shows, only without sound.
            Log.e(TAG, "Error playing audible warning", e);
        }
    }

    /**
     * Show a notification that the user is not logged in
     */
    private void showNotLoggedInNotification()
    {
        Intent notificationIntent = new Intent(this, StartMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // The request code changes with the time of day and FLAG_CANCEL_CURRENT replaces any
        // matching pending intent, so the notification always carries a fresh intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, DateTime.now().getMillisOfDay(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        String biggerText = getString(R.string.warning_not_logged_in);

        // Posted on the application's alert channel; auto-cancel removes it once tapped.
        Notification notification = new NotificationCompat.Builder(this, VtApplication.Companion.getAlertChannelId())
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_account_alert_white_24dp)
                .setContentText(biggerText)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(biggerText))
                .setAutoCancel(true)
                .setGroup("NotLoggedInNotification")
                .build();

        NotificationManagerCompat.from(this).notify(15415, notification);
    }
}
