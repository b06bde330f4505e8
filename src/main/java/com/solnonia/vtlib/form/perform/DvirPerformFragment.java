/*
 * Shows a DVIR's areas and points for inspection and writes each change back through DvirManager.
 * Row views for areas and points are built or recycled by getAreaView and getPointView. Every
 * point edit goes through onPointChanged: it saves the point, updates the shared DvirCache and
 * marks the owning form DIRTY. It also sets a flag, so onPause or the refresh menu later marks the
 * whole Dvir DIRTY and reloads the cache. Camera capture, the media/comment screen and the
 * uncertify confirmation return through onActivityResult by request code; mediaUri and
 * pendingMediaPoint are kept in the saved-state bundle so a capture result still finds them.
 */
package com.solnonia.vtlib.form.perform;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.view.TriStateCheckBox;
import com.solnonia.vtlib.form.view.TriStateValue;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaMessage;
import com.solnonia.vtlib.media.MediaReportActivity;
import com.solnonia.vtlib.media.MediaUtils;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.model.impl.DvirPointSeverity;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionManager;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.contract.DvirPointMediaAdapter;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceFeatureUtils;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.DvirManager;

import java.util.List;

import org.joda.time.DateTime;

public class DvirPerformFragment extends BaseFragment {
    private static final String LOG_TAG = DvirPerformFragment.class.getSimpleName();

    /**
     * Request codes that route results in onActivityResult. REQUEST_UNCERTIFY_DVIR is also the
     * code given to the confirm dialog's target fragment.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_MEDIA_REPORT = 2;
    private static final int REQUEST_IMAGE_CAPTURE = 3;
    private static final int REQUEST_UNCERTIFY_DVIR = 4;

    /**
     * Sentinel area named "Finish". getAreaView recognises it with equals and draws it as a
     * centred rounded button with no counts or pass-all button.
     */
    private static DvirArea FINISH_AREA;

    static {
        FINISH_AREA = new DvirArea().setName("Finish");
    }

    public static DvirArea getFinishArea() {
        return FINISH_AREA;
    }

    private ContentResolver contentResolver;
    private DvirPointMediaAdapter mediaStore;
    private DailyLogManager dailyLogManager;
    private DvirManager controller;
    private long dvirId;
    private DvirCache dvirCache;
    /**
     * Output file URI handed to the camera app and read back when the capture result arrives.
     */
    private Uri mediaUri;
    /**
     * Point whose camera button was tapped; the captured image is attached to it.
     */
    private DvirPoint pendingMediaPoint;
    /**
     * Defaults to true unless the "isMultiPane" argument says otherwise; chooses the area row
     * colour scheme.
     */
    private boolean multiPane = true;
    /**
     * Set from DeviceFeatureUtils.hasCamera; together with the account property it decides whether
     * the camera button is shown.
     */
    private boolean isTablet;
    /**
     * Shared by the camera and media listeners, so a tap on either one blocks both for one second.
     */
    private long lastClickTime = 0;
    /**
     * Set by onPointChanged and consumed by saveIfDirty. It is separate from the DvirCache dirty
     * flag that reloadDvir checks.
     */
    private boolean dirty;

    public Dvir getDvir() {
        return dvirCache.getDvir();
    }

    public long getDvirId() {
        return dvirId;
    }

    public boolean isMultiPane() {
        return this.multiPane;
    }

    public DvirManager getController(){
        return controller;
    }

    /**
     * The Handler is created on the thread that constructs the fragment, and observer callbacks
     * are posted to it. The one-argument onChange forwards a null URI, which never matches, so
     * only notifications carrying exactly DvirPoint2.CONTENT_URI trigger reloadDvir.
     */
    private ContentObserver dvirObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (VtContract.DvirPoint2.CONTENT_URI.equals(uri)) {
                reloadDvir();
            }
        }
    };


    /**
     * Marks the whole Dvir DIRTY and writes it, then clears the flag. The cache is then refilled
     * from a fresh database read so its objects match what was stored.
     */
    private void saveIfDirty(){
        if (dirty){
            Dvir dvir = getDvir();
            dvir.setRestState(RestState.DIRTY);
            controller.getDvirDbHelper().update(dvir);
            dirty = false;
            dvirCache.loadDvir(controller.getDvir(dvirId));
        }
    }

    public DvirCache getDvirCache(){
        return dvirCache;
    }

    /**
     * Reloads only when the cache has been flagged, as pass-all and uncertify do; loadDvir then
     * clears that flag.
     */
    public void reloadDvir() {
        if (dvirCache.isDirty()) {
            dvirCache.loadDvir(controller.getDvir(dvirId));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        contentResolver = getAppContext().getContentResolver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mediaStore = getAppComponent().getDvirPointMediaAdapter();
        dailyLogManager = getAppComponent().getDailyLogManager();
        controller = getAppComponent().getDvirManager();

        // Needs an arguments Bundle. getLong returns 0 when "dvirId" is absent.
        dvirId = getArguments().getLong("dvirId");
        multiPane = getArguments().getBoolean("isMultiPane", true);
        // Returns the existing DvirCache if one is already alive, whatever id is passed.
        dvirCache = DvirCache.getInstance(dvirId);
        isTablet = DeviceFeatureUtils.INSTANCE.hasCamera(getAppContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is registered only while the fragment is resumed; onPause removes it.
        contentResolver.registerContentObserver(
                VtContract.DvirPoint2.CONTENT_URI, false, dvirObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        contentResolver.unregisterContentObserver(dvirObserver);
        // Flushes pending point edits whenever the fragment leaves the foreground.
        saveIfDirty();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saves pending edits before the refresh is handled further up.
        if (item.getItemId() == R.id.menu_refresh) {
            saveIfDirty();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onActivityCreated.
        outState.putParcelable("media_uri", mediaUri);
        outState.putSerializable("mediaDvirPoint", pendingMediaPoint);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the capture target so a REQUEST_IMAGE_CAPTURE result arriving after recreation
        // can still attach the image.
        if (savedInstanceState != null) {
            mediaUri = savedInstanceState.getParcelable("media_uri");
            pendingMediaPoint = (DvirPoint) savedInstanceState.getSerializable("mediaDvirPoint");
        }
    }

    /**
     * The completed count comes from DvirCache indexing. For 3 of 5 points done, the format string
     * receives (3, 5). With isMultiForm, every area row except Finish shows its form's name above
     * it.
     */
    protected View getAreaView(View v, final DvirArea area, boolean isMultiForm) {
        AreaViewHolder holder;
        int totalPoints = area.getDvirPoints().size();
        int pointsChecked = area.getCompletedPointsCount();
        boolean isDone = area.isComplete();
        String strAreaComplete = getString(isDone ? R.string.dvir_item_done_format : R.string.dvir_item_done_format);
        // Green when the area is complete, transparent otherwise.
        int colorDone = isDone ? android.R.color.holo_green_light : android.R.color.transparent;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.insp_areas_list_row, null);
        }

        // The holder is kept in the view tag so recycled rows skip findViewById.
        if (v.getTag() == null) {
            holder = new AreaViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (AreaViewHolder) v.getTag();
        }

        if (isMultiForm && !area.equals(FINISH_AREA)) {
            holder.formNameSeparator.setVisibility(View.VISIBLE);
            DvirForm form = dvirCache.getForm(area.getDvirFormId());
            holder.formNameSeparator.setText(form.getName());
        } else {
            holder.formNameSeparator.setVisibility(View.GONE);
        }

        holder.areaName.setText(area.getName());
        holder.remainingText.setText(String.format(strAreaComplete, pointsChecked, totalPoints));
        holder.remainingText.setVisibility(View.VISIBLE);
        holder.horizontalSeparator.setVisibility(View.VISIBLE);
        boolean showPassAll = getAccountPropertyUtil().isInspectionCheckAllShown();
        holder.passAllButton.setVisibility(showPassAll ? View.VISIBLE : View.GONE);

        // On a certified Dvir, pass-all opens the uncertify prompt instead. Otherwise it saves the
        // area, marks its form DIRTY in the database and flags the cache, so the next reloadDvir
        // re-reads from the database.
        holder.passAllButton.setOnClickListener(view -> {
            if (getDvir().isCertified()) {
                showUncertifyDialog();
            } else {
                controller.saveDvirArea(area);
                DvirForm form = dvirCache.getForm(area.getDvirFormId());
                if (form != null) {
                    form.setRestState(RestState.DIRTY);
                    controller.getDvirFormDbHelper().update(form);
                    dvirCache.setDirty(true);
                }
            }
        });

        // Single pane: complete areas are green and others use the theme's primary colour, with
        // white text on both. Multi pane: green or transparent.
        if (!isMultiPane()) {
            v.setBackgroundColor(
                    isDone ? ContextCompat.getColor(getAppContext(), colorDone) :
                            DeviceSessionHelper.UnitConverter.getThemeColor(getActivity(), R.attr.colorPrimary));

            holder.areaName.setTextColor(ContextCompat.getColor(getAppContext(), R.color.White));
        } else {
            v.setBackgroundColor(ContextCompat.getColor(getAppContext(), colorDone));
        }

        // Runs after the general binding so the Finish row's styling overrides it.
        if (area.equals(getFinishArea())) {
            holder.areaName.setTextColor(ContextCompat.getColor(getAppContext(), R.color.listRowtextColorPrimary));
            holder.areaName.setGravity(Gravity.CENTER);
            holder.remainingText.setVisibility(View.GONE);
            holder.passAllButton.setVisibility(View.GONE);
            holder.horizontalSeparator.setVisibility(View.GONE);
            v.setBackgroundResource(R.drawable.btn_round_corners);
        } else {
            holder.areaName.setGravity(Gravity.START);
        }

        return v;
    }

    /**
     * Looks up an earlier version of this point with findPreviousPoint. When the current value is
     * null and an earlier point exists, severity and repair details are shown from that earlier
     * point.
     */
    protected View getPointView(View view, final DvirPoint point, int position, String tempImageUuid, long dvirAreaId) {
        View v = view;

        // Row backgrounds alternate by position parity: position 3 gives index 1, the even-row
        // drawable.
        int[] colors = new int[]{R.drawable.list_view_odd_row, R.drawable.list_view_even_row};
        final DvirPoint myPoint = controller.getDvirPointDbHelper().findPreviousPoint(point, tempImageUuid, dvirAreaId);
        final DvirPoint showRepairStatus = (myPoint != null && point.getValue() == null) ? myPoint : point;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.dvir_point_row, null);
        }

        if (v.getTag() == null) {
            PointViewHolder viewHolder = new PointViewHolder(v);
            v.setTag(viewHolder);
        }

        PointViewHolder holder = (PointViewHolder) v.getTag();

        holder.itemLayout.setBackgroundResource(colors[position % 2]);

        // A new adapter is made on each bind; the spinner listener reads it back from the
        // AdapterView.
        final SeverityListAdapter adapter = new SeverityListAdapter(getActivity());
        holder.severitySpinner.setAdapter(adapter);
        // Reset first, because a recycled row may still show the previous point's value.
        holder.checkBox.setValue(TriStateValue.NEUTRAL);

        if (!TextUtils.isEmpty(point.getValue())) {
            TriStateValue triStateValue = TriStateValue.fromText(point.getValue());
            holder.checkBox.setValue(triStateValue);
        }

        final PointViewHolder row = holder;

        // DEFECTIVE gives the point a default LOW severity; any other value clears it. Severity is
        // rebound before the value is stored as the TriStateValue's text and the change is saved.
        holder.checkBox.setOnValueChangedListener(value -> {
            if (value == TriStateValue.DEFECTIVE) {
                point.setSeverity(DvirPointSeverity.LOW);
            } else {
                point.setSeverity(null);
            }

            bindSeverity(adapter, point, row);
            point.setValue(value.getText());
            onPointChanged(point);
        });

        holder.subItemNameText.setVisibility(View.VISIBLE);
        holder.subItemNameText.setText(point.getName());
        holder.subItemImage.setVisibility(View.GONE);

        bindSeverity(adapter, showRepairStatus, holder);


        // The repair block shows only when the earlier point had a severity and the current value
        // is null, not merely empty. The severity icon is disabled then, so its click cannot open
        // the spinner.
        if (myPoint != null && myPoint.getSeverity() != null && point.getValue() == null) {
            String statusText = "No update";
            if (showRepairStatus.getRepairedStatus() != null) {
                statusText = getString(showRepairStatus.getRepairedStatus().getStringRes());
            }
            String notesText = showRepairStatus.getRepairComment();
            holder.repairUpdateLayout.setVisibility(View.VISIBLE);
            holder.repairStatusText.setText(statusText);
            holder.repairNotesText.setText(notesText);
            holder.repairNotesText.setVisibility(TextUtils.isEmpty(notesText) ? View.GONE : View.VISIBLE);
            holder.severityIcon.setEnabled(false);
        } else {
            holder.repairUpdateLayout.setVisibility(View.GONE);
            holder.severityIcon.setEnabled(true);
        }

        holder.severityIcon.setOnClickListener(clicked -> row.severitySpinner.performClick());

        // The icon always follows the selection. Severity is saved only when the adapter is
        // editable and the value is "false", ignoring case. editable is set to true after every
        // selection, so only the adapter's initial state decides whether the first selection is
        // saved.
        holder.severitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SeverityListAdapter adapter = (SeverityListAdapter) adapterView.getAdapter();
                int imageId = adapter.getIconRes(i);
                row.severityIcon.setImageResource(imageId);

                if (adapter.isEditable() && point.getValue() != null && point.getValue().equalsIgnoreCase("false")) {
                    point.setSeverity(adapter.getSeverity(i));
                    onPointChanged(point);
                }

                adapter.setEditable(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Both the device flag and the account property must be true for the button to show.
        if (isTablet && getAccountPropertyUtil().isDvirCameraShown()) {
            holder.cameraButton.setVisibility(View.VISIBLE);
        } else {
            holder.cameraButton.setVisibility(View.GONE);
        }
        holder.cameraButton.setOnClickListener(new CameraClickListener(point));

        // The badge is cleared so a recycled row doesn't keep another point's count.
        int imageCount = point.getMedia().size();
        if (imageCount > 0) {
            holder.imageCountText.setVisibility(View.VISIBLE);
            holder.imageCountText.setText(String.valueOf(imageCount));
        } else {
            holder.imageCountText.setVisibility(View.GONE);
            holder.imageCountText.setText("");
        }
        holder.commentsButton.setOnClickListener(new MediaClickListener(point));
        holder.commentsText.setOnClickListener(new MediaClickListener(point));

        String comment = point.getComment();

        holder.commentsText.setText(comment);

        // Once a comment exists the button is hidden; the comment text opens the same media
        // screen.
        if (!TextUtils.isEmpty(comment)) {
            holder.commentsButton.setVisibility(View.GONE);
        } else {
            holder.commentsButton.setVisibility(View.VISIBLE);
        }

        holder.uncertifyOverlay.setOnClickListener(clicked -> showUncertifyDialog());

        // On a certified Dvir the overlay covers the row and sends taps to the uncertify dialog.
        if (getDvir().isCertified()) {
            holder.uncertifyOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.uncertifyOverlay.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * The position from indexOfSeverity drives both the icon and the spinner selection;
     * setSelection can fire the spinner's item-selected listener. A null severity makes the icon
     * INVISIBLE, so it keeps its space in the layout.
     */
    private void bindSeverity(SeverityListAdapter adapter, DvirPoint point, PointViewHolder holder) {
        if (point.getSeverity() != null) {
            int pos = adapter.indexOfSeverity(point.getSeverity());
            holder.severityIcon.setVisibility(View.VISIBLE);
            holder.severityIcon.setImageResource(adapter.getIconRes(pos));
            holder.severitySpinner.setSelection(pos);
        } else {
            holder.severityIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Steps in order: set the flag, save the point, swap it into the cache (which re-indexes),
     * then find its area and form through the cache. If the area or form is not indexed, the form
     * is not marked DIRTY.
     */
    private void onPointChanged(DvirPoint point) {
        dirty = true;
        controller.saveDvirPoint(point);
        dvirCache.updatePoint(point);
        DvirArea area = dvirCache.getArea(point.getDvirAreaId());
        if (area != null) {
            long formId = area.getDvirFormId();
            DvirForm form = dvirCache.getForm(formId);
            if (form != null) {
                form.setRestState(RestState.DIRTY);
                controller.getDvirFormDbHelper().update(form);
            }
        }
    }

    /**
     * If no output URI can be created, shows a toast and returns. If no camera app is installed,
     * shows an error dialog and logs.
     */
    private void launchCamera() {
        mediaUri = MediaUtils.createOutputMediaUri(getAppContext(), MediaUtils.MediaFileType.IMAGE);
        if (mediaUri == null) {
            Toast.makeText(getActivity(), "Image Capture Failed", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            String error = getAppContext().getString(R.string.error_no_camera_application_installed);
            ErrorDialog.newInstance(error).show(getFragmentManager(), "ActivityNotFoundError");
            Log.e(LOG_TAG, error, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_MEDIA_REPORT: {
                if (data != null) {
                    // Same "mediaMessage" key that MediaClickListener puts on the intent.
                    MediaMessage msg = (MediaMessage) data.getExtras().get("mediaMessage");

                    if (msg != null && resultCode == Activity.RESULT_OK) {
                        // The point id travels as a string and is parsed back. Long.parseLong
                        // throws if it is not numeric.
                        final long dvirPointId = Long.parseLong(msg.getPointId());
                        final DvirPoint dvirPoint = controller.getDvirPoint(dvirPointId);
                        // The point is re-read by id, then the report's comment and media replace
                        // the old ones before saving.
                        dvirPoint.setComment(msg.getComment()).setMedia(msg.getMedia());
                        onPointChanged(dvirPoint);

                        for (Media image : msg.getPendingMedia()) {
                            mediaStore.saveMedia(image.getId());
                        }
                    }
                }

                break;
            }
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // Builds the media from mediaUri, which was set in launchCamera or restored
                    // from saved state.
                    Media media = new Media(mediaUri);
                    pendingMediaPoint.addMedia(media);
                    MediaUtils.saveImageAsync(media, getAppContext());
                    onPointChanged(pendingMediaPoint);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), "Action cancelled", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "Image Capture Failed", Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_UNCERTIFY_DVIR:
                // Clears the certify date and sets the status to IN_PROGRESS, then flags the cache
                // so reloadDvir reloads at once. The daily log for the Dvir's date is then marked
                // uncertified and saved.
                if (resultCode == Activity.RESULT_OK) {
                    Dvir dvir;
                    dvir = getDvir();
                    dvir.setCertifyDate((DateTime) null);
                    dvir.setStatus(DvirStatus.IN_PROGRESS);
                    controller.saveDvir(dvir);
                    dvirCache.setDirty(true);
                    reloadDvir();

                    IDriverDaily currentDaily = getHosAlgorithm().getDriverDaily(dvir.getDate());
                    currentDaily.setCertified(false);
                    dailyLogManager.saveDaily(getUserSession(), currentDaily);

                    Toast.makeText(getActivity(), getResources().getString(R.string.message_dvir_uncertified), Toast.LENGTH_LONG).show();
                }
        }
    }

    private void showUncertifyDialog() {
        DialogFragment confirmDialog = ConfirmDialog
                .newInstance(getResources().getString(R.string.uncertify_dvir),
                        getResources().getString(R.string.warning_confirm_uncertify_dvir), null);
        // Makes this fragment the dialog's target with REQUEST_UNCERTIFY_DVIR, the code
        // onActivityResult handles for this confirmation.
        confirmDialog.setTargetFragment(DvirPerformFragment.this, REQUEST_UNCERTIFY_DVIR);
        confirmDialog.show(getFragmentManager(), "UnCertifyInspectionDialog");
    }

    /**
     * Stores the tapped point in pendingMediaPoint before any permission prompt, so launchCamera
     * captures for the right point even when it runs from the grant callback. Denial does nothing.
     */
    private class CameraClickListener implements View.OnClickListener {
        private DvirPoint point;

        CameraClickListener(DvirPoint point) {
            this.point = point;
        }

        @Override
        public void onClick(View v) {
            // Ignore clicks within a second of the previous one
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();

            pendingMediaPoint = point;
            if (PermissionManager.hasPermission(getAppContext(), Permission.Camera)) {
                launchCamera();
            } else {
                PermissionManager permMgr = new PermissionManager(getActivity());
                permMgr.requestPermissions(
                        new Permission[]{Permission.Camera},
                        REQUEST_CAMERA_PERMISSION,
                        new PermissionCallback() {
                            @Override
                            public void onPermissionsGranted(int requestCode, List<Permission> grantedPermissions) {
                                launchCamera();
                            }

                            @Override
                            public void onPermissionsDenied(int requestCode, List<Permission> deniedPermissions) { }
                        });
            }
        }
    }

    /**
     * Packs the point's name, comment, media and id (as a string) into a MediaMessage for
     * MediaReportActivity. The showCamera extra follows the account property.
     */
    private class MediaClickListener implements View.OnClickListener {
        private DvirPoint point;

        MediaClickListener(DvirPoint point) {
            this.point = point;
        }

        @Override
        public void onClick(View v) {
            // Ignore clicks within a second of the previous one
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();
            MediaMessage msg = new MediaMessage();
            msg.setName(point.getName()).setComment(point.getComment()).setMedia(point.getMedia())
                    .setPointId(Long.toString(point.getId()));

            Intent intent = new Intent(getAppContext(), MediaReportActivity.class);
            intent.putExtra("mediaMessage", msg);
            intent.putExtra("showCamera", getAccountPropertyUtil().isDvirCameraShown());
            startActivityForResult(intent, REQUEST_MEDIA_REPORT);
        }
    }

    /**
     * View references for an area row, looked up once per inflated view.
     */
    private class AreaViewHolder {

        TextView areaName;
        LinearLayout horizontalSeparator;
        TextView formNameSeparator;
        Button passAllButton;
        TextView remainingText;

        AreaViewHolder(View v) {
            areaName = (TextView) v.findViewById(R.id.insp_area_list_area_name);
            remainingText = (TextView) v.findViewById(R.id.insp_area_list_remaining);
            formNameSeparator = (TextView) v.findViewById(R.id.insp_form_name_separator);
            passAllButton = (Button) v.findViewById(R.id.insp_pass_all);
            horizontalSeparator = (LinearLayout) v.findViewById(R.id.horizontalSeparator);

        }
    }


    /**
     * View references for a point row, looked up once per inflated view.
     */
    private class PointViewHolder {
        TriStateCheckBox checkBox;
        ImageView severityIcon;
        Spinner severitySpinner;
        TextView commentsText;
        TextView imageCountText;
        View commentsButton;
        ImageButton cameraButton;

        TextView subItemNameText;
        ImageView subItemImage;
        TextView repairNotesText;
        TextView repairStatusText;
        LinearLayout itemLayout;
        LinearLayout repairUpdateLayout;
        View uncertifyOverlay;

        PointViewHolder(View v) {
            commentsButton = v.findViewById(R.id.btnComments);
            cameraButton = (ImageButton) v.findViewById(R.id.btnCamera);

            checkBox = (TriStateCheckBox) v.findViewById(R.id.editor);
            severityIcon = (ImageView) v.findViewById(R.id.ivSeverity);
            severitySpinner = (Spinner) v.findViewById(R.id.spnSeverity);

            commentsText = (TextView) v.findViewById(R.id.tvComments);

            imageCountText = (TextView) v.findViewById(R.id.txtImageCount);

            repairNotesText = (TextView) v.findViewById(R.id.lblRepairNotes);
            repairStatusText = (TextView) v.findViewById(R.id.lblRepairStatus);
            subItemNameText = (TextView) v.findViewById(R.id.lblSubItemName);
            subItemImage = (ImageView) v.findViewById(R.id.lblSubItemImage);
            repairUpdateLayout = (LinearLayout) v.findViewById(R.id.llRepairUpdate);
            itemLayout = (LinearLayout) v.findViewById(R.id.itemLayout);
            uncertifyOverlay = v.findViewById(R.id.uncertifyOverlay);
        }
    }
}
