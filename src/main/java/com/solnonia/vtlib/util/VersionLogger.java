/*
 * Stamps the given fact with the Android release and the app's version name, marks it DIRTY and
 * inserts it through the application's fact store, all on an AsyncTask background thread so the
 * caller does not wait.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Fact;

public class VersionLogger {

   public static void logVersionInfo(final Context mContext, final Fact fact, IUserSession mUserSession) {
      class VersionLogTask extends AsyncTask<Void, Void, Void> {

         @Override
         protected Void doInBackground(Void... voids) {
            return logVersions(voids);
         }

         protected Void logVersions(Void ... voids) {
            fact.putField("ANDROID_VERSION", Build.VERSION.RELEASE);
            fact.putField("SOFTWARE_VERSION", AppUtil.instance.getVersionName(mContext));
            fact.setRestState(RestState.DIRTY);
            VtApplication.instance.getAppComponent().getFactDbHelper().insert(fact);
            return null;
         }
      }
      // The fact is filled in and inserted after this method returns, on another thread.
      new VersionLogTask().execute(new Void[0]);
   }
}
