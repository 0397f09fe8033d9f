package com.elvobex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.elvobex.log.ErrorLog;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.features.FeatureManager;

import java.io.File;
import java.text.DateFormat;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used to calculate dimensions
 */
public class UIUtils {

    /**
     * Both permission helpers pass this code, so the activity's permission result callback cannot
     * tell their requests apart by code alone.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 6969;

    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    /**
     * Gets the device's action bar height
     */
    public static int getActionBarHeight(Context ctx) {
        if ((ctx != null) && (ctx.getTheme() != null)) {
            TypedArray styledAttrs = ctx.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});

            if (styledAttrs != null) {
                // Reads the theme's actionBarSize in pixels, or 0 if it is not set; the cast
                // truncates, so 56.9 becomes 56.
                int actionbarHeight = (int) styledAttrs.getDimension(0, 0);

                // Recycle only after reading, since a recycled TypedArray must not be used again.
                styledAttrs.recycle();
                return actionbarHeight;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Gets the x, y coordinates of the edit text's cursor
     */
    public static int[] getCursorCoordinates(EditText et) {
        int[] coords = new int[]{0, 0};
        int currentCursorPos = et.getSelectionStart();
        // Call only after the EditText has been laid out, because getLayout() returns null before
        // that.
        Layout layout = et.getLayout();
        int cursorLine = layout.getLineForOffset(currentCursorPos);
        int cursorBaseline = layout.getLineBaseline(cursorLine);
        int cursorTop = layout.getLineAscent(cursorLine);
        coords[0] = (int) layout.getPrimaryHorizontal(currentCursorPos);
        // Line ascent is negative, so adding it to the baseline gives the top of the line. For
        // example, baseline 40 and ascent -30 give y = 10, relative to the layout and not the
        // view's padding.
        coords[1] = cursorTop + cursorBaseline;
        return coords;
    }

    /**
     * Format a date and time using the default format for the device
     */
    public static String formatDateTime(Context ctx, long timestamp) {
        String dateTime;

        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(ctx);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
        // Slashes in the locale's date pattern become hyphens; the time part is left unchanged.
        dateTime = dateFormat.format(timestamp).replace("/", "-") + ", " + timeFormat.format(timestamp);

        return dateTime;
    }

    /**
     * Calculates the height of a single line of text
     */
    public static int getLineHeight(EditText et) {
        Layout layout = et.getLayout();

        // Measures the first line only, so the result holds for every line only when line heights
        // are uniform.
        return (layout.getLineBottom(0) - layout.getLineTop(0));
    }

    /**
     * Gets the device's status bar height
     */
    public static int getStatusBarHeight(Context ctx) {
        if ((ctx != null) && (ctx.getResources() != null)) {
            Resources res = ctx.getResources();
            int statusbarHeight = 0;
            // The dimension is looked up by name in the framework package; an id of 0 means not
            // found, and the height stays 0.
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");

            if (resourceId > 0) {
                statusbarHeight = res.getDimensionPixelSize(resourceId);
            }

            return statusbarHeight;
        } else {
            return 0;
        }
    }

    /**
     * Checks a permission and optionally requests it if required
     *
     * @param permission - the Android permission to check
     * @param act        - the associated {@link Activity}
     * @param ask        - to request or not
     * @return boolean indicating that the permission is granted
     */
    public static boolean checkOrRequestPermission(String permission, Activity act, boolean ask) {
        if (ContextCompat.checkSelfPermission(act, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ask && (act != null)) {
                ActivityCompat.requestPermissions(act, new String[]{permission}, PERMISSIONS_REQUEST_CODE);
            }

            // Returns false even when a request was just sent. The grant arrives later, through
            // the activity's result callback with PERMISSIONS_REQUEST_CODE.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Determines if a touch event has occurred outside a specified view
     */
    public static boolean isTouchOutsideView(MotionEvent ev, View v) {
        boolean touchOutside = false;
        int touchX = (int) ev.getX();
        int touchY = (int) ev.getY();
        int[] locXY = new int[2];

        v.getLocationOnScreen(locXY);

        int locX = locXY[0];
        int locY = locXY[1];
        int viewWidth = v.getWidth();
        int viewHeight = v.getHeight();

        // Is the touch within the x-bounds? If not, touch is outside the view
        if ((touchX < locX) || (touchX > (locX + viewWidth))) {
            touchOutside = true;
        } else {
            // Is the touch within the y-bounds? If not, touch is outside the view
            if ((touchY < locY) || (touchY > (locY + viewHeight))) {
                touchOutside = true;
            }
        }

        return touchOutside;
    }

    /**
     * Determines the maximum width necessary
     * for this ListAdapter to be fully laid out.
     */
    public static int measureMaxItemWidth(Context ctx, ListAdapter adapter) {
        // Return 0 if ctx is null
        if (ctx == null) {
            return 0;
        }

        int maxWidth = 0;
        FrameLayout frame = null;
        // UNSPECIFIED lets each item report its natural width with no parent limit.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = adapter.getCount();
        final int positionOffset = 0;
        View itemView = null;
        int itemType = 0;

        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i + positionOffset);

            // A recycled view is handed back only for the same view type; a type change drops it
            // so getView never gets a view of the wrong type.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            // The frame is only a parent for inflation and is created only when there is at least
            // one item.
            if (frame == null) {
                frame = new FrameLayout(ctx);
            }

            itemView = adapter.getView(i, itemView, frame);
            itemView.measure(widthSpec, heightSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }

    /**
     * Requests permissions for this activity
     *
     * @param permissions - array of permissions
     * @param activity    - the associate activity
     */
    public static void requestPermissions(String[] permissions, Activity activity) {
        ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Share photo with other apps
     */
    public static void sharePhoto(Context ctx, File fileName, String subject, String text) {
        if (ctx == null) {
            return;
        }

        // Check feature
        if ((ctx instanceof Activity) && !FeatureManager.getInstance().isFeatureEnabled("photos.share")) {
            FeatureManager.getInstance().showFeatureDialog((Activity) ctx, "photos.share");

            return;
        }

        Intent share = new Intent();

        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The authority must match a FileProvider declared as the package name plus ".provider";
        // getUriForFile throws for files outside its configured paths.
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", fileName));
        // Lets the receiving app read the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (!LangUtils.isEmpty(text)) {
            share.putExtra(Intent.EXTRA_TEXT, text);
        }

        share.setType("image/jpeg");
        // NEW_TASK is required when ctx is not an Activity.
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(Intent.createChooser(share, "Share Photo"));
        } catch (Throwable e) {
            ErrorLog.logException("UIUtils", "sharePhoto", "Error sharing photo: fileName=" + (fileName != null ? fileName.getName() : "NULL"), e);
        }
    }

    /**
     * Display the soft keyboard
     */
    public static void showKeyboard(View v) {
        if ((v != null) && (v.getContext() != null)) {
            InputMethodManager mgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            mgr.showSoftInput(v, 0);
        }
    }

    /**
     * Shows an alertdialog indicating there is no basic network activity
     */
    public static void showNoNetworkDialog(Context ctx) {
        // The builder needs a context that can host a window, an Activity in practice.
        AlertDialog.Builder network = new AlertDialog.Builder(ctx);

        network.setTitle(R.string.maps_nonetwork_title);
        network.setMessage(R.string.maps_nonetwork_text);
        network.setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog networkDialog = network.create();

        networkDialog.show();
    }

    /**
     * Shows an alertdialog indicating that an error occurred.
     */
    public static void showProcessingErrorDialog(Context ctx) {
        if (ctx == null) {
            return;
        }

        AlertDialog.Builder errorDialog = new AlertDialog.Builder(ctx);

        errorDialog.setTitle(R.string.photo_errorprocessing_title);
        errorDialog.setMessage(R.string.photo_errorprocessing_text);
        errorDialog.setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog nodataDialog = errorDialog.create();

        nodataDialog.show();
    }

    /**
     * Shows an AlerDialog indicating that there is no app installed to handle
     * the required Android intent
     */
    public static void showNoAppDialog(Context ctx) {
        if (ctx == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle("Could Not Perform Action");
        builder.setMessage("No app could be found to perform the action you requested.");
        // A null listener still dismisses the dialog when the button is pressed.
        builder.setNeutralButton("OK", null);

        AlertDialog dialog = builder.create();

        dialog.show();
    }
}
