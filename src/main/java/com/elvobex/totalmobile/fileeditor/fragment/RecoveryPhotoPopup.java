/*
 * Shows a popup grid of recovery photo thumbnails, and reports the tapped photo to a listener
 * before closing. The constructor inflates the layout, lists the files from
 * RecoveryFiles.listRecoveryFiles("PHO") sorted oldest first, and attaches an adapter that stores
 * them in the shared files array. showAt must run before cells are drawn, because it computes the
 * column count and cellSize that the adapter uses for its image views and thumbnails.
 * onConfigChanged re-shows the popup at the anchor remembered by the last showAt.
 */
package com.elvobex.totalmobile.fileeditor.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.R;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.ImageTools;
import com.elvobex.util.RecoveryFiles;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class RecoveryPhotoPopup extends PopupWindow {
    @SuppressWarnings("unused")
    private final static TaggedLogger log = TaggedLogger.forTag("RecoveryPhotoGrid");

    static public interface OnPhotoSelectedListener {
        void onPhotoSelected(File f);
    }

    private Context context;

    private int cellSize;

    private int columnCount;

    private OnPhotoSelectedListener listener;

    private View rootView;

    private View anchorView;

    private GridView gridView;

    /**
     * Written by the adapter's constructor and read by both the adapter and the click handler, so
     * a grid position indexes straight into it.
     */
    private File[] files;

    /**
     * getItem and getItemId carry no data; the photo for a cell is always looked up by position in
     * files.
     */
    private class PhotoGridAdapter extends BaseAdapter {
        private Context context;

        public PhotoGridAdapter(Context context, File[] files) {
            this.context = context;
            RecoveryPhotoPopup.this.files = files;
        }

        /**
         * The grid asks for one cell per listed photo.
         */
        public int getCount() {
            return files.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            int imageSize;
            RecoveryPhotoPopup.this.context.getResources().getDisplayMetrics();
            // Only new views get layout params, sized from cellSize at creation. A recycled view
            // keeps its earlier size even if showAt has since changed cellSize.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new ImageView(context);
                imageSize = cellSize;
                imageView.setLayoutParams(new GridView.LayoutParams(imageSize, imageSize));
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
            }

            // The thumbnail is requested at cell size. When none is available the drawable is
            // cleared, so a recycled cell does not keep showing the previous photo.
            File bf = ImageTools.getGridImage(files[position], cellSize);
            if (bf != null)
                imageView.setImageDrawable(Drawable.createFromPath(bf.getAbsolutePath()));
            else imageView.setImageDrawable(null);
            return imageView;
        }
    }

    private void setupView(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.recovery_grid, null);
        gridView = rootView.findViewById(R.id.recoveryphotogrid);
        File[] photos = RecoveryFiles.listRecoveryFiles("PHO");
        // Ascending by lastModified puts the oldest photo in the first cell. Equal times return 0
        // and keep their listed order, because the sort is stable.
        Arrays.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.lastModified() > o2.lastModified())
                    return 1;
                else if (o1.lastModified() < o2.lastModified())
                    return -1;
                return 0;
            }
        });
        gridView.setAdapter(new PhotoGridAdapter(context, photos));
        // The listener gets the File at the tapped position, and the popup closes whether or not a
        // listener is set.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onPhotoSelected(files[position]);
                }
                RecoveryPhotoPopup.this.dismiss();
            }
        });
        View titleSection = rootView.findViewById(R.id.title);
        titleSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecoveryPhotoPopup.this.dismiss();
            }
        });
        // Focusable and outside-touchable with a background drawable means a tap outside the popup
        // closes it, and the back key reaches it.
        setTouchable(true);
        setClippingEnabled(true);
        setFocusable(true);
        setOutsideTouchable(true);
        // The soft keyboard is kept hidden while the grid is up, since there is nothing to type
        // into.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Drawable d = context.getResources().getDrawable(R.drawable.popup_title_bg);
        setBackgroundDrawable(d);
        setContentView(rootView);
    }

    /**
     * Before the adapter has stored the array this reports 0 instead of failing.
     */
    public int getFileCount() {
        if (files == null)
            return 0;
        else return files.length;
    }

    public RecoveryPhotoPopup(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setupView(inflater);
    }

    /**
     * Dismissing and re-showing recomputes the grid for the new orientation; anchorView must
     * already be set by an earlier showAt.
     */
    public void onConfigChanged(Configuration newConfig) {
        dismiss();
        showAt(anchorView);
    }


    public void setListener(OnPhotoSelectedListener listener) {
        this.listener = listener;
    }

    public void showAt(View anchor) {
        anchorView = anchor;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // On a normal portrait screen the popup fills the display. With scaledDensity 2.0 and
            // a width of 1080 px, the margin is 2.0*5*6 = 60 px and each cell is (1080-60)/3 = 340
            // px.
            if (DeviceUtils.isNormalScreen(context)) {
                columnCount = 3;
                // calculate cell cellSize
                int marginWidth = (int) (displayMetrics.scaledDensity * 5.0F * (columnCount * 2));
                cellSize = (displayMetrics.widthPixels - marginWidth) / columnCount;
                // dialog width
                setWidth(displayMetrics.widthPixels);
                setHeight(displayMetrics.heightPixels);
            } else {
                columnCount = 3;
                // calculate cell size
                int imageGridMargin = (int) (displayMetrics.scaledDensity * 5.0F * (columnCount * 2));

                // On larger portrait screens the grid takes 1/1.6 of the width, and the margins
                // are added outside it. For a width of 1600 px at density 2.0, gridWidth is 1000,
                // cellSize is 333, the popup width is 1000+60 = 1060, and the height is 4 rows,
                // 1332 px.
                int gridWidth = (int) (displayMetrics.widthPixels / 1.6);
                cellSize = gridWidth / columnCount;

                int imageGridWidth = gridWidth + imageGridMargin;

                setWidth(imageGridWidth);
                int height = cellSize * 4;
                setHeight(height);
            }
        } else {
            columnCount = 4;
            // calculate cell cellSize
            int imageGridMargin = (int) (displayMetrics.scaledDensity * 5.0F * (columnCount * 2));

            // Landscape uses 4 columns over 1/1.4 of the width and a height of 3 rows. For 2560 px
            // at density 2.0, gridWidth is 1828, cellSize is 457, the width is 1828+80 = 1908 and
            // the height is 1371.
            int gridWidth = (int) (displayMetrics.widthPixels / 1.4);
            cellSize = gridWidth / columnCount;
            int imageGridWidth = gridWidth + imageGridMargin;

            setWidth(imageGridWidth);
            int height = cellSize * 3;
            setHeight(height);
        }
        // The column settings are applied before the popup is shown, so the first layout pass
        // already uses the new cellSize.
        gridView.setNumColumns(columnCount);
        gridView.setColumnWidth(cellSize);
        this.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
