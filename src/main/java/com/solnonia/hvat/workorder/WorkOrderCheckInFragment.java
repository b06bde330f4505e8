/*
 * Drives the screen for one work order: it shows the job site, description, custom fields and
 * signatures, and lets the user check in or out, add photos and reports, capture customer and
 * driver signatures, and close the order. onAttach loads the work order before starting loader 0,
 * whose single-row query needs its id. onWorkOrderCursorLoaded and the ModelObserver callback then
 * swap in newer copies and rebind the views. While checked in, a Handler re-posts message 0 every
 * 500 ms to refresh the time worked until stopTimer or onPause removes it. Child activities and
 * confirmation dialogs report back through onActivityResult, keyed by request code.
 */
package com.solnonia.hvat.workorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.format.TimeUtils;
import com.solnonia.hvat.dao.ModelObserver;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaMessage;
import com.solnonia.vtlib.media.MediaReportActivity;
import com.solnonia.vtlib.media.MediaUtils;
import com.solnonia.vtlib.model.IUserPreference;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionManager;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderProvider;
import com.solnonia.vtlib.signature.SignatureActivity;
import com.solnonia.vtlib.signature.SignatureChangeFragment;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DeviceSessionHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class WorkOrderCheckInFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, Handler.Callback, ModelObserver.Listener {

    private static final String TAG = WorkOrderCheckInFragment.class.getSimpleName();
    private TextView imageCountText;
    /**
     * Check-in state (the checked-in order, check-in time, time worked, close) is read and changed
     * through this manager; the fragment mirrors it in the views.
     */
    private WorkOrderCheckInManager checkInManager;
    private UserPreferenceDao userPreferences;
    /**
     * Output location of the pending camera capture. It is set in launchCamera, read when request
     * code 8 returns, and saved in the instance state so it is available when onCreate runs for a
     * recreated instance.
     */
    private Uri mediaUri;
    private Button checkInButton;
    private TextView checkInTimeText;
    private Button checkOutButton;
    private TextView timeWorkedText;
    private TextView taskDescriptionText;
    private TextView jobSiteNameText;
    private TextView jobSiteNoteText;
    private TextView workOrderIdText;
    private ImageView workerSignatureImage;
    private TextView addressText;
    /**
     * Current copy of the work order. It is replaced by onWorkOrderCursorLoaded, onValueChanged
     * and the check-out result, so code must read the field rather than hold an older reference.
     */
    private WorkOrder workOrder;
    /**
     * The callback is this fragment, so each message lands in handleMessage; only message 0 is
     * ever sent.
     */
    private Handler refreshHandler = new Handler(this);
    private static final Duration REFRESH_INTERVAL = Duration.millis(500);
    private SyncRequestManager syncManager;
    private ModelObserver<WorkOrder> workOrderObserver;
    private JobSiteTable jobSiteRepo;
    private WorkOrderProvider workOrderRepo;
    private Button closeButton;
    /**
     * If any work order is already checked in, the user first sees a ConfirmDialog whose answer
     * returns as request code 3; on RESULT_OK that order is checked out before this one is checked
     * in. Otherwise check-in happens at once.
     */
    private View.OnClickListener checkInClickListener = view -> {
        if (checkInManager.getCheckedInWorkOrder() != null) {
            String warning = getString(R.string.warning_already_checked_in_message);
            String dialogTitle = getString(R.string.already_checked_in);
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(dialogTitle, warning, null);
            confirmDialog.setTargetFragment(this, 3);
            confirmDialog.show(getFragmentManager(), null);
        } else {
            startCheckIn(getUserPreferences());
        }
    };
    /**
     * The time worked is captured at click time and shown in CheckOutConfirmDialog; its yes answer
     * returns as request code 5 with this order's id.
     */
    private View.OnClickListener checkOutClickListener = view -> {
        Duration timeWorked = checkInManager.getTimeWorked(workOrder);
        DialogFragment dialogFragment = CheckOutConfirmDialog.newInstance(workOrder.getId(), timeWorked);
        dialogFragment.setTargetFragment(WorkOrderCheckInFragment.this, 5);
        dialogFragment.show(getFragmentManager(), "ConfirmationCheckOutDialog");
    };
    private TextView statusText;
    private ImageView mainSignatureImage;
    /**
     * Cached driver signature path; while null, updateSignatures looks it up in the user
     * preferences.
     */
    private String driverSignature;
    private LinearLayout customFieldContainer;
    private TextView requestedStartTimeText;

    /**
     * The raw Loader from the framework interface is cast to Loader<Cursor>; loader 0 is the only
     * one created.
     */
    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        onWorkOrderCursorLoaded((Loader<Cursor>) loader, cursor);
    }

    /**
     * The id goes in the arguments under ARG_WORK_ORDER_ID and is read back in onAttach.
     */
    public static WorkOrderCheckInFragment newInstance(long workOrderId) {
        Bundle args = new Bundle();

        args.putLong("ARG_WORK_ORDER_ID", workOrderId);
        WorkOrderCheckInFragment workOrderCheckinFragment = new WorkOrderCheckInFragment();
        workOrderCheckinFragment.setArguments(args);
        return workOrderCheckinFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Dependencies come from the app component here, before onCreateView and onResume use
        // them.
        checkInManager = getAppComponent().getWorkOrderCheckInManager();
        jobSiteRepo = getAppComponent().getJobSiteTable();
        syncManager = getAppComponent().getSyncRequestManager();
        userPreferences = getAppComponent().getUserPreferenceDao();
        workOrderRepo = getAppComponent().getWorkOrderProvider();

        long workOrderId = getArguments().getLong("ARG_WORK_ORDER_ID");
        // The work order must be loaded before initLoader, since onCreateLoader builds its
        // selection from workOrder.getId().
        workOrder = workOrderRepo.findById(workOrderId);

        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as workOrder and mediaUri across configuration
        // changes; the Bundle restore below only matters when onCreate runs for a new instance.
        setRetainInstance(true);

        if (savedInstanceState != null) {
            mediaUri = savedInstanceState.getParcelable("ARG_MEDIA_URI");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.workorder_check_in, container, false);

        // The observer watches the work order loaded in onAttach and calls onValueChanged; it is
        // only registered between onResume and onPause.
        workOrderObserver = new ModelObserver<>(getAppContext().getContentResolver(), workOrderRepo, workOrder, this);

        customFieldContainer = contentView.findViewById(R.id.customFieldContainer);
        requestedStartTimeText = contentView.findViewById(R.id.requestedStartTime);
        jobSiteNameText = contentView.findViewById(R.id.workOrderJobSiteName);
        jobSiteNoteText = contentView.findViewById(R.id.workOrderJobSiteNote);
        mainSignatureImage = contentView.findViewById(R.id.signatureIV);
        workerSignatureImage = contentView.findViewById(R.id.workerSignatureIV);
        addressText = contentView.findViewById(R.id.workOrderAddress);
        workOrderIdText = contentView.findViewById(R.id.workOrderId);
        taskDescriptionText = contentView.findViewById(R.id.workOrderTaskDescription);

        View signatureBtn = contentView.findViewById(R.id.changeSignatureBtn);
        View workerSignatureBtn = contentView.findViewById(R.id.changeWorkerSignatureBtn);

        contentView.findViewById(R.id.workOrderAddReportBtn).setOnClickListener(view -> openReportActivity());
        // Launches the camera at once when the permission is already held. Otherwise it asks with
        // request code 0 and launches only from the granted callback, while a denial leaves the
        // screen unchanged.
        contentView.findViewById(R.id.btnCamera).setOnClickListener(view -> {
            if (PermissionManager.hasPermission(getAppContext(), Permission.Camera)) {
                launchCamera();
            } else {
                PermissionManager permissionManager = new PermissionManager(getActivity());
                permissionManager.requestPermissions(new Permission[]{Permission.Camera}, 0, new PermissionCallback() {
                    @Override
                    public void onPermissionsGranted(int requestCode, List<Permission> grantedPermissions) {
                        launchCamera();
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode, List<Permission> deniedPermissions) { }
                });
            }
        });
        imageCountText = contentView.findViewById(R.id.txtImageCount);

        closeButton = contentView.findViewById(R.id.workOrderCloseBtn);
        // A work order that needs a customer signature cannot be closed without one. Otherwise
        // CloseConfirmDialog shows the time worked, and its OK answer comes back as request code
        // 4.
        closeButton.setOnClickListener(view -> {

            if (workOrder.isSignatureRequired() && (workOrder.getSignatureFilename() == null)) {
                ErrorDialog
                        .newInstance(getString(R.string.error_required_work_order_customer_signature))
                        .show(getFragmentManager(), null);
            } else {
                Duration timeWorked = checkInManager.getTimeWorked(workOrder);

                DialogFragment dialogFragment = CloseConfirmDialog.newInstance(timeWorked);
                dialogFragment.setTargetFragment(WorkOrderCheckInFragment.this, 4);
                dialogFragment.show(getFragmentManager(), "ConfirmActionClose");
            }
        });

        // bindWorkOrder reaches updateCloseButton through updateSignatures, so closeButton has to
        // be assigned above before this call.
        bindWorkOrder();

        statusText = contentView.findViewById(R.id.workOrderStatus);

        checkInButton = contentView.findViewById(R.id.checkInButton);
        checkInButton.setOnClickListener(checkInClickListener);

        checkInTimeText = contentView.findViewById(R.id.checkInTime);

        checkOutButton = contentView.findViewById(R.id.checkOutButton);
        checkOutButton.setOnClickListener(checkOutClickListener);

        timeWorkedText = contentView.findViewById(R.id.timeWorkedTV);
        // Initial value; afterwards handleMessage refreshes it on each tick while checked in.
        timeWorkedText.setText(TimeUtils.Companion.formatTripTime(checkInManager.getTimeWorked(workOrder)));

        // Both buttons open SignatureActivity; only the request code (1 customer, 2 driver) tells
        // onActivityResult where the returned path belongs.
        signatureBtn.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), SignatureActivity.class);
            startActivityForResult(intent, 1);
        });

        workerSignatureBtn.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), SignatureActivity.class);
            startActivityForResult(intent, 2);
        });

        // statusText is only looked up after bindWorkOrder, so the status is first set here.
        updateStatusText();

        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("ARG_MEDIA_URI", mediaUri);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with unregister in onPause, so no change callbacks arrive while paused.
        workOrderObserver.register();

        // A closed work order gets a disabled close button and skips the timer state. Otherwise
        // the timer runs only while this order is checked in, and stopTimer also resets the
        // buttons to the checked-out layout.
        if (workOrder.getStatus() != WorkOrder.WorkOrderStatus.CLOSED) {
            if (checkInManager.isCheckedIn(workOrder)) {
                startTimer();
            } else {
                stopTimer();
            }
        } else {
            closeButton.setEnabled(false);
        }

        // Recounted on every resume, since the camera and media report results change the media
        // list while the fragment is paused.
        updateMediaCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        workOrderObserver.unregister();
        // Drops any pending tick so handleMessage cannot touch the views while paused; onResume
        // restarts it if the order is still checked in.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        String signatureKey = SignatureChangeFragment.Companion.getSignatureResultKey();

        switch (requestCode) {
            // close confirmed
            case 4: {
                // Only the OK button of CloseConfirmDialog calls back with this code; its cancel
                // button just dismisses.
                closeWorkOrder();
                break;
            }
            // customer signature captured
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    // The extra under the signature result key is a file path, which is decoded
                    // into a bitmap and stored on the work order.
                    String path = returnedIntent.getExtras().getString(signatureKey);

                    Bitmap signatureBitmap = DeviceSessionHelper.Companion.decodeSignature(path);
                    workOrder.saveSignature(signatureBitmap);

                    // The order is marked DIRTY before update2 writes it, then the images and
                    // close button are refreshed.
                    workOrder.setRestState(RestState.DIRTY);
                    workOrderRepo.update2(workOrder);
                    updateSignatures();
                }
                break;
            }
            // driver signature captured
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    // The driver signature belongs to the user, not the work order. Its path is
                    // stored as a user preference keyed by the order's user server id, and then an
                    // incremental preference sync is requested.
                    driverSignature = returnedIntent.getExtras().getString(signatureKey);

                    if (driverSignature != null) {
                        long userId = workOrder.getUserServerId();
                        String key = getString(R.string.key_prefs_driver_signature);
                        userPreferences.setStringPref(userId, key, driverSignature);

                        syncManager.requestUserPreferenceSync(RequestType.INCREMENTAL_SYNC, getUserSession());

                        updateSignatures();
                    }
                }
                break;
            }
            // check out of the other work order confirmed
            case 3: {
                if (resultCode == Activity.RESULT_OK) {
                    WorkOrder activeWorkOrder = checkInManager.getCheckedInWorkOrder();

                    // The other order is checked out first, then this one is checked in and its
                    // timer started.
                    checkInManager.checkOut(activeWorkOrder);

                    startCheckIn(getUserPreferences());
                }
                break;
            }
            // check out confirmed
            case 5: {
                // Reloads by the id from CheckOutConfirmDialog's intent (0 if the extra is
                // missing) before checking out. stopTimer then switches the buttons to the
                // checked-out state.
                long workOrderId = returnedIntent.getLongExtra("workOrderId", 0);
                workOrder = workOrderRepo.findById(workOrderId);
                checkInManager.checkOut(workOrder);
                stopTimer();
                break;
            }
            // media report
            case 6: {
                // A null intent, such as the report activity returning without data, skips the
                // case entirely.
                if (returnedIntent == null) {
                    break;
                }
                MediaMessage mediaMessage = ((MediaMessage) returnedIntent.getExtras()
                        .get("mediaMessage"));
                // Comment and media replace the work order's values only on RESULT_OK, after which
                // the order is marked DIRTY and saved.
                if (resultCode == Activity.RESULT_OK) {
                    workOrder.setComment(mediaMessage.getComment());
                    workOrder.setMedia(mediaMessage.getMedia());
                    workOrder.setRestState(RestState.DIRTY);
                    workOrderRepo.update2(workOrder);
                }
                break;
            }
            // close report
            case 7: {
                if (resultCode == Activity.RESULT_OK) {
                    // The close report text replaces the comment; unlike the other cases, the rest
                    // state is left as it was.
                    workOrder.setComment(returnedIntent.getStringExtra("EXTRA_CLOSE_REPORT"));
                    workOrderRepo.update2(workOrder);
                }
                break;
            }
            // camera capture
            case 8: {
                if (resultCode == Activity.RESULT_OK) {
                    // The camera app wrote the photo to mediaUri. A PHOTO Media for this order is
                    // appended and saved in the background, and the order is persisted as DIRTY.
                    Media newMedia = new Media(workOrder.getId(), mediaUri, Media.VtMediaType.PHOTO);
                    workOrder.getMedia().add(newMedia);

                    MediaUtils.saveImageAsync(newMedia, getAppContext());

                    workOrder.setRestState(RestState.DIRTY);
                    workOrderRepo.update2(workOrder);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), getString(R.string.image_capture_canceled), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.image_capture_failed), Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Builds one template row per field in the map's iteration order. For example, fields
     * {"__a":"1", "Gate":"B"} give a single row reading "Gate:" and "B".
     */
    private void populateCustomFields(LinearLayout container) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Clearing first keeps repeated binds from duplicating rows.
        container.removeAllViews();

        for (Map.Entry<String, String> entry : workOrder.getFields().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // keys starting with "__" are internal and not shown
            if (key.startsWith("__")) {
                continue;
            }

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.workorder_field_template, container, false);
            container.addView(layout);

            String keyText = key + ":";
            ((TextView) layout.findViewById(R.id.fieldName)).setText(keyText);
            ((TextView) layout.findViewById(R.id.fieldValue)).setText(value);
        }
    }

    private void bindWorkOrder() {

        JobSite jobSite = (JobSite) jobSiteRepo.findById(workOrder.getJobSiteId());

        // The server id is zero-padded to nine digits, so 4521 gives "WO-000004521".
        workOrderIdText.setText(String.format(Locale.getDefault(), "WO-%09d", workOrder.getServerId()));
        addressText.setText(jobSite.getFullAddress());
        jobSiteNameText.setText(jobSite.getName());
        jobSiteNoteText.setText(jobSite.getNote());
        taskDescriptionText.setText(workOrder.getDescription());
        // The requested start time is converted into the device's default time zone before being
        // shown.
        AddOrEditWorkOrderFragment.setDateText(requestedStartTimeText, workOrder.getRequestedStartTime().toDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())));

        // With no fields, the container is left untouched.
        if (!workOrder.getFields().isEmpty()) {
            populateCustomFields(customFieldContainer);
        }

        updateSignatures();
    }

    private void updateSignatures() {
        Bitmap driverBitmap = null;

        // Runs with whatever driverSignature holds at this moment, before the preference lookup
        // below.
        updateCloseButton();

        if (workOrder.getSignatureFilename() != null) {
            mainSignatureImage.setImageBitmap(workOrder.getSignatureBitmap());
        }

        // With nothing cached, the path is looked up under the driver-signature key for the
        // order's user. A missing preference leaves driverBitmap null, which clears the image.
        if (driverSignature == null) {
            IUserPreference signaturePref = userPreferences.findByKey(workOrder.getUserServerId(), getString(R.string.key_prefs_driver_signature));
            driverSignature = (signaturePref == null) ? null : signaturePref.getStringValue();

            if (driverSignature != null) {
                driverBitmap = DeviceSessionHelper.Companion.decodeSignature(driverSignature);
            }

            workerSignatureImage.setImageBitmap(driverBitmap);
        } else {
            workerSignatureImage.setImageBitmap(DeviceSessionHelper.Companion.decodeSignature(driverSignature));
        }

    }

    private void updateMediaCount() {
        // A count of 3 shows "3" in the badge; zero hides the badge and clears its text.
        int mediaMessageSize = workOrder.getMedia().size();

        if (mediaMessageSize > 0) {
            imageCountText.setVisibility(View.VISIBLE);
            imageCountText.setText(String.valueOf(mediaMessageSize));
        } else {
            imageCountText.setVisibility(View.GONE);
            imageCountText.setText("");
        }
    }

    private void launchCamera() {
        MediaUtils.MediaFileType mediaFileType = MediaUtils.MediaFileType.IMAGE;
        // Kept in the field so the request code 8 result knows where the photo went; a null uri
        // means no output file was made, and the camera is not started.
        mediaUri = MediaUtils.createOutputMediaUri(getAppContext(), mediaFileType);
        if (mediaUri == null) {
            Toast.makeText(getActivity(), getAppContext().getString(R.string.error_image_capture_failed),
                    Toast.LENGTH_LONG).show();
            return;
        }

        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT asks the camera app to write the full image to mediaUri.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
            startActivityForResult(cameraIntent, 8);
        } catch (ActivityNotFoundException e) {
            String errorMsg = getAppContext().getString(R.string.error_no_camera_application_installed);
            ErrorDialog.newInstance(errorMsg).show(getFragmentManager(), "ActivityNotFoundError");
            Log.e(TAG, errorMsg, e);
        }
    }

    private void updateStatusText() {
        statusText.setText(workOrder.getStatus().toString());
    }

    private void updateCloseButton() {
        // Close needs a non-empty driver signature and more than zero time worked; a signature
        // with 0 s worked leaves the button disabled.
        boolean signatureAdded = driverSignature != null && !TextUtils.isEmpty(driverSignature);
        boolean durationGreaterThanZero = checkInManager.getTimeWorked(workOrder).isLongerThan(Duration.ZERO);
        closeButton.setEnabled(signatureAdded && durationGreaterThanZero);
    }

    private void startTimer() {
        // Removing any queued message 0 first stops a second call from starting a parallel tick
        // chain that would refresh twice as often.
        refreshHandler.removeMessages(0);
        // The first tick fires after 500 ms, and handleMessage schedules each later one.
        refreshHandler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL.getMillis());
        showCheckedInState();
        updateCloseButton();
    }

    private void showCheckedInState() {
        checkInButton.setEnabled(false);
        checkOutButton.setEnabled(true);
        DateTime checkInTime = checkInManager.getCheckInTime(workOrder).toDateTime();
        // Shows the check-in time with seconds, in 12- or 24-hour form per the device setting.
        checkInTimeText.setText(TimeUtils.Companion.formatTimeWithSeconds(checkInTime, DateFormat.is24HourFormat(getActivity())));
        updateStatusText();
    }

    private void stopTimer() {
        // Removes every pending message, which ends the tick chain.
        refreshHandler.removeCallbacksAndMessages(null);
        showCheckedOutState();
    }

    private void showCheckedOutState() {
        checkInButton.setEnabled(true);
        checkOutButton.setEnabled(false);
        updateCloseButton();

        checkInTimeText.setText("");
        updateStatusText();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each tick reads the time worked fresh from the manager, so the display follows the
        // manager's value rather than counting ticks.
        Duration timeWorked = checkInManager.getTimeWorked(workOrder);
        timeWorkedText.setText(TimeUtils.Companion.formatTripTime(timeWorked));

        // Re-posting here keeps the timer running. Returning false lets the Handler go on to its
        // own handleMessage, which a plain Handler leaves empty.
        refreshHandler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL.getMillis());
        return false;
    }

    private void openReportActivity() {
        // The current comment and media go out in a MediaMessage, and the edited copy comes back
        // under the same extra name as request code 6.
        MediaMessage mediaMessage = new MediaMessage();
        mediaMessage.setComment(workOrder.getComment())
                .setMedia(workOrder.getMedia());

        Intent reportIntent = new Intent(getActivity(), MediaReportActivity.class);
        reportIntent.putExtra("mediaMessage", mediaMessage);
        startActivityForResult(reportIntent, 6);
    }

    private void closeWorkOrder() {
        // Closing is delegated to the manager. SuccessCloseDialog is shown on the activity's
        // fragment manager and finishes the activity when dismissed.
        checkInManager.close(workOrder);
        new SuccessCloseDialog().show(getActivity().getFragmentManager(), "SuccessCloseDialogFragment");
    }

    private void startCheckIn(IUserPreferenceUtil userPreferences) {
        checkInManager.checkIn(workOrder, userPreferences);
        startTimer();
    }

    @Override
    public void onValueChanged(long modelId, long databaseSyncVersion) {
        // The stored row changed: it is reloaded, the user is warned with an ActionDialog, and the
        // views are rebound.
        workOrder = workOrderRepo.findById(modelId);
        DialogFragment dialogFragment = ActionDialog.newInstance(getString(R.string.warning_work_order_updated_title),
                getString(R.string.warning_work_order_updated_message), getString(R.string.ok), null);
        dialogFragment.show(getFragmentManager(), null);
        bindWorkOrder();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        CursorLoader cursorLoader = null;

        // workOrder must already be loaded, since its row id is the only selection argument.
        String workOrderId = String.valueOf(workOrder.getId());
        String[] selectionArgs = {workOrderId};

        // Only loader id 0 gets a query; any other id returns null.
        switch (loaderId) {
            case 0:
                cursorLoader = new CursorLoader(getActivity(),
                        VtContract.Workorder.CONTENT_URI,
                        null,
                        "_id= ?",
                        selectionArgs,
                        "_id ASC");
                break;
        }

        return cursorLoader;
    }

    public void onWorkOrderCursorLoaded(Loader<Cursor> cursorLoader, Cursor workOrderLoadedCursor) {

        // readFirst yields null when the row no longer exists, and the activity is then finished.
        WorkOrder workOrderUpdated = workOrderRepo.readFirst(workOrderLoadedCursor);

        if (workOrderUpdated == null) {
            getActivity().finish();
        } else if (workOrderUpdated.getSyncTime().isAfter(workOrder.getSyncTime())) {
            workOrder = workOrderUpdated;
            bindWorkOrder();
        }
    }

    /**
     * The cursor is never kept past onWorkOrderCursorLoaded, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Tells the user the close succeeded; dismissing it in any way finishes the host activity.
     */
    public static class SuccessCloseDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.close_successful))
                    .setNegativeButton(getString(R.string.ok), (dialogInterface, i) -> dialogInterface.dismiss());
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            super.onDismiss(dialogInterface);
            // Guarded because the dialog may no longer be attached to an activity when it is
            // dismissed.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Asks the user to confirm closing, with the time worked formatted into the message; only OK
     * calls back to the target fragment.
     */
    public static class CloseConfirmDialog extends DialogFragment {
        public static CloseConfirmDialog newInstance(Duration duration) {
            Bundle args = new Bundle();
            args.putSerializable("timeWorked", duration);

            CloseConfirmDialog dlg = new CloseConfirmDialog();
            dlg.setArguments(args);
            return dlg;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Duration timeWorked = (Duration) getArguments().getSerializable("timeWorked");
            // The string resource is a format pattern that takes the formatted duration as its
            // argument.
            String message = String.format(getString(R.string.confirm_work_order_close), TimeUtils.Companion.formatTripTime(timeWorked));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.close_work_order))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ok), new ConfirmCloseListener())
                    .setNegativeButton(getString(R.string.cancel), new CancelCloseListener());

            return builder.create();
        }

        class ConfirmCloseListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {

                // Calls the target's onActivityResult directly with RESULT_OK and no intent; the
                // fragment's case 4 reads neither value.
                CloseConfirmDialog.this.getTargetFragment().onActivityResult(
                        CloseConfirmDialog.this.getTargetRequestCode(),
                        Activity.RESULT_OK, null);
                dismiss();
            }
        }

        class CancelCloseListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                // Cancel reports nothing to the target fragment.
                dismiss();
            }
        }

    }

}
