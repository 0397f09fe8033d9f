/*
 * Shows one FileItem as an expandable row with its name, size, modified time, local and remote
 * state icons, a progress bar and option views for upload, download, share, edit, stop and delete.
 * bind attaches the row to an item. It fills in the text, chooses which options are visible and
 * enabled, draws the icons, and then registers the row as the item's progress listener. onProgress
 * posts its work to the view's queue. There it swaps the options for the stop option while the
 * item transfers and redraws the icons. All rows share the icons, which sit in static fields
 * filled by the constructor.
 */
package com.elvobex.totalmobile.landing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.sync.DateUtils;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.drive.DriveFileItem;
import com.elvobex.util.FileUtil;

public class FileItemView extends LinearLayout implements FileItem.ProgressListener {
    /**
     * These static drawables are loaded only when still null, so every row reuses the same
     * Drawable instances; the Titan icons are used only for DriveFileItem rows.
     */
    private static Drawable localIcon;
    private static Drawable localModifiedIcon;
    private static Drawable remoteIcon;
    private static Drawable remoteModifiedIcon;
    private static Drawable localTitanIcon;
    private static Drawable localModifiedTitanIcon;
    private static Drawable localUploadedTitanIcon;
    private static Drawable remoteTitanIcon;
    private static Drawable remoteModifiedTitanIcon;

    static {
        TaggedLogger.forTag("FileItemView");
    }

    public enum ViewMode {
        NORMAL,
        EDIT,
        LIST
    }

    /**
     * The item currently shown. It is null until the first bind and is replaced on each later
     * bind.
     */
    private FileItem item;
    private TextView nameView;
    private TextView sizeView;
    private TextView modifiedView;
    private ImageView localStateView;
    private ImageView remoteStateView;
    private ImageView transferStateView;
    private ProgressBar progressBar;
    private View uploadOption;
    private View downloadOption;
    private View shareOption;
    private View editOption;
    private View stopOption;
    private View deleteOption;

    /**
     * Inflates the row layout into this LinearLayout itself and caches its child views, so bind
     * and onProgress never look them up again.
     */
    public FileItemView(Context context, LayoutInflater layoutInflater) {
        super(context);

        layoutInflater.inflate(R.layout.landing_file_expanding, this);
        setId(R.id.file_item_vew);
        setOrientation(LinearLayout.VERTICAL);

        nameView = findViewById(R.id.report_name);
        sizeView = findViewById(R.id.report_size);
        modifiedView = findViewById(R.id.report_modified);
        localStateView = findViewById(R.id.report_local_icon);
        remoteStateView = findViewById(R.id.report_remote_icon);
        transferStateView = findViewById(R.id.report_xfer_icon);
        progressBar = findViewById(R.id.progress_bar);
        // The maximum of 100 means the float progress is shown as a whole number out of 100; for
        // example, 42.7 is cast to 42.
        progressBar.setMax(100);
        uploadOption = findViewById(R.id.file_option_upload);
        downloadOption = findViewById(R.id.file_option_download);
        shareOption = findViewById(R.id.file_option_share);
        editOption = findViewById(R.id.file_option_edit);
        stopOption = findViewById(R.id.file_option_stop);
        deleteOption = findViewById(R.id.file_option_delete);

        if(localIcon == null) {
            localIcon = getContext().getResources().getDrawable(R.drawable.ic_file_local);
        }
        if(localModifiedIcon == null) {
            localModifiedIcon = getContext().getResources().getDrawable(R.drawable.ic_file_local_modified);
        }
        if(remoteIcon == null) {
            remoteIcon = getContext().getResources().getDrawable(R.drawable.ic_file_remote);
        }
        if(remoteModifiedIcon == null) {
            remoteModifiedIcon = getContext().getResources().getDrawable(R.drawable.ic_file_remote_modified);
        }
        if(localTitanIcon == null) {
            localTitanIcon = getContext().getResources().getDrawable(R.drawable.ic_file_local_titan);
        }
        if(localModifiedTitanIcon == null) {
            localModifiedTitanIcon = getContext().getResources().getDrawable(R.drawable.ic_file_local_modified_titan);
        }
        if(localUploadedTitanIcon == null) {
            localUploadedTitanIcon = getContext().getResources().getDrawable(R.drawable.ic_file_local_uploaded_titan);
        }
        if(remoteTitanIcon == null) {
            remoteTitanIcon = getContext().getResources().getDrawable(R.drawable.ic_file_remote_titan);
        }
        if(remoteModifiedTitanIcon == null) {
            remoteModifiedTitanIcon = getContext().getResources().getDrawable(R.drawable.ic_file_remote_modified_titan);
        }
    }

    /**
     * Maps the item's local state to a Titan icon. Any state other than the three listed falls
     * back to the plain Titan local icon.
     */
    private Drawable getLocalIconTitan() {
        switch(item.getLocalState()) {
            case LocalSynced: return localTitanIcon;
            case LocalModified: return localModifiedTitanIcon;
            case LocalUploaded: return localUploadedTitanIcon;
        }
        return localTitanIcon;
    }

    /**
     * Any remote state other than RemoteSynced or RemoteModified falls back to the plain Titan
     * remote icon.
     */
    private Drawable getRemoteIconTitan() {
        switch(item.getRemoteState()) {
            case RemoteSynced: return remoteTitanIcon;
            case RemoteModified: return remoteModifiedTitanIcon;
        }
        return remoteTitanIcon;
    }

    /**
     * Clears tint from all of a TextView's CompoundDrawables.
     */
    private void clearTints(TextView tv) {
        // Setting the tint list to null restores each drawable's own colours. Null slots are
        // skipped because a TextView may have no drawable on some sides.
        for (Drawable d : tv.getCompoundDrawables()) {
            if (d != null) {
                d.setTintList(null);
            }
        }
    }

    /**
     * Enables/disables the TextView and updates its drawable tint accordingly.
     */
    private void setOptionEnabled(TextView tv, boolean enabled) {
        tv.setEnabled(enabled);
        if (enabled) {
            clearTints(tv);
        } else {
            // A disabled option is greyed by tinting its drawables dark gray, and enabling it
            // clears that tint again through clearTints.
            tintCompoundDrawables(tv, ContextCompat.getColor(getContext(), android.R.color.darker_gray));
        }
    }

    /**
     * While progress is above zero, the transfer icon replaces both state icons. Otherwise a state
     * icon is made INVISIBLE, not GONE, when the item lacks that side, so the icon keeps its space
     * in the row.
     */
    private void updateIcons() {
        if (item.getProgress() > 0) {
            transferStateView.setVisibility(View.VISIBLE);
            remoteStateView.setVisibility(View.GONE);
            localStateView.setVisibility(View.GONE);
        }
        else {
            transferStateView.setVisibility(View.GONE);
            if (!item.isLocal()) {
                localStateView.setVisibility(View.INVISIBLE);
            } else {
                localStateView.setVisibility(VISIBLE);
                if (item instanceof DriveFileItem) {
                    localStateView.setImageDrawable(getLocalIconTitan());
                } else {
                    // For items that are not on Drive, a local change shows the modified icon only
                    // when a remote copy also exists. A purely local file always gets the plain
                    // icon.
                    if ((item.hasChangedLocally()) && (item.isRemote()))
                        localStateView.setImageDrawable(localModifiedIcon);
                    else
                        localStateView.setImageDrawable(localIcon);
                }
            }

            if (!item.isRemote()) {
                remoteStateView.setVisibility(View.INVISIBLE);
            } else {
                remoteStateView.setVisibility(VISIBLE);
                if (item instanceof DriveFileItem) {
                    remoteStateView.setImageDrawable(getRemoteIconTitan());
                } else {
                    if (item.hasChangedRemotely())
                        remoteStateView.setImageDrawable(remoteModifiedIcon);
                    else
                        remoteStateView.setImageDrawable(remoteIcon);
                }
            }

        }
    }

    private void tintCompoundDrawables(TextView textView, int color) {
        Drawable[] drawables = textView.getCompoundDrawables(); // [left, top, right, bottom]
        for (int i = 0; i < drawables.length; i++) {
            Drawable d = drawables[i];
            if (d != null) {
                // The drawable is wrapped and mutated before tinting so the tint lands on its own
                // copy and not on state shared with other uses of the same resource.
                d = DrawableCompat.wrap(d).mutate();
                DrawableCompat.setTint(d, color);
                textView.setCompoundDrawables(null, d, null, null);
            }
        }
    }

    @Override
    public void onProgress(final float progress) {
        // Posting queues the update on the view's message queue, so widget changes run on the UI
        // thread whatever thread reports progress. item is read when the Runnable runs, not when
        // it is posted.
        this.post(new Runnable() {
            @Override
            public void run() {
                // While transferring, only the stop option stays visible beside the progress bar.
                // When the transfer ends, the other options are all shown again and the bar is
                // reset to 0 and hidden.
                if (item.isTransferring()) {
                    progressBar.setVisibility(VISIBLE);
                    progressBar.setProgress((int) progress);
                    downloadOption.setVisibility(GONE);
                    editOption.setVisibility(GONE);
                    shareOption.setVisibility(GONE);
                    uploadOption.setVisibility(GONE);
                    deleteOption.setVisibility(GONE);
                    stopOption.setVisibility(VISIBLE);
                } else {
                    progressBar.setVisibility(GONE);
                    progressBar.setProgress(0);
                    downloadOption.setVisibility(VISIBLE);
                    editOption.setVisibility(VISIBLE);
                    shareOption.setVisibility(VISIBLE);
                    uploadOption.setVisibility(VISIBLE);
                    deleteOption.setVisibility(VISIBLE);
                    stopOption.setVisibility(GONE);
                }
                // With showElogs set, a Drive item that has no local copy never offers delete,
                // which overrides the branch above.
                if ((TOTALMobileConstants.showElogs) && (item instanceof DriveFileItem) && (item.isLocal() != true)) {
                    deleteOption.setVisibility(GONE);
                }
                updateIcons();
            }
        });
    }

    public void bind(FileItem item, ViewMode viewMode) {
        // Clearing the previous item's listener stops its progress callbacks from updating this
        // row once it shows a different item.
        if (this.item != null) {
            this.item.setProgressListener(null);
        }
        this.item = item;

        nameView.setText(FileUtil.removeExtension(item.getName()));
        sizeView.setText(DateUtils.formatFileSize(this.item.length()));

        if (this.modifiedView != null) {
            java.text.DateFormat dateFormat =
                   android.text.format.DateFormat.getDateFormat(getContext());
            java.text.DateFormat timeFormat =
                   android.text.format.DateFormat.getTimeFormat(getContext());
            // Both parts use the device's locale date and time formats and are joined by a comma,
            // for example a date followed by ", " and a time.
            modifiedView.setText(dateFormat.format(this.item.lastModified())+", "+timeFormat.format(this.item.lastModified()));
        }

        // For local items, an error message or an open-report notice replaces the modified text
        // and hides the size. The notice is shown when TotalXML reports that the item's XAP
        // exists.
        if (item.isLocal()) {
            if (item.isInError()) {
                modifiedView.setTextColor(Color.RED);
                modifiedView.setText(getContext().getString(R.string.landing_fileitem_reportinerror));
                sizeView.setVisibility(INVISIBLE);
            }
            else if (TotalXML.xapExists(item.getXAP())) {
                modifiedView.setTextColor(0xFF808080);
                modifiedView.setText(getContext().getString(R.string.landing_fileitem_reportopen));
                sizeView.setVisibility(INVISIBLE);
            } else {
                modifiedView.setTextColor(0xFF808080);
                sizeView.setVisibility(VISIBLE);
            }
            deleteOption.setVisibility(VISIBLE);
        } else {
            modifiedView.setTextColor(0xFF808080);
            sizeView.setVisibility(VISIBLE);
            // Remote-only items always show their size. Delete is hidden only for Drive items
            // while showElogs is set.
            if ((TOTALMobileConstants.showElogs) && (item instanceof DriveFileItem)) {
                deleteOption.setVisibility(GONE);
            } else {
                deleteOption.setVisibility(VISIBLE);
            }
        }

        updateIcons();

        // The row registers as the listener only after its state is drawn, so callbacks arrive
        // only after it shows this item.
        this.item.setProgressListener(this);

        // The bar is shown whenever progress is non-zero. A progress of 0.5 shows the bar at 0,
        // because the cast truncates.
        progressBar.setVisibility(this.item.getProgress() != 0 ? VISIBLE : GONE);
        progressBar.setProgress((int) this.item.getProgress());

        // With showElogs on, a local Drive item offers upload only when it is not LocalSynced; for
        // example, a LocalModified file shows upload and a LocalSynced one does not. Other items
        // offer upload whenever they are local.
        if ((TOTALMobileConstants.showElogs == true) && (item instanceof DriveFileItem)) {
            uploadOption.setVisibility(((item.isLocal() == true) && (this.item.getLocalState() != FileItem.LocalState.LocalSynced)) ? VISIBLE : GONE);
        } else {
            uploadOption.setVisibility(item.isLocal() ? VISIBLE : GONE);
        }
        ((TextView) uploadOption).setText(getResources().getText(item.uploadTitleResource()));

        // Download needs both canDownload and a remote copy. Its label comes from the item, so
        // each item type chooses its own wording.
        if (item.canDownload() == false) {
            downloadOption.setVisibility(GONE);
        } else {
            downloadOption.setVisibility(item.isRemote() ? VISIBLE : GONE);
            ((TextView) downloadOption).setText(getResources().getText(item.downloadTitleResource()));
        }
        // The stop option is visible only while the item is transferring, which matches what
        // onProgress sets.
        stopOption.setVisibility(this.item.isTransferring() ? VISIBLE : GONE);
        editOption.setVisibility(VISIBLE);
        // Share needs both canShare and a local copy.
        shareOption.setVisibility(item.canShare() && item.isLocal() ? VISIBLE : GONE);

        // Error items keep their visibility settings but have upload, download and share disabled
        // and greyed. The early return skips the enabling below.
        if(item.isInError()) {
            //error no options.
            setOptionEnabled((TextView) uploadOption, false);
            setOptionEnabled((TextView) downloadOption, false);
            setOptionEnabled((TextView) shareOption, false);
            return;
        }

        // Enabling here clears any gray tint left by an earlier bind to an error item, because the
        // same row can be bound again.
        setOptionEnabled((TextView) uploadOption, true);
        setOptionEnabled((TextView) downloadOption, true);
        setOptionEnabled((TextView) shareOption, true);
    }
}
