/*
 * Lets the user restore chosen deleted files or clear all of them, inside a non-cancelable
 * AlertDialog whose views are built in onCreateDialog. The list uses the adapter from
 * DeletedFilesFragment2 over the recovery file list; taps toggle selection and the header shows
 * the count. Done imports the selected items, closes the dialog and tells the listener
 * setActive(true). The clear button asks for confirmation and refreshes the list when that prompt
 * closes. The dialog is sized to a fixed share of the screen on resume and on each configuration
 * change.
 */
package com.elvobex.totalmobile.landing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.FileItemList;
import com.elvobex.util.RecoveryFiles;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Dialog that lists deleted files and lets the user restore them or remove them permanently.
 */
public class DeletedFilesFragment extends DialogFragment {
    private static final TaggedLogger LOG = TaggedLogger.forTag("DeletedFilesFragment");

    /**
     * Held weakly, so notifyDone does nothing once the listener is gone or was never set.
     */
    private WeakReference<DeletedFilesFragment2.SelectionListener> listener;
    private DeletedFilesFragment2.DeletedFilesAdapter adapter;
    /**
     * Set in onCreateDialog before setupViews runs; updateSelectedCount reads the header from it.
     */
    private View rootView;

    private void showClearConfirmation() {
        AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                .setTitle("Delete Files")
                .setMessage("Are you sure you want to permanently remove all deleted files?  You can't undo this action.")
                .setPositiveButton("Remove All", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RecoveryFiles.clearRecoveryFiles(true);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();

        // The dismiss listener runs after either button, so the list is refreshed whether or not
        // files were cleared.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        dialog.show();
    }

    private void notifyDone() {
        if (listener != null && listener.get() != null) {
            listener.get().setActive(true);
        }
    }

    private void setupViews(View theRootView) {
        ListView list = (ListView)theRootView.findViewById(R.id.file_list);
        Activity activity = this.getActivity();
        // With no attached activity the adapter gets a null inflater.
        LayoutInflater inflater = activity != null ? activity.getLayoutInflater() : null;
        // The recovery list is read once here; later changes reach the view only through
        // notifyDataSetChanged.
        adapter = new DeletedFilesFragment2.DeletedFilesAdapter(inflater, FileItemList.getRecoveryFileList());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null) {
                    adapter.toggleSelection(position);
                }
                updateSelectedCount();
            }
        });

        View doneBtn = theRootView.findViewById(R.id.toolbar_done);
        if (doneBtn!=null) doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told only after a restore that went through; with nothing
                // selected, a message is shown and the dialog stays open.
                if (restoreSelectedFiles()) {
                    notifyDone();
                }
            }
        });

        // Despite its name, this button opens the clear-all confirmation rather than cancelling.
        View cancelBtn = theRootView.findViewById(R.id.toolbar_clear);
        if (cancelBtn!=null) cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearConfirmation();
            }
        });

        // The header doubles as a back control. It shows the selected count, and tapping it calls
        // dismiss and then notifyDone.
        View headerTitle = theRootView.findViewById(R.id.deletedFilesHeaderTitle);
        if (headerTitle!=null) {
            headerTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    notifyDone();
                }
            });
        }
    }

    private boolean restoreSelectedFiles() {
        // Returns false and changes nothing when no item is selected; otherwise it imports each
        // selected item and closes the dialog.
        if (adapter == null || adapter.getSelectedCount() < 1) {
            new AlertDialog.Builder(this.getActivity())
                    .setTitle("No Files Selected")
                    .setMessage("Please select the files you would like to restore.")
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
            return false;
        }

        // Restore files
        List<FileItem> items = adapter.getSelectedItems();
        for (FileItem item : items) {
            RecoveryFiles.importFileItem(item);
        }

        dismiss();
        return true;
    }

    private void updateSelectedCount() {
        TextView headerTitle = (TextView)rootView.findViewById(R.id.deletedFilesHeaderTitle);
        if (headerTitle!=null) {
            // Three selected items show "3 selected", which replaces the header title.
            headerTitle.setText(adapter.getSelectedCount() + " selected");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        resizeDialog(getDialog());
        super.onConfigurationChanged(configuration);
    }

    /**
     * Fixed at 80% width by 60% height; 1080x1920 gives 864x1152. Reapplied on onResume and on
     * configuration change.
     */
    private void resizeDialog(Dialog dialog) {
        if (dialog == null || isDetached() )
            return;

        float x = 0.8f;
        float y = 0.6f;

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * x);
        int height = (int) (metrics.heightPixels * y);

        dialog.getWindow().setLayout(width, height);
    }

    public void setListener(DeletedFilesFragment2.SelectionListener theListener) {
        listener = new WeakReference<>(theListener);
    }

    @Override
    public void onResume() {
        resizeDialog(getDialog());
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        rootView = inflater.inflate(R.layout.deleted_files_dialogfragment_content, null);
        setupViews(rootView);

        builder.setView(rootView);
        // The dialog cannot be cancelled, so the ways out are the header, Done after a restore, or
        // dismissal by code.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // The feature is requested on a dialog that has not been shown yet, while window features
        // can still be changed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;

    }
}
