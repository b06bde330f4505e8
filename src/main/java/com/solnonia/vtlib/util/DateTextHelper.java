/*
 * Fills a date label using a resource format string with one placeholder, then makes the label
 * visible.
 */
package com.solnonia.vtlib.util;

import android.view.View;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserPreferenceUtil;

import org.joda.time.DateTime;

public class DateTextHelper {
    public static void setDateText(TextView dateText, IUserPreferenceUtil userPrefUtils, DateTime now) {
        String dateFormat = VtApplication.instance.getString(R.string.data_requrest_date_format);
        // On first run, the label shows the current time with seconds and time zone; afterwards it
        // shows only the day of the last update.
        if (userPrefUtils.isFirstRun())
            dateText.setText(String.format(dateFormat, now.toString("yyyy-MM-dd HH:mm:ss zzz")));
        else
            dateText.setText(String.format(dateFormat, userPrefUtils.getLastUpdate().toString("yyyy-MM-dd")));
        dateText.setVisibility(View.VISIBLE);
    }
}
