/*
 * Offers the user a choice between downloading a newer build and leaving the current activity. The
 * positive button calls openAppStore, which picks a download page by server environment; when that
 * page resource is empty, it opens the store listing for the app's package instead. The negative
 * button closes the dialog and finishes the activity.
 */
package com.solnonia.vtlib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;

import java.util.List;

/**
 * Dialog presented to user when there is a new version of the App available.
 */
public class AppUpdateDialog extends DialogFragment {
    private static String ARG_ERROR_MESSAGE = "errorMessage";

    public static AppUpdateDialog newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(ARG_ERROR_MESSAGE, message);

        AppUpdateDialog dialog = new AppUpdateDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_version_out_of_date)
                .setMessage(getArguments().getString(ARG_ERROR_MESSAGE, getString(R.string.app_version_out_of_date_message)))
                .setPositiveButton(R.string.download, (dialog, which) -> {
                    // The application context is not an activity, which is why every start in
                    // openAppStore adds FLAG_ACTIVITY_NEW_TASK.
                    openAppStore(getActivity().getApplicationContext());
                    dialog.cancel();
                })
                .setNegativeButton(R.string.exit, (dialog, which) -> {
                    dialog.cancel();
                    getActivity().finish();
                })
                .create();
    }

    private void openAppStore(Context context) {
        String downloadPage = context.getResources().getString(R.string.app_download_page_live);
        // Any server name containing "staging" switches to the staging page resource, and every
        // other name keeps the live one.
        String currentEnvironment = VtApplication.instance.getAppComponent().getUserPreferences().getServerName(context);

        if (currentEnvironment.contains("staging")) {
            downloadPage = context.getResources().getString(R.string.app_download_page_staging);
        }

        // An empty page resource means there is no direct download page, so the store listing for
        // the package is opened.
        if (TextUtils.isEmpty(downloadPage)) {
            String appPackageName = context.getPackageName();

            // Strip the debug suffix from the package name
            appPackageName = appPackageName.endsWith(".debug") ? appPackageName.substring(0, appPackageName.length() - 6) : appPackageName;

            boolean found = false;

            //Try to go to the app in the google play store
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            final PackageManager packageManager = context.getPackageManager();
            final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

            // Of the activities that resolve the market intent, only one from the Play Store
            // package com.android.vending is targeted explicitly. The flags start it in its own
            // task and clear activities above it.
            for (ResolveInfo ri : list) {
                if (ri.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    final ActivityInfo activityInfo = ri.activityInfo;
                    final ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent(componentName);
                    context.startActivity(intent);
                    found = true;
                    break;
                }
            }

            // With no Play Store activity available, the same listing is opened through the web
            // store page instead.
            if (!found) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadPage));
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

    }
}
