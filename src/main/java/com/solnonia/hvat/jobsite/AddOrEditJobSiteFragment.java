/*
 * Lets the user create a job site or edit a stored one, then saves it locally as dirty and asks
 * for an incremental job site sync. onAttach loads the record by the id argument and picks add or
 * edit mode. onCreateView then builds the form, fills it in edit mode and wires two buttons that
 * finish the host activity with a result. While the screen is resumed, a ModelObserver watches the
 * record; on an outside change it reloads the record, warns the user and refills the fields.
 * onAttach must run before onCreateView, which relies on jobSite and jobSiteStore.
 */
package com.solnonia.hvat.jobsite;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.hvat.dao.ModelObserver;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.util.BaseFragment;

public class AddOrEditJobSiteFragment extends BaseFragment implements ModelObserver.Listener {

    private ModelObserver<JobSite> observer;
    private JobSiteTable jobSiteStore;
    private JobSite jobSite;
    private EditText streetAddressField;
    private EditText noteField;
    private EditText nameField;
    /**
     * Set in onAttach only when a stored record was found; it picks the header text and decides
     * whether the form is prefilled.
     */
    private boolean isEdit;

    /**
     * Guards both buttons so a double tap cannot save twice or finish twice; it is never reset, so
     * every tap after the first accepted one is ignored.
     */
    private boolean actionTaken = false;
    private SyncRequestManager syncHelper;

    public static AddOrEditJobSiteFragment newInstance(long jobSiteId) {
        Bundle bundle = new Bundle();
        bundle.putLong("jobSiteId", jobSiteId);

        AddOrEditJobSiteFragment frag = new AddOrEditJobSiteFragment();
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        long jobSiteId = getArguments().getLong("jobSiteId");

        jobSiteStore = getAppComponent().getJobSiteTable();
        syncHelper = getAppComponent().getSyncRequestManager();

        // A null result means no stored record has this id (for example the default 0), so the
        // screen stays in add mode with a fresh JobSite.
        jobSite = (JobSite) jobSiteStore.getById(jobSiteId);

        if (jobSite == null) {
            jobSite = new JobSite();
        } else {
            isEdit = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.jobsite_add_or_edit, container, false);
        // jobSite is non-null after onAttach, so the observer is created here, and onResume and
        // onPause rely on it existing.
        if (jobSite != null) {
            observer = new ModelObserver<>(getActivity().getApplicationContext().getContentResolver(), jobSiteStore, jobSite, this);
        }

        streetAddressField = v.findViewById(R.id.add_jobsite_street_address);
        noteField = v.findViewById(R.id.add_jobsite_note);
        nameField = v.findViewById(R.id.add_jobsite_name);

        TextView headerView = (TextView) v.findViewById(R.id.jobsite_add_or_edit_header);

        if (isEdit) {
            populateFields();
            headerView.setText(getResources().getString(R.string.jobsite_add_or_edit_edit_header));
        } else {
            headerView.setText(getResources().getString(R.string.jobsite_add_or_edit_add_header));
        }

        Button cancelBtn = v.findViewById(R.id.add_jobsite_cancel);
        cancelBtn.setOnClickListener(v1 -> {
            if (!actionTaken) {
                actionTaken = true;
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });

        Button okBtn = v.findViewById(R.id.add_jobsite_ok);
        okBtn.setOnClickListener(v12 -> {
            // When validation fails, validate shows its own error dialog and actionTaken stays
            // false, so the user can correct the address and tap again.
            if (!actionTaken && validate()) {
                actionTaken = true;
                save();
                // The work order editor that opened this screen takes the saved job site.
                getActivity().setResult(Activity.RESULT_OK, new android.content.Intent().putExtra("jobSiteId", jobSite.getId()));
                getActivity().finish();
            }
        });

        return v;
    }

    private void populateFields() {
        // onValueChanged also calls this, so in add mode an outside change reloads jobSite and
        // shows the warning without touching the fields.
        if (isEdit) {
            streetAddressField.setText(jobSite.getFullAddress());
            noteField.setText(jobSite.getNote());
            nameField.setText(jobSite.getName());
        }
    }

    private boolean validate() {
        boolean ok = true;

        // Only the street address is required; name and note may be empty, and whitespace-only
        // input counts as empty because getStreetAddress trims it.
        if (TextUtils.isEmpty(getStreetAddress())) {
            ok = false;
            ErrorDialog.newInstance(getString(R.string.error_required_address)).show(getFragmentManager(), null);
        }

        return ok;
    }

    private String getStreetAddress() {
        return streetAddressField.getText().toString().trim();
    }

    private String getName() {
        return nameField.getText().toString().trim();
    }

    private String getNote() {
        return noteField.getText().toString().trim();
    }

    private void save() {
        jobSite.setFullAddress(getStreetAddress());
        jobSite.setNote(getNote());
        jobSite.setName(getName());

        // The DIRTY state is set before saving, so the stored copy already carries it when the
        // sync request below is made.
        jobSite.setRestState(RestState.DIRTY);
        jobSiteStore.save(jobSite);

        syncHelper.requestJobSiteSync(RequestType.INCREMENTAL_SYNC, getUserSession());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Change notifications arrive only while the screen is resumed; register here must stay
        // paired with unregister in onPause.
        observer.register();
    }

    @Override
    public void onPause() {
        super.onPause();
        observer.unregister();
    }

    @Override
    public void onValueChanged(long id, long timestamp) {
        // Reloading by the notified id and then calling populateFields replaces any unsaved edits
        // in the form, and the dialog tells the user why.
        jobSite = (JobSite) jobSiteStore.getById(id);

        ActionDialog.newInstance(getString(R.string.warning_job_site_updated_title),
                getString(R.string.warning_job_site_updated_message),
                getString(R.string.ok), null).show(getFragmentManager(), null);

        populateFields();
    }
}
