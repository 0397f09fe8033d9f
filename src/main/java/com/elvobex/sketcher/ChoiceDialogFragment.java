/*
 * Shows a single-choice list dialog whose title and items come from resources, and reports the
 * tapped item's position through sendResultAndDismiss with request code 10 and RESULT_OK. To
 * highlight a row, call setSelectedIndex before the dialog starts. onCreateDialog builds the list
 * with nothing checked, and onStart then checks the chosen row in the AlertDialog's list view.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ListView;

public class ChoiceDialogFragment extends BaseSketchFragment
{
    /**
     * Stays -1 until setSelectedIndex is called, and onStart passes it unchanged to
     * setItemChecked.
     */
    private int selectedIndex = -1;

    /**
     * Sizes the window to 80% of the display in each direction, truncated to whole pixels. For
     * example, a 1080 by 1920 pixel display gives 864 by 1536. Nothing changes for a null dialog,
     * a detached fragment, or when shouldResize is false.
     */
    @Override
    protected void updateSize(Dialog d) {
    /*
        Set the size in pixels, using the display size to figure it out as a
        percentage of the total.
     */
        if ((d == null) || isDetached() || (!shouldResize)) {
            return;
        }
        Log.d("Sketch", "SketcherDialogFragment: updateSize: isXLarge=" + isXLarge);
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * 0.80f);
        int height = (int) (metrics.heightPixels * 0.80f);
        d.getWindow().setLayout(width, height);
    }

    /* Use this to highlight a list index.
     */
    public void setSelectedIndex(int selected) {
        selectedIndex = selected;
    }

    /* Activity callbacks */
    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        // Only an AlertDialog has a list view to mark, so any other dialog type is left untouched.
        if (dialog != null && (dialog instanceof AlertDialog)) {
            ListView list = ((AlertDialog) dialog).getListView();
            if (list != null) {
                list.setItemChecked(selectedIndex, true);
            }
        }
        super.onStart();
    }

    /**
     * Create a single choice dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            // Set the dialog title
            .setTitle(R.string.choice_title)
            .setSingleChoiceItems(R.array.choice_items, -1, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        sendResult(which);
                    }
                })
            .create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * The tapped row's position goes into the "outMode" extra, and 10 is the request code the
     * receiver sees.
     */
    private void sendResult(int which) {
        Intent data = new Intent();
        data.putExtra("outMode", which);
        sendResultAndDismiss(10, Activity.RESULT_OK, data);
    }
}
