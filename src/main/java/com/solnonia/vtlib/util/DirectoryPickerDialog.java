/*
 * Shows a dialog in which the user browses folders and picks either a directory or a file, then
 * reports the choice to a PickerListener. newInstance stores the pick type and title as arguments.
 * onCreateDialog builds the list from the shared files list. onActivityCreated starts the first
 * background load of rootDir. Each row click cancels the running DirectoryLoadTask and either
 * loads another folder or asks whether to pick the file. The loader's result replaces files,
 * currentDir and the path label on the UI thread. confirmSelection checks the choice with
 * isValidSelection before it notifies the listener, set through injectComponent, and dismisses the
 * dialog.
 */
package com.solnonia.vtlib.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.hvat.arrayadapter.GenericArrayAdapter;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryPickerDialog extends SessionDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * DIRECTORY shows the select button and needs a writable folder. FILE hides that button, so a
     * file is chosen by tapping its row and confirming.
     */
    public enum PickType {
        DIRECTORY,
        FILE
    }

    private PickerListener listener;
    private TextView currentFolderPathView;
    private PickType pickType;
    private File currentDir;
    /**
     * Folder listed first, and always kept in listings even when it fails isValidSelection.
     */
    private File rootDir = new File("//storage");
    /**
     * Backing list of the adapter; it is changed in place so the adapter sees each new listing.
     */
    private List<File> files = new ArrayList<>();
    private FileListAdapter listAdapter;
    /**
     * The load in flight. Once it is set, onActivityCreated does not start another one after the
     * retained fragment is re-attached.
     */
    private DirectoryLoadTask loadTask;

    /**
     * The retained instance keeps currentDir, files and loadTask across activity recreation. Not
     * being cancelable means only the two buttons close the dialog.
     */
    public static DirectoryPickerDialog newInstance(String title, PickType pickType) {
        Bundle b = new Bundle();
        DirectoryPickerDialog i = new DirectoryPickerDialog();
        b.putSerializable("ARG_PICK_TYPE", pickType);
        b.putString("ARG_TITLE", title);
        i.setArguments(b);
        i.setRetainInstance(true);
        i.setCancelable(false);
        return i;
    }

    public DirectoryPickerDialog() {
    }

    public void onStart() {
        super.onStart();

        final AlertDialog d = (AlertDialog)getDialog();
        if(d != null) {
            // The click handlers are set here, not through the builder, so a click doesn't close
            // the dialog on its own. An invalid folder keeps the picker open.
            final Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            final Button negativeButton = d.getButton(DialogInterface.BUTTON_NEGATIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selects the folder currently shown, not any highlighted row.
                    DirectoryPickerDialog.this.confirmSelection(DirectoryPickerDialog.this.currentDir);
                }
            });
            // The select button is shown only when picking a directory.
            positiveButton.setVisibility(this.pickType == PickType.DIRECTORY?View.VISIBLE:View.GONE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is told before dismiss, while the dialog is still attached.
                    if(DirectoryPickerDialog.this.listener != null) {
                        DirectoryPickerDialog.this.listener.onCancelled(DirectoryPickerDialog.this.getDialog());
                    }

                    DirectoryPickerDialog.this.dismiss();
                }
            });
        }

    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // pickType is read here because onStart and isValidSelection depend on it.
        this.pickType = (PickType) this.getArguments().getSerializable("ARG_PICK_TYPE");
        View v = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_directory_picker, null);
        this.currentFolderPathView = (TextView)v.findViewById(R.id.currentFolderPathTV);
        // On a retained instance currentDir survives recreation, so the path label shows the last
        // folder again.
        this.currentFolderPathView.setText(this.currentDir != null?this.currentDir.getAbsolutePath():"");
        ListView fileList = (ListView)v.findViewById(android.R.id.list);
        this.listAdapter = new FileListAdapter(this.getActivity(), R.layout.directory_item_layout, this.files);
        fileList.setAdapter(this.listAdapter);
        fileList.setOnItemClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.AppBaseTheme_Dialog_HosRecap);
        // The null button listeners still create both buttons, so onStart can find them with
        // getButton.
        builder.setTitle(this.getArguments().getString("ARG_TITLE")).setView(v).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.st_dialog_select_button, null);
        return builder.create();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(this.rootDir == null) {
            this.rootDir = new File(Environment.getRootDirectory().toString());
        }

        // Only the first attach starts a load; a re-created activity reuses the current listing.
        if(this.loadTask == null) {
            this.loadTask = new DirectoryLoadTask();
            this.loadTask.setDirectory(this.rootDir).execute(new Void[0]);
        }

    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cancelling stops a slower earlier load from replacing the new listing, since a cancelled
        // AsyncTask skips onPostExecute.
        this.loadTask.cancel(true);
        // An AsyncTask can run only once, so each load needs a new instance.
        this.loadTask = new DirectoryLoadTask();
        final File selected = (File)this.files.get(position);
        if(selected.isDirectory()) {
            File directory = selected;
            // The first entry is the current directory itself; choosing it moves up one level.
            if(position == 0 && selected.equals(this.currentDir)) {
                // At a top folder getParentFile is null, and setDirectory then falls back to the
                // system root directory.
                directory = selected.getParentFile();
            }

            this.loadTask.setDirectory(directory).execute(new Void[0]);
        } else {
            // Any row that is not a directory asks for confirmation; only a positive answer
            // reaches confirmSelection.
            ConfirmDialog cd = ConfirmDialog.newInstance((String)null, "Select " + selected.getName() + " file?", (android.os.Bundle)null);
            cd.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onPositiveClicked(DialogFragment dialog) {
                    DirectoryPickerDialog.this.confirmSelection(selected);
                }

                @Override
                public void onNegativeClicked(DialogFragment dialog) {
                }

                @Override
                public void onNeutralClicked(DialogFragment dialog) {
                }
            });
            cd.show(this.getFragmentManager(), "ConfirmationDialog");
        }

    }

    public void onDestroyView() {
        // Clearing the dismiss message keeps the view teardown of the retained instance from
        // dismissing the dialog, so it is shown again after recreation.
        if(this.getDialog() != null && this.getRetainInstance()) {
            this.getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * A choice that fails isValidSelection shows an error and leaves the picker open.
     */
    private void confirmSelection(File file) {
        if(this.isValidSelection(file)) {
            if(this.listener != null) {
                this.listener.onFileSelected(this, file);
            }

            this.dismiss();
        } else {
            ErrorDialog.newInstance(this.getString(R.string.error_directory_not_accessible)).show(this.getFragmentManager(), "InvalidSelectedDirectory");
        }

    }

    public void injectComponent(PickerListener listener) {
        this.listener = listener;
    }

    /**
     * Serves both as the final check and, in loadFiles, as the filter for what is listed.
     */
    private boolean isValidSelection(File selection) {
        boolean valid = true;
        switch(this.pickType) {
            case FILE:
                // Names starting with a dot (hidden files) are not selectable.
                valid = selection.canRead() && selection.exists() && (selection.getName().indexOf(".") > 0 || !selection.getName().contains("."));
                break;
            default:
                // Write access is required, so read-only folders are neither listed nor
                // selectable, and plain files never appear in this mode.
                valid = selection.isDirectory() && selection.canWrite() && selection.canRead() && selection.exists();
        }

        return valid;
    }

    private class DirectoryLoadTask extends AsyncTask {
        File directory;

        private DirectoryLoadTask() {
            // Default target until setDirectory replaces it.
            this.directory = new File(Environment.getRootDirectory().toString());
        }

        protected Object doInBackground(Object[] params) {
            // Both calls to execute pass a Void[], so this cast holds for them.
            return this.loadFiles((Void[]) params);
        }

        /**
         * Runs on the UI thread, which is where the list and the views may be changed.
         */
        protected void onPostExecute(Object result) {
            this.updateList((List) result);
        }

        protected DirectoryLoadTask setDirectory(File directory) {
            if(directory != null) {
                this.directory = directory;
            } else {
                this.directory = new File(Environment.getRootDirectory().toString());
            }

            return this;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected List<File> loadFiles(Void... v) {
            List<File> results = new ArrayList<>();
            // listFiles gives null when the path is not a readable directory; the result is then
            // an empty listing.
            File[] children = this.directory.listFiles();
            if(children == null) {
                return results;
            }

            int count = children.length;

            for(int index = 0; index < count; ++index) {
                File f = children[index];
                // rootDir is added even when it fails validation, so it stays reachable.
                if(DirectoryPickerDialog.this.isValidSelection(f) || f.equals(DirectoryPickerDialog.this.rootDir)) {
                    results.add(f);
                }
            }

            return results;
        }

        protected void updateList(List<File> list) {
            super.onPostExecute(list);
            DirectoryPickerDialog.this.files.clear();
            // The current folder is put first as the "..." entry for going up, except at the
            // filesystem root, which has no parent.
            if(this.directory.getParent() != null) {
                list.add(0, this.directory);
            }

            // files is refilled rather than replaced, because the adapter holds this same list.
            DirectoryPickerDialog.this.files.addAll(list);
            DirectoryPickerDialog.this.listAdapter.notifyDataSetChanged();
            DirectoryPickerDialog.this.currentDir = this.directory;
            DirectoryPickerDialog.this.currentFolderPathView.setText(DirectoryPickerDialog.this.currentDir.getAbsolutePath());
        }
    }

    private class FileListAdapter extends GenericArrayAdapter<File> {
        private int layoutResId;

        public FileListAdapter(Context context, int textViewResourceId, List<File> files) {
            super(context, textViewResourceId, files);
            this.layoutResId = textViewResourceId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            File currentFile = (File)this.getItem(position);
            // A recycled row already carries its ViewHolder in its tag, which saves looking up the
            // child views again.
            if(convertView == null) {
                convertView = LayoutInflater.from(this.getContext()).inflate(this.layoutResId, parent, false);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            String labelString = currentFile.getName();
            if(currentFile.isDirectory()) {
                // The row equal to currentDir is the up entry at position 0, shown as "..." with
                // an upload icon.
                if(DirectoryPickerDialog.this.currentDir.equals(currentFile)) {
                    labelString = "...";
                    vh.icon.setImageResource(R.drawable.ic_folder_upload_grey600_36dp);
                } else {
                    vh.icon.setImageResource(R.drawable.ic_folder_grey600_36dp);
                }
            } else {
                vh.icon.setImageResource(R.drawable.ic_file_grey600_36dp);
            }

            vh.label.setText(labelString);
            // Entries with no parent, the filesystem root, are hidden.
            convertView.setVisibility(currentFile.getParentFile() == null?View.GONE:View.VISIBLE);
            return convertView;
        }

        private class ViewHolder {
            TextView label;
            ImageView icon;

            /**
             * Looks up the label and icon views once, when the row is inflated.
             */
            public ViewHolder(View view) {
                this.label = (TextView)view.findViewById(R.id.labelTV);
                this.icon = (ImageView)view.findViewById(R.id.iconIV);
            }
        }
    }

    /**
     * Set through injectComponent. onFileSelected gets a choice that has already passed
     * validation, and onCancelled fires on the cancel button before the dialog is dismissed.
     */
    public interface PickerListener {
        void onFileSelected(DialogFragment dialog, File file);

        void onCancelled(DialogInterface dialog);
    }
}
