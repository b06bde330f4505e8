/*
 * Gathers shared dependencies for report builders that turn inspection data into PDF pages. The
 * constructor reads the application context, app component, preferences, inflater and user session
 * once, and the getters hand out those same instances. Subclasses override generate.
 */
package com.solnonia.vtlib.form.pdf;

import android.content.Context;
import android.view.LayoutInflater;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.HosAccountProperties;

import java.io.FileNotFoundException;

public class FormReportBase {

    private final AppPreferences preferences;
    private final HosAccountProperties appUtils;
    private final AppComponent appComponent;
    private final Context appContext;
    private final LayoutInflater inflater;
    private final IUserSession session;

    /**
     * Reads everything once, so a later change of user session is not seen by this instance.
     */
    FormReportBase(Context context)
    {
        appContext = context.getApplicationContext();
        appComponent = VtApplication.INSTANCE.getAppComponent();
        appUtils = appComponent.getClock();
        preferences = appComponent.getPreferencesStore();
        inflater = LayoutInflater.from(context);
        session = VtApplication.Companion.getAppState(context).getUserSession();
        // The theme from preferences is applied to the application context, not to the context the
        // inflater was built from.
        appContext.setTheme(preferences.getThemeResId());
    }

    public HosAccountProperties getAppUtils()
    {
        return appUtils;
    }

    public AppComponent getAppComponent()
    {
        return appComponent;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Does nothing by default; subclasses supply the report output.
     */
    public void generate() throws FileNotFoundException {
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public IUserPreferenceUtil getUserPreferenceUtil()
    {
        return session.getPreferenceUtil();
    }

    public IUserSession getSession() {
        return session;
    }
}
