/*
 * Shows the roadside inspection start screen, where the driver can open the inspection activity,
 * open the data transfer dialog, or email recent logs. onResume calls updateLabels, which chooses
 * the review period from the user's country and the newest daily log, writes it into both labels,
 * and shows either the email row or the data transfer row depending on the asset's regulation
 * mode. loadCertifiedLogs uses that same reviewDays to collect daily logs, so the email path
 * relies on updateLabels having run first. Emailing takes two steps: the button opens a confirm
 * dialog targeted at this fragment, and onActivityResult sends the logs when that dialog returns
 * RESULT_OK under requestCode.
 */
package com.solnonia.drivertraq.logreview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.drivertraq.elddatatransfer.TransferDataDialog;
import com.solnonia.enummap.HosExceptionRules;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DailyLogManager;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class RoadsideInspectionStartFragment extends BaseFragment {
    /**
     * Single Companion instance, through which the factory and the request-code lookup are
     * reached.
     */
    public static final Companion companion = new Companion(null);

    /**
     * Request code 0 tags the email confirm dialog; onActivityResult acts only on results carrying
     * this same value.
     */
    private static final int requestCode = 0;
    /**
     * Set once in onCreate; onActivityResult throws an uninitialized-property exception if it is
     * still null.
     */
    private DailyLogManager driverDailyUtil;
    /**
     * These views are bound in onCreateView; updateLabels throws an uninitialized-property
     * exception if it runs before that.
     */
    private LinearLayout dataTransferWrapper;
    private LinearLayout emailLogsWrapper;
    private TextView emailLogsLabel;
    private TextView reviewLogsLabel;
    /**
     * Number of days of history back from today; it stays 0 until the first updateLabels, and at 0
     * loadCertifiedLogs covers today only.
     */
    private int reviewDays;

    /**
     * Static accessor that lets Companion read the private requestCode.
     */
    public static final int access$getRequestCode$cp() {
        return requestCode;
    }

    /**
     * Static accessor that exposes the private loadCertifiedLogs.
     */
    public static final List access$loadCertifiedLogs(RoadsideInspectionStartFragment fragment) {
        return fragment.loadCertifiedLogs();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Takes a marker argument that is ignored and only delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public static final int access$getRequestCode(Companion companion) {
            return companion.getRequestCode();
        }

        private final int getRequestCode() {
            return RoadsideInspectionStartFragment.access$getRequestCode$cp();
        }

        /**
         * Sets an empty argument Bundle, so getArguments() returns a Bundle rather than null.
         */
        public final RoadsideInspectionStartFragment newInstance() {
            RoadsideInspectionStartFragment f = new RoadsideInspectionStartFragment();
            f.setArguments(new Bundle());
            return f;
        }
    }

    // Certified daily logs from today back over the review period
    private final List<IDriverDaily> loadCertifiedLogs() {
        IHosAlgorithm hosAlgorithm = getHosAlgorithm();
        DateTime now = DateTime.now();
        Intrinsics.checkExpressionValueIsNotNull(now, "DateTime.now()");
        // Today comes from the HOS algorithm's log date for the current instant, not from the
        // system calendar.
        LocalDate today = hosAlgorithm.getLogDate(now);

        // IntRange is inclusive at both ends, so reviewDays 14 gives offsets 0..14, which is 15
        // dates from today back to 14 days ago.
        Iterable dayOffsets = new IntRange(0, reviewDays);
        // collectionSizeOrDefault presizes from the source size when the source is a Collection,
        // and otherwise uses 10.
        Collection dates = new ArrayList(CollectionsKt.collectionSizeOrDefault(dayOffsets, 10));
        Iterator offsetIterator = dayOffsets.iterator();
        while (offsetIterator.hasNext()) {
            // Each offset is subtracted from today, so the dates run newest first.
            dates.add(today.minusDays(((IntIterator) offsetIterator).nextInt()));
        }
        Collection dailies = new ArrayList(CollectionsKt.collectionSizeOrDefault(dates, 10));
        for (Object dateObject : dates) {
            LocalDate date = (LocalDate) dateObject;
            // One daily is looked up per date, through a fresh getHosAlgorithm call each time, and
            // the list keeps the newest-first order.
            IDriverDaily driverDaily = getHosAlgorithm().getDriverDaily(date);
            dailies.add(driverDaily);
        }
        Collection certifiedDailies = new ArrayList();
        // Keeps only the dailies for which isOffDuty() returns true; an empty result makes the
        // email button show its error dialog.
        for (Object daily : dailies) {
            // The certified flag is stored under setCertified and read back by isOffDuty.
            if (((IDriverDaily) daily).isOffDuty()) {
                certifiedDailies.add(daily);
            }
        }
        // The list is rebuilt on every call, so each caller sees the clock and reviewDays as they
        // stand at that moment.
        return (List) certifiedDailies;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps this instance, and so its fields, across activity recreation instead of building a
        // new fragment.
        setRetainInstance(true);
        DailyLogManager dailyLogManager = getAppComponent().getDriverDailyUtil();
        Intrinsics.checkExpressionValueIsNotNull(dailyLogManager, "appComponent.driverDailyUtil");
        this.driverDailyUtil = dailyLogManager;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = layoutInflater.inflate(R.layout.roadside_inspection_start_fragment, viewGroup, false);

        // The three buttons are cast without null checks, so the layout must contain all of them.
        Button startInspectionBtn = (Button) rootView.findViewById(R.id.startInspectionBtn);
        Button dataTransferBtn = (Button) rootView.findViewById(R.id.dataTransferBtn);
        Button emailLogsBtn = (Button) rootView.findViewById(R.id.emailLogsBtn);
        View emailLogsWrapperView = rootView.findViewById(R.id.emailLogsWrapper);
        Intrinsics.checkExpressionValueIsNotNull(emailLogsWrapperView, "view.findViewById(R.id.emailLogsWrapper)");
        this.emailLogsWrapper = (LinearLayout) emailLogsWrapperView;
        View dataTransferWrapperView = rootView.findViewById(R.id.dataTransferWrapper);
        Intrinsics.checkExpressionValueIsNotNull(dataTransferWrapperView, "view.findViewById(R.id.dataTransferWrapper)");
        this.dataTransferWrapper = (LinearLayout) dataTransferWrapperView;

        startInspectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                RoadsideInspectionStartFragment.this.startActivity(new Intent(RoadsideInspectionStartFragment.this.getActivity(), RoadsideInspectionActivity.class));
            }
        });

        dataTransferBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Shown on the activity's fragment manager, not this fragment's.
                TransferDataDialog dialog = TransferDataDialog.newInstance();
                Activity activity = RoadsideInspectionStartFragment.this.getActivity();
                Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
                dialog.show(activity.getFragmentManager(), "TransferDataDialog");
            }
        });

        emailLogsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // loadCertifiedLogs runs here and again for the count, re-reading the dailies on
                // each pass.
                boolean hasLogsToEmail = !RoadsideInspectionStartFragment.this.loadCertifiedLogs().isEmpty();
                if (hasLogsToEmail) {
                    String template = RoadsideInspectionStartFragment.this.getString(R.string.warning_email_driver_logs_message);
                    Intrinsics.checkExpressionValueIsNotNull(template, "getString(R.string.warni…mail_driver_logs_message)");
                    // The template takes one integer, the number of matching logs; with 3 logs it
                    // is formatted with 3.
                    String message = String.format(template, Arrays.copyOf(new Object[]{Integer.valueOf(RoadsideInspectionStartFragment.this.loadCertifiedLogs().size())}, 1));
                    Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(format, *args)");
                    ConfirmDialog confirmDialog = ConfirmDialog.newInstance(RoadsideInspectionStartFragment.this.getString(R.string.warning_email_driver_logs_title), message, RoadsideInspectionStartFragment.this.getString(R.string.proceed), RoadsideInspectionStartFragment.this.getString(R.string.cancel), null);
                    // Targeting this fragment with requestCode 0 lets a result sent back through
                    // the target fragment reach onActivityResult.
                    confirmDialog.setTargetFragment(RoadsideInspectionStartFragment.this, RoadsideInspectionStartFragment.Companion.access$getRequestCode(RoadsideInspectionStartFragment.companion));
                    confirmDialog.show(RoadsideInspectionStartFragment.this.getFragmentManager(), RoadsideInspectionStartFragment.this.getTag());
                    return;
                }
                // When no logs match, an information dialog is shown instead and nothing is
                // emailed.
                ActionDialog.newInstance(RoadsideInspectionStartFragment.this.getString(R.string.error_no_certified_logs_title), RoadsideInspectionStartFragment.this.getString(R.string.error_no_certified_logs_message), null, null).show(RoadsideInspectionStartFragment.this.getFragmentManager(), RoadsideInspectionStartFragment.this.getTag());
            }
        });

        // Only the label views are stored here; their text is set later, in updateLabels.
        View reviewLogsLabelView = rootView.findViewById(R.id.reviewLogsLabel);
        Intrinsics.checkExpressionValueIsNotNull(reviewLogsLabelView, "view.findViewById(R.id.reviewLogsLabel)");
        this.reviewLogsLabel = (TextView) reviewLogsLabelView;
        View emailLogsLabelView = rootView.findViewById(R.id.emailLogsLabel);
        Intrinsics.checkExpressionValueIsNotNull(emailLogsLabelView, "view.findViewById(R.id.emailLogsLabel)");
        this.emailLogsLabel = (TextView) emailLogsLabelView;

        return rootView;
    }

    /**
     * Recomputes reviewDays, both label texts and the visibility of the two rows; onResume calls
     * it, so it runs after onCreateView and again on each return to the screen.
     */
    private final void updateLabels() {
        int reviewDays;
        IHosAlgorithm hosAlgorithm = getHosAlgorithm();
        DateTime now = DateTime.now();
        Intrinsics.checkExpressionValueIsNotNull(now, "DateTime.now()");
        IDriverDaily mostRecentDailyLog = hosAlgorithm.getDriverDailyAt(now);
        // areEqual is null-safe, so a null country takes the non-USA branch; there the period is
        // 24 days when the newest daily carries the oil well service permit, otherwise 14.
        if (!Intrinsics.areEqual(getUserPreferences().getCountry(), Country.USA)) {
            reviewDays = HosExceptionRules.INSTANCE.hasCanOilWellServicePermit(mostRecentDailyLog) ? 24 : 14;
        } else {
            // For the USA the period is read from RoadsideInspectionActivity's companion instead
            // of being fixed here.
            reviewDays = RoadsideInspectionActivity.Companion.getUsaReviewDays();
        }
        // Stored in the field for loadCertifiedLogs, which the email button and onActivityResult
        // both call.
        this.reviewDays = reviewDays;
        TextView reviewLabel = this.reviewLogsLabel;
        if (reviewLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reviewLogsLabel");
        }
        String reviewTemplate = getString(R.string.ri_review_logs_description);
        Intrinsics.checkExpressionValueIsNotNull(reviewTemplate, "getString(R.string.ri_review_logs_description)");
        // Both labels are formatted with the same single integer; with 14 days, both templates
        // receive 14.
        String reviewText = String.format(reviewTemplate, Arrays.copyOf(new Object[]{Integer.valueOf(this.reviewDays)}, 1));
        Intrinsics.checkExpressionValueIsNotNull(reviewText, "java.lang.String.format(format, *args)");
        reviewLabel.setText(reviewText);
        TextView emailLabel = this.emailLogsLabel;
        if (emailLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("emailLogsLabel");
        }
        String emailTemplate = getString(R.string.ri_email_logs_description);
        Intrinsics.checkExpressionValueIsNotNull(emailTemplate, "getString(R.string.ri_email_logs_description)");
        String emailText = String.format(emailTemplate, Arrays.copyOf(new Object[]{Integer.valueOf(this.reviewDays)}, 1));
        Intrinsics.checkExpressionValueIsNotNull(emailText, "java.lang.String.format(format, *args)");
        emailLabel.setText(emailText);
        IAsset asset = getAppState().getAsset();
        // A missing asset and a null mode both fall back to ELD.
        RegulationMode regulationMode = asset != null ? asset.getRegulationMode() : null;
        if (regulationMode == null) {
            regulationMode = RegulationMode.ELD;
        }
        LinearLayout emailWrapper = this.emailLogsWrapper;
        if (emailWrapper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("emailLogsWrapper");
        }
        // Only AOBRD shows the email row; ELD and any other mode show the data transfer row.
        boolean isAobrd = Intrinsics.areEqual(regulationMode, RegulationMode.AOBRD);
        // The two wrappers always take opposite states.
        emailWrapper.setVisibility(isAobrd ? View.VISIBLE : View.GONE);
        LinearLayout transferWrapper = this.dataTransferWrapper;
        if (transferWrapper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dataTransferWrapper");
        }
        transferWrapper.setVisibility(!isAobrd ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume means a change of country, asset or log day is reflected
        // before the buttons are used.
        updateLabels();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the confirm dialog emails nothing.
        if (requestCode == Companion.access$getRequestCode(companion) && resultCode == Activity.RESULT_OK) {
            DailyLogManager dailyLogManager = this.driverDailyUtil;
            if (dailyLogManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("driverDailyUtil");
            }
            // The logs are collected again at confirmation time rather than reusing the list
            // counted for the dialog.
            dailyLogManager.emailDailyLogs(getUserPreferences(), loadCertifiedLogs());
        }
        // super is called in every case, after any send.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
