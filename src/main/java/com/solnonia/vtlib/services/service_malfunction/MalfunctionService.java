/*
 * Runs a set of DataTransferMonitor compliance checks within the PreferenceAwareService start and
 * stop lifecycle. The constructor wraps the injected set in a read-only view. onStart starts every
 * monitor, and onStop stops every monitor, each in the set's iteration order. After each
 * transition a long toast announces the change, but only when device preferences enable service
 * toasts. The same monitor instances are shared by both callbacks, so stop acts on exactly what
 * start began.
 */
package com.solnonia.vtlib.services.service_malfunction;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.solnonia.vtlib.compliance_tests.DataTransferMonitor;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.PreferenceAwareService;
import com.solnonia.vtlib.R;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public final class MalfunctionService extends PreferenceAwareService {
    @NotNull
    private final Set<DataTransferMonitor> complianceTests;

    public MalfunctionService(@NotNull Context context, @NotNull Handler workerHandler, @NotNull IUserSession userSession, @NotNull Set<? extends DataTransferMonitor> complianceTests, @NotNull AppPreferences devicePrefs, @NotNull SharedPreferences sharedPrefs) {
        super(context, workerHandler, userSession, devicePrefs, sharedPrefs);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(workerHandler, "workerHandler");
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(complianceTests, "complianceTests");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(sharedPrefs, "sharedPrefs");

        // Collections.unmodifiableSet returns a view, not a copy. It blocks changes made through
        // this field, but changes to the caller's original set still show up when onStart and
        // onStop iterate.
        Set<DataTransferMonitor> set = Collections.unmodifiableSet(complianceTests);
        Intrinsics.checkExpressionValueIsNotNull(set, "Collections.unmodifiableSet(complianceTests)");
        this.complianceTests = set;
    }

    @Override
    protected void onStart() {
        // An empty set starts nothing, and the toast below still appears if it is enabled.
        Iterator complianceTest$iterator = this.complianceTests.iterator();

        while(complianceTest$iterator.hasNext()) {
            DataTransferMonitor test = (DataTransferMonitor)complianceTest$iterator.next();
            test.start();
        }

        // The preference is queried at each transition rather than cached here.
        if (this.getDevicePrefs().shouldShowServiceToasts()) {
            Toast.makeText(this.getContext(), this.getContext().getString(R.string.malfunction_service_started), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onStop() {
        // If one monitor's stop throws, the exception leaves the loop, and the monitors after it
        // stay running.
        Iterator complianceTest$iterator = this.complianceTests.iterator();

        while(complianceTest$iterator.hasNext()) {
            DataTransferMonitor test = (DataTransferMonitor)complianceTest$iterator.next();
            test.stop();
        }

        if (this.getDevicePrefs().shouldShowServiceToasts()) {
            Toast.makeText(this.getContext(), this.getContext().getString(R.string.malfunction_service_stopped), Toast.LENGTH_LONG).show();
        }

    }
}
