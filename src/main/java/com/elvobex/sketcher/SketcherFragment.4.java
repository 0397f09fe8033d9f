package com.elvobex.sketcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.elvobex.sketcher.sketchpro.LicenseAuthorizeTask;
import com.elvobex.sketcher.sketchpro.PassportAuthenticateTask;
import com.elvobex.sketcher.sketchpro.PassportLoginDialogFragment;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SketcherFragment extends DistoBluetoothFragment implements
        View.OnKeyListener, KeyboardView.OnKeyboardActionListener, dvDocument.OnDocumentChangedListener,
        SketchController.SketchListener, SharedPreferences.OnSharedPreferenceChangeListener,
        RulerWidget.RulerListener, AngleWidget.AngleListener, dvSymbolsManager.EventListener,
        PassportAuthenticateTask.PassportResultListener,
        LicenseAuthorizeTask.LicenseResultListener, View.OnClickListener,
        SketcherDialogFragment.ResultListener {

    public interface FeatureGate {
        boolean isFeatureEnabled(String feature, boolean defaultValue);
    }

    protected class DocumentAttacher extends SketchVisitor {
        private dvDocument document;
		private Context context;
		
		public DocumentAttacher(dvDocument document, Context context) {
			this.document = document;
			this.context = context;
		}
		
		@Override
		void onGroup(CurvedWall group) {
			group.refreshBulge();
			group.getArea().updateDimensionText(document, dvPreferences.createFormatter(context));
		}	
	};
    
    private boolean loaded = false;
    /**
     * Weak references, so this fragment does not keep its callback or gate alive; get() may return
     * null.
     */
    private WeakReference<SketchCallbacks> listenerRef;
    private WeakReference<FeatureGate> featureGateRef;
    private dvDocument document;
    private String description;
    private String loggedUserName;
    private boolean hasPhotos = false;
    private boolean hasDrawing = false;
    private boolean arcToolbarHidden = false;
    private boolean compactLayout = false;
    private SketchController currentMode;
    private SketchController pendingMode;
    private View rootView;
    private TextView labelView;
    private TextView angleView;
    private PopupWindow popupWindow;
    private boolean dirty = false;
    private Bundle savedState;
    private Bundle initialState;
    private LoadSketchTask asyncLoader;

    class PreviewRenderer extends SketchController {
        public void drawDocument(dvDocument document, Canvas c) {
            setShowLabels(false);
            // Holds the document's transform from before fitDocument refits it to the canvas; it
            // is set back on the document at the end, so drawing a preview leaves the on-screen
            // transform as it was.
            CanvasTransform canvasTransform = new CanvasTransform(document.getTransform());
            c.drawColor(Color.WHITE);
            SketcherFragment.this.fitDocument(document, new RectF(0, 0, c.getWidth(), c.getHeight()), false, false);
            DrawPass pass = new DrawPass(c);

            // Draw the document in four passes.
            pass.setPhase(0);
            // Each pass walks the whole document, and later phases paint over earlier ones, so the
            // phase order is the stacking order.
            document.accept(pass);

            pass.setPhase(1);
            document.accept(pass);

            pass.setPhase(2);
            document.accept(pass);

            pass.setPhase(3);
            document.accept(pass);

            document.setTransform(canvasTransform);
        }
    }

    /**
     * Press-and-hold stepper: one step on ACTION_DOWN, then after initialDelay one step every
     * repeatDelay until up or cancel. Held for one second, it steps at 0, 400, 450 … 1000 ms,
     * about 14 steps in all.
     */
    private class RepeatTouchListener implements View.OnTouchListener, Runnable {
        private long initialDelay = 400;
        private long repeatDelay = 50;
        private View touchedView;
        private int amount;

        public RepeatTouchListener(int amount) {
            this.amount = amount;
        }

        private void applyStep() {
            SketcherFragment.this.applyIntegerPref(amount);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Kept so run() posts to the same view the callbacks are removed from; removeCallbacks
            // on another view would not stop the repeat.
            touchedView = v;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    applyStep();
                    v.postDelayed(this, initialDelay);
                    return true;
                case MotionEvent.ACTION_UP:
                    v.removeCallbacks(this);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.removeCallbacks(this);
                    // Cancel stops the repeat like up does, but does not consume the event. Other
                    // actions such as ACTION_MOVE leave the repeat running.
                    return false;
            }
            return false;
        }

        @Override
        public void run() {
            applyStep();
            touchedView.postDelayed(this, repeatDelay);
        }
    }

    private interface CanvasBounds {
        float getWidth();
        float getHeight();
        void resize(float scaleX, float scaleY);
        void commit();
    }

    private interface AngleControl {
        void setAngle(float angle);
        void commit();
        float getAngle();
        boolean isActive();
    }

    /**
     * Value is expected within getMinimum..getMaximum, which become the ruler's limits. setValue
     * gives a live change and commit makes it final.
     */
    private interface LengthControl {
        float getMinimum();
        float getValue();
        void setValue(float value);
        float getMaximum();
        float getStep();
        void commit();
    }

    /**
     * Saved state wins over the initial arguments. The first call loads in the background; after
     * that, the document is only rebound to the view and the mode or startup tool is restored.
     */
    private void startLoad() {
        Log.d("Sketch", "startLoad: isLoaded=" + loaded);
        Bundle b = savedState != null ? savedState : initialState;
        if (!loaded) {
            asyncLoader = new LoadSketchTask();
            asyncLoader.executeTask(new Bundle[]{b});
        } else {
            dvView view = getDrawingView();
            if (view != null) {
                view.setDocument(document);
            }
            if (currentMode != null) {
                setMode(currentMode);
            } else {
                if (initialState != null) {
                    addTypedFragment(initialState.getString("mode"), initialState);
                } else {
                    showStartupTool();
                }
            }

            refreshState();
        }
    }

    private void resetLabelViews() {
        if (rootView == null || B3()) {
            return;
        }
        labelView = null;
        angleView = null;

        TextView label = (TextView) rootView.findViewById(ResourceIds.leftLabel);
        label.setBackgroundDrawable(y1().getDrawable(DrawableRes.labelBackground));
        label.setTextColor(Color.BLACK);
        label.setTypeface(null, Typeface.NORMAL);

        label = (TextView) rootView.findViewById(ResourceIds.rightLabel);
        label.setBackgroundDrawable(y1().getDrawable(DrawableRes.labelBackground));
        label.setTextColor(Color.BLACK);
        label.setTypeface(null, Typeface.NORMAL);

        label = (TextView) rootView.findViewById(ResourceIds.bottomLabel);
        label.setBackgroundDrawable(y1().getDrawable(DrawableRes.labelBackground));
        label.setTextColor(Color.BLACK);
        label.setTypeface(null, Typeface.NORMAL);

        label = (TextView) rootView.findViewById(ResourceIds.topLabel);
        label.setBackgroundDrawable(y1().getDrawable(DrawableRes.labelBackground));
        label.setTextColor(Color.BLACK);
        label.setTypeface(null, Typeface.NORMAL);
    }

    private void onAngleFinalized() {
        AngleControl target = createSelectionSliderTarget();
        if (target == null || rootView == null) {
            return;
        }

        AngleWidget angleWidget = (AngleWidget) rootView.findViewById(ResourceIds.angleWidget);
        // Rounds to whole degrees and wraps at 360, so 359.6 becomes 0. Java's % keeps the sign,
        // so -10.2 becomes -10, not 350. The widget is set before target.commit() runs.
        angleWidget.setAngle(Math.round(angleWidget.getAngle()) % 360);
        target.commit();
    }

    /**
     * Static: acts on SketchController as a whole, not on this fragment's current mode.
     */
    public static void releaseResources() {
        SketchController.resetTraceMode();
    }

    private void enterModeLoad(boolean isTypeChange, boolean currentEmpty) {
        if (currentMode instanceof AbstractWallMode) {
            ((AbstractWallMode)currentMode).setActive(true);
        }
        if (isTypeChange) {
            // Posted rather than called, so startLoad runs on a later message of this thread's
            // looper, after the current call has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    startLoad();
                }
            });
        }
    }

    private void showDiscardDialog() {
        if (d1() == null) {
            return;
        }
        // Yes toggles sketch mode. No, or a touch outside, closes the dialog with no change.
        AlertDialog areaDialog = new AlertDialog.Builder(d1())
                .setTitle(StringRes.sketcherTitleWarning)
                .setMessage(StringRes.sketcherMsgEmpty)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toggleSketchMode();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        areaDialog.setCanceledOnTouchOutside(true);
        areaDialog.show();
    }

    private void exitModeLoad(boolean isTypeChange, boolean isEmpty) {
        if (currentMode instanceof AbstractWallMode) {
            ((AbstractWallMode)currentMode).setActive(false);
        }
    }

    private void commitLabelEdit(boolean backdate) {
        SketchElement sel = null;
        if (document != null && document.getSelection() != null) {
            sel = document.getSelection().getItem();
        }
        // Only area selections are copied, and only in selection mode.
        if (sel != null && sel instanceof dvArea) {
            if (currentMode != null && currentMode instanceof SelectionMode) {
                ((SelectionMode)currentMode).copyItem(sel, backdate);
            }
        }
    }

    /**
     * Applies a live value while the ruler moves without committing it; adjustRulerValue commits
     * once the value is final.
     */
    private void setRulerValue(float value) {
        LengthControl target = createWallTarget();
        if (target == null) {
            return;
        }
        target.setValue(value);
        updateRulerLabel();
        invalidateView();
    }

    private void bindButtons() {
        View view = rootView.findViewById(ResourceIds.selectionSettings);
        view.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAreaOptionsPopup(v);
            }
        });
    }

    private void adjustRulerValue() {
        LengthControl target = createWallTarget();
        if (target == null || rootView == null) {
            return;
        }

        RulerWidget rulerWidget = (RulerWidget) rootView.findViewById(ResourceIds.rulerWidget);
        // The widget value is snapped to the target's step before commit, so the committed length
        // is a multiple of that step.
        float snapped = GeometryMath.snapToGrid(rulerWidget.getValue(), target.getStep());
        rulerWidget.setValue(snapped);
        target.commit();
    }

    private void syncAngleWidget() {
        AngleControl target = createSelectionSliderTarget();
        if (target == null || rootView == null) {
            return;
        }

        AngleWidget angleWidget = (AngleWidget) rootView.findViewById(ResourceIds.angleWidget);
        angleWidget.setAngle(target.getAngle());
    }

    private void syncRulerWidget() {
        LengthControl target = createWallTarget();
        if (target == null || rootView == null) {
            return;
        }

        RulerWidget rulerWidget = (RulerWidget) rootView.findViewById(ResourceIds.rulerWidget);
        if (rulerWidget == null) {
            return;
        }
        // Limits go first so the value is applied against the target's current range rather than
        // the previous one.
        rulerWidget.setLimits(target.getMinimum(), target.getMaximum());
        rulerWidget.setValue(target.getValue());
    }

    private void shareImages() {
        // Saves and writes snapshots first, so the URIs collected below point at current images.
        autoSave();
        saveSnapshotsDefault();

        ArrayList<Uri> shareItems = collectImageUris();
        // With no images no chooser is shown, but finishExport(true) still runs.
        if (shareItems.size() > 0) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("image/*");
            if (LangUtils.isEmpty(description)) {
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sketch Images");
            } else {
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sketch Images for " + description);
            }
            shareIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, shareItems);
            p3(Intent.createChooser(shareIntent, "Send Sketch Images"));
        }

        finishExport(true);
    }

    private void showSketchDialog() {
        FragmentActivity activity = d1();

        if (activity == null) {
            return;
        }

        // Offline, an error is shown and no login dialog opens. A known user name is filled in
        // beforehand.
        if (!DeviceUtils.isNetworkConnected(activity)) {
            showLoginError(0);
            return;
        }

        FragmentManager fm = X;
        if (fm != null) {
            PassportLoginDialogFragment dialog = new PassportLoginDialogFragment();
            if (loggedUserName != null) {
                dialog.setUserName(loggedUserName);
            }
            dialog.setResultListener(this);
            dialog.D3(fm, PassportLoginDialogFragment.class.getName());
        }
    }

    /**
     * Static, like releaseResources: sets the trace-mode flag on SketchController, not on one
     * instance.
     */
    public static void setEditing(boolean value) {
        SketchController.setTraceModeFlag(value);
    }

    /**
     * loaded is set before the loading panel is hidden and the drawing view shown, so a later
     * startLoad takes the rebind path instead of loading again. The startup tool or typed fragment
     * may replace the mode set just above.
     */
    private void finishLoad() {
        if (B3()) {
            return;
        }
        if (currentMode != null) {
            setMode(currentMode);
        }
        if (initialState == null) {
            showStartupTool();
        } else {
            addTypedFragment(initialState.getString("mode"), initialState);
        }

        refreshState();
        refreshDocumentViews();
        restoreToolState();
        loaded = true;

        View loadingView = rootView.findViewById(ResourceIds.loadingPanel);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        View dvView = getDrawingView();
        if (dvView != null) {
            dvView.setVisibility(View.VISIBLE);
        }
        A3();
        notifyLoadFinished();
    }

    private void placeButtonBar(int orientation) {
        if (rootView == null || B3()) {
            return;
        }

        // Rebuilds the bottom toolbar only when photos, a drawing or a hidden arc toolbar call for
        // it, choosing the photo variant when there are photos.
        if (hasPhotos || hasDrawing || arcToolbarHidden) {
            RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(ResourceIds.bottomActions);
            View view = rootView.findViewById(ResourceIds.sketchToolbarPhotos);
            View empty = null;

            if (hasPhotos) {
                // Inflated with a null parent, so XML layout params are not applied and
                // getLayoutParams() usually returns null, which the branches below handle.
                empty = d1().getLayoutInflater().inflate(LayoutIds.sketchToolbarWithPhotos, null);
            } else {
                empty = d1().getLayoutInflater().inflate(LayoutIds.sketchToolbar, null);
            }

            if (relativeLayout != null && view != null && empty != null) {
                relativeLayout.removeView(view);

                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) empty.getLayoutParams();
                View controlStrip = (View) rootView.findViewById(ResourceIds.sketchToolbarFull);
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) controlStrip.getLayoutParams();
                if (params2 == null) {
                    params2 = new RelativeLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                }

                // Portrait puts the toolbar at full width along the bottom and gives the control
                // strip a fixed height, taller when photos are shown. Any existing strip params
                // are discarded.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (params1 == null) {
                        params1 = new RelativeLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    } else {
                        params1.width = LayoutParams.MATCH_PARENT;
                        params1.height = LayoutParams.WRAP_CONTENT;
                    }

                    params1.addRule(RelativeLayout.ALIGN_BOTTOM, ResourceIds.bottomBackground);
                    params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    int controlStripSize;
                    if (hasPhotos) {
                        controlStripSize = y1().getDimensionPixelSize(DimenRes.photosPanelHeight);
                    } else {
                        controlStripSize = y1().getDimensionPixelSize(DimenRes.panelHeight);
                    }

                    params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, controlStripSize);

                    if (hasPhotos) {
                        View photosPanel = (View)  rootView.findViewById(ResourceIds.sketchToolbarWidePhotos);
                        if (photosPanel != null) {
                            int oldWidth = photosPanel.getWidth();
                            int oldHeight = photosPanel.getHeight();

                            // A size of 0 means the panel has not been laid out yet, so the
                            // minimum dimensions are used instead.
                            if (oldWidth == 0) {
                                oldWidth = y1().getDimensionPixelSize(DimenRes.minViewWidth);
                            }
                            if (oldHeight == 0) {
                                oldHeight = y1().getDimensionPixelSize(DimenRes.minViewHeight);
                            }

                            RelativeLayout.LayoutParams params3 =
                                    new RelativeLayout.LayoutParams(oldWidth, oldHeight);
                            params3.addRule(RelativeLayout.ABOVE, ResourceIds.sketchToolbarPhotos);
                            photosPanel.setLayoutParams(params3);
                        }
                    }
                } else {
                    // Landscape docks the toolbar to the right at full height and keeps the
                    // strip's existing params, adding only a rule to put it left of the toolbar.
                    if (params1 == null) {
                        params1 = new RelativeLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                    } else {
                        params1.width = LayoutParams.WRAP_CONTENT;
                        params1.height = LayoutParams.MATCH_PARENT;
                    }

                    params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params2.addRule(RelativeLayout.LEFT_OF, ResourceIds.sketchToolbarPhotos);
                    if (hasPhotos) {
                        View photosPanel = (View)  rootView.findViewById(ResourceIds.sketchToolbarWidePhotos);
                        if (photosPanel != null) {
                            int oldWidth = photosPanel.getWidth();
                            int oldHeight = photosPanel.getHeight();

                            if (oldWidth == 0) {
                                oldWidth = y1().getDimensionPixelSize(DimenRes.minViewWidth);
                            }
                            if (oldHeight == 0) {
                                oldHeight = y1().getDimensionPixelSize(DimenRes.minViewHeight);
                            }

                            RelativeLayout.LayoutParams params3 =
                                    new RelativeLayout.LayoutParams(oldWidth, oldHeight);
                            params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            photosPanel.setLayoutParams(params3);
                        }
                    }
                }

                if (controlStrip != null) {
                    controlStrip.setLayoutParams(params2);
                }
                empty.setLayoutParams(params1);
                relativeLayout.addView(empty);

                updateModeButtons();
                updateButtonBar();
            }
        }
    }

    @Override
    public void onWidgetEvent(AngleWidget target, AngleWidget.Event event) {
        if (event == AngleWidget.Event.VALUE_CHANGED) {
            // Only events from this fragment's own angle widget are handled.
            if (rootView != null && target == rootView.findViewById(ResourceIds.angleWidget)) {
                onAngleChanged(target.getAngle());
            }
        } else if (event == AngleWidget.Event.VALUE_FINALIZED) {
            if (rootView != null && target == rootView.findViewById(ResourceIds.angleWidget)) {
                onAngleFinalized();
            }
        }
    }

    @Override
    public void A2() {
        Log.d("Sketch", "onStart");
        super.A2();
    }

    public void onAreaButtonClick(View sender) {
        SketchElement sel = null;
        if (document != null && document.getSelection() != null) {
            sel = document.getSelection().getItem();
        }
        if (sel != null && sel instanceof dvArea) {
            dvArea area = (dvArea) sel;
            int id = sender.getId();

            // Only actionButton opens the area editor, and only for an area selection.
            if (id == ResourceIds.issueCircleButton) {
            } else if (id == ResourceIds.focusCircleButton) {
            } else if (id == ResourceIds.actionButton ) {
                editArea(area, true);
            }

        }
    }

    protected void setMode(SketchController mode) {
        setModeInternal(mode, true);
    }

    @Override
    public void B2() {
        super.B2();
    }

    public void onLabelButtonClick(View sender) {
        if (currentMode == null || !(currentMode instanceof SelectionMode)) {
            return;
        }

        SketchElement sel = null;
        if (document != null && document.getSelection() != null) {
            sel = document.getSelection().getItem();
            if (sel == null) {
                return;
            }
            // Labels attached to an area are skipped here; only free labels and other items are
            // copied.
            if (sel instanceof dvLabel && ((dvLabel)sel).getArea() != null) {
                return;
            }
        }

        ((SelectionMode)currentMode).copyItem(sel, false);
    }

    /**
     * Order matters: the outgoing mode gets onStart, the view is switched, the selection is
     * cleared if asked, and only then is the new mode wired to the view, document, callback and
     * context.
     */
    protected void setModeInternal(SketchController mode, boolean deselect) {
        if (mode instanceof AbstractWallMode) {
            // Only wall modes are recorded as pending. The photo panel is shown only when the
            // document has a photo path and hidden otherwise.
            pendingMode = mode;
            if (hasPhotos || compactLayout) {
                if (document != null) {
                    String photo = document.getPhotoPath();
                    if (LangUtils.isEmpty(photo)) {
                        hidePanel();
                    } else {
                        showPanel();
                    }
                }
            }
        }

        if (currentMode != null && d1() != null) {
            currentMode.onStart(d1());
        }

        currentMode = mode;

        dvView dv = getDrawingView();
        if (dv != null) {
            dv.setMode(mode);
            dv.invalidate();
        }

        if (deselect && document != null) {
            document.select(null);
        }

        refreshModeToolbar();
        refreshSelectionPanel();

        if (currentMode != null && d1() != null) {
            currentMode.setView(dv);
            currentMode.setDocument(document);
            // The callback is held weakly, so get() can return null here and the mode then has no
            // callback.
            currentMode.setCallback(listenerRef.get());
            currentMode.initFromContext(d1());
        }

        updateModeButtons();

        // Runs again after the new mode is set up, so a wall mode with a photo ends with the panel
        // shown.
        if (hasPhotos && currentMode instanceof AbstractWallMode && document != null) {
            String photo = document.getPhotoPath();
            if (!LangUtils.isEmpty(photo)) {
                showPanel();
            }
        }

        refreshModeViews();
        refreshState();
    }

    protected Drawable getModeIcon() {
        if (B3()) {
            return null;
        }

        Drawable d = null;

        // Returns null for modes without an icon.
        if (compactLayout || hasPhotos) {
            if (currentMode instanceof ExternalWallMode) {
                d = y1().getDrawable(DrawableRes.externalWallIcon);
            } else if (currentMode instanceof InternalWallMode) {
                d = y1().getDrawable(DrawableRes.internalWallIcon);
            } else if (currentMode instanceof SelectionMode) {
                d = y1().getDrawable(DrawableRes.selectionIcon);
            } else if (currentMode instanceof CursorMode) {
                d = y1().getDrawable(DrawableRes.cursorIcon);
            }
        } else {
            if (currentMode instanceof ExternalWallMode) {
                d = y1().getDrawable(DrawableRes.externalWallIcon);
            } else if (currentMode instanceof InternalWallMode) {
                d = y1().getDrawable(DrawableRes.internalWallIcon);
            } else if (currentMode instanceof SelectionMode) {
                d = y1().getDrawable(DrawableRes.selectionIcon);
            } else if (currentMode instanceof CursorMode) {
                d = y1().getDrawable(DrawableRes.cursorIcon);
            }
        }

        return d;
    }

    public void onRulerStepClick(View button) {
        LengthControl target = createWallTarget();
        if (target == null) {
            return;
        }

        float grid = target.getStep();
        float rounded = GeometryMath.floorToGrid(target.getValue(), grid);
        target.setValue(rounded);
        // Commits before syncing the widget, so the ruler shows the stored value and not the
        // pre-rounding one.
        target.commit();
        syncRulerWidget();
        updateRulerLabel();
        invalidateView();
    }

    @Override
    public boolean D3() {
        // An empty trace is left by toggling sketch mode. Snapshots are written only after loading
        // has finished, and false is always returned.
        if (currentMode != null && currentMode.isTraceMode() && currentMode.isTraceEmpty()) {
            toggleSketchMode();
        }
        if (loaded) {
            saveSnapshotsDefault();
        }
        return false;
    }

    /**
     * Gets the simple name of the current editing mode.
     * @return the simple name of the editing mode.
     */
    protected String getModeName() {
        return this.currentMode != null ? currentMode.getClass().getSimpleName() : "";
    }

    public void onRulerDecreaseClick(View button) {
        selectPrimaryTab(ResourceIds.leftLabel);

        CanvasBounds target = createSymbolDragTarget();
        if (target == null) {
            return;
        }

        float grid = 0.1f;
        target.resize(-1.0F, GeometryMath.floorToGrid(target.getHeight(), grid));
        refreshPanels();
        invalidateView();
    }

    protected void setHeaderText(String value) {
        if (rootView == null) {
            return;
        }

        TextView v = (TextView) rootView.findViewById(ResourceIds.projectMessage);
        if (v != null) {
            v.setText(value);
            // Visibility is re-checked after each text change, following the header-text
            // preference.
            updateTextVisibility();
        }
    }

    protected void refreshPanels() {
        updateToolbar(false);
    }

    @Override
    public void E3(boolean value) {
        super.E3(value);
        // The wall mode's active state is always the inverse of the flag passed here.
        if (currentMode instanceof AbstractWallMode) {
            ((AbstractWallMode) currentMode).setActive(!value);
        }
    }

    public void onAngleSnapClick(View button) {
        selectSecondaryTab(ResourceIds.bottomLabel);

        LengthControl target = createWallMidTarget();
        if (target == null) {
            return;
        }

        float grid = target.getStep();
        float rounded = GeometryMath.floorToGrid(target.getValue(), grid);
        target.setValue(rounded);
        target.commit();
        // The label takes the rounded value directly rather than reading it back from the target.
        setLengthLabel(rounded);
        refreshRuler();
        refreshPanels();
        invalidateView();
    }

    protected void updateTextVisibility() {
        if (rootView == null) {
            return;
        }

        TextView v = (TextView) rootView.findViewById(ResourceIds.projectMessage);
        if (v != null) {
            if (dvPreferences.isHeaderTextShown(a4())) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

}
