/*
 * Builds a form for adding a driver remark with a location and off-road and toll-road checkboxes,
 * and records it as a note event when confirmed. onCreateDialog reads the saved off-road and
 * toll-road flags as a baseline. It wires the checkboxes so that moving one away from its saved
 * state writes a fixed remark and locks the remark field. It fills the location either once from
 * coordinates or from a stream of resolved addresses, and a text watcher stops that stream when
 * the field changes in a way the stream does not explain. onClick saves the checkbox states,
 * records the note and notifies the target fragment, and onDetach disposes the stream.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.event2.NoteEvent;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.gps.AddressResolver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public final class AddRemarkDialog extends SessionDialogFragment implements DialogInterface.OnClickListener {
    /**
     * The only Companion created in the shown code; its constructor is private.
     */
    public static final Companion Companion = new Companion();

    /** Companion.newInstance, for callers that use the class itself. */
    public static AddRemarkDialog newInstance() {
        return Companion.newInstance();
    }

    private EditText locationEdit;
    private EditText remarkEdit;
    /**
     * Address-update subscription; it stays null unless the AOBRD lookup path is taken, so both
     * disposal sites null-check it.
     */
    private Disposable subscription;
    /**
     * Last location text set by code, either coordinates or a resolved address; the watcher
     * compares the field against it to tell code updates from user edits.
     */
    private String location;
    /**
     * Becomes true on the first location change after the watcher is attached; from then on every
     * change disposes the address subscription.
     */
    private boolean locationEdited;
    private CheckBox offRoadCheck;
    private CheckBox tollRoadCheck;
    /**
     * Saved preference values read when the dialog is built; the checkbox listeners compare
     * against these, not against the boxes' previous states.
     */
    private boolean offRoad;
    private boolean tollRoad;

    @Override
    public Dialog onCreateDialog(Bundle icicle) {
        Activity activity = getActivity();
        View form = activity.getLayoutInflater().inflate(R.layout.dialog_driver_options_add_remark, null);

        offRoad = getUserPreferenceUtil().isOffRoad();
        tollRoad = getUserPreferenceUtil().isTollRoad();

        View _locationEdit = form.findViewById(R.id.driverOptionRemarkLocationEt);
        locationEdit = (EditText) _locationEdit;

        View _remarkEdit = form.findViewById(R.id.driverOptionRemarkTextEt);
        remarkEdit = (EditText) _remarkEdit;

        View _offRoadCheck = form.findViewById(R.id.cbOffRoad);
        offRoadCheck = (CheckBox) _offRoadCheck;

        View _tollRoadCheck = form.findViewById(R.id.cbTollRoad);
        tollRoadCheck = (CheckBox) _tollRoadCheck;

        tollRoadCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Example with tollRoad saved false: checking disables off-road, locks the remark
                // field and writes the start-of-toll text, and unchecking re-enables both and
                // clears the text. With tollRoad saved true, off-road stays disabled either way,
                // and unchecking locks the field with the end-of-toll text.
                offRoadCheck.setEnabled(!tollRoad && !isChecked);
                remarkEdit.setEnabled(tollRoad == isChecked);
                if (!tollRoad && isChecked == true) {
                    remarkEdit.setText(getString(R.string.start_toll_road_remark_note));
                } else if (tollRoad == true && !isChecked) {
                    remarkEdit.setText(getString(R.string.end_toll_road_remark_note));
                } else {
                    remarkEdit.setText("");
                }
            }
        });

        offRoadCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Mirrors the toll listener: a change away from the saved off-road value writes
                // the off-road or on-road text and locks the remark field, and a return to the
                // saved value clears and unlocks it.
                tollRoadCheck.setEnabled(!offRoad && !isChecked);
                remarkEdit.setEnabled(offRoad == isChecked);
                if (!offRoad && isChecked) {
                    remarkEdit.setText(getString(R.string.scd_off_road));
                } else if (offRoad == true && !isChecked) {
                    remarkEdit.setText(getString(R.string.on_road));
                } else {
                    remarkEdit.setText("");
                }
            }
        });

        // The listeners are already attached, so setChecked fires them only if the state really
        // changes; isChecked then equals the saved value, which clears the remark and leaves it
        // editable.
        offRoadCheck.setChecked(offRoad);
        // Enabled states are re-applied here because each box is disabled while the other's saved
        // flag is set.
        offRoadCheck.setEnabled(!tollRoad);

        tollRoadCheck.setChecked(tollRoad);
        tollRoadCheck.setEnabled(!offRoad);

        AddressResolver addressResolver = getAppState().getAddressResolver();
        IAsset asset = getAppState().getCurrentAsset();

        // For AOBRD with address lookup, location starts empty and the address stream fills it in.
        // Otherwise (ELD, or no vehicle chosen yet) the coordinate text is read once.
        if (asset != null && RegulationMode.AOBRD.equals(asset.getRegulationMode()) && getAccountPropertyUtil().isAddressLookupEnabled()) {
            // Starts empty until an address arrives; the watcher is attached after the setText
            // below, so that initial text is not counted as an edit.
            location = "";
            // Resolve the address asynchronously and fill it in once available.
            subscription = addressResolver.getAddressUpdates()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<String>) new Consumer<String>() {
                        @Override
                        public final void accept(String it) {
                            // location is updated before setText so the watcher sees the field
                            // equal to location and can tell this update from a user edit.
                            location = it;
                            locationEdit.setText(location);
                        }
                    });
        } else {
            // Read once here, with no subscription created, so the watcher's dispose call is
            // skipped by its null check.
            location = addressResolver.getCoordinatesText(getUserPreferenceUtil().isSyncEnabled());
        }

        locationEdit.setText(location);

        locationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the first change is tested: if the trimmed field text equals location, it
                // just marks the field as touched and keeps the subscription alive.
                if (!locationEdited) {
                    String oldLocation = location;
                    if (oldLocation.equals(s.toString().trim())) {
                        locationEdited = true;
                        return;
                    }
                }

                // Any other change, and every change after the first, stops further address
                // updates so they no longer overwrite the field.
                locationEdited = true;
                if (subscription != null) subscription.dispose();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_remark))
                .setView(form)
                .setPositiveButton(android.R.string.ok,this)
                .setNegativeButton(android.R.string.cancel,this);

        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Both texts are trimmed, so a remark of spaces alone counts as empty and records nothing.
        String location = locationEdit.getText().toString().trim();
        String remark = remarkEdit.getText().toString().trim();

        // Cancel, or OK with an empty remark, saves no preferences and records nothing. A checkbox
        // moved away from its saved state fills a fixed text, which alone makes the remark
        // non-empty.
        if (i == DialogInterface.BUTTON_POSITIVE && !TextUtils.isEmpty(remark)) {
            IUserPreferenceUtil prefs = getUserPreferenceUtil();
            // Preferences are written only here, so the next dialog uses these states as its
            // baseline.
            prefs.setOffRoad(offRoadCheck.isChecked());
            prefs.setTollRoad(tollRoadCheck.isChecked());

            // Vehicle bus data comes from the latest sticky VbusDataEvent on the default EventBus.
            VbusData vbusData = ((VbusDataEvent) EventBus.getDefault().getStickyEvent(VbusDataEvent.class)).getVbusData();
            IUserSession userSession = getUserSession();
            DateTime time = DateTime.now();
            NoteEvent event = new NoteEvent(userSession, vbusData, remark, location, time);
            event.recordEvent();

            // The target fragment gets RESULT_OK with an empty intent, and only after a note is
            // recorded.
            if (getTargetFragment() != null) {
                Intent intent = new Intent();
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops address updates once the dialog leaves its activity, so the consumer no longer
        // writes to locationEdit.
        if (subscription != null) subscription.dispose();
    }

    public static final class Companion {
        private Companion() {
        }

        public final AddRemarkDialog newInstance() {
            // The arguments bundle is empty; the dialog reads no arguments.
            Bundle args = new Bundle();
            AddRemarkDialog dialog = new AddRemarkDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }
}
