/*
 * Shows a popup grid of recent sketch thumbnails for one report, newest first, and turns a tap
 * into the matching sketch XML file. The constructor lists the report's recovery files and hands
 * them to the adapter, which stores them in the shared sketches field that show, getView and the
 * click handler all read. show picks the column count and popup size from orientation and screen
 * class and writes columnWidth, which getView uses for cell size and thumbnail size, so cells are
 * only laid out correctly after show has run. A tap notifies the listener registered with
 * setOnSketchSelectedListener, then dismisses.
 */
package com.elvobex.totalmobile.fileeditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.FilePaths;
import com.elvobex.util.ImageTools;
import com.elvobex.util.PathType;
import com.elvobex.util.RecoveryFiles;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class RecentSketchPopup extends PopupWindow {

    static {
        TaggedLogger.forTag("RecoveryPhotoGrid");
    }

    private Context	context;
    private View contentView;
    private String reportId;
    private GridView gridView;

    /**
     * Both are written only by show; columnWidth is also the square cell size and the thumbnail
     * size requested in getView.
     */
    private int columns;
    private int columnWidth;

    private List<File> sketches;

    /**
     * Optional: with no listener a tap only dismisses the popup.
     */
    private OnSketchSelectedListener listener;
    public interface OnSketchSelectedListener {
        public void onSketchSelected(File sketchFile);
    }

    public RecentSketchPopup(Context httpContext, String reportId) {
        super(httpContext);

        this.context = httpContext;
        this.reportId = reportId;

        LayoutInflater inflater = (LayoutInflater) httpContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initViews(inflater);
    }

    // === Initialization ===

    private void initViews(LayoutInflater inflater) {
        contentView = inflater.inflate(R.layout.recovery_grid, null);
        gridView = (GridView) contentView.findViewById(R.id.recoveryphotogrid);

        List<File> recoveryFiles = new ArrayList<>();
        Collections.addAll(recoveryFiles, RecoveryFiles.listRecoveryFilesFiltered("SKI", reportId));
        // The iterator's remove lets entries be dropped during the loop; a name survives only if
        // the whole name matches .*sketch1.png, where the dot before png matches any character.
        for (Iterator<File> it = recoveryFiles.iterator(); it.hasNext();) {
            File f = it.next();
            if (!f.getName().matches(".*sketch1.png")) {
                it.remove();
            }
        }
        sortFiles(recoveryFiles);

        // The adapter constructor also stores the list in the sketches field, which show and the
        // click handler read. show must not run before initViews.
        gridView.setAdapter(new SketchGridAdapter(context, recoveryFiles));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The position indexes sketches directly, since getItem returns null; parts 2
                    // and 3 of the thumbnail's recovery name are replaced with SKE and sketch.xml,
                    // and the other parts are kept, to name a file in the recovery directory.
                    String[] parts = RecoveryFiles.splitRecoveryName(sketches.get(position));
                    parts[2] = "SKE";
                    parts[3] = "sketch.xml";

                    String s = RecoveryFiles.buildRecoveryFileNameFromParts(parts);
                    File sketchFile = new File(FilePaths.getDirectory(PathType.RecoveryDirectory), s);

                    listener.onSketchSelected(sketchFile);
                }
                dismiss();
            }
        });

        // The title view doubles as the close control: it is relabelled, and tapping it dismisses.
        View okButton = contentView.findViewById(R.id.title);
        ((TextView) okButton).setText("Recent Sketches");

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The popup takes touches but not key focus, and touches outside it are delivered to it.
        setTouchable(true);
        setClippingEnabled(true);
        setFocusable(false);
        setOutsideTouchable(true);

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_title_bg));
        setContentView(contentView);
    }

    // === Interface ===

    public void setOnSketchSelectedListener(OnSketchSelectedListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        //
        //  Check for recent sketches and if there aren't any then just
        //  notify the user and get out of here...
        //
        if (sketches == null || sketches.size() == 0) {
            // No sketches available
            new AlertDialog.Builder(anchor.getContext()).setTitle(R.string.recovery_no_sketches_title).setMessage(
                    String.format(anchor.getResources().getString(R.string.recovery_no_sketches_message),
                            TOTALMobilePreferences.getPreferences().getRecoveryTimeout())).setNeutralButton(R.string.standard_ok, null).create()
                    .show();
            // Returning here leaves the popup unshown and columns and columnWidth unset.
            return;
        }
        //
        //  Getting here means we have a list of recent sketches and we need to
        //  create the view...
        //
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Configuration c = context.getResources().getConfiguration();
        if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (DeviceUtils.isNormalScreen(context)) {
                // Normal-size portrait screens get one column that fills the screen; for example,
                // widthPixels 1080 and scaledDensity 3 give 1080 − 3·5·2 = 1050 for the column,
                // and the popup takes the full screen width and height.
                columns = 1;
                // Subtract the cell margins (two per column) from the screen width
                int width = dm.widthPixels - (int) (dm.scaledDensity * 5 * (2 * columns));
                columnWidth = width / columns;
                setWidth(dm.widthPixels);
                setHeight(dm.heightPixels);

            } else {
                // Other portrait screens get two columns across two thirds of the width; for
                // example, widthPixels 1200 and scaledDensity 2 give width 800, columnWidth 400,
                // popup width 800 + 40 = 840 and height 3·400 = 1200.
                columns = 2;
                int width = (int) (dm.widthPixels / 1.5);
                columnWidth = width / columns;
                setWidth(width + (int) (dm.scaledDensity * 5 * (2 * columns)));
                setHeight((columns + 1) * columnWidth);
            }
        } else {
            // Landscape uses three columns over widthPixels/1.4 and a height of two cell rows, cut
            // to 90% of the screen height if taller; for example, 1920×1080 at scaledDensity 3
            // gives columnWidth 457, popup width 1371 + 90 = 1461 and height 914.
            columns = 3;
            int width = (int) (dm.widthPixels / 1.4);
            columnWidth = width / columns;
            setWidth(width + (int) (dm.scaledDensity * 5 * (2 * columns)));
            int height = columnWidth * (columns - 1);
            if (height > dm.heightPixels) {
                height = (int) (dm.heightPixels * 0.9);
            }
            setHeight(height);
        }

        // These are set before showAtLocation so that the grid lays out at the new width.
        gridView.setNumColumns(columns);
        gridView.setColumnWidth(columnWidth);

        showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    // === Grid View Adapter ===

    private class SketchGridAdapter extends BaseAdapter {

        public SketchGridAdapter(Context context, List<File> sketches) {
            RecentSketchPopup.this.sketches = sketches;
        }

        @Override
        public int getCount() {
            return sketches.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are looked up by position in sketches, not through getItem or getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            TextView text = null;
            ImageView image = null;

            // A cell is inflated only when no recycled view is given, and its square size is fixed
            // from columnWidth at that moment.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.sketch_grid_photoview, null);
                view.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));

                image = (ImageView) view.findViewById(R.id.sketch_image);
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);

                text = (TextView)  view.findViewById(R.id.sketch_text);

            } else {
                image = (ImageView) view.findViewById(R.id.sketch_image);
                text = (TextView) view.findViewById(R.id.sketch_text);
            }

            // When getGridImage returns null, the cell shows no image and the date label becomes
            // INVISIBLE, which keeps its space in the layout.
            File cachedImage = ImageTools.getGridImage(sketches.get(position), columnWidth);
            if (cachedImage != null) {
                image.setImageDrawable(Drawable.createFromPath(cachedImage.getAbsolutePath()));
                //
                //  Display the sketch's date/time
                //
                text.setVisibility(TextView.VISIBLE);
                text.setText(new SimpleDateFormat("MM/dd hh:mm.ss", Locale.US).format(sketches.get(position).lastModified()));
            } else {
                image.setImageDrawable(null);
                text.setVisibility(TextView.INVISIBLE);
            }

            return view;
        }
    }

    // === Utilities ===

    private void sortFiles(List<File> files) {
        // Sorts by last-modified time, newest first, using explicit comparisons of the long values
        // instead of subtraction so that large differences cannot overflow an int; equal times
        // keep their order because Collections.sort is stable.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return lhs.lastModified() < rhs.lastModified() ? 1 : lhs.lastModified() > rhs.lastModified() ? -1 : 0;
            }
        });
    }

}
