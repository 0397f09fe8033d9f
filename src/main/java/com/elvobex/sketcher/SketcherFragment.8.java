package com.elvobex.sketcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import com.elvobex.sketcher.sketchpro.LicenseAuthorizeTask;
import com.elvobex.sketcher.sketchpro.PassportAuthenticateTask;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The drawing sketcher.
 */
public class SketcherFragment extends DistoBluetoothFragment implements
        View.OnKeyListener,
        KeyboardView.OnKeyboardActionListener,
        dvDocument.OnDocumentChangedListener,
        BaseSketchController.SketchListener,
        SharedPreferences.OnSharedPreferenceChangeListener, PassportAuthenticateTask.PassportResultListener, LicenseAuthorizeTask.LicenseResultListener, AngleWidget.AngleListener, RulerWidget.RulerListener, View.OnClickListener, dvSymbolsManager.EventListener, SketcherDialogFragment.ResultListener {
    private static DisplayMetrics displayMetrics;
    private WeakReference<FeatureGate> modeRef;
    private int activeDialogCount;
    private String formId;
    private String description;
    private ModifyToolbarMode toolbarMode;
    private boolean hasPhotos = false;
    private boolean hasDrawing = false;
    private boolean arcToolbarHidden = false;
    private boolean compactLayout = false;
    private View rootView;
    private dvDocument document;
    private BaseSketchController currentMode;
    private Handler handler2;
    private WeakReference<SketchCallbacks> listenerRef;
    private String filePath;
    private Bundle savedState2;

    protected boolean openFile(String strFilePath) {
        return loadFromPath(strFilePath, getActivity());
    }

    protected void showPanel() {
        if (rootView == null) {
            return;
        }
        RelativeLayout pane =
                (RelativeLayout) rootView.findViewById(ResourceIds.resLowerB1);
        if(pane != null){
            pane.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d("Sketch", "onAttach");
        if (activity instanceof FeatureGate) {
            modeRef = new WeakReference<FeatureGate>((FeatureGate) activity);
        }

        this.fragmentManager = getFragmentManager();

        if (DeviceUtils.isNormalScreen(activity)) {
            hasPhotos = true;
        } else if (DeviceUtils.isLargeScreen(activity)) {
            hasDrawing = true;
        } else {
            arcToolbarHidden = true;
        }

        // user preference to layout in compact mode
        boolean compactLayout = dvPreferences.isCompactLayout(activity);
        if (compactLayout) {
            hasPhotos = false;
            this.compactLayout = true;
        }

        super.onAttach(activity);
    }

    protected void scrollToPoint(dvDocument doc, RectF rect, PointF p) {
        scrollRectToPoint(doc, rect, p, 0.25f);
    }

    protected boolean loadFromPath(String strFilePath, Context context) {
        boolean result = false;

        BufferedReader input = null;
        try {
            File file = new File(strFilePath);

            if (context != null &&
                    file.exists() &&
                    file.canRead()) {

                try {
                    // parse the file
                    input = new BufferedReader(new FileReader(file));

                    // Check to see if the file is XML before trying to read it
                    while (true) {
                        // Reading ahead only one character before reset(), so a mark limit of 10
                        // is always enough to put the '<' back. Any characters before the first
                        // '<' are skipped. A file with no '<' at all throws, is logged below and
                        // gives false.
                        input.mark(10);
                        int firstChar = input.read();
                        if (firstChar == '<') {
                            input.reset();
                            break;
                        } else if (firstChar == -1) {
                            input.close();
                            throw new Exception("EOF reached");
                        }
                    }

                    // Every document is scaled before the first one is applied, so later page
                    // switches find documents already in display units.
                    dvXML.readDocumentInto(input, context, null);
                    DocumentManager mgr = DocumentManager.getInstance();
                    if (mgr.getCount() > 0) {
                        for (int i = 0; i < mgr.getCount(); i++) {
                            scaleDocumentToDisplay(mgr.getDocument(i));
                        }
                        for (int i = 0; i < mgr.getCount(); i++) {
                            final dvDocument doc = mgr.getDocument(i);
                            // Areas that carry a dimension label are taken out of the document and
                            // marked closed.
                            doc.accept(new SketchVisitor() {
                                @Override
                                void onArea(dvArea area) {
                                    if (area.getDimensionLabel() != null) {
                                        doc.removeArea(area);
                                        area.setClosed(true);
                                    }
                                }
                            });
                        }
                        applyDocument(DocumentManager.getInstance().getDocument(0));
                    }
                    result = true;
                } catch (Exception ex) {
                    Log.e("Sketch", "openFile", ex);
                }
            }

        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                }
            }
        }

        return result;
    }

    protected void scrollRectToPoint(dvDocument doc, RectF rect, PointF p, float fraction) {
        if (doc != null) {
            CanvasTransform x = doc.getTransform();
            if (rect != null && x != null) {
                float dpx = 0.0f;
                float dpy = 0.0f;

                // The overshoot is padded by a fraction of the rect size. With a rect 100 wide,
                // fraction 0.25 and p.x = 120: padx = 25 and dpx = 120 - 100 + 25 = 45. The point
                // then lands 25 units inside the right edge, not on it.
                float padx = rect.width() * fraction;
                float pady = rect.height() * fraction;
                if (p.x < rect.left) {
                    dpx = p.x - rect.left - padx;
                } else if (p.x > rect.right) {
                    dpx = p.x - rect.right + padx;
                }

                if (p.y < rect.top) {
                    dpy = p.y - rect.top - pady;
                } else if (p.y > rect.bottom) {
                    dpy = p.y - rect.bottom + pady;
                }

                // The shift is negated because the view moves the opposite way to the content. It
                // goes through baseVector before it becomes a translation.
                Vector2 delta = new Vector2(-dpx, -dpy);
                x.baseVector(delta);

                Matrix m = new Matrix();
                m.reset();
                m.setTranslate(delta.x, delta.y);
                // postConcat applies the translation before the existing overlay matrix. Calling
                // preConcat instead would shift in overlay space.
                m.postConcat(x.getOverlayMatrix());
                x.setOverlayMatrix(m);
                doc.setTransform(x);
            }
        }
    }


    public void handleBack() {
        if (currentMode != null) {
            // A non-empty trace asks before discarding. Leaving sketch mode with no trace areas
            // only shows a message. Every other case toggles the mode.
            if (currentMode.isTraceMode()
                    && !currentMode.isTraceEmpty()) {
                showDiscardDialog();
            } else if (!currentMode.isTraceMode()
                    && !currentMode.hasTraceAreas()) {
                showToast(getString(StringIds.resLx0), 1500);
            } else {
                toggleSketchMode();
            }
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent intent) {
        // Request code 5 is consumed with no action. Codes 6 and anything unlisted go to the
        // superclass.
        switch (requestCode) {
            case 1:
                onPhotoResult(resultCode, intent);
                break;
            case 2:
                onDrawingResult(resultCode, intent);
                break;
            case 3:
                handleLoginResult(resultCode, intent);
                break;
            case 4:
                onLabelResult(resultCode, intent);
                break;
            case 5:
                break;
            case 7:
                onAreaResult(resultCode, intent);
                break;
            case 8:
                handleLabelResult(resultCode, intent);
                break;
            case 9:
                onSketchResult(resultCode, intent);
                break;
            case 10:
                onModeResult(resultCode, intent);
                break;
            default:
                super.onResult(requestCode, resultCode, intent);
                break;
        }
    }

    protected void autoSave() {
        // Check to make sure the sketch is non-empty
        DocumentManager mgr = DocumentManager.getInstance();
        // Items are summed across every document, so one non-empty page is enough to trigger a
        // save.
        int itemCount = 0;
        for (int i = 0; i < mgr.getCount(); i++) {
            itemCount += mgr.getDocument(i).getItems().size();
        }
        if (itemCount == 0) {
            Log.d("Sketch", "autoSave: nothing to save.  skipping.");
            return;
        }

        if (filePath != null) {
            Log.d("Sketch", "autoSave");
            saveSnapshotsDefault();
            writeFile(filePath);
            // The counter is reset only after a write. Skipped saves leave it unchanged.
            activeDialogCount = 0;
        }
    }

    protected void scaleDocumentToDisplay(dvDocument doc) {
        // The metrics are static and read only once, from the first attached activity. All later
        // documents reuse them.
        if (displayMetrics == null) {
            if (getActivity() != null) {
                displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            }
        }

        CanvasTransform.setDisplayMetrics(displayMetrics);
        CanvasTransform t = doc.getTransform();
        Matrix m1 = new Matrix(t.getBaseMatrix());
        // setScale overwrites the whole copied matrix, so the base matrix ends up a pure scale.
        // With xdpi = 320 this gives 32 pixels per document unit on x.
        m1.setScale(displayMetrics.xdpi / 10.0f, displayMetrics.ydpi / 10.0f);
        t.setBaseMatrix(m1);
    }

    protected void collectUnnamedItems() {
        DocumentManager mgr = DocumentManager.getInstance();
        SketchCallbacks listener = (listenerRef != null) ? listenerRef.get() : null;
        List<SketchElement> unnamed = new ArrayList<SketchElement>();

        int documentCount = mgr.getCount();
        for (int di = 0; di < documentCount; di++) {
            dvDocument doc = mgr.getDocument(di);
            for (SketchElement e : doc.getItems()) {
                if (e instanceof dvLabel) {
                    if (!LangUtils.isEmpty(e.getGuid())) {
                        unnamed.add(e);
                    }
                    dvLabel label = (dvLabel) e;
                    label.setLocked(true);
                    dvArea a = doc.findAreaForLabel(label, doc.getFloor(),
                            false);
                    if (listener != null) {
                        listener.editLabel(label, a);
                    }
                } else if (e instanceof dvArea) {
                    if (!LangUtils.isEmpty(e.getGuid())) {
                        unnamed.add(e);
                    }
                }
            }
        }

        // Only elements with a non-empty guid are reported. Every label, with or without a guid,
        // is still locked and handed to editLabel.
        if (unnamed.size() > 0) {
            listenerRef.get().onFragmentItems(this, unnamed);
        }
    }

    @Override
    public void onDocumentChanged(dvDocument doc, dvDocument.OnDocumentChangedListener.WhatChanged what) {
        View v = null;
        switch (what) {
            // These changes only need a redraw. List and cursor changes below also scroll or
            // refresh content first.
            case CURRENT_WALL:
            case LABEL:
            case SYMBOL:
            case GEOMETRY:
            case CURRENT_SELECTION:
            case TRANSFORM:
                // Update the drawing view
                if (rootView != null) {
                    v = (dvView) rootView.findViewById(ResourceIds.resLowerZ1);
                    if (v != null) {
                        v.invalidate();
                    }
                    updateCloseDistanceIndicator();
                }
                break;
            case ITEM_LIST:
            case CURSOR_LOCATION:
                // With auto zoom on, the view follows the cursor. With it off, content is
                // refreshed without moving.
                if (dvPreferences.isAutoZoom(getAppContext())) {
                    ensureCursorVisible();
                } else {
                    refreshContent();
                }

                // Update the drawing view
                if (rootView != null) {
                    v = (dvView) rootView.findViewById(ResourceIds.resLowerZ1);
                    if (v != null) {
                        v.invalidate();
                    }
                    updateCloseDistanceIndicator();
                }
                break;
            case LENGTH_STRING:
                // Update the current measurement value
                if (rootView != null) {
                    v = rootView.findViewById(ResourceIds.resLowerT2);
                    if (v != null) {
                        TextView t = (TextView) v;
                        t.setText(doc.getText());
                    }
                }

                // hide/show dimension panel when length changes
                if (compactLayout || hasPhotos) {
                    if (!(currentMode instanceof SelectionMode)) {
                        if (!LangUtils.isEmpty(doc.getText())) {
                            showPanel();
                        } else {
                            hidePanel();
                        }
                    } else {
                        if (document.getSelection() == null) {
                            hidePanel();
                        }
                    }
                }

                // update dimension preview
                if (rootView != null) {
                    v = rootView.findViewById(ResourceIds.resLowerM1);
                    if (v != null) {
                        // An empty length string leaves the previous preview text in place.
                        if (!LangUtils.isEmpty(doc.getText())) {
                            TextView t = (TextView) v;
                            t.setText(doc.getText());
                        }
                    }
                }
                break;
        }
    }

    protected void ensureCursorVisible() {
        final dvView canvas = getDrawingView();
        if (canvas != null) {
            CanvasTransform x = document.getTransform();
            RectF r = canvas.getRect();
            adjustForToolbar(r);
            // The toolbar-adjusted canvas rect is mapped back through the inverse transform, so
            // containment is tested in document coordinates.
            RectF visible = new RectF();
            x.getInverseCombined().mapRect(visible, r);
            PointF pos = document.getCursorPosition();
            if (!visible.contains(pos.x, pos.y)) {
                scrollDocumentToRect(document, r,
                        false, true);
                invalidateView();
            }
        }
    }

    public boolean isInTraceMode() {
        return (currentMode != null) ? currentMode.isTraceMode() : false;
    }

    protected void invalidateView() {
        if (getDrawingView() != null) {
            getDrawingView().invalidate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Sketch", "onCreate");

        Activity context = getActivity();
        if (context != null) {
            Window w = context.getWindow();
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        DeviceUtils.setLayoutNoLimits(context);

        handler2 = new Handler();
        savedState2 = savedInstanceState;

        if (savedInstanceState != null) {
            // restore trace mode flag
            if (savedInstanceState.containsKey("inTraceMode") &&
                    savedInstanceState.getBoolean("inTraceMode")) {
                BaseSketchController.setTraceModeFlag(true);
            }

            filePath = savedInstanceState.getString("filePath");
            formId = savedInstanceState.getString("formid");
            description = savedInstanceState.getString("description");

            if (savedInstanceState.getString("prefprefix") != null) {
                dvPreferences.setPrefix(savedInstanceState.getString("prefprefix"));
            }
        }

        // compactLayout was set in onAttach, which runs before onCreate.
        if (compactLayout) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }
    }

    protected void fitSelectedWall(dvSelection.Type selectionType) {
        final dvView canvas = getDrawingView();
        if (canvas != null) {
            dvDocument doc = this.document;
            CanvasTransform x = doc.getTransform();
            RectF r = canvas.getRect();
            adjustForToolbar(r);
            RectF visible = new RectF();
            x.getInverseCombined().mapRect(visible, r);

            if (document != null && document.getSelection() != null) {
                final SketchElement selectedElement = doc.getSelection().getElement();
                if (selectedElement != null &&
                        selectedElement instanceof Wall) {
                    final Wall selectedWall = (Wall) selectedElement;

                    PointF pend = selectedWall.getEndPoint(false);
                    PointF pstart = selectedWall.getEndPoint(true);

                    if (currentMode instanceof SelectionMode ||
                            currentMode instanceof LabelMode) {
                        // The view refits only when the endpoint being dragged has left the
                        // visible area. Selection and label modes both qualify.
                        if (selectionType == dvSelection.Type.WALL_START &&
                                !visible.contains(pstart.x, pstart.y)) {
                            RectF bounds = selectedWall.getBounds();
                            fitRectToWall(doc, r,
                                    bounds, 0.25f,
                                    false, true);
                            invalidateView();
                        } else if (selectionType == dvSelection.Type.WALL_END &&
                                !visible.contains(pend.x, pend.y)) {
                            RectF bounds = selectedWall.getBounds();
                            fitRectToWall(doc, r,
                                    bounds, 0.25f,
                                    false, true);
                            invalidateView();
                        }
                    }
                }
            }
        }
    }

    protected void alignWallToSelection(dvSelection.Type selectionType) {
        final dvView canvas = getDrawingView();
        if (canvas != null) {
            dvDocument doc = this.document;
            CanvasTransform x = doc.getTransform();
            RectF r = canvas.getRect();
            adjustForToolbar(r);
            RectF visible = new RectF();
            x.getInverseCombined().mapRect(visible, r);

            if (document != null && document.getSelection() != null) {
                final SketchElement selectedElement = doc.getSelection().getElement();
                if (selectedElement != null &&
                        selectedElement instanceof Wall) {
                    final Wall selectedWall = (Wall) selectedElement;

                    PointF pend = selectedWall.getEndPoint(false);
                    PointF pstart = selectedWall.getEndPoint(true);

                    // Unlike fitSelectedWall, this scrolls without rescaling and only in selection
                    // mode. The target point ends up a quarter of the visible size inside the
                    // edge.
                    if (currentMode instanceof SelectionMode) {
                        if (selectionType == dvSelection.Type.WALL_START &&
                                !visible.contains(pstart.x, pstart.y)) {
                            scrollToPoint(document, visible, pstart);
                            invalidateView();
                        } else if (selectionType == dvSelection.Type.WALL_END &&
                                !visible.contains(pend.x, pend.y)) {
                            scrollToPoint(document, visible, pend);
                            invalidateView();
                        }
                    }
                }
            }
        }
    }

    public void switchToTraceTool() {
        setMode(new CursorMode());
        updateModeControls();
    }

    public void onTraceToolClicked(View sender) {
        setMode(new CursorMode());
        updateModeControls();
    }

    public void switchToDefaultTool() {
        setMode(new ExternalWallMode());
        updateModeControls();
    }

    public void loadDocument(File file) {
        // Undo state is pushed before the manager is cleared, so the previous sketch can be
        // restored.
        pushUndoState("Load Document");

        DocumentManager mgr = DocumentManager.getInstance();

        BufferedReader input = null;
        try {
            input = new BufferedReader(new FileReader(file));
            // Delete all current document in memory
            mgr.clear();
            dvXML.readDocumentInto(input, this.getContext(), null);
            dvDocument newDocument = mgr.getDocument(0);
            if (newDocument != null) {
                resetLabelViews();
                applyDocument(newDocument);
                // Scaling comes after applyDocument and only touches the applied document.
                scaleDocumentToDisplay(document);
                setStepImage(mgr.indexOf(this.document));
                updateTitle();
                refreshAll();
                invalidateView();
                updateDisplayMode();
            }

            // collect named pieces of geometry
            collectUnnamedItems();

        } catch (Throwable e) {
            // loading errors are ignored
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    protected boolean isToolbarVisible() {
        if (rootView == null) {
            return false;
        }
        RelativeLayout layout =
                (RelativeLayout) rootView.findViewById(ResourceIds.resLowerD1);
        return (layout != null) ? layout.getVisibility() == View.VISIBLE : false;
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter,
                                       int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter,
                nextAnim);
        // With an animation, the old mode is left when it starts and the new one entered when it
        // ends. The enter step is skipped if the fragment is being removed. Without an animation,
        // enter runs at once with the flag true.
        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    exitModeLoad(enter, false);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    if (!SketcherFragment.this.isRemoving()) {
                        enterModeLoad(enter, false);
                    }
                }
            });
        } else {
            enterModeLoad(enter, true);
        }
        return anim;
    }

    public boolean isEditing() {
        return currentMode != null ? currentMode.isTraceEmpty() : false;
    }

    protected void showModeDialog() {
        FragmentManager fm = this.fragmentManager;
        if (fm != null) {
            // Modes not listed here leave the index at -1.
            int modeIndex = -1;
            if (currentMode instanceof ExternalWallMode) {
                modeIndex = 0;
            } else if (currentMode instanceof InteriorWallMode) {
                modeIndex = 1;
            } else if (currentMode instanceof SelectionMode) {
                modeIndex = 2;
            } else if (currentMode instanceof CursorMode) {
                modeIndex = 3;
            }
            ModeDialogFragment dialog = new ModeDialogFragment();
            dialog.setSelectedIndex(modeIndex);
            dialog.setResultListener(this);
            if (listenerRef != null) {
                dialog.setSizeProvider(listenerRef.get());
            }
            dialog.show(fm, ModeDialogFragment.class.getName());
        }
    }

    protected void showInfoDialog() {
        // do nothing if feature not supported
        if (modeRef != null && modeRef.get() != null) {
            boolean enabled = modeRef.get().isFeatureEnabled("sketch.calcs", true);
            if (!enabled) {
                return;
            }
        }

        FragmentManager fm = this.fragmentManager;
        if (fm != null) {
            SketchSummaryFragment summary = new SketchSummaryFragment();

            // find index of current sketch
            DocumentManager mgr = DocumentManager.getInstance();
            summary.setPageIndex(mgr.indexOf(document));

            // show summary
            summary.setResultListener(this);
            if (listenerRef != null) {
                summary.setSizeProvider(listenerRef.get());
            }
            summary.show(fm, "DialogFragmentInfo");
        }
    }

    protected void showAreaTypeDialog(dvArea a, boolean saveUndo) {
        if (getActivity() == null) {
            return;
        }
        // Attempt to find the area object
        // if not provided
        if (a == null) {
            dvSelection selection = document.getSelection();
            if (selection != null) {
                switch (selection.getType()) {
                    case WALL_MID:
                    case WALL_START:
                    case WALL_END:
                        final Wall wall = (Wall) selection
                                .getElement();
                        a = wall.getArea();
                        break;
                    case LABEL:
                        dvLabel l = (dvLabel) selection.getElement();
                        a = l.getArea();
                        break;
                    case AREA:
                        a = (dvArea) selection
                                .getElement();
                        break;
                    default:
                        break;
                }

                // Work only with external walls
                if (a != null) {
                    if (a.getWallType() != dvArea.WallType.EXTERNAL) {
                        a = null;
                    }
                }
            }
        }

        FragmentManager fm = this.fragmentManager;
        // The dialog needs the listener as its constructor argument and data key, so it is not
        // shown without one.
        if (fm != null && listenerRef != null && listenerRef.get() != null) {
            DialogFragmentAreaType dialog = new DialogFragmentAreaType(listenerRef.get());
            dialog.setArea(a);
            dialog.setDataKey(listenerRef.get().getSketchName());
            dialog.setSaveUndo(saveUndo);
            dialog.setResultListener(this);
            dialog.setSizeProvider(listenerRef.get());
            dialog.show(fm, "DialogFragmentAreaType");
        }
    }

    protected void setToolbarMode(ModifyToolbarMode mode) {
        applyToolbarMode(mode, false);
    }

    protected void showAdhocLabelDialog() {
        if (getActivity() == null) {
            return;
        }

        FragmentManager fm = this.fragmentManager;
        if (fm != null) {
            LabelDialogFragment dialog = new LabelDialogFragment();
            dialog.setResultListener(this);
            if (listenerRef != null) {
                dialog.setSizeProvider(listenerRef.get());
            }
            dialog.show(fm, "DialogFragmentAdhocLabel");
        }
    }

    protected void applyToolbarMode(ModifyToolbarMode mode, boolean updateAll) {
        if (rootView == null) {
            return;
        }

        toolbarMode = mode;

        final View modeView =
                rootView.findViewById(ResourceIds.resLowerW2);
        if (modeView != null) {
            modeView.setVisibility(View.VISIBLE);
        }
        final View toolbarView =
                rootView.findViewById(ResourceIds.resLowerE1);
        if (toolbarView != null) {
            // The action bar is hidden only when the toolbar was fully gone and the compact
            // preference is on, to make room as the toolbar appears.
            if (toolbarView.getVisibility() == View.GONE && dvPreferences.isCompactLayout(getActivity())) {
                ActionBar ab = getActionBar();
                if (ab != null) {
                    if (ab.isShowing()) {
                        ab.hide();
                    }
                }
            }

            // Widgets are synced before the toolbar becomes visible, so it never shows stale angle
            // or ruler values.
            syncAngleWidget();
            refreshRuler();
            updateToolbar(updateAll);
            toolbarView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("Sketch", "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuIds.resLowerA, menu);
    }

    @Override
    protected void createService() {
        super.createService();

        final dvView canvas = getDrawingView();
        if (canvas != null) {
            ViewAttacher.attach(canvas);
        }
    }

    protected class DocumentAttacher extends SketchVisitor {
        private dvDocument document;
        private Context context;

        public DocumentAttacher(dvDocument document, Context context) {
            this.document = document;
            this.context = context;
        }

        @Override
        void onGroup(Wall wall) {
            // The bulge is refreshed before dimension text is built, since the text is formatted
            // from the wall's current geometry.
            wall.refreshBulge();

            // attach and draw any dimensions applied to this Area
            dvArea area = wall.getArea();
            area.updateDimensionText(document,
                    dvPreferences
                            .createFormatter(context));
        }
    }

    static enum ModifyToolbarMode {
        ANGLE_LENGTH_MODE,
        ROTATION_MODE,
        ROTATION_DIMENSION_MODE,
        AREA_OPTIONS_MODE,
        ARC_MODE,
        DUMMY_MODE
    }

    /**
     * Defines methods for restricting functionality in fragment
     */
    public static interface FeatureGate {
        boolean isFeatureEnabled(String feature, boolean fallback);
    }

    private interface AngleControl2 {
        float getMin();

        float getMax();

        void setValue(float newValue);

        float getValue();

        float getStep();

        void apply();
    }

    private interface CanvasBounds {
        void moveBy(float dx, float dy);

        void commit();

        float getHeight();

        float getWidth();
    }

    private class RepeatTouchListener implements View.OnTouchListener, Runnable {
        /**
         * Holding a button applies one step at once, another after 400 ms, then one every 50 ms.
         * One second of holding gives 14 steps in total.
         */
        private long initialDelay = 400;
        private long repeatDelay = 50;
        private int amount;
        private View touchedView;

        public RepeatTouchListener(int amount) {
            this.amount = amount;
        }

        private void applyStep() {
            applyIntegerPref(amount);
        }

        public boolean onTouch(View view, MotionEvent event) {
            touchedView = view;
            boolean handled = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    applyStep();
                    // The listener posts itself. run() reposts on every call until ACTION_UP
                    // removes it.
                    view.postDelayed(this, initialDelay);
                    handled = true;
                    break;
                case MotionEvent.ACTION_UP:
                    view.removeCallbacks(this);
                    handled = true;
                    break;
            }
            return handled;
        }

        public void run() {
            applyStep();
            touchedView.postDelayed(this, repeatDelay);
        }
    }

    class PreviewRenderer extends BaseSketchController {
        public void drawDocument(dvDocument doc, Canvas canvas) {
            setShowLabels(false);
            // The transform is copied because scrollDocumentToRect changes the document's own
            // transform. It is restored at the end so the live view is left unchanged.
            CanvasTransform tw = new CanvasTransform(doc.getTransform());

            canvas.drawColor(Color.WHITE);

            // The whole document is fitted into the full canvas for the preview.
            RectF bounds = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            SketcherFragment.this.scrollDocumentToRect(doc, bounds, false, false);

            BaseSketchController.DrawPass pass =
                    new BaseSketchController.DrawPass(canvas);

            // The phases are drawn in ascending order over the whole document, so each later phase
            // paints on top of the earlier ones.
            pass.setPhase(0);
            doc.accept(pass);

            pass.setPhase(1);
            doc.accept(pass);

            pass.setPhase(2);
            doc.accept(pass);

            pass.setPhase(3);
            doc.accept(pass);

            doc.setTransform(tw);
        }
    }
}
