/*
 * Ties UartService's foreground notification to whether the host activity is visible. On resume it
 * takes the service out of the foreground; on stop it builds a PendingIntent for the activity
 * class given to setNotifiedActivity and asks TrackerService to run the service in the foreground
 * with it. setNotifiedActivity must be called before the fragment first stops, or onStop throws.
 */
package com.pt.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

public class TrackerNotificationFragment extends Fragment
{
    public static final String TAG = "PT";

    private Class mNotifiedActivity = null;

    public TrackerNotificationFragment()
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume: TrackerNotificationFragment");

        // Drops the ongoing notification while the UI is visible; this does nothing unless the
        // service is set and bound.
        TrackerService.getInstance().runInForegroundCancel();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d(TAG, "onStop:TrackerNotificationFragment");
        // Runs after super.onStop while getActivity still returns the host, which runInBackground
        // needs as the intent's context.
        runInBackground();
    }

    public void setNotifiedActivity(Class notifiedActivity)
    {
        this.mNotifiedActivity = notifiedActivity;
    }

    /**
     * Throws IllegalArgumentException when no activity class has been set.
     */
    void runInBackground()
    {
        if (null == mNotifiedActivity)
        {
            throw new IllegalArgumentException("Activity to be launch upon notification not defined!");
        }

        Intent notificationIntent = new Intent(getActivity(), mNotifiedActivity);
        // Keeps the activity opened from the notification out of the back stack and out of
        // recents.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every stop reuse one PendingIntent and
        // update its extras, rather than creating a new one each time.
        final PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        TrackerService.getInstance().runInForeground(getActivity(), pendingIntent);
    }
}
