package com.elvobex.sketcher;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.elvobex.sketcher.sketchpro.LicenseAuthorizeTask;
import com.elvobex.sketcher.sketchpro.PassportAuthenticateTask;
import com.elvobex.util.LangUtils;
import com.elvobex.widget.AlaPopupMenuAnchorView;
import common.app.analytics.Analytics;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class SketcherFragment extends BaseSketcherFragment implements View.OnKeyListener, KeyboardView.OnKeyboardActionListener,
        dvDocument.OnDocumentChangedListener, BaseSketchController.Callback,
        SharedPreferences.OnSharedPreferenceChangeListener, RulerWidget.Listener, AngleWidget.Listener,
        dvSymbolsManager.EventListener, PassportAuthenticateTask.Listener, LicenseAuthorizeTask.Listener,
        View.OnClickListener, SketchOptions.Listener {

    /**
     * Popup menu for mode selection.
     */
    private com.elvobex.widget.PopupMenu modeToolbar;

    private PopupWindow helpPopup;

    private PassportAuthenticateTask loginTask;

    private LicenseAuthorizeTask licenseTask;

    private Handler handler2;

    private BaseSketchController pendingMode;

    /**
     * Active document.
     */
    private dvDocument document;

    /**
     * Path of the current file.
     */
    private String filePath;

    private String contextRef;

    /**
     * Held weakly so the fragment does not keep the callbacks alive. Every use must handle get()
     * returning null.
     */
    private WeakReference<SketchCallbacks> listenerRef;

    /**
     * Held weakly, like listenerRef. When it is cleared, gated features stay off rather than
     * falling back to their defaults.
     */
    private WeakReference<FeatureGate> modeRef;

    /**
     * Root view for the fragment.
     */
    private View rootView;

    private boolean broadcastAll = false;

    private boolean hasPhotos = false;

    private boolean hasDrawing = false;

    private boolean arcToolbarHidden = false;

    /**
     * Consulted in refreshAreaLabels so that a second confirmation is not raised while one is
     * showing.
     */
    private boolean dialogShowing = false;

    private class RepeatTouchListener implements View.OnTouchListener, Runnable {
        private View view;
        private long initialDelay;
        private long repeatInterval;
        private int amount;

        public RepeatTouchListener(int amount) {
            this.amount = amount;
            this.initialDelay = 400;
            this.repeatInterval = 50;
        }

        private void applyStep() {
            SketcherFragment.this.applyIntegerPref(this.amount);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            this.view = view;
            boolean handled = true;
            int action = motionEvent.getAction();
            // Action 0 is ACTION_DOWN and 1 is ACTION_UP. Every other action, including moves,
            // returns false and leaves any scheduled repeat running.
            if (action != 0) {
                if (action != 1) {
                    handled = false;
                } else {
                    view.removeCallbacks(this);
                }
            } else {
                // One step is applied at once on press, then repeats start after initialDelay.
                // Held for 600 ms, this gives steps at 0, 400, 450, 500, 550 and 600 ms: six in
                // all.
                applyStep();
                view.postDelayed(this, this.initialDelay);
            }

            return handled;
        }

        @Override
        public void run() {
            // Reposts itself every repeatInterval until ACTION_UP removes the callback from the
            // view it was posted on.
            applyStep();
            view.postDelayed(this, this.repeatInterval);
        }
    }

    private interface CanvasBounds {
        void moveBy(float dx, float dy);
        void commit();
        float getWidth();
        float getHeight();
    }

    private interface AngleControl2 {
        float getMin();
        float getMax();
        void setValue(float value);
        float getValue();
        float getStep();
        void apply();
    }

    private class LabelAngleControl implements AngleControl {
        private dvLabel label;

        public LabelAngleControl(dvLabel label) {
            this.label = label;
        }

        @Override
        public void setValue(float value) {
            label.setRotation(value);
        }

        /**
         * Records an undo step only while the fragment is active. setValue alone rotates the label
         * without recording anything.
         */
        @Override
        public void commit() {
            if (!SketcherFragment.this.isInactive()) {
                pushUndoWithSelection(SketcherFragment.this.getResources().getString(R.string.undo_label_rotation), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
            }
        }

        @Override
        public float getValue() {
            return label.getRotation();
        }

        /**
         * Label rotation is always adjustable.
         */
        @Override
        public boolean isEnabled() {
            return true;
        }
    }

    private interface AngleControl {
        void setValue(float value);
        void commit();
        float getValue();
        boolean isEnabled();
    }

    class PreviewRenderer extends BaseSketchController {

        public void drawDocument(dvDocument document, Canvas canvas) {
            setShowLabels(false);
            // The view matrix is captured before renderDocument fits the document into the canvas
            // rect. setTransform at the end puts that matrix back, so the on-screen view is
            // unchanged by a preview.
            DocumentTransform transform = new DocumentTransform(document.getViewMatrix());
            // -1 is 0xFFFFFFFF, opaque white, painted under the document.
            canvas.drawColor(-1);
            RectF rect = new RectF(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight());
            SketcherFragment.this.renderDocument(document, rect, false, false);
            DrawPass drawPass = new DrawPass(canvas);
            // Each phase walks the whole document, and later phases paint over earlier ones.
            // Reordering the four passes changes what ends up on top.
            drawPass.setPhase(0);
            document.draw(drawPass);
            drawPass.setPhase(1);
            document.draw(drawPass);
            drawPass.setPhase(2);
            document.draw(drawPass);
            drawPass.setPhase(3);
            document.draw(drawPass);
            document.setTransform(transform);
        }
    }

    public interface FeatureGate {
        boolean isFeatureEnabled(String feature, boolean defaultValue);
    }

    /**
     * Sets up the mode selection menu and the panel controls.
     */
    private void bindToolbar() {
        FragmentActivity activity = getActivity();
        ActionBar actionBar = getActionBar();
        if (rootView != null && activity != null && !isInactive()) {
            if (hasPhotos && actionBar != null && actionBar.getCustomView() != null) {
                // The mode menu is built only with photos present and a custom action bar view
                // holding the anchor. The other controls are bound either way.
                AlaPopupMenuAnchorView alaPopupMenuAnchorView = (AlaPopupMenuAnchorView) actionBar.getCustomView().findViewById(R.id.mode_menu_anchor);
                if (alaPopupMenuAnchorView != null) {
                    alaPopupMenuAnchorView.getAnchorIcon().setImageDrawable(getResources().getDrawable(R.drawable.locationselectionicon));
                    Resources resources = getResources();
                    // The item ids 1000 to 1004 must match the branches in the click listener
                    // below.
                    com.elvobex.widget.PopupMenuItem popupMenuItem = new com.elvobex.widget.PopupMenuItem(2, 1000, getString(R.string.mode_wall_exterior), "", resources.getDrawable(R.drawable.externalwallicon),
                            resources.getDrawable(R.drawable.externalwallicon));
                    com.elvobex.widget.PopupMenuItem popupMenuItem2 = new com.elvobex.widget.PopupMenuItem(2, 1001, getString(R.string.mode_wall_interior), "", resources.getDrawable(R.drawable.internalwallicon),
                            resources.getDrawable(R.drawable.internalwallicon));
                    com.elvobex.widget.PopupMenuItem popupMenuItem3 = new com.elvobex.widget.PopupMenuItem(2, 1002, getString(R.string.mode_select), "", resources.getDrawable(R.drawable.selecticon),
                            resources.getDrawable(R.drawable.selecticon));
                    com.elvobex.widget.PopupMenuItem popupMenuItem4 = new com.elvobex.widget.PopupMenuItem(2, 1003, getString(R.string.mode_cursor), "", resources.getDrawable(R.drawable.cursoricon),
                            resources.getDrawable(R.drawable.cursoricon));
                    com.elvobex.widget.PopupMenuItem popupMenuItem5 = new com.elvobex.widget.PopupMenuItem(2, 1004, getString(R.string.mode_trace), "", resources.getDrawable(R.drawable.traceicon),
                            resources.getDrawable(R.drawable.traceicon));

                    modeToolbar = new com.elvobex.widget.PopupMenu(activity, 1, 1, alaPopupMenuAnchorView);
                    modeToolbar.setCancelable(false);
                    modeToolbar.setGravity(2);
                    modeToolbar.setAnimationStyle(0);
                    Drawable drawable = getResources().getDrawable(R.drawable.menubackground);
                    modeToolbar.setBackground(drawable);
                    modeToolbar.setXOffset(8);
                    modeToolbar.setYOffset(8);
                    modeToolbar.addItem(popupMenuItem);
                    modeToolbar.addItem(popupMenuItem2);
                    modeToolbar.addItem(popupMenuItem3);
                    modeToolbar.addItem(popupMenuItem4);
                    modeToolbar.addItem(popupMenuItem5);
                    modeToolbar.setOnItemClickListener(new com.elvobex.widget.PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public void onMenuItemClick(com.elvobex.widget.PopupMenu popupMenu, int i, int i2, com.elvobex.widget.PopupMenuItem popupMenuItem) {

                            if (i2 == 1000) {
                                Analytics.logEvent("sketch_tap_mode_wall_external", null);
                                switchToDefaultTool();
                            } else if (i2 == 1001) {
                                Analytics.logEvent("sketch_tap_mode_wall_internal", null);
                                showInterior();
                            } else if (i2 == 1002) {
                                Analytics.logEvent("sketch_tap_mode_select", null);
                                startSelectMode();
                            } else if (i2 == 1003) {
                                Analytics.logEvent("sketch_tap_mode_cursor", null);
                                switchToTraceTool();
                            } else if (i2 == 1004) {
                                Analytics.logEvent("sketch_tap_mode_trace", null);
                                handleExit();
                            }
                            // Runs after every item click, including ids with no branch.
                            highlightModeButton();
                        }
                    });
                }
            }
            bindButtons();
            TextView textView = (TextView) rootView.findViewById(R.id.secondary_tab_1);
            if (textView != null) {
                textView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Acts on ACTION_DOWN and returns true for every event, so the tab
                        // consumes the whole gesture and no click listener fires.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            selectSecondaryTab(view.getId());
                        }
                        return true;
                    }
                });
            }
            TextView textView2 = (TextView) rootView.findViewById(R.id.secondary_tab_2);
            if (textView2 != null) {
                textView2.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            selectSecondaryTab(view.getId());
                        }
                        return true;
                    }
                });
            }
            TextView textView3 = (TextView) rootView.findViewById(R.id.primary_tab_1);
            if (textView3 != null) {
                textView3.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            selectPrimaryTab(view.getId());
                        }
                        return true;
                    }
                });
            }
            TextView textView4 = (TextView) rootView.findViewById(R.id.primary_tab_2);
            if (textView4 != null) {
                textView4.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            selectPrimaryTab(view.getId());
                        }
                        return true;
                    }
                });
            }
            LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.wall_label_toggle);
            if (linearLayout != null) {
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // A tap is ignored unless the current selection is a Wall.
                        DocumentItem selectedItem = (document == null || document.getSelection() == null) ? null : document.getSelection().getSelectedItem();
                        if (selectedItem != null && (selectedItem instanceof Wall)) {
                            ImageView imageView = (ImageView) rootView.findViewById(R.id.wall_label_toggle_icon);
                            Wall wall = (Wall) selectedItem;
                            if (wall.isLabelVisible()) {
                                imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.visibleicon));
                                wall.setLabelVisible(false);
                            } else {
                                imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.hiddenicon));
                                wall.setLabelVisible(true);
                            }
                            invalidateView();
                        }
                    }
                });
            }
            LinearLayout linearLayout2 = (LinearLayout) rootView.findViewById(R.id.area_labels_toggle);
            if (linearLayout2 != null) {
                linearLayout2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        DocumentItem selectedItem = (document == null || document.getSelection() == null) ? null : document.getSelection().getSelectedItem();
                        // A tap is ignored unless the current selection is a dvArea.
                        if (selectedItem != null && (selectedItem instanceof dvArea)) {
                            ImageView imageView = (ImageView) rootView.findViewById(R.id.area_labels_toggle_icon);
                            dvArea dvarea = (dvArea) selectedItem;
                            if (dvarea.hasValidLabels()) {
                                imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.visibleicon));
                                dvarea.setLabelsVisible(false);
                            } else {
                                imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.hiddenicon));
                                dvarea.setLabelsVisible(true);
                            }
                            invalidateView();
                        }
                    }
                });
            }
            LinearLayout linearLayout3 = (LinearLayout) rootView.findViewById(R.id.area_include_toggle);
            if (linearLayout3 != null) {
                linearLayout3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        DocumentItem selectedItem = (document == null || document.getSelection() == null) ? null : document.getSelection().getSelectedItem();
                        if (selectedItem != null && (selectedItem instanceof dvArea)) {
                            ImageView imageView = (ImageView) rootView.findViewById(R.id.area_include_toggle_icon);
                            dvArea dvarea = (dvArea) selectedItem;
                            if (dvarea.isIncluded()) {
                                imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.visibleicon));
                                dvarea.setIncluded(false);
                            } else {
                                imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.hiddenicon));
                                dvarea.setIncluded(true);
                            }
                            invalidateView();
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows or hides the indicator view.
     */
    private void setIndicatorVisible(boolean flag) {
        if (rootView == null) {
            return;
        }
        View viewFindViewById = rootView.findViewById(R.id.indicator);
        if (viewFindViewById != null) {
            // GONE removes the indicator from layout as well as hiding it.
            viewFindViewById.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    private void onLabelMoved(dvLabel dvlabel) {
        dvArea area;
        // Flagged labels are never reported.
        if (dvlabel == null || dvlabel.isFlagged() || listenerRef == null) {
            return;
        }
        SketchCallbacks listener = listenerRef.get();
        if (listener == null) {
            return;
        }
        // A label already tied to an area is reported as that area's selection, not as a move.
        if (dvlabel.getArea() != null) {
            listener.onAreaSelected(dvlabel.getArea());
            return;
        }
        // The area lookup by position is used only when the label has no name. A named label that
        // matches no dvArea is reported with a null area.
        Iterator<dvArea> it = document.findAreasAt(dvlabel.getRenderPosition()).iterator();
        String labelName = dvlabel.getLabel();
        if (!LangUtils.isEmpty(labelName)) {
            DocumentItem documentItemFindItem = document.findItem(labelName);
            area = documentItemFindItem instanceof dvArea ? (dvArea) documentItemFindItem : null;
        } else {
            area = it.hasNext() ? it.next() : null;
        }
        listener.moveLabel(dvlabel, area);
    }

    private void showResetDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.reset_dialog_title);
        builder.setMessage(R.string.reset_dialog_message);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The document is cleared before finishLoad runs. The single button is the only
                // way to trigger the reset; cancelling the dialog leaves the document as it was.
                clearDocument();
                finishLoad();
            }
        });
        AlertDialog dialog = builder.create();
        if (dialog != null) {
            dialog.show();
        }
    }

    private void moveLinkedLabel(dvLabel dvlabel, float f) {
        // Only an area's own area label drags its dimension label; any other label is ignored.
        if (dvlabel.getArea() == null || dvlabel != dvlabel.getArea().getAreaLabel()) {
            return;
        }
        dvLabel dimensionLabel = dvlabel.getArea().getDimensionLabel();
        PointF position = dvlabel.getPosition();
        PointF position2 = dimensionLabel.getPosition();
        // The dimension label keeps its offset from the area label. With the area label at (10,
        // 20) and the dimension label at (10, 35), the offset is (0, 15).
        float f2 = position2.x - position.x;
        float f3 = position2.y - position.y;
        document.placeLabel(dimensionLabel, dvlabel.getPosition(), f, f2, f3);
        // The dimension label also takes the area label's rotation.
        dimensionLabel.setRotation(dvlabel.getRotation());
    }

    /**
     * Returns whether the license or login task is pending or running.
     */
    private boolean isBusy() {
        if (licenseTask != null) {
            AsyncTask.Status status = licenseTask.getStatus();
            // PENDING counts as busy, so a task that is created but not yet executed still blocks.
            // Only FINISHED is idle.
            if (status.equals(AsyncTask.Status.PENDING) || status.equals(AsyncTask.Status.RUNNING)) {
                return true;
            }
        }
        if (loginTask != null) {
            AsyncTask.Status status = loginTask.getStatus();
            if (status.equals(AsyncTask.Status.PENDING) || status.equals(AsyncTask.Status.RUNNING)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the menu for other options.
     */
    private void showOtherOptionsPopup() {
        FragmentActivity activity = getActivity();
        if (rootView == null || activity == null) {
            return;
        }
        // Drops every pending message and callback on handler2, not just those tied to this popup.
        handler2.removeCallbacksAndMessages(null);
        LayoutInflater layoutInflaterNamedLayoutInflater = (LayoutInflater) getActivity().getSystemService("layout_inflater");
        RelativeLayout.LayoutParams layoutParamsLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
        View viewInflate = layoutInflaterNamedLayoutInflater.inflate(R.layout.layout_otheroptions, null);
        viewInflate.setLayoutParams(layoutParamsLayoutParams);
        ListView listView = (ListView) viewInflate.findViewById(R.id.other_options_list);
        listView.setAdapter(new ArrayAdapter(activity, R.layout.item_otheroption, R.id.other_option_text, getResources().getStringArray(R.array.other_options)));
        listView.invalidate();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of R.array.other_options. Items 0 and 1 run only when
                // a FeatureGate is present and allows the feature; with no gate they do nothing.
                if (position == 0) {
                    if (modeRef != null && modeRef.get() != null && modeRef.get().isFeatureEnabled("sketch.disto", true)) {
                        beginScan();
                    }
                } else if (position == 1) {
                    if (modeRef != null && modeRef.get() != null && modeRef.get().isFeatureEnabled("sketch.share", true)) {
                        shareImages();
                    }
                } else if (position == 2) {
                    listenerRef.get().save();
                }
                // helpPopup is replaced on every call, so this dismisses the most recently shown
                // popup.
                helpPopup.dismiss();
            }
        });
        // A (0, 0) spec is UNSPECIFIED in both directions, so the measured size is the content's
        // natural size. It is taken before the window exists and drives the offsets below.
        viewInflate.measure(0, 0);
        int measuredWidth = viewInflate.getMeasuredWidth();
        int measuredHeight = viewInflate.getMeasuredHeight();
        helpPopup = new PopupWindow(viewInflate);
        helpPopup.setTouchable(true);
        helpPopup.setClippingEnabled(true);
        helpPopup.setFocusable(true);
        helpPopup.setOutsideTouchable(true);
        helpPopup.setWidth(-2);
        helpPopup.setHeight(-2);
        helpPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.defaultframe));
        View viewFindViewById = rootView.findViewById(R.id.other_options_button);
        if (viewFindViewById != null) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Unit 1 is COMPLEX_UNIT_DIP, so this is 8dp in pixels; at density 2.0 it is 16.
            int padding = (int) TypedValue.applyDimension(1, 8.0f, displayMetrics);
            int i = displayMetrics.widthPixels - (measuredWidth * 2);
            Log.d("Sketch", "showOtherOptionsPopup: width=" + measuredWidth + ", height=" + measuredHeight);
            // Offsets are measured from the anchor's bottom-left corner. With widthPixels 1080, a
            // measured width of 300 and padding 16, x is 1080 - 600 - 16 = 464. A measured height
            // of 200 gives y = -(16 + 400) = -416, which lifts the popup upward from the anchor.
            helpPopup.showAsDropDown(viewFindViewById, i - padding, -(padding + (measuredHeight * 2)));
        }
    }

    private void notifyAreaLocked(dvArea locked) {
        if (locked == null || listenerRef == null || listenerRef.get() == null) {
            return;
        }
        listenerRef.get().lockArea(locked);
    }

    private void notifyLabelRemoved(dvLabel removed) {
        if (removed == null || listenerRef == null) {
            return;
        }
        SketchCallbacks listener = listenerRef.get();
        if (listener == null) {
            return;
        }
        listener.removeLabel(removed);
    }

    /**
     * Shows an error dialog for the given result code; some codes offer a retry.
     */
    private void showErrorDialog(int index) {
        if (getActivity() == null) {
            return;
        }
        boolean showRetry = false;
        int titleId;
        int messageId;
        // Codes 0 and 2 offer a retry. Code 4 and any unknown code share the generic title and
        // message.
        if (index == 0) {
            titleId = R.string.error_title_0;
            messageId = R.string.error_message_0;
            showRetry = true;
        } else if (index == 1) {
            titleId = R.string.error_title_1;
            messageId = R.string.error_message_1;
        } else if (index == 2) {
            titleId = R.string.error_title_2;
            messageId = R.string.error_message_2;
            showRetry = true;
        } else if (index == 3) {
            titleId = R.string.error_title_3;
            messageId = R.string.error_message_3;
        } else if (index == 4) {
            titleId = R.string.error_title_other;
            messageId = R.string.error_message_other;
        } else {
            titleId = R.string.error_title_other;
            messageId = R.string.error_message_other;
        }
        if (titleId == -1 || messageId == -1) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        if (showRetry) {
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses first, then retries through handleExit.
                    dialog.dismiss();
                    handleExit();
                }
            });
        } else {
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.create().show();
    }

    private void notifyAreaRemoved(dvArea removed) {
        if (removed == null || listenerRef == null || listenerRef.get() == null) {
            return;
        }
        listenerRef.get().onAreaRemoved(removed);
    }

    private void notifyLabelAttached(dvLabel attached) {
        // Flagged and custom labels are not reported to the listener.
        if (attached == null || attached.isFlagged() || attached.isCustom() || listenerRef == null) {
            return;
        }
        SketchCallbacks listener = listenerRef.get();
        if (listener == null) {
            return;
        }
        listener.attachLabel(attached, findAreaForLabel(attached));
    }

    private void notifyAreaRenamed(dvArea dvarea, String oldName, String newName) {
        if (dvarea == null || listenerRef == null || listenerRef.get() == null) {
            return;
        }
        listenerRef.get().renameArea(dvarea, oldName, newName);
    }

    private void refreshAreaLabels(dvArea area) {
        if (document == null || listenerRef == null) {
            return;
        }
        SketchCallbacks listener = listenerRef.get();
        if (listener == null) {
            return;
        }
        ArrayList<DocumentItem> items = new ArrayList<>();
        items = document.getItems();
        if (items != null) {
            // Read once before the loop, so a change to the undo state during the scan does not
            // alter later iterations.
            boolean canUndo = listenerRef.get().canUndo();
            for (Iterator<DocumentItem> iterator = items.iterator(); iterator.hasNext();) {
                DocumentItem next = iterator.next();
                if (next instanceof dvLabel) {
                    dvLabel dvlabel = (dvLabel) next;
                    // With no area, every unnamed visible label is handled. A confirmation is
                    // asked only when undo is available and no dialog is already up; otherwise the
                    // label goes straight to editLabel with no area.
                    if (area == null) {
                        if (LangUtils.isEmpty(dvlabel.getLabel()) && listener.isLabelVisible(dvlabel)) {
                            if (canUndo && !dialogShowing) {
                                confirmLabelReplace(dvlabel);
                            } else {
                                listener.editLabel(dvlabel, null);
                            }
                        }
                    } else if (!LangUtils.isEmpty(dvlabel.getLabel()) && !LangUtils.isEmpty(area.getGuid()) && area.getGuid().equals(dvlabel.getLabel())) {
                        if (canUndo && area.isOpen()) {
                            if (listener.isLabelVisible(dvlabel)) {
                                confirmLabelReplace(dvlabel);
                            }
                            // Once undo is possible and the area is open, the whole scan ends at
                            // the first label named by the area's guid. A confirmation is raised
                            // only if that label is visible, and later matching labels are left
                            // untouched.
                            return;
                        }

                        listener.editLabel(dvlabel, area);
                    }
                }
            }
        }
    }

    /**
     * Collects content URIs of the numbered PNG images that sit next to the current file.
     */
    private ArrayList<Uri> getShareImageUris() {
        ArrayList<Uri> list = new ArrayList<>();
        // 46 is the character code of '.'. Everything from the last dot on is dropped, and a path
        // with no dot yields an empty list.
        int lastIndexOf = filePath.lastIndexOf(46);
        if (lastIndexOf >= 0) {
            String path = filePath;
            int i = 0;
            String basePath = path.substring(0, lastIndexOf);
            PageSettings pageSettings = PageSettings.getInstance();
            while (i < pageSettings.getPageCount()) {
                // The pre-increment makes page numbers start at 1. For "/x/plan.skt" with three
                // pages, this checks /x/plan1.png, /x/plan2.png and /x/plan3.png.
                File file = new File(basePath + Integer.toString(++i) + ".png");
                // Pages with no image are skipped, so a list position does not match a page
                // number.
                if (file.exists()) {
                    // The authority must equal the FileProvider authority declared for this
                    // package, or getUriForFile throws.
                    list.add(FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file));
                }
            }
        }
        return list;
    }

    /**
     * Does nothing when the selection has no angle target. The panels are refreshed before the
     * view is redrawn.
     */
    private void applyAngleValue(float value) {
        AngleControl control = this.createSelectionSliderTarget();
        if (control != null) {
            control.setValue(value);
            this.refreshPanels();
            this.invalidateView();
        }
    }
}
