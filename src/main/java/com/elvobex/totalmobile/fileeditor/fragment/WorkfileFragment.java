/*
 * Shows the work files of the active TotalXML project in a drag-sort list, with a thumbnail or
 * file-type label on each row, and lets the user add, open, rename and delete them. New files come
 * from a popup menu that starts a camera, photo-picker or content-picker activity.
 * onActivityResult then copies the result into the WorkFiles store, offers a rename dialog for
 * photos and adds a thumbnail. Thumbnails are decoded in background tasks into photoBitmaps, which
 * is kept in the same order as the cached items list; rows read both by 0-based index, while
 * DragItemView keeps a 1-based position for store calls. targetPhotoFile is saved with the
 * instance state so a camera result still finds its file after the fragment is recreated.
 */
package com.elvobex.totalmobile.fileeditor.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.elvobex.analytics.Analytics;
import com.elvobex.log.TaggedLogger;
import com.elvobex.model.TotalXML;
import com.elvobex.model.WorkFiles;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.FileUtil;
import com.elvobex.util.ImageTools;
import com.elvobex.util.LangUtils;
import com.elvobex.util.TempFiles;
import com.elvobex.util.UIUtils;
import com.elvobex.widget.BaseFragment;
import com.elvobex.widget.SelectableAdapter;
import com.elvobex.totalmobile.fileeditor.view.VoiceNoteDragSortItemView;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WorkfileFragment extends BaseFragment {

    private static final TaggedLogger LOG = TaggedLogger.forTag("WorkfileFragment");

    /**
     * Request codes let handleActivityResult tell the three launched activities apart; only the
     * camera code is accepted without a result Intent.
     */
    private static final int REQUEST_CODE_PICK_FILE = 1;
    private static final int REQUEST_CODE_TAKE_PHOTO = 2;
    private static final int REQUEST_CODE_PICK_PHOTO = 3;
    /**
     * Bundle key that carries the absolute path of targetPhotoFile from onSaveInstanceState to
     * onCreate.
     */
    private static final String KEY_TARGET_PHOTO_FILE = "KEY_TARGET_PHOTO_FILE";

    /**
     * Work-file store of the active project, set in onCreate; every count, lookup, copy, add,
     * remove and rename goes through it.
     */
    private WorkFiles photoStore;
    /**
     * Cached copy of the store's list, replaced by the adapter's notifyDataSetChanged; getItem,
     * openFile and handleActivityResult index into it with 0-based positions.
     */
    private List<WorkFiles.WorkFile> items = new ArrayList<WorkFiles.WorkFile>();
    private DragSortListView dragSortListView;
    private View rootView;
    /**
     * File that the next photo is written or copied into, created before the camera or picker is
     * launched and read back when the result arrives.
     */
    private File targetPhotoFile;
    private boolean editMode;
    /**
     * One entry per item in the same order, or null for a file whose thumbnail could not be made;
     * stays null until the first LoadPhotosTask runs.
     */
    private List<Bitmap> photoBitmaps;
    private PopupWindow popupWindow;

    /**
     * Rebuilds every thumbnail from the current items list off the main thread, then rebinds the
     * list.
     */
    private void loadAllPhotos() {

        new LoadPhotosTask().executeTask(items);
    }

    private void pickFile() {

        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("*/*");
        if (DeviceUtils.canHandleIntent(getActivity(), pickIntent)) {
            startActivityForResult(pickIntent, REQUEST_CODE_PICK_FILE);
        } else {
            UIUtils.showNoAppDialog(getActivity());
        }
    }

    private void pickPhoto() {

        // The target file is created before the gallery opens, because handleActivityResult copies
        // the chosen image under this file's name.
        targetPhotoFile = ImageTools.createImageFile(photoStore);

        Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (DeviceUtils.canHandleIntent(getActivity(), pickIntent)) {
            Analytics.logEvent("photos_choose_photo", null);
            startActivityForResult(pickIntent, REQUEST_CODE_PICK_PHOTO);
        } else {
            UIUtils.showNoAppDialog(getActivity());
        }
    }

    /**
     * Decodes a thumbnail for each given work file in order, so photoBitmaps index k matches items
     * index k, and then sets a fresh adapter so every row rebinds.
     */
    private class LoadPhotosTask extends BaseTask<List<WorkFiles.WorkFile>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(List<WorkFiles.WorkFile>... params) {

            // Exactly one list is expected; any other argument count leaves photoBitmaps as it was
            // and skips the rebind.
            if (params == null || params.length != 1)
                return false;

            // The list is replaced, not cleared, so thumbnails are never added twice when the task
            // runs again.
            photoBitmaps = new ArrayList<Bitmap>();
            for (WorkFiles.WorkFile wF : params[0]) {

                Bitmap b = loadThumbnail(wF);
                photoBitmaps.add(b);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (!result)
                return;

            // A new adapter is built rather than notifying the old one, so getView runs again for
            // every visible row and picks up the new bitmaps.
            WorkfileAdapter adapter = new WorkfileAdapter(getActivity());

            if (dragSortListView != null)
                dragSortListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds one thumbnail to the end of photoBitmaps, which lines the indexes up only when the
     * added work file is the last item; it expects photoBitmaps to be non-null already.
     */
    private class AddPhotoTask extends BaseTask<WorkFiles.WorkFile, Void, Boolean> {

        @Override
        protected Boolean doInBackground(WorkFiles.WorkFile... params) {

            if (params == null || params.length != 1 || params[0] == null)
                return false;

            // List.add returns true, so a null thumbnail still counts as success and keeps a
            // placeholder slot.
            return photoBitmaps.add(loadThumbnail(params[0]));
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (!result)
                return;

            WorkfileAdapter adapter = new WorkfileAdapter(getActivity());

            if (dragSortListView != null)
                dragSortListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the decoded cached thumbnail for a work file, or null when the file is null, has no
     * name, or any step throws.
     */
    private Bitmap loadThumbnail(WorkFiles.WorkFile wf) {

        if (wf == null)
            return null;

        Bitmap b = null;
        File file;
        file = new File(photoStore.getWorkFileDirectory(), wf.getFileName());
        File thumb = null;
        try {

            thumb = thumbnailFile(wf.getFileName());
            if (thumb == null || !thumb.exists()) {

                // generate small version
                File smallFile = ImageTools.getVersionFile(file, ImageTools.ALMPhotoVersion.ALMPhotoVersionSmall);
                // Moves the generated small version to the cache path, so later calls find it and
                // skip generating it again.
                smallFile.renameTo(thumb);
            }

            if (thumb != null)
                b = BitmapFactory.decodeFile(thumb.getAbsolutePath());

        } catch (Throwable t) {
            // Any failure deletes the thumbnail, so a half-written file is made again on the next
            // load instead of being decoded.
            if (thumb != null)
                thumb.delete();
        }
        return b;
    }

    private void onAnimationFinished(boolean enter, boolean immediate) {
    }

    /**
     * Expects the 1-based position that DragItemView stores; the store gets it unchanged, and
     * photoBitmaps gets position - 1.
     */
    private void deleteItem(int position) {

        int i = photoStore.removeWorkFile(position);
        if (i > -1) {
            // Deleting the last file also leaves edit mode, so the edit action, which is hidden
            // when the list is empty, is not left in its done state.
            if (editMode && photoStore.getWorkFileCount() == 0)
                setEditMode(false, false);

            try {
                // Keeps photoBitmaps aligned with items after the removal; if it is shorter or
                // still null, the exception is only logged.
                photoBitmaps.remove(position - 1);
            } catch (IndexOutOfBoundsException e) {
                LOG.error("Caught IndexOutOfBoundsException: message: " + e.getMessage());
            } catch (Exception e) {
                LOG.error("CaughtException: message: " + e.getMessage());
            }
        }
        // Redraws the options menu and list, which now reports the lower count from the store.
        invalidateOptions();
        refreshList();

        if (photoStore.getWorkFileCount() == 0)
            setEmptyViewVisible(true);
    }

    /**
     * Adapter whose count comes from the store while rows come from the items cache;
     * notifyDataSetChanged reloads the cache first, so the two agree after each refresh.
     */
    private class WorkfileAdapter extends SelectableAdapter {

        private Context context;
        private LayoutInflater inflater;

        public WorkfileAdapter(Context c) {

            context = c;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Fills the cache only when it is null; an empty but non-null list is left for
            // notifyDataSetChanged to reload.
            if (items == null)
                items = photoStore.getWorkFiles();
        }

        @Override
        public WorkFiles.WorkFile getItem(int position) {

            return items.get(position);
        }

        @Override
        public int getCount() {

            return photoStore.getWorkFileCount();
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                // Rows are reused: a new DragItemView is built only when no recycled view is
                // passed in, and setDeleteState below rebinds every field.
                convertView = new DragItemView(context, inflater, getDragAdapter(), R.layout.workfile_drag_sort_listitem);
            }
            ((DragItemView) convertView).setDeleteState(position, editMode);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {

            items = photoStore.getWorkFiles();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Row view for one work file: it shows a thumbnail or a file-type label, a name and a detail
     * line, and sends clicks to open or delete the file.
     */
    private class DragItemView extends VoiceNoteDragSortItemView {

        private int position;

        public DragItemView(Context context, LayoutInflater inflater,
                            SelectableAdapter adapterToBind, int layout) {

            super(context, inflater, adapterToBind, layout);
        }

        /**
         * Compares case-insensitively, so both "pdf" and "PDF" get the red label.
         */
        private boolean isPdf(WorkFiles.WorkFile wf) {

            return LangUtils.stringsEqualIgnoreCase(wf.getFileType(), "PDF");
        }

        /**
         * The stored position is 1-based. onConfirmDeleteClick passes it to deleteItem, and the click handlers
         * subtract one for openFile.
         */
        @Override
        public void setDeleteState(int position, boolean editMode) {

            super.setDeleteState(position, editMode);
            position += 1;  // convert 0-based position to 1-based position
            this.position = position;

            // The view tag carries the same 1-based position.
            setTag(position);

            // get item
            WorkfileAdapter adapter = getDragAdapter();
            if (adapter == null)
                return;
            // The adapter's getItem is 0-based, so one is taken back off the stored position.
            WorkFiles.WorkFile wf = adapter.getItem(position - 1);

            if (wf == null)
                return;

            // show thumbnail if available, otherwise the file extension (red text for pdf)
            ImageView imageImv = (ImageView) findViewById(R.id.item_image);

            TextView extTv = (TextView) findViewById(R.id.item_ext);
            // The type label gets the image click handler, so tapping it opens the file just as
            // tapping a thumbnail does.
            extTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onImageClick(v);
                }
            });

            // check bitmap load
            boolean bitmapLoaded = false;
            if (photoBitmaps != null) {

                try {

                    // photoBitmaps can be shorter than the item list while thumbnails load; the
                    // Throwable catch turns an out-of-range index into the label fallback.
                    Bitmap b = photoBitmaps.get(position - 1);
                    if (b != null) {
                        imageImv.setImageBitmap(b);
                        bitmapLoaded = true;
                    }
                } catch (Throwable t) {
                    bitmapLoaded = false;
                }
            }

            // With no bitmap, the label shows the file type, for example "PDF" in red or "JPG" in
            // black, and the image view is hidden.
            if (!bitmapLoaded) {
                imageImv.setVisibility(View.GONE);
                extTv.setVisibility(View.VISIBLE);

                extTv.setText(wf.getFileType());
                if (isPdf(wf))
                    extTv.setTextColor(Color.RED);
                else
                    extTv.setTextColor(Color.BLACK);

            } else {
                imageImv.setVisibility(View.VISIBLE);
                extTv.setVisibility(View.GONE);
            }

            // name container
            View nameContainer = findViewById(R.id.item_name_container);
            if (nameContainer != null) {
                nameContainer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        onNameClick(v);
                    }
                });
            }

            TextView nameTv = (TextView) findViewById(R.id.item_name);
            if (nameTv != null)
                nameTv.setText(wf.getFileName());

            TextView detailTv = (TextView) findViewById(R.id.item_detail);
            if (detailTv != null) {

                // create file and get file size
                File file = new File(photoStore.getWorkFileDirectory(), wf.getFileName());
                StringBuilder sb = new StringBuilder();

                // Detail text is the type and the formatted size of the file on disk, with the
                // word "null" when the type is empty; file.length() is 0 for a missing file.
                sb.append(LangUtils.isEmpty(wf.getFileType()) ? "null" : wf.getFileType())
                        .append(", ").append(FileUtil.formatSize(file.length()));
                detailTv.setText(sb.toString());
            }
        }

        @Override
        protected void onConfirmDeleteClick(View v) {

            super.onConfirmDeleteClick(v);
            // Passes the 1-based position, which is what deleteItem expects.
            deleteItem(position);
        }

        @Override
        protected void onImageClick(View v) {

            // The feature check runs before the base handler, so a disabled feature shows only the
            // feature dialog.
            if (!FeatureManager.getInstance().isFeatureEnabled("workfile")) {
                FeatureManager.getInstance().showFeatureDialog(getActivity(), "workfile");
                return;
            }

            super.onImageClick(v);

            // Files open only outside delete mode; position - 1 converts back to the 0-based index
            // that openFile uses on items.
            if (!deleteMode && position > 0) {

                openFile(position - 1);
            }
        }

        @Override
        protected void onNameClick(View v) {

            // The base handler runs before the feature check here, unlike onImageClick.
            super.onNameClick(v);

            if (!FeatureManager.getInstance().isFeatureEnabled("workfile")) {
                FeatureManager.getInstance().showFeatureDialog(getActivity(), "workfile");
                return;
            }

            if (!deleteMode && position > 0) {

                openFile(position - 1);
            }
        }
    }

    /**
     * Returns the WorkfileAdapter behind the list, or null before the list exists or before an
     * adapter has been set.
     */
    private WorkfileAdapter getDragAdapter() {

        if (dragSortListView == null || dragSortListView.getInputAdapter() == null)
            return null;

        return (WorkfileAdapter) dragSortListView.getInputAdapter();
    }

    /**
     * Builds the thumbnail name as the base name, "_small", the active project id, a dot and the
     * extension; for "site.png" in project 7 it gives "site_small7.png", assuming getExtension
     * returns "png" without the dot.
     */
    private String thumbnailName(String fileName) {

        if (LangUtils.isEmpty(fileName))
            return fileName;

        final String ext = FileUtil.getExtension(fileName);
        StringBuilder sb = new StringBuilder();
        sb.append(FileUtil.removeExtension(fileName)).append("_small")
                .append(TotalXML.getActiveInstance().getProjectId())
                .append(".").append(ext);
        fileName = sb.toString();
        return fileName;
    }

    /**
     * Maps a work-file name to its thumbnail path in the image cache; returns null for an empty
     * name.
     */
    private File thumbnailFile(String fileName) {

        if (LangUtils.isEmpty(fileName))
            return null;

        File thumb = new File(photoStore.getWorkFileDirectory(), thumbnailName(fileName));
        thumb = ImageTools.getCachePath(thumb);
        return thumb;
    }

    @Override
    public boolean isDataLoaded() {

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Restores the TotalXML state saved in onSaveInstanceState before the active instance is
        // read below.
        TotalXML.restoreInstanceState(savedInstanceState);

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onCreate");

        // Brings back the photo target path, so a camera result that arrives after the fragment
        // was recreated can still be added.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString(KEY_TARGET_PHOTO_FILE);
            if (!LangUtils.isEmpty(path))
                targetPhotoFile = new File(path);
        }

        photoStore = TotalXML.getActiveInstance().getWorkfile();
        items = photoStore.getWorkFiles();

        setHasOptionsMenu(true);
    }

    /**
     * Makes sure an Animation exists whenever a transition resource is given, and reports the end
     * through onAnimationFinished; with no animation it reports at once with immediate set to
     * true.
     */
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onCreateAnimation: enter=" + enter);

        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        // "Note: If you override this method and want to instantiate an Animation object, you must
        // call loadAnimation(Context, int) each time you define an animation."
        if (anim == null && nextAnim != 0)
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    WorkfileFragment.this.onAnimationFinished(enter, false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        } else {
            onAnimationFinished(enter, true);
        }

        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.workfile_menu, menu);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onCreateView");

        // Keeps the root view, because setEmptyViewVisible looks up the status and list views in
        // it later.
        rootView = inflater.inflate(R.layout.workfile_fragment_content, null);
        setupList(rootView);
        setHasOptionsMenu(true);
        return rootView;
    }


    /**
     * Binds the list to a new adapter and shows the empty-state view when the store holds no
     * files.
     */
    private void setupList(View v) {

        dragSortListView = (DragSortListView) v.findViewById(R.id.drag_sort_list);

        WorkfileAdapter adapter = new WorkfileAdapter(getActivity());
        dragSortListView.setAdapter(adapter);

        if (photoStore.getWorkFileCount() == 0)
            setEmptyViewVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the edit toggle closes the menu; the add action leaves it open while the popup is
        // shown.
        boolean closeMenu = false;

        if (item.getItemId() == R.id.action_add) {

            if (!FeatureManager.getInstance().isFeatureEnabled("workfile")) {
                FeatureManager.getInstance().showFeatureDialog(getActivity(), "workfile");
                return true;
            }

            showPopupMenu();
        } else if (item.getItemId() == R.id.action_edit) {

            if (!FeatureManager.getInstance().isFeatureEnabled("workfile")) {
                FeatureManager.getInstance().showFeatureDialog(getActivity(), "workfile");
                return true;
            }

            // Toggles between normal and edit mode; setEditMode ignores calls that would not
            // change the state.
            setEditMode(editMode ? false : true, false);
            closeMenu = true;
        }

        if (closeMenu)
            setMenuOpen(false);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the item at a 0-based index in whichever app handles its MIME type; it does nothing if
     * the fragment is detached or the file is gone.
     */
    private void openFile(final int position) {

        Context c = getActivity();
        if (c == null)
            return;

        WorkFiles.WorkFile workfile = items.get(position);
        File file = photoStore.getFile(workfile.getFileName());
        if (!file.exists())
            return;

        MimeTypeMap map = MimeTypeMap.getSingleton();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String ext = FileUtil.getExtension(file.getName());
        // MIME type comes from the file extension; for an unknown extension
        // getMimeTypeFromExtension returns null and the intent has no type.
        String type = map.getMimeTypeFromExtension(ext);
        // FileProvider turns the private file into a content URI under the package name plus
        // ".provider", and the flags let the receiving app read and write it.
        Uri uri = FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + ".provider", file);
        intent.setDataAndType(uri, type);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(c, "No handler for this type of file.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the cached thumbnail to the name derived from the renamed file, so it is not
     * regenerated; it does nothing when no thumbnail exists.
     */
    private void renameThumbnail(File original, String newName) {

        if (original == null || LangUtils.isEmpty(newName))
            return;

        File existingThumb = thumbnailFile(original.getName());
        File newThumb = thumbnailFile(newName);

        if (existingThumb != null && existingThumb.exists()) {

            existingThumb.renameTo(newThumb);
        }
    }

    /**
     * Asks for a new name for the work file at a 1-based position; positions below 1 are ignored.
     */
    private void showRenameDialog(final int position) {

        if (position < 1)
            return;

        final String defaultFileName
                = getString(R.string.workfile_photo_defaultname);

        final EditText input = new EditText(getActivity());
        input.setText(defaultFileName);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.workfile_photo_rename_title);
        builder.setView(input);
        // The whole default name is selected, so typing replaces it rather than adding to it.
        input.setSelection(0, defaultFileName.length());

        builder.setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String newName = input.getText().toString().trim();
                // A blank or whitespace-only entry renames the file to the default name instead of
                // leaving it unchanged.
                if (LangUtils.isEmpty(newName))
                    renameItem(position, defaultFileName);
                else
                    renameItem(position, newName);
                refreshList();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
        // Posting the call lets the dialog be shown before the keyboard is requested for the
        // field.
        new Handler().post(new Runnable() {

            @Override
            public void run() {

                showKeyboard(input);
            }
        });
    }

    /**
     * Renames the file on disk first and updates the store record and thumbnail only if that
     * rename succeeds, so a failed rename leaves all three unchanged.
     */
    private void renameItem(int position, String newName) {

        if (position < 1 || LangUtils.isEmpty(newName))
            return;

        WorkFiles.WorkFile workfile = photoStore.getWorkFile(position);
        if (workfile == null)
            return;

        File file = photoStore.getFile(workfile.getFileName());
        String ext = FileUtil.getExtension(file.getAbsolutePath());
        // The name is sanitized and the original extension kept; for example, input "Roof" on a
        // file ending in jpg targets "Roof.jpg".
        newName = TotalXML.sanitizeFileName(newName);
        File newFile = photoStore.getFile(newName + "." + ext);
        // A name that is already taken is replaced by the next free variant from
        // nextAvailableFile, so no existing file is overwritten.
        if (newFile.exists())
            newFile = FileUtil.nextAvailableFile(newFile);

        if (file.renameTo(newFile)) {
            workfile.setFileName(newFile.getName());
            photoStore.updateWorkFile(workfile);
            renameThumbnail(file, newFile.getName());
        }
    }

    /*
     * Sets the action bar title.
     */
    private void setActionBarTitle(String titleText) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return;

        // Turns off any custom action-bar view so the plain title is visible.
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(titleText);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onSaveInstanceState");

        if (targetPhotoFile != null)
            outState.putString(KEY_TARGET_PHOTO_FILE, targetPhotoFile.getAbsolutePath());

        TotalXML.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Cancelled or failed activities are ignored, so a created targetPhotoFile is not added to
        // the store.
        if (resultCode != Activity.RESULT_OK)
            return;

        handleActivityResult(data, requestCode);
    }

    /**
     * Adds the returned photo or file to the store and returns the index that addNewWorkFile gave
     * it, which the code treats as 1-based, or -1 when nothing was added.
     */
    private int handleActivityResult(Intent data, int requestCode) {

        int i = -1;

        // The camera writes to the file passed in its intent and may return no Intent, so only the
        // other two requests need a data URI.
        if (requestCode != REQUEST_CODE_TAKE_PHOTO) {
            if (data == null || data.getData() == null)
                return i;
        }

        switch (requestCode) {

            case REQUEST_CODE_PICK_PHOTO:

                // copy the selected photo into the target file
                String realPath = FileUtil.getRealPathFromUri(getActivity(), data.getData());
                // The picked image is resolved to a file path and copied into the store under the
                // target name that pickPhoto created.
                File photoFile = new File(realPath);

                if (targetPhotoFile != null) {

                    boolean success = photoStore.copyWorkFile(photoFile, targetPhotoFile.getName());
                    if (success) {

                        i = photoStore.addNewWorkFile(null, targetPhotoFile.getName());

                        if (i > -1) {
                            showRenameDialog(i);
                        }
                    }
                }
                break;

            case REQUEST_CODE_TAKE_PHOTO:
                if (targetPhotoFile != null) {

                    i = photoStore.addNewWorkFile(null, targetPhotoFile.getName());

                    if (i > -1) {
                        showRenameDialog(i);
                    }
                }
                break;

            case REQUEST_CODE_PICK_FILE:
                // A random UUID prefix marks the temp copy; replacing it afterwards restores the
                // file's own name for the target.
                String prefix = "_ " + UUID.randomUUID().toString();
                File tempFile = TempFiles.createTempFileFromUri(getActivity(), data.getData(), prefix);
                File targetFile = new File(photoStore.getWorkFileDirectory(),
                        tempFile.getName().replace(prefix, ""));
                // A name clash with an existing work file is resolved by nextAvailableFile before
                // copying.
                if (targetFile.exists())
                    targetFile = FileUtil.nextAvailableFile(targetFile);
                boolean success = photoStore.copyWorkFile(tempFile, targetFile.getName());

                if (success)
                    i = photoStore.addNewWorkFile(null, targetFile.getName());

                // The temp copy is deleted whether or not the copy into the store succeeded.
                if (tempFile.exists())
                    tempFile.delete();
                break;
        }

        // After an add, the list and menu refresh first, so items contains the new file before
        // items.get(i - 1) reads it.
        if (i > 0) {

            setEmptyViewVisible(false);

            invalidateOptions();
            refreshList();
            // If thumbnails are already loaded, only the new one is decoded and appended;
            // otherwise all of them are loaded.
            if (photoBitmaps != null) {

                new AddPhotoTask().execute(items.get(i - 1));
            } else {

                loadAllPhotos();
            }
        }

        return i;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onPrepareOptionsMenu");

        // The edit icon shows the current mode, and the action is hidden while the store is empty.
        MenuItem item = menu.findItem(R.id.action_edit);
        if (item != null) {
            item.setIcon(editMode ? R.drawable.ic_actionbar_done : R.drawable.ic_toolbar_edit);
            item.setVisible(photoStore.getWorkFileCount() > 0);
        }
    }

    @Override
    public void onPause() {

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onPause");

        setMenuEnabled(true);
        super.onPause();
    }

    /**
     * Each resume refreshes the list from the store, sets the empty view, and reloads all
     * thumbnails when there are items, so files changed elsewhere are shown.
     */
    @Override
    public void onResume() {

        // make sure the action bar is showing
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!actionBar.isShowing())
                actionBar.show();
        }

        setActionBarTitle(getString(R.string.fileeditor_menu_tab_workfile));

        refreshList();

        // check if the list is empty, display status view if so
        setEmptyViewVisible(photoStore.getWorkFileCount() == 0 ? true : false);

        if (!(items == null || items.isEmpty()))
            loadAllPhotos();

        invalidateOptions();
        super.onResume();
    }

    @Override
    public void onStart() {

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onStart");

        super.onStart();
    }

    @Override
    public void onStop() {

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onStop");

        super.onStop();
    }

    private void refreshList() {

        if (getDragAdapter() != null)
            getDragAdapter().notifyDataSetChanged();
    }

    /**
     * Shows either the empty-state text or the list, never both; rootView has to be set by
     * onCreateView first.
     */
    private void setEmptyViewVisible(boolean visible) {

        View statusView = rootView.findViewById(R.id.noworkfiles_textview);
        if (statusView != null)
            statusView.setVisibility(visible ? View.VISIBLE : View.GONE);

        View listView = rootView.findViewById(R.id.drag_sort_list);
        if (listView != null)
            listView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }


    /**
     * Switching modes redraws every row so setDeleteState gets the new flag; leaving edit mode
     * also clears the adapter's selection.
     */
    private void setEditMode(boolean editMode, boolean forActionMode) {

        if (this.editMode == editMode)
            return;
        this.editMode = editMode;

        if (!this.editMode) {

            if (getDragAdapter() != null)
                getDragAdapter().setSelectedPosition(-1);
        }

        invalidateOptions();

        ((WorkfileAdapter) dragSortListView.getInputAdapter()).notifyDataSetChanged();
    }


    private void takePhoto() {

        // Needs an Activity context because the permission helper takes one.
        if (!(getContext() instanceof Activity))
            return;

        // If the camera permission is missing the helper may request it, and this call returns
        // without starting the camera.
        if (!UIUtils.checkOrRequestPermission(
                Manifest.permission.CAMERA, (Activity) getContext(), true)) {

            return;
        }

        // Creates the file the camera writes into; it is kept in targetPhotoFile and saved across
        // recreation until the result arrives.
        targetPhotoFile = ImageTools.createImageFile(photoStore);

        Intent takeIntent = ImageTools.createCameraIntent(getActivity(), targetPhotoFile);
        if (DeviceUtils.canHandleIntent(getActivity(), takeIntent)) {

            Analytics.logEvent("photos_take_photo", null);
            startActivityForResult(takeIntent, REQUEST_CODE_TAKE_PHOTO);
        } else {
            UIUtils.showNoAppDialog(getActivity());
        }
    }

    /**
     * Shows a dropdown with take-photo, pick-photo and pick-file entries at the top right, just
     * below the status and action bars.
     */
    private void showPopupMenu() {

        final Activity activity = getActivity();
        if (activity == null)
            return;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;

        View popupMenuLayout = inflater.inflate(R.layout.dropdown_menu_simple, null);

        // content
        ListView listView = (ListView) popupMenuLayout.findViewById(R.id.list);

        final String[] menuItems = {
                getString(R.string.ab_workfile_takephoto),
                getString(R.string.ab_workfile_pickphoto),
                getString(R.string.ab_workfile_pickfile),

        };

        ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(
                activity,
                R.layout.dropdown_menu_listitem_simple, R.id.text, menuItems);
        listView.setAdapter(menuAdapter);

        // handle clicks on menu
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                String item = menuItems[position];
                // The tapped entry is matched by its label text, not by its position, to pick the
                // action.
                if (LangUtils.stringsEqualIgnoreCase(getString(R.string.ab_workfile_takephoto), item)) {
                    takePhoto();
                } else if (LangUtils.stringsEqualIgnoreCase(getString(R.string.ab_workfile_pickphoto), item)) {

                    pickPhoto();
                } else if (LangUtils.stringsEqualIgnoreCase(getString(R.string.ab_workfile_pickfile), item)) {
                    pickFile();
                }
                if (popupWindow != null)
                    popupWindow.dismiss();
            }
        });

        popupWindow = new PopupWindow(activity);
        popupWindow.setContentView(popupMenuLayout);
        // The popup is half as wide as the window's decor view.
        int width = activity.getWindow().getDecorView().getWidth() / 2;
        popupWindow.setWidth(width);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setClippingEnabled(true);
        // A non-focusable, outside-touchable popup is dismissed by an outside tap and keeps the
        // soft keyboard hidden.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_bg));

        // show our menu @ top right
        int x = 0, y = 0;
        int statusBarHeight = UIUtils.getStatusBarHeight(activity);
        int actionBarHeight = UIUtils.getActionBarHeight(activity);
        // The vertical offset is the status bar height plus the action bar height, for example 24
        // + 56 = 80 pixels, which puts the menu just under the toolbar.
        y = statusBarHeight + actionBarHeight;
        popupWindow.showAtLocation(popupMenuLayout, Gravity.TOP | Gravity.RIGHT, x, y);
    }

    @Override
    protected void stopLoading() {

        // Clearing the title is what this screen does when loading stops.
        setActionBarTitle(null);
    }

    @Override
    public String getScreenName() {

        return getString(R.string.fileeditor_menu_tab_workfile);
    }

    @Override
    public String getScreenTitle() {

        return getString(R.string.fileeditor_menu_tab_workfile);
    }
}
