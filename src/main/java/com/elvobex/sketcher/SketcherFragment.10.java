package com.elvobex.sketcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import common.app.tracking.Analytics;

import com.elvobex.sketcher.sketchpro.LicenseAuthorizeTask;
import com.elvobex.sketcher.sketchpro.PassportAuthenticateTask;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class SketcherFragment extends DistoBluetoothFragment
        implements View.OnKeyListener,
        KeyboardView.OnKeyboardActionListener,
        dvDocument.OnDocumentChangedListener,
        BaseSketchController.SketchListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        RulerWidget.RulerListener,
        AngleWidget.AngleListener,
        dvSymbolsManager.EventListener,
        PassportAuthenticateTask.PassportResultListener,
        LicenseAuthorizeTask.LicenseResultListener,
        View.OnClickListener,
        SketcherDialogFragment.ResultListener {


    private WeakReference<SketchCallbacks> listenerRef;

    private View.OnClickListener clickListener;

    private String filePath;

    private boolean broadcastAll = false;

    private boolean hasPhotos = false;
    private boolean hasDrawing = false;
    private boolean arcToolbarHidden = false;

    /**
     * While above zero, canHandleFeature defers to saveToPath(id) instead of returning true.
     */
    private int activeDialogCount;

    protected class DocumentAttacher extends SketchVisitor {

        private dvDocument document;
        private Context context;

        public DocumentAttacher(dvDocument document, Context context) {
            this.document = document;
            this.context = context;
        }

        /**
         * Refreshes the bulge before rebuilding the area's dimension text, with a formatter from
         * the current unit preferences.
         */
        @Override
        void onGroup(CurvedWall group) {
            group.refreshBulge();
            dvArea area = group.getArea();
            area.updateDimensionText(document,
                    dvPreferences.createFormatter(context));
        }
    }

    /**
     * Repeats an action while the view stays pressed.
     */
    private class RepeatTouchListener implements View.OnTouchListener, Runnable {

        private View view;
        private long initialDelay = 400L;
        private long repeatDelay = 50L;
        private int actionId;

        public RepeatTouchListener(int actionId) {
            this.actionId = actionId;
        }

        private void fire() {
            SketcherFragment.this.performRepeatAction(actionId);
        }

        /**
         * Fires once on press, again 400 ms later, then every 50 ms until release or cancel. Held
         * for 1 s, that is 14 calls: at 0, then 400, 450, … 1000. Other actions such as moves
         * return false so they pass through.
         */
        @Override
        public boolean onTouch(View touched, MotionEvent event) {
            view = touched;
            int action = event.getAction();
            boolean handled = true;
            if (action == MotionEvent.ACTION_DOWN) {
                fire();
                touched.postDelayed(this, initialDelay);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touched.removeCallbacks(this);
            } else {
                handled = false;
            }
            return handled;
        }

        @Override
        public void run() {
            fire();
            view.postDelayed(this, repeatDelay);
        }
    }

    private interface SizeTarget {
        void setSize(float width, float height);

        void commit();

        float getHeight();

        float getWidth();
    }

    private interface RulerTarget {
        float getMinimum();

        float getMaximum();

        void setValue(float value);

        float getValue();

        float getIncrement();

        void commit();
    }

    private class ElementAngleControl implements AngleControl {

        private RotatableElement element;

        public ElementAngleControl(RotatableElement element) {
            this.element = element;
        }

        /**
         * Marks the element modified on every change. The undo snapshot is only taken in commit().
         */
        @Override
        public void setValue(float value) {
            element.setAngle(value);
            element.setModified(true);
        }

        @Override
        public void commit() {
            // No undo entry while the fragment is inactive. The snapshot is keyed to the selected
            // element.
            if (!SketcherFragment.this.isInactive()) {
                SketcherFragment fragment = SketcherFragment.this;
                fragment.pushUndoWithSelection(fragment.y1().getString(StringIds.resLf1),
                        dvUndoManager.Operation.REPLACE_OR_ADD,
                        SelectionOption.CHECK_SELECTION);
            }
        }

        @Override
        public float getValue() {
            return element.getAngle();
        }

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

    enum SelectionOption {
        CHECK_SELECTION,
        IGNORE_SELECTION
    }

    private WeakReference<FeatureGate> modeRef;

    private dvDocument document;
    private dvUndoManager undoManager;
    /**
     * Number of page snapshots written by the last successful saveSnapshots, used to delete stale
     * ones.
     */
    private int documentCount;

    private BaseSketchController currentMode;
    private View rootView;
    private Bundle savedState;
    private Bundle savedState2;


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A unit change rebuilds the dimension text of every area in every loaded document, not
        // only the shown one.
        if (key.equals("prefUnitsKey")) {
            updateKeyboardUnitLabels();
            updateCloseDistanceIndicator();

            if (document != null) {
                dvDocument d = document;
                d.setStatusText("");

                DocumentManager dm = DocumentManager.getInstance();
                if (dm != null) {
                    for (int i = 0; i < dm.getCount(); i++) {
                        dvDocument doc = dm.getDocument(i);
                        if (doc != null) {
                            doc.accept(new SketchVisitor() {

                                private dvDocument document;

                                @Override
                                public void onArea(dvArea area) {
                                    // Dimension text is left as is while d1() returns null.
                                    if (SketcherFragment.this.d1() != null) {
                                        MeasurementUnit formatter =
                                                dvPreferences.createFormatter(SketcherFragment.this.d1());
                                        area.updateDimensionText(document, formatter);
                                    }
                                }

                                @Override
                                public void onDocumentRemoved(dvDocument that) {
                                    document = that;
                                }
                            });
                        }
                    }
                }

                if (isToolbarVisible2()) {
                    refreshPanels();
                }
                if (isToolbarVisible()) {
                    refreshRuler();
                    refreshPanels();
                }
                // updateRulerLabel formats the ruler widget's current value, so the widget is
                // synced first.
                if (isRulerVisible()) {
                    syncRulerWidget();
                    updateRulerLabel();
                }
            }
        } else {

            if (key.equals("prefDistanceToCloseShowKey")
                    || key.equals("prefDistanceToClosePositionKey")
                    || key.equals("prefDistanceToCloseColorKey")) {

                updateCloseDistanceIndicator();
            } else {
                if (key.equals("prefHintsKey")) {
                    updateTextVisibility();
                }
            }
        }
    }

    /**
     * Returns true whenever no dialog is active.
     */
    public boolean canHandleFeature(String id) {
        if (activeDialogCount > 0) {
            return saveToPath(id);
        } else {
            return true;
        }
    }

    public interface FeatureGate {
        boolean isFeatureEnabled(String id, boolean showMessage);
    }

    protected int getPanelHeight() {
        if (rootView == null) {
            return 0;
        } else {
            View panel = rootView.findViewById(ResourceIds.resLowerF1);
            return panel != null ? panel.getHeight() : 0;
        }
    }

    void saveSnapshotsDefault() {
        saveSnapshots(d1());
    }

    protected boolean isPanelVisible() {

        if (rootView == null) {
            return false;
        } else {
            View panel = rootView.findViewById(ResourceIds.resLowerF1);
            return panel != null
                    && panel.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Called when a menu item is selected in the action bar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // Handle item selection
        if (item.getItemId() == ResourceIds.resLowerF) {
            onPagesClicked(null);
            handled = true;
        } else {
            if (item.getItemId() == ResourceIds.resLowerD) {
                onUndoClicked(null);
                handled = true;
            } else {
                if (item.getItemId() == ResourceIds.resLowerE) {
                    onRedoClicked(null);
                    handled = true;
                } else {
                    if (item.getItemId() == ResourceIds.resLowerI) {
                        onKeyboardClicked(null);
                        handled = true;
                    } else {
                        if (item.getItemId() == ResourceIds.resLowerA) {
                            placeTextLabel(null);
                            handled = true;

                        } else {
                            if (item.getItemId() == ResourceIds.resLowerH) {
                                Analytics.logEvent("sketch_share_sketch", null);

                                boolean state = false;
                                // Sharing needs a live gate that allows "sketch.share". With no
                                // gate nothing is shared and the item counts as unhandled.
                                if (modeRef != null && modeRef.get() != null) {
                                    state = modeRef.get().isFeatureEnabled("sketch.share", true);
                                }

                                if (state) {
                                    shareImages();
                                    handled = true;
                                }
                            } else {
                                if (item.getItemId() == ResourceIds.resLowerG) {
                                    Analytics.logEvent("sketch_open_recent_sketches", null);

                                    // Counts as handled only while the listener is still
                                    // referenced.
                                    if (listenerRef != null && listenerRef.get() != null) {
                                        listenerRef.get().save();
                                        handled = true;
                                    }

                                }

                            }
                        }
                    }
                }
            }
        }

        if (handled) {
            setMenuOpen(false);
        }

        // The closed menu reflects our handling, but the return value always comes from super.
        return super.onOptionsItemSelected(item);
    }

    public void saveSnapshots(Context context) {
        Log.d("Sketch", "saveSnapshots");

        if (filePath != null) {
            // Snapshots are named from the path minus its extension plus a 1-based page number,
            // e.g. "/s/plan.xml" gives "/s/plan1.png", "/s/plan2.png". A path with no '.' writes
            // nothing.
            int i = filePath.lastIndexOf('.');
            if (i >= 0) {
                String basePath = filePath.substring(0, i);

                try {
                    // One 600x800 RGB_565 bitmap is reused for every page, each render drawing
                    // over the previous one.
                    Bitmap bitmap =
                            Bitmap.createBitmap(600, 800,
                                    Bitmap.Config.RGB_565);
                    Canvas canvas =
                            new Canvas(bitmap);
                    PreviewRenderer renderer = new PreviewRenderer();
                    renderer.setView(getDrawingView());
                    renderer.initFromContext(context);

                    DocumentManager dm = DocumentManager.getInstance();
                    dvDocument d;

                    for (i = 0; i < dm.getCount(); i++) {

                        d = dm.getDocument(i);
                        renderer.setDocument(d);

                        String path = basePath + Integer.toString(i + 1) + ".png";
                        renderer.drawDocument(d, canvas);

                        BufferedOutputStream outStream = null;
                        try {
                            outStream = new BufferedOutputStream(
                                    new FileOutputStream(path), 8192);
                            bitmap.compress(Bitmap.CompressFormat.PNG,
                                    100, outStream);
                        } finally {
                            if (outStream != null) {
                                try {
                                    outStream.close();
                                } catch (Throwable ignore) {
                                }
                            }
                        }

                    }

                    // Recycle the bitmap
                    bitmap.recycle();

                    // Removes PNGs left from a save with more pages. Going from 4 pages to 2
                    // deletes plan3.png and plan4.png. Any exception above skips this and leaves
                    // documentCount unchanged.
                    int dc = dm.getCount();
                    if (dc < documentCount) {
                        for (i = dc; i < documentCount; i++) {
                            File file = new File(
                                    basePath + Integer.toString(i + 1) + ".png");
                            file.delete();
                        }
                    }

                    documentCount = dc;
                } catch (Exception ex) {
                    Log.w("Sketch", "saveSnapshots", ex);
                }

            }
        }
    }

    public void toggleSketchMode() {

        // A mode not in trace mode is first replaced via setMode. The toggle then flips whatever
        // currentMode holds.
        if (currentMode != null
                && !currentMode.isTraceMode()) {
            setMode(new ExternalWallMode());
        }

        if (currentMode != null) {
            currentMode.toggleTraceMode(!currentMode.isTraceMode());
        }

        refreshModeUi();
        setupShapeKeyboard();
        if (hasPhotos) {
            highlightModeButton();
        }

    }

    protected void pushUndoState(String name) {
        if (undoManager != null) {
            Bundle modeState = new Bundle();
            if (currentMode != null) {
                currentMode.saveState(modeState);
            }
            // The mode's state is stored with each snapshot. An auto-save may follow every push.
            undoManager.addSnapshot(name, document, getModeName(), modeState);
            maybeAutoSave();
        }
    }

    protected void moveSelectedItems(CurvedWall.WallEnd dragEnd, CurvedWall.WallEnd wall, float degrees,
                                     float pixels, boolean strictAngles, boolean lock, boolean removeLock) {
        if (document != null) {

            // Tested before the move: the cursor follows the end only if it sat on the wall's
            // corner beforehand.
            boolean snappedToCorner = wall.getCorner().isNear(document.getCursor());

            // Apply direction to end
            Vector2 vector = new Vector2(degrees);
            vector.normalize();
            // Offset length equals pixels whatever the direction, e.g. pixels 12 moves the end 12
            // units.
            vector.scale(pixels);

            PointF endPoint = dragEnd.getPoint();
            endPoint.offset(vector.x, vector.y);

            boolean wasOpen = wall.getArea().isOpen();
            // Locked moves apply only to open areas and unlocked moves only to closed ones. Every
            // other case is a plain move.
            if (lock && wall.getArea() != null && wasOpen) {
                document.moveEndLocked(wall, endPoint, strictAngles);
            } else {
                if (removeLock && !wasOpen) {
                    document.moveEndUnlocked(wall, endPoint, strictAngles);
                } else {
                    document.moveEnd(wall, endPoint);
                }
            }

            DocumentAttacher attacher = new DocumentAttacher(document, d1());
            document.accept(attacher);

            if (snappedToCorner) {
                document.setCursor(endPoint);
            }
        }
    }

    @Override
    public void t2() {

        if (document != null) {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(a4());
            SharedPreferences.Editor editor = prefs.edit();
            // commit() writes synchronously, so the UUID is stored before saveIfDirty and teardown
            // in super run.
            editor.putString("prefCurrentDocUUID", document.getUuid().toString());
            editor.commit();
        }

        saveIfDirty();

        super.t2();
    }

    @Override
    protected void stopLoading() {

        ActionBar ab = getActionBar();
        if (ab == null) {
            return;
        }

        ab.x(false);
        ab.y(true);
        ab.D(null);

    }

    protected void pushUndoWithSelection(String name,
                                         dvUndoManager.Operation op, SketcherFragment.SelectionOption options) {
        // Store the ID of the selected element with the snapshot

        if (undoManager != null && document != null) {

            String guid = null;

            // CHECK_SELECTION takes nothing when no element is selected. IGNORE_SELECTION keys the
            // snapshot to SESSION_ID.
            if (options == SketcherFragment.SelectionOption.CHECK_SELECTION) {

                dvSelection selection = document.getSelection();
                if (selection != null) {
                    SketchElement element = selection.getElement();
                    if (element != null) {
                        guid = element.getGuid();
                    }
                }

            } else {
                guid = dvUndoManager.SESSION_ID;
            }

            // A null key means no snapshot and no auto-save.
            if (guid != null) {
                Bundle modeState = new Bundle();
                if (currentMode != null) {
                    currentMode.saveState(modeState);
                }
                undoManager.recordSnapshot(name, document, guid, getModeName(), modeState, op);
                maybeAutoSave();
            }
        }
    }

    protected boolean isOverlayVisible() {
        if (rootView == null) {
            return false;
        } else {
            RelativeLayout overlay = rootView.findViewById(ResourceIds.resLowerB1);
            return overlay != null && overlay.getVisibility() == View.VISIBLE;
        }
    }

    public void placeTextLabel(View view) {

        Analytics.logEvent("sketch_place_text_label_open", null);

        boolean state = true;
        // Unlike sharing, a missing gate allows the label.
        if (modeRef != null && modeRef.get() != null) {
            state = modeRef.get().isFeatureEnabled("sketch.freeformlabel", true);
        }

        if (state) {
            // Free labels are refused in trace mode with a 1500 ms toast.
            if (currentMode != null && currentMode.isTraceMode()) {

                showToast(E1(StringIds.resLy0),
                        1500);
                return;
            }

            showAdhocLabelDialog();
        }

    }

    protected void pushUndoWithTarget(String name, String guid,
                                      dvUndoManager.Operation op) {
        if (undoManager != null) {
            Bundle modeState = new Bundle();
            if (currentMode != null) {
                currentMode.saveState(modeState);
            }
            undoManager.recordSnapshot(name, document, guid, getModeName(), modeState, op);
            maybeAutoSave();
        }
    }

    /**
     * Called whenever we call invalidateOptionsMenu()
     */
    @Override
    public void onPrepareOptionsMenu(Menu _menu) {
        Log.d("Sketch", "onPrepareOptionsMenu");

        setupToolbarLayout();

        MenuItem menuItem;

        menuItem = _menu.findItem(ResourceIds.resLowerF); // Pages
        if (menuItem != null) {
            // Icon shows the 1-based page number, e.g. the third page gets 3. A document not in
            // the manager gives 0.
            menuItem.setIcon(modeIconRes(
                    DocumentManager.getInstance().indexOf(document) + 1));
        }

        // With the arc toolbar hidden, Undo and Text are always in the bar. Only resLowerC depends
        // on orientation.
        if (arcToolbarHidden) {

            menuItem = _menu.findItem(ResourceIds.resLowerD); // Undo
            if (menuItem != null) {
                MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            menuItem = _menu.findItem(ResourceIds.resLowerA); // Text
            if (menuItem != null) {
                MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (!isInactive()) {

                int orientation =
                        y1().getConfiguration().orientation;

                menuItem = _menu.findItem(ResourceIds.resLowerC);
                if (menuItem != null) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
                    } else {
                        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_NEVER);
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    }
                }
            }
        } else {

            // These are only visible if sketch has content

            if (!isInactive() && hasDrawing) {

                // Otherwise these items show only for an active fragment with a drawing: in the
                // bar in landscape, in overflow in portrait.
                int orientation =
                        y1().getConfiguration().orientation;

                int showAsAction =
                        orientation == Configuration.ORIENTATION_LANDSCAPE
                                ? MenuItem.SHOW_AS_ACTION_ALWAYS
                                : MenuItem.SHOW_AS_ACTION_NEVER;

                menuItem = _menu.findItem(ResourceIds.resLowerD); // Undo
                if (menuItem != null) {
                    MenuItemCompat.setShowAsAction(menuItem, showAsAction);
                }

                menuItem = _menu.findItem(ResourceIds.resLowerA); // Text
                if (menuItem != null) {
                    MenuItemCompat.setShowAsAction(menuItem, showAsAction);
                }

                menuItem = _menu.findItem(ResourceIds.resLowerC);
                if (menuItem != null) {
                    MenuItemCompat.setShowAsAction(menuItem, showAsAction);
                }

                // On Amazon devices the keyboard item goes to overflow in portrait and to the bar
                // otherwise.
                if (DeviceUtils.isAmazonDevice()) {
                    menuItem = _menu.findItem(ResourceIds.resLowerI); // Keyboard
                    if (menuItem != null) {
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_NEVER);
                        } else {
                            MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
                            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        }
                    }
                }

            }
        }
    }

    protected void updateDisplayMode() {

        if (dvPreferences.isAutoZoom(a4())) {
            ensureCursorVisible();
        } else {
            resetZoom();
        }
    }

    public void stepRulerValue(View view, boolean increase) {

        // The tab is switched before the early return, so it changes even when there is nothing to
        // step.
        selectPrimaryTab(ResourceIds.resLowerS);

        FragmentActivity activity = d1();
        AngleControl control = createSelectionSliderTarget();
        if (control == null || activity == null) {
            return;
        }
        dvLabel label = null;

        dvDocument doc = document;
        if (doc != null
                && doc.getSelection() != null) {
            SketchElement element = document.getSelection().getElement();
            if (element instanceof dvLabel) {
                label = (dvLabel) element;
            }
        }

        float value = control.getValue();
        float increment = dvPreferences
                .getSnappingAngle(activity);

        float nextValue;
        // With an enabled control, increasing floors to the snapping grid and decreasing ceils. A
        // disabled control swaps the two.
        if ((increase && control.isEnabled())
                || (!increase && !control.isEnabled())) {
            nextValue = SnapMath.floorToGrid(value, increment);
        } else {
            nextValue = SnapMath.ceilToGrid(value, increment);
        }

        // Signed distance moved, e.g. -7 for 37 going to 30. A selected label is nudged by the
        // same amount so it stays with the element.
        float change = nextValue - value;
        control.setValue(nextValue);

        if (label != null) {
            nudgeLabel(label, change);
        }

        // Commit only after the label nudge, so one undo snapshot holds both changes.
        control.commit();

        syncAngleWidget();
        refreshPanels();
        invalidateView();

    }

    protected void updateRulerLabel() {
        if (rootView == null) {
            return;
        }

        RulerWidget ruler = (RulerWidget) rootView.findViewById(ResourceIds.resLowerY);
        TextView textView = (TextView) rootView.findViewById(ResourceIds.resLowerX);
        if (ruler == null || textView == null || d1() == null) {
            return;
        }

        float value = ruler.getValue();

        MeasurementUnit formatter = dvPreferences.createFormatter(d1());
        // The ruler value is converted to the preferred unit before formatting.
        textView.setText(formatter.formatLength(formatter.scaleToUnit(value)));
    }

    @Override
    public void onRulerEvent(RulerWidget source, RulerWidget.Event evt) {
        // VALUE_CHANGED applies live while dragging and VALUE_FINALIZED settles the value. Rulers
        // with other ids are ignored.
        if (evt == RulerWidget.Event.VALUE_CHANGED) {
            if (source.getId() == ResourceIds.resLowerY) {
                setRulerValue(source.getValue());
            } else {
                if (source.getId() == ResourceIds.resLowerO1) {
                    applyRulerValue(source.getValue());
                }
            }
        } else {
            if (evt == RulerWidget.Event.VALUE_FINALIZED) {
                if (source.getId() == ResourceIds.resLowerY) {
                    adjustRulerValue();
                } else {
                    if (source.getId() == ResourceIds.resLowerO1) {
                        applyRulerOffset();
                    }
                }
            }
        }
    }

    public void decrementRulerValue(View view) {
        stepRulerValue(view, false);
    }

    public void setAreaCalcType(Context context, String id, dvArea.CalcMode mode) {

        if (context == null || LangUtils.isEmpty(id)) {
            return;
        }

        if (broadcastAll) {
            DocumentManager dm = DocumentManager.getInstance();
            for (int i = 0; i < dm.getCount(); i++) {
                dvDocument d = dm.getDocument(i);
                d.setAreaCalcMode(id, mode);
            }
        } else {
            // Without broadcastAll, the sketch named by "filePath" in the file arguments is
            // reloaded, changed and written back to that same path. Documents loaded before are
            // dropped before the file is read.
            if (savedState != null) {
                String key = savedState.getString("filePath");
                if (!LangUtils.isEmpty(key)) {
                    DocumentManager dm = DocumentManager.getInstance();
                    dm.clear();

                    try {
                        BufferedReader reader =
                                new BufferedReader(
                                        new FileReader(key));
                        int read;
                        // Skips anything before the first '<'. mark(10) covers the single char
                        // read, so reset() puts the parser back at '<'. No '<' at all closes the
                        // reader and fails the call.
                        do {
                            reader.mark(10);
                            read = reader.read();

                            if (read == -1) {
                                reader.close();
                                throw new Exception("EOF reached");
                            }

                        } while (read != '<');
                        reader.reset();

                        dvXML.readDocumentInto(reader, context, null);


                        for (int i = 0; i < DocumentManager.getInstance().getCount(); i++) {
                            dvDocument d = DocumentManager.getInstance().getDocument(i);
                            d.setAreaCalcMode(id, mode);
                        }

                        saveToPath(key);

                    } catch (Throwable e) {
                        Log.e("Sketch", "setAreaCalcType", e);
                    }


                }
            }
        }

    }

    protected void updateCloseDistanceIndicator() {
        if (d1() == null) {
            return;
        }

        // Shown only with the preference on, a wall mode, an open area with a first vertex, and
        // the cursor exactly on a point holder (tolerance 0).
        boolean shown = dvPreferences.isDistanceToCloseShown(d1());
        boolean state = false;

        if (shown && document != null) {
            if (currentMode instanceof AbstractWallMode) {
                dvArea area = ((AbstractWallMode) currentMode).getCurrentArea();
                if (area != null
                        && area.getFirstVertex() != null
                        && area.isOpen()) {

                    PointF cursor = document.getCursor();
                    PointHolder hitPoint =
                            document.findPointHolder(cursor, 0);

                    if (hitPoint != null) {
                        PointF holderPoint = hitPoint.getPoint();

                        PointF firstPoint;
                        // When the cursor holder is the start vertex's corner, the distance is
                        // measured to the first vertex. Otherwise it is measured to the start
                        // vertex.
                        if (hitPoint == area.findStartVertex().getCorner()) {
                            firstPoint = area.getFirstVertex().getPoint();
                        } else {
                            firstPoint = area.findStartVertex().getPoint();
                        }

                        // Offset runs from the cursor point to the target, e.g. target (10,4) and
                        // cursor (7,8) give (3,-4). The indicator shows only if this returns true.
                        state = updateDimensionLabels(
                                firstPoint.x - holderPoint.x,
                                firstPoint.y - holderPoint.y);
                    }
                }
            }
        }

        if (state) {
            showCloseIndicator();
        } else {
            hideCloseIndicator();
        }
    }

    @Override
    public String getScreenTitle() {
        DocumentManager dm = DocumentManager.getInstance();
        if (document != null) {
            return "Sketcher " + dm.getDocumentTitle(d1(), document);
        }
        return "Sketcher";
    }

    public void incrementRulerValue(View view) {
        stepRulerValue(view, true);
    }

    public void setFileArguments(Bundle bundle) {
        // Read later by setAreaCalcType under the key "filePath".
        savedState = bundle;
    }

    protected void updateKeyboardIcon() {

        if (rootView == null || isInactive()) {
            return;
        }

        Drawable icon = getModeIcon();

        android.content.res.Resources res = y1();
        // The key whose first code equals this integer resource receives the mode icon.
        int keyCode = res.getInteger(Dimens.resUpperL);

        KeyboardView view =
                rootView.findViewById(ResourceIds.resUpperT0);

        if (view != null && view.getKeyboard() != null) {
            List<Keyboard.Key> keys =
                    view.getKeyboard().getKeys();
            if (keys != null) {
                for (Keyboard.Key key : keys) {
                    if (key.codes[0] == keyCode) {
                        key.icon = icon;
                        view.invalidateAllKeys();
                    }
                }
            }
        }
    }

    /**
     * Fragment life cycle event
     */
    @Override
    public synchronized void onResume() {
        super.onResume();

        Log.d("Sketch", "onResume");
        Analytics.setCurrentScreen(d1(), "Sketcher",
                getScreenName());

        // Invalidated now and again after 250 ms, when keyboards are set up and the fragment
        // marked ready.
        invalidateOptions();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidateOptions();
                setupKeyboards();
                setReady(true);
                updateActionBar();

                // Posted once more so the icon is set after the keyboards created just above
                // exist.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateKeyboardIcon();
                    }
                });
            }
        }, 250);

    }

    public dvArea findAreaForLabel(dvLabel label) {
        DocumentManager dm = DocumentManager.getInstance();

        for (int d = 0; d < dm.getCount(); d++) {

            dvDocument doc = dm.getDocument(d);

            // Only the document holding the label is searched. The first area at the label's
            // position wins, null if none.
            int index = doc.getLabels().indexOf(label);
            if (index == -1) {
                continue;
            }

            Iterator<dvArea> itr = doc.findAreasAt(
                    label.getRenderPosition()).iterator();
            if (itr.hasNext()) {
                return itr.next();
            }
        }

        return null;
    }

    public void onDefaultAreaClicked(View view) {
        showAreaTypeDialog(null, true);
    }

    class PreviewRenderer extends BaseSketchController {

        public void drawDocument(dvDocument doc, Canvas canvas) {
            setShowLabels(false);
            // The transform is copied first because drawing may change it.
            CanvasTransform xform = new CanvasTransform(doc.getTransform());
            canvas.drawColor(Color.WHITE);

            RectF clipRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

            SketcherFragment.this.drawSketchContent(doc, clipRect, false, false);

            BaseSketchController.DrawPass pass = new BaseSketchController.DrawPass(canvas);

            // Phases 0 to 3 each visit the whole document in order, so later phases paint over
            // earlier ones.
            pass.setPhase(0);
            doc.accept(pass);

            pass.setPhase(1);
            doc.accept(pass);

            pass.setPhase(2);
            doc.accept(pass);

            pass.setPhase(3);
            doc.accept(pass);

            // Restore the transform saved before drawing
            doc.setTransform(xform);
        }

    }

}
