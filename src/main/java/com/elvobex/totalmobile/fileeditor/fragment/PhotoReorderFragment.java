/*
 * Lists the active document's photos for one form type, either comparable-like forms or subject
 * interior, in a drag-sort list. Each drop moves the comp or interior photo in the model at once.
 * The caller sets the form type and optional listener before the view is built. setupViews, run
 * from onCreateView or onCreateDialog depending on the screen mode chosen in onAttach, creates any
 * missing comp photo forms, loads the photos and installs the adapter. Thumbnails of locked photos
 * load on ThumbnailLoader threads. thumbnailCache and loadingThreads are shared with the UI thread
 * under the fragment's monitor. onPause flushes the model, and onDestroy reports whether the order
 * changed and recycles cached bitmaps.
 */
package com.elvobex.totalmobile.fileeditor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Comps.CompFormType;
import com.elvobex.model.BasePhotoItem;
import com.elvobex.model.FormModel;
import com.elvobex.model.PhotoFormDefinitions;
import com.elvobex.model.PhotoFormDefinitions.FormDef;
import com.elvobex.model.PhotoFormDefinitions.FormDef.FormType;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.ImageTools;
import com.elvobex.util.LangUtils;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class PhotoReorderFragment extends DialogFragment implements DragSortListView.DropListener {

    private static final TaggedLogger LOG = TaggedLogger.forTag("PhotoReorderFragment");

    /**
     * Called from onDestroy with whether any drop changed the model.
     */
    public interface ReorderListener {
        public void onReorderFinished(boolean orderChanged);
    }

    private class PhotoAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<BasePhotoItem> photos;

        /**
         * Resets the cache and adds one null slot per photo, so a row position indexes
         * thumbnailCache directly. For example, 4 photos give 4 empty slots. Resetting also
         * unregisters every loader.
         */
        public PhotoAdapter(Context context, List<BasePhotoItem> photoList) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.photos = photoList;

            clearThumbnailCache();
            for(int i = 0; i < this.photos.size(); i ++) {
                thumbnailCache.add(null);
            }
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows are built from the photos list by position, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Ids follow positions, not photos. For example, row 0 has id 1.
            return ((long)i)+1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View v = convertView;

            if (v == null) {
                v = inflater.inflate(R.layout.photo_reorderlistitem, null);
            }

            // Entries may be null for comparables; the title and image branches below handle that.
            BasePhotoItem photo = photos.get(position);
            TextView text = (TextView)v.findViewById(R.id.interior_photo_name);
            text.setText(getPhotoTitle(photo, position));

            ImageView imageView = (ImageView) v.findViewById(R.id.interior_photo_image);

            // Only locked photos get a loaded thumbnail; others show the default photo drawable.
            if(photo != null && photo.isLocked()) {
                Bitmap bitmap = null;

                // The check and the registration happen under one lock, so repeated getView calls
                // for a row that is still loading start a single thread.
                synchronized (PhotoReorderFragment.this) {
                    bitmap = thumbnailCache.get(position);

                    if (bitmap == null) {
                        if (loadingThreads.get(position) == null) {
                            ThumbnailLoader loader = new ThumbnailLoader(position, photo);

                            loadingThreads.put(position, loader);

                            loader.start();
                        }
                    }
                }

                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            } else {
                imageView.setImageDrawable(TOTALMobilePreferences.getPreferences().getPhotoDrawable(inflater.getContext()));
            }

            return v;
        }
    }

    protected String getPhotoTitle(BasePhotoItem photo, int position) {
        String title = null;

        // Comparables use the comp grid address for the comp number in the label, which must parse
        // as an integer. For example, label "3" with no address gives "Comparable 3". A null photo
        // uses the zero-based position instead. Form types matching neither branch get a null
        // title.
        if(formType == FormDef.FormType.Comparables) {
            if (photo == null) {
                title = "Comparable " + position;
            } else {
                String compGridAddress = com.elvobex.model.TotalXML.getActiveInstance().getComps(CompFormType.fromPhotoFormType(formType)).getCompFieldValue(Integer.parseInt(photo.getLabel()), "AD_ADDR1");

                if (LangUtils.isEmpty(compGridAddress)) {
                    compGridAddress = "Comparable " + photo.getLabel();
                }
                title = compGridAddress;
            }
        }
        else if(formType == FormDef.FormType.SubjectInterior) {
            if(photo != null && photo.isLocked()) {

                if(!LangUtils.isEmpty(photo.getValue())) {
                    title = photo.getValue();
                } else {
                    // A locked interior photo with no value gets "Room Photo" when it has a label
                    // and "Interior Photo" when it does not.
                    title = ((!LangUtils.isEmpty(photo.getLabel()))?"Room":"Interior") + " Photo";
                }
            } else {
                title = "Blank Interior Photo";
            }
        }

        return title;
    }

    private class ThumbnailLoader extends Thread {
        private int position;
        private BasePhotoItem photo;
        private int imageSize;

        // Created in getView, so the fragment is attached here and the size is read on the UI
        // thread. run() may find the fragment detached.
        public ThumbnailLoader(int position, BasePhotoItem formItem2) {
            this.position = position;
            this.photo = formItem2;
            // Read in the constructor while the fragment is still attached; the dimension in
            // pixels is truncated to an int.
            this.imageSize = (int) getResources().getDimension(R.dimen.davinci_listitem_height);
        }

        @Override
        public void run() {

            // Captured once before the sleep; it is null if the fragment was already detached.
            Activity activity = getActivity();

            // Basically just stagger the start if the threads, otherwise if we just use straight
            // zero as the start, a bunch of threads will start all at once, and hit the
            // processor pretty hard. This argueably delays image loading a bit, but the results
            // are less jerky.
            try { Thread.sleep((this.position * 10) + 50); } catch(Throwable e) {}

            // After the stagger, for example 50 ms for row 0 and 150 ms for row 10, the photo file
            // is decoded scaled to imageSize.
            Bitmap bitmap = null;
            if(photo != null)
                bitmap = ImageTools.decodeScaledBitmap(photo.getFile(), true, imageSize, 0, Bitmap.Config.ARGB_8888);

            // If decoding gives nothing, the default drawable's bitmap is used. Without an
            // activity the slot stays null, so a later getView starts another loader.
            if(bitmap == null && activity != null) {
                BitmapDrawable defaultDrawable = (BitmapDrawable) TOTALMobilePreferences.getPreferences().getPhotoDrawable(activity);
                bitmap = defaultDrawable.getBitmap();
            }

            synchronized (PhotoReorderFragment.this) {
                // A loader that is no longer registered for its position writes nothing.
                if (loadingThreads.get(this.position) != this) {
                    return;
                }
                thumbnailCache.set(this.position, bitmap);
            }

            // Only the UI thread touches the list view, so the refresh is posted there.
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    refreshItem(position);
                }
            };

            // No refresh happens when the fragment was detached before the loader ran.
            if(activity != null) {
                activity.runOnUiThread(action);
            }
        }
    }

    /**
     * Must be set through setFormType before views are built. A type matching no branch gives an
     * empty list and the layout's own title.
     */
    private PhotoFormDefinitions.FormDef.FormType formType;
    private ReorderListener reorderListener;

    private boolean isDialogMode = false;

    /**
     * One entry per adapter row, indexed by position, and reordered in step with drops.
     */
    private List<Bitmap> thumbnailCache = new ArrayList<Bitmap>();
    /**
     * Loaders keyed by row. A missing or null entry means none is running, so getView may start
     * one.
     */
    private SparseArray<ThumbnailLoader> loadingThreads = new SparseArray<ThumbnailLoader>();

    /**
     * Set by drops that moved a comparable-like or interior photo, and reported to the listener in
     * onDestroy.
     */
    private boolean orderChanged = false;

    private View rootView;

    /**
     * For each comp number from 1 to the comp count with no photo form, adds an interior form. The
     * form's codes are taken from the preference defaults for Comparables, Rentals or Listings.
     */
    private void createMissingPhotoDefs() {

        // Create any missing that are required.
        if(FormType.isComparableLike(formType)) {

            int compCount = com.elvobex.model.TotalXML.getActiveInstance().getComps(CompFormType.fromPhotoFormType(formType)).countCompNodes();
            for (int i = 1; i <= compCount; i++) {

                if (com.elvobex.model.TotalXML.getActiveInstance().getForms().findFormForPosition(i, formType) == null) {

                    String defaults[] = null;
                    // Use the defaults for this form type.
                    if (formType == FormType.Comparables) {
                        defaults = TOTALMobilePreferences.getPreferences().getCompForm();
                    } else if (formType == FormType.Rentals) {
                        defaults = TOTALMobilePreferences.getPreferences().getRentalForm();
                    } else if (formType == FormType.Listings) {
                        defaults = TOTALMobilePreferences.getPreferences().getListingForm();
                    }

                    FormDef def = com.elvobex.model.TotalXML.getActiveInstance().getForms().getPhotoFormDefinitions().findFormByCodes(defaults[0], defaults[1]);

                    com.elvobex.model.TotalXML.getActiveInstance().getForms().addInteriorForm(def, i);

                }
            }
        }
    }

    /**
     * Loaders are unregistered first, so threads still running fail their registration check and
     * write nothing into the emptied list. Only mutable bitmaps are recycled; immutable ones are
     * left alone.
     */
    private synchronized void clearThumbnailCache() {

        loadingThreads.clear();

        if(thumbnailCache.size() > 0) {

            if (LOG.isLoggable(Log.DEBUG)) {
                LOG.debug("clearThumnailCache");
            }

            for(Bitmap bitmap: thumbnailCache) {
                if(bitmap != null && bitmap.isMutable())
                    bitmap.recycle();
            }
            thumbnailCache.clear();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // check if we're running on a phone, in which case we
        // want to use dialog mode.
        isDialogMode = !DeviceUtils.isNormalScreen(activity);

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if(!isDialogMode) {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        if(LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onResume");
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        if(LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onStop");
        }

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        if(isDialogMode) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(R.layout.photos_reorder_layout, null);

        setupViews(rootView);

        return rootView;
    }

    /**
     * Must be called before the view is created, since setupViews reads the type for the title and
     * the list.
     */
    public void setFormType(FormDef.FormType formType) {
        this.formType = formType;
    }

    public void setReorderListener(ReorderListener reorderListener) {
        this.reorderListener = reorderListener;
    }

    private void setupViews(View view) {

        // Only these two types set a title; others keep the layout's text.
        if(this.formType == FormDef.FormType.Comparables) {

            setHeaderTitle("Reorder Comparables");
        } else if(this.formType == FormDef.FormType.SubjectInterior) {

            setHeaderTitle("Reorder Interior Photos");
        }

        // Both controls only close the fragment, because each drop is already applied to the
        // model.
        View headerView = view.findViewById(R.id.photosReorderHeader);
        if(headerView != null) {
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        View headerButton = view.findViewById(R.id.toolbar_done);
        if (headerButton != null) {
            headerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        photoList = (DragSortListView)view.findViewById(R.id.photos_list);
        photoList.setDropListener(this);

        reloadList();
    }

    private DragSortListView photoList;

    /**
     * Runs on the UI thread after a loader stores its bitmap. Clearing the entry lets getView
     * start a new loader if the slot is emptied again.
     */
    synchronized private void refreshItem(int position) {
        ((BaseAdapter)photoList.getInputAdapter()).notifyDataSetChanged();
        loadingThreads.put(position, null);
    }

    private void reloadList() {

        // Missing comp photo forms are created before loadPhotos reads them.
        createMissingPhotoDefs();

        Activity activity = getActivity();

        // Without an activity no adapter is installed and the list stays empty.
        if(activity != null) {
            PhotoAdapter adapter = new PhotoAdapter(activity, this.loadPhotos());

            photoList.setAdapter(adapter);
        }
    }

    public void setHeaderTitle(CharSequence titleText) {
        // Reads rootView, which both callers assign before setupViews calls this.
        TextView headerText = (TextView)rootView.findViewById(R.id.photosReorderHeaderTitle);
        if(headerText != null) {
            headerText.setText(titleText);
        }
    }

    private void  sizeDialog(Dialog dialog) {
        if(dialog == null || getActivity() == null || isDetached()) {
            return;
        }

        if(!isDialogMode)
            return;

        // Landscape gives 60% by 90% and portrait 80% by 60%. For example, a 1920x1080 landscape
        // display gives a 1152x972 window.
        int orientation = getResources().getConfiguration().orientation;

        if(isDialogMode) {

            float percentW = 0.6f;
            float percentH = 0.9f;

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                percentW = 0.8f;
                percentH = 0.6f;
            }

            DisplayMetrics displaymetrics = getActivity().getResources().getDisplayMetrics();
            int screenWidth = displaymetrics.widthPixels;
            int screenHeight = displaymetrics.heightPixels;

            int x = (int) (screenWidth * percentW);
            int y = (int) (screenHeight * percentH);

            dialog.getWindow().setLayout(x, y);
        }
    }

    @Override
    public void drop(int from, int to) {
        FragmentActivity context = getActivity();

        // The "comp.order" feature gates all reordering, interior photos included. When it is off,
        // the feature dialog is shown and nothing moves.
        if(!FeatureManager.getInstance().isFeatureEnabled("comp.order")) {

            if(context != null) {
                FeatureManager.getInstance().showFeatureDialog(context, "comp.order");
            }
            return;
        }

        if(FormType.isComparableLike(formType)) {
            // List positions are zero-based but the model's numbers start at 1. For example,
            // dragging row 0 to row 2 calls moveComp(1, 3).
            com.elvobex.model.TotalXML.getActiveInstance().getComps(CompFormType.fromPhotoFormType(formType)).moveComp(from + 1, to + 1);
            this.orderChanged = true;
        } else if(formType == FormType.SubjectInterior) {
            com.elvobex.model.TotalXML.getActiveInstance().getForms().moveInteriorPhoto(from + 1, to + 1);
            this.orderChanged = true;
        }

        synchronized (this) {
            // Applies the same move to the thumbnails as to the rows. For example, [A,B,C] with
            // from 0 and to 2 becomes [B,C,A].
            Bitmap bitmap = thumbnailCache.remove(from);
            thumbnailCache.add(to, bitmap);
            // Running loaders hold their old positions, so their results are dropped and getView
            // starts new ones for any empty slots.
            loadingThreads.clear();
        }

        ((BaseAdapter)photoList.getInputAdapter()).notifyDataSetChanged();
    }

    protected List<BasePhotoItem> loadPhotos() {

        List<BasePhotoItem> photos = new ArrayList<BasePhotoItem>();

        // One entry per comp number from 1 to the comp count; getPhoto's result is added as is,
        // null included.
        if(FormType.isComparableLike(formType)) {
            int compCount = com.elvobex.model.TotalXML.getActiveInstance().getComps(CompFormType.fromPhotoFormType(formType)).countCompNodes();
            for(int i = 1; i <= compCount; i ++) {
                photos.add(com.elvobex.model.TotalXML.getActiveInstance().getForms().getPhoto(i, formType));
            }
        } else if(formType == FormDef.FormType.SubjectInterior) {
            // Interior photos are the items of every interior form, flattened in form order.
            for (FormModel model : com.elvobex.model.TotalXML.getActiveInstance().getForms().getFormsOfType(formType)) {
                photos.addAll(model.getItems());
            }
        }

        return photos;
    }

    @Override
    public void onDestroy() {
        if(LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onDestroy");
        }

        // Called after the model has already been flushed by onPause, so the listener sees the
        // stored order.
        if(reorderListener != null) {
            reorderListener.onReorderFinished(orderChanged);
        }

        // Bitmaps are released when the fragment goes away, and any loaders still running are
        // unregistered.
        clearThumbnailCache();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        sizeDialog(getDialog());

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        if(LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onPause");
        }

        // Flushed on every pause, so drops made so far are written even if the fragment never
        // returns.
        com.elvobex.model.TotalXML.getActiveInstance().flush();

        super.onPause();
    }

    @Override
    public void onResume() {
        if(LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onResume");
        }

        sizeDialog(getDialog());

        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fragment mode uses the default dialog, whose content comes from onCreateView.
        if (!isDialogMode) {
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both modes use the same layout; only the container differs.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.photos_reorder_layout, null);

        setupViews(rootView);

        builder.setView(rootView);

        // Create the AlertDialog object and return it
        AlertDialog alertDialog = builder.create();

        // Neither back nor an outside touch closes the dialog. Only the header and done controls
        // dismiss it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }
}
