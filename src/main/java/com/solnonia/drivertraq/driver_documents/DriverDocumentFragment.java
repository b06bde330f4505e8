/*
 * Shows the current user's driver documents in a grid or list, or only fuel receipts when created
 * with the fuel-receipt flag. A CursorLoader over the driver-daily-documents provider feeds the
 * rows, and DocumentCursorAdapter turns them into cells. Adding a document gets camera permission
 * if needed, has a camera app write a photo to a new media URI, and on success opens
 * AddOrEditDocumentActivity with that URI. Deleting goes through a ConfirmDialog whose answer
 * returns to onActivityResult, where the document is marked DELETING and saved; the loader's query
 * excludes rows in that state. Each onPause requests an incremental document sync.
 */
package com.solnonia.drivertraq.driver_documents;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.drivertraq.driver_documents.addoredit.AddOrEditDocumentActivity;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.media.MediaUtils;
import com.solnonia.vtlib.model.impl.DocumentType;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionManager;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.provider.adapters.DriverDailyDocumentAdapter;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.BaseFragment;

import java.util.List;

public class DriverDocumentFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        DocumentCursorAdapter.DocumentActionListener, PermissionCallback {

    /**
     * Request codes 3 and 1 separate the camera result from the delete confirmation in
     * onActivityResult. Codes 0 and 2 separate camera grants from storage grants in
     * onPermissionsGranted.
     */
    private static final int NEW_DOCUMENT_REQUEST_CODE = 3;
    private static final int CONFIRM_DELETE_DOCUMENT_REQUEST_CODE = 1;
    private static final int REQUEST_PERMISSION_CAMERA = 0;
    private static final int REQUEST_PERMISSION_STORAGE = 2;

    private static final String TAG = DriverDocumentFragment.class.getSimpleName();
    private static final int DOCUMENT_LOADER_ID = 1;
    /**
     * Package-visible so DriverDocumentListActivity reads the fuel flag from its intent with the
     * same key used here as a fragment argument.
     */
    static final String ARG_IS_FUEL_RECEIPT = "ARG_IS_FUEL_RECEIPT";
    private static final String ARG_MEDIA_URI = "ARG_MEDIA_URI";

    private boolean fuelReceipt;
    private LinearLayout headerLayout;
    private GridView gridView;
    private Button changeViewButton;
    private DocumentCursorAdapter adapter;
    /**
     * Output location of the photo being captured. It is set in launchCamera, passed on when the
     * camera returns, and kept in saved instance state in case the fragment is recreated before
     * the result arrives.
     */
    private Uri mediaUri;
    private PermissionManager permissionHelper;
    private DriverDailyAdapter dailyProvider;
    private DriverDailyDocumentAdapter documentProvider;
    private SyncRequestManager syncManager;

    public static DriverDocumentFragment newInstance(boolean isFuelReceipt) {
        DriverDocumentFragment fragment = new DriverDocumentFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_FUEL_RECEIPT, isFuelReceipt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARG_MEDIA_URI, mediaUri);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fetches the providers here because onCreate builds the adapter that needs them.
        // Retaining the instance keeps the adapter and mediaUri across configuration changes.
        setRetainInstance(true);

        dailyProvider = getAppComponent().getDailyProvider();
        documentProvider = getAppComponent().getDocumentProvider();
        syncManager = getAppComponent().getSyncRequestManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mediaUri = savedInstanceState.getParcelable(ARG_MEDIA_URI);
        }

        if (getArguments() != null) {
            fuelReceipt = getArguments().getBoolean(ARG_IS_FUEL_RECEIPT, false);
        }

        // Starts with no cursor; onLoadFinished supplies one.
        adapter = new DocumentCursorAdapter(getActivity(), null, dailyProvider, documentProvider, fuelReceipt, getAppComponent().getPreferences());
        permissionHelper = new PermissionManager(getActivity());

        // When storage permission is granted, onPermissionsGranted rebinds the rows.
        requestStoragePermission();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_driver_document, container, false);

        TextView column = ((TextView) view.findViewById(R.id.firstColumnHeaderLabelTv));
        // The first column header names reference numbers in fuel-receipt mode and document
        // details otherwise.
        column.setText(fuelReceipt ? getAppContext().getString(R.string.dd_reference_number) :
                getAppContext().getString(R.string.dd_document_details));

        headerLayout = (LinearLayout) view.findViewById(R.id.listViewHeaderLL);

        gridView = (GridView) view.findViewById(android.R.id.list);
        // The grid shows the empty view whenever the adapter has no rows.
        gridView.setEmptyView(view.findViewById(android.R.id.empty));

        // Set adapter.
        gridView.setAdapter(adapter);

        initDocumentLoader();

        changeViewButton = (Button) view.findViewById(R.id.changeViewBtn);
        Button addDriverDocumentBtn = (Button) view.findViewById(R.id.addDriverDocumentBtn);

        adapter.setListener(this);
        addDriverDocumentBtn.setOnClickListener(this);
        // Flips the mode and rebinds rows so the new view type is used. It asks for storage
        // permission again when switching back to grid, then adjusts the header and columns.
        changeViewButton.setOnClickListener(v -> {
            adapter.setListMode(!adapter.isListMode());
            adapter.notifyDataSetChanged();

            if(!adapter.isListMode()) {
                requestStoragePermission();
            }

            updateViewMode();
        });

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the layout so a newly created view matches the retained adapter's current
        // mode.
        updateViewMode();
    }

    /**
     * List mode shows the column header and a single unpadded column. Grid mode hides the header,
     * pads by the edge margin, and chooses columns by screen width: a 900dp screen gets 3 and a
     * 600dp screen 2, because the test is strictly greater than 800. The button label names the
     * mode the user can switch to.
     */
    private void updateViewMode() {
        if (adapter.isListMode()) {
            headerLayout.setVisibility(View.VISIBLE);
            gridView.setPadding(0, 0, 0, 0);
            gridView.setVerticalSpacing(0);
            gridView.setNumColumns(1);
            changeViewButton.setText(getAppContext().getResources().getString(R.string.dd_grid_view));
        } else {
            int margins = getAppContext().getResources().getDimensionPixelSize(R.dimen.screen_edge_margins);
            int screenWidthDp = getAppContext().getResources().getConfiguration().screenWidthDp;
            headerLayout.setVisibility(View.GONE);
            gridView.setPadding(margins, 0, margins, 0);
            gridView.setVerticalSpacing(margins);
            gridView.setNumColumns(screenWidthDp > 800 ? 3 : 2);
            changeViewButton.setText(getAppContext().getResources().getString(R.string.dd_list_view));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case NEW_DOCUMENT_REQUEST_CODE:
                // OK opens the editor with the captured image's URI. Cancel shows a canceled
                // message, and any other result code counts as a failed capture.
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(getActivity(), AddOrEditDocumentActivity.class);
                    intent.putExtra("EXTRA_MEDIA_URI", mediaUri);
                    intent.putExtra("EXTRA_IS_FUEL_RECEIPT", fuelReceipt);
                    startActivity(intent);
                } else if (resultCode == Activity.RESULT_CANCELED) {

                    String message = fuelReceipt ? getAppContext().getString(R.string.add_new_fuel_receipt_canceled) :
                            getAppContext().getString(R.string.add_new_document_canceled);

                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(getActivity(), getAppContext().getString(R.string.error_image_capture_failed),
                            Toast.LENGTH_LONG).show();
                }

                break;
            case CONFIRM_DELETE_DOCUMENT_REQUEST_CODE:
                // Acts only on OK. The document comes back under the same key that
                // onDeleteRequested put into the dialog's bundle. It is deselected first so the
                // selection count no longer includes it, then marked DELETING and saved, which
                // makes the loader's query drop it.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    DriverDailyDocument driverDailyDocument = (DriverDailyDocument) extras.getSerializable("ARG_DAILY_DOCUMENT");

                    adapter.setDocumentSelected(driverDailyDocument, false);

                    driverDailyDocument.setRestState(RestState.DELETING);
                    documentProvider.saveRestState(driverDailyDocument);

                    String message = fuelReceipt ? getAppContext().getString(R.string.fuel_receipt_deleted) :
                            getAppContext().getString(R.string.document_deleted);

                    Toast.makeText(getAppContext(), message, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addDriverDocumentBtn:

                // With camera permission, the selection is cleared and the camera starts right
                // away. Otherwise the camera starts from onPermissionsGranted once
                // REQUEST_PERMISSION_CAMERA is granted.
                if(PermissionManager.hasPermission(getAppContext(), Permission.Camera)){
                    adapter.clearSelection();
                    launchCamera();
                } else {
                    permissionHelper.requestPermissions(new Permission[] { Permission.Camera }, REQUEST_PERMISSION_CAMERA, this);
                }

                break;
            default:
                break;
        }
    }

    private void initDocumentLoader() {
        Loader<?> loader = getLoaderManager().getLoader(DOCUMENT_LOADER_ID);

        if (loader != null && loader.isReset()){
            getLoaderManager().restartLoader(DOCUMENT_LOADER_ID, null, this);
        }else{
            getLoaderManager().initLoader(DOCUMENT_LOADER_ID, null, this);
        }
        getLoaderManager().initLoader(DOCUMENT_LOADER_ID, null, this);
        getLoaderManager().restartLoader(DOCUMENT_LOADER_ID, null, this);
        getLoaderManager().restartLoader(DOCUMENT_LOADER_ID, null, this);
        getLoaderManager().restartLoader(DOCUMENT_LOADER_ID, null, this);
        getLoaderManager().initLoader(DOCUMENT_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (id) {
            case DOCUMENT_LOADER_ID:
                // The user id and the excluded rest state are bound as arguments, while document
                // type names are joined in as quoted literals taken from enum names. Fuel mode
                // keeps only FUEL_RECEIPT rows; other mode drops both PDF and FUEL_RECEIPT. An
                // unknown loader id returns null.
                String where = "user_id=? AND rest_state!=?";
                String orderBy = "document_type ASC";
                if (fuelReceipt) {
                    where += " AND document_type=='" + DocumentType.FUEL_RECEIPT.name() + "'";
                } else {
                    where += " AND document_type NOT IN ('" + DocumentType.PDF.name() + "', '"
                            + DocumentType.FUEL_RECEIPT.name() + "')";
                }

                // The order must match the two placeholders: user id first, then the DELETING
                // state name.
                String[] arguments = new String[] {String.valueOf(getUserServerId()), RestState.DELETING.name()};
                loader = new CursorLoader(getAppContext(), VtContract.DriverDailyDocuments.CONTENT_URI, null, where, arguments, orderBy);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns its cursors and closes them.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's reference when the loader's data is reset.
        adapter.swapCursor(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onEditRequested(long documentId) {
        Intent intent = new Intent(getActivity(), AddOrEditDocumentActivity.class);
        // The editor receives only the document id and loads the document itself.
        intent.putExtra("EXTRA_DAILY_DOCUMENT_ID", documentId);
        intent.putExtra("EXTRA_IS_FUEL_RECEIPT", fuelReceipt);
        startActivity(intent);
    }

    @Override
    public void onDeleteRequested(DriverDailyDocument document) {
        // The document travels in the dialog's bundle and comes back in the result Intent, so
        // nothing needs to be stored here. The target fragment and request code route the answer
        // to onActivityResult.
        Bundle data = new Bundle();
        data.putSerializable("ARG_DAILY_DOCUMENT", document);

        DialogFragment dialog = ConfirmDialog.newInstance(String.format(getString(R.string.confirm_delete_document_format), document.getDocumentType().getLabel()),
                null, getString(R.string.yes), getString(R.string.no), data);
        dialog.setTargetFragment(this, CONFIRM_DELETE_DOCUMENT_REQUEST_CODE);
        dialog.show(getActivity().getFragmentManager(), "ConfirmDeleteDocumentDialog");
    }

    @Override
    public void onSelectionChanged(int numberSelected) {
        // Do nothing.
    }

    private void requestStoragePermission() {
        if(!PermissionManager.hasPermission(getAppContext(), Permission.Storage)){
            permissionHelper.requestPermissions(new Permission[] { Permission.Storage }, REQUEST_PERMISSION_STORAGE, this);
        }
    }

    private void launchCamera() {
        // A null URI means no output file could be made, so the user gets an error message and no
        // camera is launched.
        mediaUri = MediaUtils.createOutputMediaUri(getAppContext(), MediaUtils.MediaFileType.IMAGE);
        if (mediaUri == null) {
            Toast.makeText(getActivity(), getAppContext().getString(R.string.error_image_capture_failed),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Asks the media scanner to scan the temporary folder in external storage before
        // capturing.
        getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/temporary")));

        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
            cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The camera writes the image to mediaUri, and the result returns under
            // NEW_DOCUMENT_REQUEST_CODE.
            startActivityForResult(cameraIntent, NEW_DOCUMENT_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) { // In case there is no camera app
            String msg = getAppContext().getString(R.string.error_no_camera_application_installed);
            ErrorDialog.newInstance(msg).show(getFragmentManager(), "ActivityNotFoundError");
            Log.e(TAG, msg, ex);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<Permission> permissionsList) {
        // A camera grant continues the add flow, and a storage grant rebinds the rows.
        switch(requestCode){
            case REQUEST_PERMISSION_CAMERA:
                launchCamera();
                break;
            case REQUEST_PERMISSION_STORAGE:
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<Permission> permissionsList) {

    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, including when the camera or the editor activity opens over this
        // screen.
        syncManager.requestDriverDailyDocumentSync(RequestType.INCREMENTAL_SYNC, getUserSession());
    }
}
