/*
 * Shows the finishing screen of one vehicle inspection: the points still unfilled, the start time,
 * a ticking elapsed time, the equipment condition, a general comment and the inspector's
 * signature. From here the user certifies or uncertifies the inspection. The Dvir record comes
 * from the per-id DvirCache when the fragment attaches. Every edit goes through saveDvir, which
 * writes the record to DvirManager, reloads the cache and re-checks whether Finish may be enabled.
 * Certifying stamps the end time and CERTIFIED status, posts a completion note and starts PDF
 * generation on a DvirPdfFragment. That fragment's onSuccess requests a sync and closes the
 * activity, and its onError rolls the status back. Observers registered in onResume and removed in
 * onPause re-read the record or the points and call refresh.
 */
package com.solnonia.vtlib.form.perform;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import com.solnonia.format.TimeUtils;
import com.solnonia.hvat.dao.ModelObserver;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.event2.NoteEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.form.pdf.DvirPdfFragment;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirCondition;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionManager;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.signature.SignatureActivity;
import com.solnonia.vtlib.signature.SignatureChangeFragment;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.DvirManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class DvirFinishFragment extends BaseFragment
        implements Handler.Callback, View.OnClickListener, ModelObserver.Listener, DvirPdfFragment.PdfListener {

    private Dvir dvir;
    private DvirManager dataSource;
    private AssetRepository assetLookup;
    /**
     * Per-inspection cache shared with the other perform screens; it supplies areas by id, the
     * unfilled points and the total point count.
     */
    private DvirCache areaManager;
    private ImageView signatureImage;
    private EditText generalCommentField;
    private RadioGroup conditionGroup;
    private RadioButton defectsCorrectedButton;
    private RadioButton satisfactoryButton;
    private RadioButton unsatisfactoryButton;
    private TextView startTimeText;
    private TextView elapsedTimeText;
    private TextView itemsInspectedText;
    private TextView remainingItemsHeader;
    private Button finishButton;
    private Activity hostActivity;
    /**
     * Chooses what tapping a remaining point does: in multi-pane mode the area is opened in the
     * host activity, otherwise the area is handed back to the caller with result code 101.
     */
    private boolean isMultiPane = true;
    private LinearLayout remainingItemsContainer;
    private NestedScrollView itemsScrollView;
    private SyncRequestManager syncScheduler;
    private ContentResolver contentResolver;
    private View uncertifyOverlay;
    private DvirPdfFragment pdfFragment;

    /**
     * The same list instance is passed to pointAdapter, so updateItemsSummary refills it in place
     * and then calls notifyDataSetChanged instead of building a new adapter.
     */
    private List<DvirPoint> points = new ArrayList<>();
    private PointArrayAdapter pointAdapter;
    /**
     * Years, months, weeks and days are printed only when non-zero; hours, minutes and seconds are
     * always printed with two digits. For example, 1 hour 5 minutes 3 seconds prints as 01:05:03,
     * and 1 day 2 hours prints as 1:02:00:00.
     */
    private PeriodFormatter periodFormatter =
            new PeriodFormatterBuilder().appendYears().appendSeparator(":").appendMonths().appendSeparator(":").appendWeeks().appendSeparator(":").appendDays().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2).appendHours().appendSeparator(":").appendMinutes().appendSeparator(":").printZeroAlways()
                    .appendSeconds().toFormatter();
    /**
     * Uses this fragment as its Callback, so each message runs handleMessage, which calls
     * updateElapsedTime; that method posts the next message, which forms the tick loop.
     */
    private Handler timerHandler = new Handler(this);
    private ModelObserver<Dvir> dvirSyncer;
    /**
     * True once the record holds a condition or the user picks one; updateFinishButton keeps
     * Finish disabled while it is false.
     */
    private boolean conditionSet = false;

    /**
     * Creates a new instance of a DvirFinishFragment.
     *
     * @param inspection  The ID number of a Dvir object for this inspection.
     * @param isMultiPane TRUE if a multiple pane viewing mode should be presented.
     */
    public static DvirFinishFragment newInstance(long inspection, Boolean isMultiPane) {
        // These keys are read back in onAttach; the two values pick the cached inspection and the
        // pane mode.
        Bundle args = new Bundle();
        args.putLong("dvirId", inspection);
        args.putBoolean("isMultiPane", isMultiPane);

        DvirFinishFragment fragment = new DvirFinishFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps this instance, and with it the cache, observers and handler fields, across host
        // recreation.
        setRetainInstance(true);

        hostActivity = activity;
        dataSource = getAppComponent().getDvirManager();
        assetLookup = getAppComponent().getAssetRepository();
        syncScheduler = getAppComponent().getSyncRequestManager();
        isMultiPane = getArguments().getBoolean("isMultiPane", true);
        // The cache is keyed by the inspection id, and the record used by this screen is the one
        // the cache holds.
        areaManager = DvirCache.getInstance(getArguments().getLong("dvirId"));
        dvir = areaManager.getDvir();
        // Watches the stored record and calls onValueChanged when it changes elsewhere; it is only
        // active between onResume and onPause.
        dvirSyncer =
                new ModelObserver<>(activity.getContentResolver(), dataSource.getDvirDbHelper(),
                        dvir, this);

        FragmentManager fm = getFragmentManager();
        // The PDF fragment is looked up by tag first, so only one is added to the manager; a newly
        // created one gets this fragment as its listener for onSuccess and onError.
        pdfFragment = (DvirPdfFragment) fm.findFragmentByTag("pdfDvirFragment");
        if (pdfFragment == null) {
            pdfFragment = DvirPdfFragment.newInstance();
            pdfFragment.setListener(this);
            fm.beginTransaction().add(pdfFragment, "pdfDvirFragment").commit();
        }

        // The application context's resolver is kept for registering the point content observer in
        // onResume.
        contentResolver = getAppContext().getContentResolver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dvir_point_finish_fragment, container, false);

        pointAdapter = new PointArrayAdapter(getActivity(), R.layout.bigger_font_list_item, points);

        ListView pointListView = (ListView) view.findViewById(R.id.inspListMissed);
        pointListView.setAdapter(pointAdapter);

        conditionGroup = (RadioGroup) view.findViewById(R.id.dvirCondition);
        defectsCorrectedButton = (RadioButton) view.findViewById(R.id.defectsCorrected);
        satisfactoryButton = (RadioButton) view.findViewById(R.id.conditionSatisfactory);
        unsatisfactoryButton = (RadioButton) view.findViewById(R.id.conditionUnsatisfactory);
        generalCommentField = (EditText) view.findViewById(R.id.generalComment);
        finishButton = (Button) view.findViewById(R.id.btnFinish);
        startTimeText = (TextView) view.findViewById(R.id.inspStartTimeTv);
        elapsedTimeText = (TextView) view.findViewById(R.id.inspElapsedTimeTv);
        itemsInspectedText = (TextView) view.findViewById(R.id.inspItemsInspectedTv);
        remainingItemsHeader = (TextView) view.findViewById(R.id.inspRemainingItemsHeader);
        signatureImage = (ImageView) view.findViewById(R.id.inspFinishSignatureIV);
        Button changeDriverSignatureButton = (Button) view.findViewById(R.id.btnChangeSignature);
        remainingItemsContainer =
                (LinearLayout) view.findViewById(R.id.inspItemsRemainingContainter);
        itemsScrollView = (NestedScrollView) view.findViewById(R.id.svFinishItems);
        uncertifyOverlay = view.findViewById(R.id.uncertifyOverlay);
        uncertifyOverlay.setOnClickListener(this);
        // A certified record starts covered by the overlay, which blocks edits; tapping the
        // overlay leads to confirmUncertify.
        if (dvir.getStatus() == DvirStatus.CERTIFIED) {
            uncertifyOverlay.setVisibility(View.VISIBLE);
        }

        finishButton.setOnClickListener(this);
        changeDriverSignatureButton.setOnClickListener(this);

        // Keeps the parent NestedScrollView from intercepting touches while the ListView is touched.
        pointListView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow ScrollView to intercept touch events.
                    itemsScrollView.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    // Allow ScrollView to intercept touch events.
                    itemsScrollView.requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Returning false leaves the touch to the ListView's own scrolling and item clicks.
            return false;
        });

        pointListView.setOnItemClickListener((parent, itemView, pos, id) -> {
            // Each remaining point is resolved to its area through the cache, because the area is
            // what gets shown or returned.
            long inspId = points.get(pos).getDvirAreaId();
            DvirArea inspection = areaManager.getArea(inspId);

            // The cast requires the host to be a PerformDvirActivity when in multi-pane mode.
            if (isMultiPane) {
                ((PerformDvirActivity) getActivity()).showArea(inspection);
            } else {
                Intent intent = new Intent();
                intent.putExtra("dvirId", dvir.getId());
                intent.putExtra("dvirAreaId", inspection.getId());
                // Result code 101 with both ids tells the caller which area to open after this
                // activity finishes.
                getActivity().setResult(101, intent);
                getActivity().finish();
            }
        });

        generalCommentField.setText(dvir.getGeneralComments());
        // The comment is persisted when the field loses focus; saveDvir also copies the field's
        // text on every other save.
        generalCommentField.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) saveDvir();
        });

        return view;
    }

    // Refresh view state
    private void refresh() {
        // Mirrors the stored condition into the radio group; with no condition the group is
        // cleared and Finish stays disabled.
        if (dvir.getEquipmentCondition() != null) {
            switch (dvir.getEquipmentCondition()) {
                case DEFECTS_CORRECTED:
                    conditionGroup.check(defectsCorrectedButton.getId());
                    break;
                case SATISFACTORY:
                    conditionGroup.check(satisfactoryButton.getId());
                    break;
                case UNSATISFACTORY:
                    conditionGroup.check(unsatisfactoryButton.getId());
                    break;
            }
            conditionSet = true;
        } else {
            conditionGroup.clearCheck();
            conditionSet = false;
        }

        // The listener is installed on each refresh; any pick marks the condition as set, stores
        // the matching DvirCondition and saves immediately.
        conditionGroup.setOnCheckedChangeListener((radioGroup, selection) -> {
            conditionSet = true;
            if (selection == defectsCorrectedButton.getId()) {
                dvir.setEquipmentCondition(DvirCondition.DEFECTS_CORRECTED);
            } else if (selection == satisfactoryButton.getId()) {
                dvir.setEquipmentCondition(DvirCondition.SATISFACTORY);
            } else if (selection == unsatisfactoryButton.getId()) {
                dvir.setEquipmentCondition(DvirCondition.UNSATISFACTORY);
            }
            saveDvir();
        });

        if (dvir.getSignature() != null) {
            // The signature is stored as an image file on the record, decoded here only for
            // display.
            Bitmap signatureBitmap = BitmapFactory.decodeFile(dvir.getSignature()
                    .getAbsolutePath(), null);
            signatureImage.setImageBitmap(signatureBitmap);
        }

        // updateElapsedTime also schedules the next tick, so the displayed time starts counting
        // from here.
        updateElapsedTime();
        updateItemsSummary();

        // A certified record shows a frozen time, so pending ticks are dropped; otherwise
        // startTimer queues an immediate tick.
        if (dvir.isCertified()) {
            stopTimer();
        } else {
            startTimer();
        }
    }

    // Register object observers
    @Override
    public void onResume() {
        super.onResume();
        dvirSyncer.register();
        // Passing false for descendants means only notifications for the exact point table URI
        // reach dvirObserver.
        contentResolver.registerContentObserver(VtContract.DvirPoint2.CONTENT_URI, false, dvirObserver);
        refresh();
    }

    // Unregister object observers
    @Override
    public void onPause() {
        super.onPause();
        dvirSyncer.unregister();
        contentResolver.unregisterContentObserver(dvirObserver);
        // Removing pending ticks stops the elapsed-time loop from updating views while the
        // fragment is paused.
        stopTimer();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message is treated as a tick regardless of its what value; returning true marks it
        // handled.
        updateElapsedTime();
        return true;
    }

    private void attachSignature(String filePath) {
        // The chosen signature path is also remembered in the user preferences for driver or
        // mechanic inspectors; other inspector types skip this step.
        if (dvir.getInspectorType() == InspectorType.DRIVER) {
            getUserPreferences().setDriverSignaturePath(filePath);
        }

        if (dvir.getInspectorType() == InspectorType.MECHANIC) {
            getUserPreferences().setMechanicSignaturePath(filePath);
        }

        // The image at filePath is decoded and saved under a name built from this record; the
        // resulting Media becomes the record's signature and is persisted by saveDvir.
        String fileName = dataSource.buildDvirFileName(dvir);
        Media signature =
                getAppComponent().getAppUtils().saveSignatureImage(
                        DeviceSessionHelper.Companion.decodeSignature(filePath), fileName);

        dvir.setSignature(signature);
        saveDvir();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnFinish) {
            // Certifying needs storage permission; without it a request with code 3 is made, and
            // only a grant continues to requestCertify, while a denial leaves the screen
            // unchanged.
            if (PermissionManager.hasPermission(getActivity(), Permission.Storage)) {
                requestCertify();
            } else {
                PermissionManager permissionManager = new PermissionManager(getActivity());
                permissionManager.requestPermissions(
                        new Permission[]{ Permission.Storage },
                        3,
                        new PermissionCallback() {

                            @Override
                            public void onPermissionsGranted(int requestCode,
                                                             List<Permission> permissions) {
                                requestCertify();
                            }

                            @Override
                            public void onPermissionsDenied(int requestCode,
                                                            List<Permission> permissions) {
                            }
                        });
            }

        } else if (view.getId() == R.id.btnChangeSignature) {
            // Request code 1 routes the signature result to the first case of onActivityResult.
            Intent signatureIntent = new Intent(getActivity(), SignatureActivity.class);
            startActivityForResult(signatureIntent, 1);
        } else if (view.getId() == R.id.uncertifyOverlay) {
            confirmUncertify();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from the signature activity, 2 from the certify confirm dialog and
        // 4 from the uncertify confirm dialog, both dialogs targeting this fragment.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle dataBundle = data.getExtras();
                    String signaturePath =
                            dataBundle.getString(SignatureChangeFragment.companion.getSignatureResultKey());

                    attachSignature(signaturePath);
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.change_signature_success_message),
                            Toast.LENGTH_LONG).show();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), getString(R.string.no_signature_found),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    certify();
                }
                break;
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    uncertifyOverlay.setVisibility(View.GONE); // Allow edits before signature
                    finishButton.setEnabled(true);
                    startTimer();
                    Toast.makeText(getActivity(), getResources().getString(R.string.message_dvir_uncertified),
                            Toast.LENGTH_LONG).show();
                    // Clearing the end time and returning to IN_PROGRESS undoes certification;
                    // saveDvir then re-checks Finish, so it stays enabled only if
                    // updateFinishButton's conditions still hold.
                    dvir.setEndTime((DateTime) null);
                    dvir.setStatus(DvirStatus.IN_PROGRESS);
                    saveDvir();
                }
                break;
            default:
                break;
        }
    }

    private void requestCertify() {
        // When the record supplies a certify message the user must confirm it first through
        // request code 2; a null message certifies straight away.
        String certMessage = dvir.getCertifyMessage();

        if (certMessage != null) {
            DialogFragment certifyDialog =
                    ConfirmDialog.newInstance(
                            getResources().getString(R.string.certify_dvir), certMessage, null);
            certifyDialog.setTargetFragment(this, 2);
            certifyDialog.show(getFragmentManager(), "CertifyLogDialog");
        } else {
            certify();
        }
    }

    // Populates the inspection summary section.
    private void updateItemsSummary() {
        boolean use24HourClock = DateFormat.is24HourFormat(hostActivity);

        // Refilled in place so the adapter, which holds the same list, sees the new rows.
        points.clear();
        points.addAll(areaManager.getUnfilledPoints());

        int allCount = areaManager.getPointCount();
        // For example, 12 points with 3 unfilled gives filledCount 9, shows "9/12", and the header
        // reports 3 remaining.
        int filledCount = allCount - points.size();

        // Update remaining items list
        pointAdapter.notifyDataSetChanged();

        // The remaining-items section is hidden entirely once every point is filled.
        remainingItemsContainer.setVisibility(points.isEmpty() ? View.GONE : View.VISIBLE);
        remainingItemsHeader.setText(String.format(
                getString(R.string.dvir_finish_remaining_items),
                points.size()));

        // Update totals
        itemsInspectedText.setText(filledCount + "/" + allCount);

        startTimeText.setText(TimeUtils.instance.formatDate(dvir.getStartTime(), use24HourClock));

        updateFinishButton();
    }

    private void updateFinishButton() {
        // Finish is enabled only when no points remain unfilled, a signature is attached, the
        // record is not yet certified and a condition has been chosen.
        if (!points.isEmpty() || dvir.getSignature() == null ||
                dvir.getStatus() == DvirStatus.CERTIFIED || !conditionSet) {
            finishButton.setEnabled(false);
        } else {
            finishButton.setEnabled(true);
        }
    }

    private void startTimer() {
        timerHandler.sendEmptyMessage(0);
    }

    private void updateElapsedTime() {

        // A certified record measures up to its stored end time, so the shown value no longer
        // changes; otherwise the period runs to the current moment.
        DateTime stop = dvir.isCertified() ? dvir.getEndTime() : DateTime.now();
        Period elapsedTime = new Period(dvir.getStartTime(), stop);
        String elapsedTimeStr = periodFormatter.print(elapsedTime);

        elapsedTimeText.setText(elapsedTimeStr);

        // Reschedules itself every 500 ms; the loop ends only when stopTimer removes the pending
        // message.
        timerHandler.sendEmptyMessageDelayed(0, 500L);
    }

    private void stopTimer() {
        // A null token removes every pending message and callback on this handler.
        timerHandler.removeCallbacksAndMessages(null);
    }

    private void certify() {
        // The same instant is used for the record's end time and for the completion note.
        DateTime now = DateTime.now();
        dvir.setEndTime(now);
        dvir.setStatus(DvirStatus.CERTIFIED);
        saveDvir();

        // Builds a comma-separated list of the equipment descriptions of each form; forms whose
        // asset lookup returns null are left out. For example, two forms whose assets are
        // described "Truck 12" and "Trailer 7" give "Truck 12, Trailer 7".
        java8.util.function.Function<DvirForm, IAsset> toAsset = form -> assetLookup.getAssetById(form.getEquipmentId());
        java8.util.function.Function<IAsset, String> toDescription = IAsset::getDescription;
        java8.util.function.Predicate<IAsset> notNull = java8.util.Objects::nonNull;
        String allVtu =
                StreamSupport.stream(dvir.getDvirForms()).map(toAsset).filter(notNull).map(toDescription).collect(Collectors.joining(", "));

        String fullDescr = String.format(
                getAppContext().getString(R.string.dvir_completion_note),
                dvir.getInspectionType().getLabel(getAppContext()), allVtu);

        // Reads the last sticky VbusDataEvent on the default bus to attach vehicle bus data to the
        // note.
        VbusData myVbus = EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData();
        NoteEvent note = new NoteEvent(getUserSession(), myVbus, fullDescr, now);

        note.execute();

        // The outcome of generation arrives through onSuccess or onError.
        pdfFragment.setDvir(dvir).startGeneration();
    }

    private void confirmUncertify() {
        // Request code 4 routes the confirmation to the uncertify case in onActivityResult.
        DialogFragment ucDialog =
                ConfirmDialog.newInstance(getResources().getString(R.string.uncertify_dvir),
                        getResources().getString(R.string.warning_confirm_uncertify_dvir), null);
        ucDialog.setTargetFragment(this, 4);
        ucDialog.show(getFragmentManager(), "UnCertifyInspectionDialog");
    }

    // Observes changes to the inspection model and updates UI elements as needed.
    @Override
    public void onValueChanged(long lId, long newValue) {
        // Replaces the cached reference with the stored record before refreshing, so later saves
        // start from the newest values.
        dvir = dataSource.getDvir(lId);
        refresh();

        // The warning dialog appears only in single-pane mode, and never while the PDF fragment
        // reports that it is generating.
        boolean isPdfGenerating = pdfFragment != null && pdfFragment.isGenerating();

        if (!isMultiPane && !isPdfGenerating) {
            ActionDialog.newInstance(
                    getString(R.string.warning_dvir_updated_title),
                    getString(R.string.warning_dvir_updated_message),
                    getString(R.string.ok),
                    null).show(getFragmentManager(), null);
        }
    }

    @Override
    public void onSuccess(Dvir dvir) {
        Toast.makeText(getAppContext(),
                getAppContext().getString(R.string.successfully_certified), Toast.LENGTH_LONG).show();
        // After certification an incremental DVIR sync is requested for the current session.
        syncScheduler.requestDvirSync(RequestType.INCREMENTAL_SYNC, getUserSession());

        Bundle bundle = new Bundle();
        // The id is taken from this fragment's record, not the method parameter, and returned with
        // RESULT_OK before the host activity finishes.
        bundle.putLong("EXTRA_DVIR_FINISH_ID", this.dvir.getId());

        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);

        hostActivity.setResult(Activity.RESULT_OK, returnIntent);

        hostActivity.finish();
    }

    @Override
    public void onError(Dvir dvir) {
        // A failed PDF rolls the record back to IN_PROGRESS with no end time; refresh then
        // restarts the timer and re-enables controls.
        this.dvir.setEndTime((DateTime) null);
        this.dvir.setStatus(DvirStatus.IN_PROGRESS);
        this.saveDvir();
        this.refresh();
    }

    private void saveDvir() {
        // The comment field is copied on each save, so any change to the condition, signature or
        // status also stores the current comment.
        dvir.setGeneralComments(generalCommentField.getText().toString());
        dataSource.updateDvir(dvir);
        // Reloading the cache with the saved record keeps the areas and point counts used
        // elsewhere in step with it.
        areaManager.loadDvir(dvir);
        updateFinishButton();
    }

    // Simple class to bind a list of DvirPoint objects to a ListView.
    private class PointArrayAdapter extends ArrayAdapter {

        /**
         * The same list instance as the fragment's points field.
         */
        List<DvirPoint> points;

        @Override
        public Object getItem(int i) {
            // Rows are DvirPoint objects, returned through getPoint.
            return getPoint(i);
        }

        PointArrayAdapter(Context context, int textViewResourceID, List<DvirPoint> points) {
            super(context, textViewResourceID, points);
            this.points = points;
        }

        public DvirPoint getPoint(int pos) {
            return points.get(pos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            DvirPoint point = getPoint(position);
            // Each row's area is looked up in the cache to build its label.
            DvirArea area = areaManager.getArea(point.getDvirAreaId());

            // A recycled row is reused; a new one is inflated only when none is offered.
            if (v == null) {
                LayoutInflater vi =
                        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.bigger_font_list_item, null);
            }
            TextView text = (TextView) v.findViewById(android.R.id.text1);
            // The label reads "area name - point name".
            text.setText(area.getName() + " - " + point.getName());

            return v;
        }
    }

    // Observe changes to DVIR points and refresh the view accordingly.
    private ContentObserver dvirObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Only changes to the point table URI trigger a reload.
            if (uri.equals(VtContract.DvirPoint2.CONTENT_URI)) {
                // The cache is reloaded before refresh so the unfilled points and counts are
                // computed from the new data.
                areaManager.reload();
                refresh();
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
    };
}
