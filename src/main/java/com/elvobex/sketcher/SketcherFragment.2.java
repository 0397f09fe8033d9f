package com.elvobex.sketcher;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import androidx.fragment.app.FragmentActivity;
import com.elvobex.sketcher.sketchpro.PassportAuthenticateTask;
import com.elvobex.sketcher.sketchpro.SketchProTask;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class SketcherFragment extends DistoBluetoothFragment implements View.OnKeyListener, KeyboardView.OnKeyboardActionListener, dvDocument.OnDocumentChangedListener, BaseSketchController.SketchListener, SharedPreferences.OnSharedPreferenceChangeListener, RulerWidget.RulerListener, AngleWidget.AngleListener, dvSymbolsManager.EventListener, PassportAuthenticateTask.PassportResultListener, SketchProTask.TaskListener, View.OnClickListener, NewJobDialogFragment.ResultListener {

    private ModifyToolbarMode modifyToolbarMode; // mode of the modify toolbar

    // UUID key for tracking current page in database
    private static final String prefCurrentDocUUIDStr = "prefCurrentDocUUID";

    /**
     * Only decides whether the default mode hides the toolbar.
     */
    private boolean hasDrawing = false;

    // number of calls before an autosave is triggered
    private static final int DIALOG_COUNT_SAVE = 10;

    private dvUndoManager undoManager;
    private dvDocument document;
    private String contextRef;
    private View rootView;
    private WeakReference<SketchCallbacks> listenerRef;
    /**
     * True while the label-replace dialog is on screen, and cleared by its dismiss listener.
     */
    private boolean dialogShowing = false;
    /**
     * Counts maybeAutoSave calls, and is reset to 0 in initSketcher.
     */
    private int activeDialogCount;
    private String filePath;
    private String formId;
    private String description;

    private Handler handler2;
    private int documentCount;
    private PopupWindow popupWindow;
    private BaseSketchController currentMode;

    class PreviewRenderer extends BaseSketchController {

        public void drawDocument(dvDocument doc, Canvas canvas) {
            // Labels are switched off for preview rendering.
            setShowLabels(false);
            // The viewport is captured before fitDocumentToRect so that restoreTransform can
            // return the document to it after the preview is drawn.
            CanvasTransform tr = new CanvasTransform(doc.getViewport());
            canvas.drawColor(Color.WHITE);
            RectF rcClip = new RectF(0.0f, 0.0f, (float) canvas.getWidth(), (float) canvas.getHeight());
            SketcherFragment.this.fitDocumentToRect(doc, rcClip, false, false);
            // Four passes, phases 0 to 3, each drawing the whole document. On a Canvas a later
            // phase paints over an earlier one, so this order sets the stacking.
            DrawPass drawPass = new DrawPass(canvas);
            drawPass.setPhase(0);
            doc.draw(drawPass);
            drawPass.setPhase(1);
            doc.draw(drawPass);
            drawPass.setPhase(2);
            doc.draw(drawPass);
            drawPass.setPhase(3);
            doc.draw(drawPass);
            doc.restoreTransform(tr);
        }
    }

    private interface CanvasBounds {
        float getWidth();

        float getHeight();

        void moveBy(float horizontal, float vertical);

        void commit();
    }

    private interface AngleControl2 {
        float getMin();

        float getMax();

        void setValue(float value);

        float getValue();

        float getStep();

        void apply();
    }

    /**
     * Exposes a label's rotation through AngleControl and is always enabled.
     */
    private class LabelAngleControl implements AngleControl {
        private dvLabel label;

        public LabelAngleControl(dvLabel label) {
            this.label = label;
        }

        @Override
        public float getValue() {
            return label.getRotation();
        }

        @Override
        public void setValue(float value) {
            label.setRotation(value);
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        /**
         * Rotation changes from setValue are applied immediately. Only commit records an undo
         * step, and it does so only while the fragment is active.
         */
        @Override
        public void commit() {
            if (!isInactive()) {
                pushUndoWithSelection(y1().getString(StringIds.resLf1), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
            }
        }
    }

    /**
     * Binds every keyboard view present in rootView to this fragment as key and action listener.
     * Views missing from the layout are skipped. Nothing is bound when rootView or the activity is
     * missing, or when M1() is true.
     */
    private void setupKeyboards() {
        FragmentActivity activity = d1();

        if (rootView != null && activity != null &&  M1() == false) {
            // main keyboard
            KeyboardView keyboardView = (KeyboardView) rootView.findViewById(ResourceIds.resUpperO0);
            if (keyboardView != null) {
                Keyboard keyboard = new Keyboard(activity, KeyboardLayouts.MAIN);
                keyboardView.setKeyboard(keyboard);
                keyboardView.setEnabled(true);
                keyboardView.setPreviewEnabled(true);
                keyboardView.setOnKeyListener(this);
                keyboardView.setOnKeyboardActionListener(this);
                keyboardView.setVisibility(View.VISIBLE);
                keyboardView.invalidateAllKeys();
            }

            // trace keyboard
            keyboardView = (KeyboardView) rootView.findViewById(ResourceIds.resUpperM0);
            if (keyboardView != null) {
                Keyboard keyboard;
                // The layout depends on currentMode at call time, so a mode change needs this, or
                // setupShapeKeyboard, to run again.
                if (currentMode != null && currentMode.isTraceMode()) {
                    keyboard = new Keyboard(activity, KeyboardLayouts.TRACE);
                } else {
                    keyboard = new Keyboard(activity, KeyboardLayouts.PLAIN);
                }
                keyboardView.setKeyboard(keyboard);
                keyboardView.setEnabled(true);
                // The trace/plain keyboard is the only one with key previews turned off.
                keyboardView.setPreviewEnabled(false);
                keyboardView.setOnKeyListener(this);
                keyboardView.setOnKeyboardActionListener(this);
                keyboardView.setVisibility(View.VISIBLE);
                keyboardView.invalidateAllKeys();
            }
            // numeric keyboard
            keyboardView = (KeyboardView) rootView.findViewById(ResourceIds.resUpperN0);
            if (keyboardView != null) {
                Keyboard keyboard = new Keyboard(activity, KeyboardLayouts.NUMERIC);
                keyboardView.setKeyboard(keyboard);
                keyboardView.setEnabled(true);
                keyboardView.setPreviewEnabled(true);
                keyboardView.setOnKeyListener(this);
                keyboardView.setOnKeyboardActionListener(this);
                keyboardView.setVisibility(View.VISIBLE);
                keyboardView.invalidateAllKeys();
            }

            // shape keyboards
            keyboardView = (KeyboardView) rootView.findViewById(ResourceIds.resUpperT0);
            if (keyboardView != null) {
                Keyboard keyboard = new Keyboard(activity, KeyboardLayouts.SHAPE);
                keyboardView.setKeyboard(keyboard);
                keyboardView.setEnabled(true);
                keyboardView.setPreviewEnabled(true);
                keyboardView.setOnKeyListener(this);
                keyboardView.setOnKeyboardActionListener(this);
                keyboardView.setVisibility(View.VISIBLE);
                keyboardView.invalidateAllKeys();
            }

            // Portrait binds three keyboard views (P0, S0, R0), while landscape binds only Q0.
            boolean portrait = y1().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // orientation specific keyboards
            if (portrait) {
                keyboardView = (KeyboardView) rootView.findViewById(ResourceIds.resUpperP0);
                if (keyboardView != null) {
                    Keyboard keyboard = new Keyboard(activity, KeyboardLayouts.PORTRAIT_TOP);
                    keyboardView.setKeyboard(keyboard);
                    keyboardView.setEnabled(true);
                    keyboardView.setPreviewEnabled(true);
                    keyboardView.setOnKeyListener(this);
                    keyboardView.setOnKeyboardActionListener(this);
                    keyboardView.setVisibility(View.VISIBLE);
                    keyboardView.invalidateAllKeys();
                }
                keyboardView = (KeyboardView) rootView.findViewById(ResourceIds.resUpperS0);
                if (keyboardView != null) {
                    Keyboard keyboard = new Keyboard(activity, KeyboardLayouts.PORTRAIT_MIDDLE);
                    keyboardView.setKeyboard(keyboard);
                    keyboardView.setEnabled(true);
                    keyboardView.setPreviewEnabled(true);
                    keyboardView.setOnKeyListener(this);
                    keyboardView.setOnKeyboardActionListener(this);
                    keyboardView.setVisibility(View.VISIBLE);
                    keyboardView.invalidateAllKeys();
                }
                keyboardView = (KeyboardView) rootView.findViewById(ResourceIds.resUpperR0);
                if (keyboardView != null) {
                    Keyboard keyboard = new Keyboard(activity, KeyboardLayouts.PORTRAIT_BOTTOM);
                    keyboardView.setKeyboard(keyboard);
                    keyboardView.setEnabled(true);
                    keyboardView.setPreviewEnabled(true);
                    keyboardView.setOnKeyListener(this);
                    keyboardView.setOnKeyboardActionListener(this);
                    keyboardView.setVisibility(View.VISIBLE);
                    keyboardView.invalidateAllKeys();
                }
            } else {
                keyboardView = (KeyboardView) rootView.findViewById(ResourceIds.resUpperQ0);
                if (keyboardView != null) {
                    Keyboard keyboard = new Keyboard(activity, KeyboardLayouts.LANDSCAPE);
                    keyboardView.setKeyboard(keyboard);
                    keyboardView.setEnabled(true);
                    keyboardView.setPreviewEnabled(true);
                    keyboardView.setOnKeyListener(this);
                    keyboardView.setOnKeyboardActionListener(this);
                    keyboardView.setVisibility(View.VISIBLE);
                    keyboardView.invalidateAllKeys();
                }
            }

            // This must follow the setKeyboard calls above, because they install fresh Keyboard
            // objects built from the layout resources.
            if (currentMode != null && currentMode.isTraceMode()) {
                updateKeyboardLabels();
            }

            updateKeyboardUnitLabels();
        }
    }

    /**
     * Modes 0 and 1 leave the same views visible. Any other mode shows the editing views, and
     * hides the toolbar only when hasDrawing is true. The default branch leaves resLowerN
     * untouched, so it keeps the visibility from the previous call.
     */
    private void applyModeVisibility(int mode) {
        switch (mode) {
            case 0: {
                setViewVisibility(ResourceIds.resLowerU, View.GONE);
                setViewVisibility(ResourceIds.resLowerN, View.VISIBLE);
                setViewVisibility(ResourceIds.resLowerL, View.VISIBLE);
                setViewVisibility(ResourceIds.resLowerK, View.GONE);
                setViewVisibility(ResourceIds.resLowerS, View.GONE);
                setViewVisibility(ResourceIds.resLowerQ0, View.GONE);
                setExtraViewsVisible(false);
                //restore tool bar icon
                setViewVisibility(ResourceIds.resUpperT, View.VISIBLE);
                setToolbarVisibility(View.GONE);
                break;
            }
            case 1: {
                setViewVisibility(ResourceIds.resLowerU, View.GONE);
                setViewVisibility(ResourceIds.resLowerN, View.VISIBLE);
                setViewVisibility(ResourceIds.resLowerL, View.VISIBLE);
                setViewVisibility(ResourceIds.resLowerK, View.GONE);
                setViewVisibility(ResourceIds.resLowerS, View.GONE);
                setViewVisibility(ResourceIds.resLowerQ0, View.GONE);
                //restore tool bar icon
                setViewVisibility(ResourceIds.resUpperT, View.VISIBLE);
                setExtraViewsVisible(false);
                setToolbarVisibility(View.GONE);
                break;
            }
            default: {
                setViewVisibility(ResourceIds.resLowerU, View.GONE);
                setViewVisibility(ResourceIds.resLowerL, View.VISIBLE);
                setViewVisibility(ResourceIds.resLowerK, View.VISIBLE);
                setViewVisibility(ResourceIds.resLowerS, View.VISIBLE);
                setViewVisibility(ResourceIds.resLowerQ0, View.VISIBLE);
                setExtraViewsVisible(true);
                //restore tool bar icon
                setViewVisibility(ResourceIds.resUpperT, View.VISIBLE);
                if (hasDrawing) {
                    setToolbarVisibility(View.GONE);
                }
                break;
            }
        }

        // Forces a redraw of the E1 view after the visibility changes.
        if (rootView != null) {
            View userView = rootView.findViewById(ResourceIds.resLowerE1);
            if (userView != null) {
                userView.invalidate();
            }
        }
    }


    /**
     * Does nothing when there is no wall target. Otherwise it sets the value, then refreshes the
     * panels and the view.
     */
    private void applyRulerValue(float value) {
        AngleControl2 target = createWallTarget();
        if (target != null) {
            target.setValue(value);
            refreshPanels();
            invalidateView();
        }
    }

    private void applyRulerOffset() {
        AngleControl2 target = createWallTarget();
        if (target != null && rootView != null) {
            RulerWidget offsetRuler = (RulerWidget) rootView.findViewById(ResourceIds.resLowerO1);
            float offset = offsetRuler.getValue();
            // The offset ruler is snapped to the target's step before apply, so the ruler shows
            // the snapped value.
            offsetRuler.setValue(GeometryMath.snapToGrid(offset, target.getStep()));
            target.apply();
        }
    }

    /**
     * Asks before replacing a label and does nothing if the callbacks object has been released.
     * Confirming calls editLabel with null, while cancelling calls cancelEdit.
     */
    private void confirmLabelReplace(final dvLabel label) {
        final SketchCallbacks listener = listenerRef.get();
        if (listener == null) return;
        new AlertDialog.Builder(k1()).setTitle(StringIds.resB).setMessage(StringIds.resA).setPositiveButton(StringIds.resB, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.editLabel(label, null);
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelEdit();
                dialog.dismiss();
            }
        }).setCancelable(false).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
        dialogShowing = true;
    }

    public interface FeatureGate {
        boolean isFeatureEnabled(String flag, boolean defaultValue);
    }

    enum ModifyToolbarMode {
        ANGLE_LENGTH_MODE,
        ROTATION_MODE,
        ROTATION_DIMENSION_MODE,
        AREA_OPTIONS_MODE,
        ARC_MODE,
        DUMMY_MODE
    }

    /**
     * GONE rather than INVISIBLE, so hidden views also release their layout space. These are the
     * same four views that bindClickListeners wires.
     */
    private void setExtraViewsVisible(boolean show) {
        if (rootView == null) return;

        int visibility = show ? View.VISIBLE : View.GONE;

        View viewB0 = rootView.findViewById(ResourceIds.resUpperB0);
        if (viewB0 != null) {
            viewB0.setVisibility(visibility);
        }

        View viewC0 = rootView.findViewById(ResourceIds.resUpperC0);
        if (viewC0 != null) {
            viewC0.setVisibility(visibility);
        }

        View viewH2 = rootView.findViewById(ResourceIds.resUpperH2);
        if (viewH2 != null) {
            viewH2.setVisibility(visibility);
        }

        View viewI2 = rootView.findViewById(ResourceIds.resUpperI2);
        if (viewI2 != null) {
            viewI2.setVisibility(visibility);
        }
    }


    private void maybeAutoSave() {
        // This is a pre-increment, so going from 9 to 10 is the first call to reach
        // DIALOG_COUNT_SAVE and trigger autoSave. Among the code here, the counter is set back to
        // 0 only in initSketcher.
        if (++activeDialogCount >= DIALOG_COUNT_SAVE) {
            autoSave();
        }
    }

    /**
     * Rebinds only the trace/plain keyboard and picks its layout the same way setupKeyboards does.
     * Unlike setupKeyboards, it has no M1() check.
     */
    private void setupShapeKeyboard() {
        FragmentActivity activity = d1();

        if (rootView != null && activity != null) {
            KeyboardView keyboardView = (KeyboardView) rootView.findViewById(ResourceIds.resUpperM0);
            if (keyboardView != null) {
                Keyboard keyboard;
                if (currentMode != null && currentMode.isTraceMode()) {
                    keyboard = new Keyboard(activity, KeyboardLayouts.TRACE);
                } else {
                    keyboard = new Keyboard(activity, KeyboardLayouts.PLAIN);
                }
                keyboardView.setKeyboard(keyboard);
                keyboardView.setEnabled(true);
                keyboardView.setPreviewEnabled(false);
                keyboardView.setOnKeyListener(this);
                keyboardView.setOnKeyboardActionListener(this);
                keyboardView.setVisibility(View.VISIBLE);
                keyboardView.invalidateAllKeys();
            }
        }
    }

    /**
     * Every view routes clicks to this fragment's onClick. Views absent from the layout are
     * skipped.
     */
    private void bindClickListeners() {
        if (rootView == null) return;

        View viewE1 = rootView.findViewById(ResourceIds.resLowerE1);
        if (viewE1 != null) {
            viewE1.setOnClickListener(this);
        }

        View viewC1 = rootView.findViewById(ResourceIds.resLowerC1);
        if (viewC1 != null) {
            viewC1.setOnClickListener(this);
        }

        View viewT = rootView.findViewById(ResourceIds.resUpperT);
        if (viewT != null) {
            viewT.setOnClickListener(this);
        }

        View viewS = rootView.findViewById(ResourceIds.resUpperS);
        if (viewS != null) {
            viewS.setOnClickListener(this);
        }

        View viewV = rootView.findViewById(ResourceIds.resUpperV);
        if (viewV != null) {
            viewV.setOnClickListener(this);
        }

        View viewU = rootView.findViewById(ResourceIds.resUpperU);
        if (viewU != null) {
            viewU.setOnClickListener(this);
        }

        View viewP = rootView.findViewById(ResourceIds.resLowerP);
        if (viewP != null) {
            viewP.setOnClickListener(this);
        }
        View viewQ = rootView.findViewById(ResourceIds.resLowerQ);
        if (viewQ != null) {
            viewQ.setOnClickListener(this);
        }

        View viewB0 = rootView.findViewById(ResourceIds.resUpperB0);
        if (viewB0 != null) {
            viewB0.setOnClickListener(this);
        }

        View viewC0 = rootView.findViewById(ResourceIds.resUpperC0);
        if (viewC0 != null) {
            viewC0.setOnClickListener(this);
        }

        View viewH2 = rootView.findViewById(ResourceIds.resUpperH2);
        if (viewH2 != null) {
            viewH2.setOnClickListener(this);
        }

        View viewI2 = rootView.findViewById(ResourceIds.resUpperI2);
        if (viewI2 != null) {
            viewI2.setOnClickListener(this);
        }

        View viewH1 = rootView.findViewById(ResourceIds.resLowerH1);
        if (viewH1 != null) {
            viewH1.setOnClickListener(this);
        }

        View viewI1 = rootView.findViewById(ResourceIds.resLowerI1);
        if (viewI1 != null) {
            viewI1.setOnClickListener(this);
        }

        View viewZ = rootView.findViewById(ResourceIds.resLowerZ);
        if (viewZ != null) {
            viewZ.setOnClickListener(this);
        }

        View viewV2 = rootView.findViewById(ResourceIds.resLowerV);
        if (viewV2 != null) {
            viewV2.setOnClickListener(this);
        }

        View viewW = rootView.findViewById(ResourceIds.resLowerW);
        if (viewW != null) {
            viewW.setOnClickListener(this);
        }
        View viewB1 = rootView.findViewById(ResourceIds.resLowerB1);
        if (viewB1 != null) {
            viewB1.setOnClickListener(this);
        }

        View viewA0 = rootView.findViewById(ResourceIds.resUpperA0);
        if (viewA0 != null) {
            viewA0.setOnClickListener(this);
        }

        View viewZ0 = rootView.findViewById(ResourceIds.resLowerZ0);
        if (viewZ0 != null) {
            viewZ0.setOnClickListener(this);
        }
    }


    // initializes document, listeners and undo manager
    private boolean initSketcher(Bundle savedInstanceState) {
        // Returns false without touching any state while inactive. Otherwise the result is the
        // outcome of loadFile.
        if (isInactive()) return false;
        Log.i("Sketch", "initSketcher");
        FragmentActivity activity = d1();

        // Every sketcher initialisation starts the modify toolbar in angle/length mode.
        modifyToolbarMode = ModifyToolbarMode.ANGLE_LENGTH_MODE;
        contextRef = E1(StringIds.resLx);

        // These are static setters on the classes, so registration is not tied to a widget
        // instance.
        dvDocument.setOnDocumentChangedListener(this);
        BaseSketchController.setListener(this);
        RulerWidget.setEventListener(this);
        AngleWidget.setEventListener(this);
        dvSymbolsManager.getInstance().setEventListener(this);

        // document is initialized or loaded below according to preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.registerOnSharedPreferenceChangeListener(this);


        DocumentManager databaseManager = DocumentManager.getInstance();
        undoManager = new dvUndoManager();

        // Restored values replace the fields. The preference prefix is only changed when one was
        // saved.
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("filePath");
            formId = savedInstanceState.getString("formid");
            description = savedInstanceState.getString("description");

            if (savedInstanceState.getString("prefprefix") != null)
                dvPreferences.setPrefix(savedInstanceState.getString("prefprefix"));
        }

        Log.i("Sketch", "onCreate: load: " + filePath);


        activeDialogCount = 0;

        // fall back to the default file when no path was provided
        boolean ret = false;
        // After this fallback filePath is never null, so the load below always runs, on a cleared
        // manager.
        if (filePath == null)
            filePath = new File(Environment.getExternalStorageDirectory(),
                    "/DaVinci/autoSaveTest.xml").getPath();

        if (filePath != null) {
            databaseManager.clear();
            ret = loadFile(filePath);
        }

        // create a document when none is loaded
        if (databaseManager.getCount() == 0 && activity != null) {
            databaseManager.createDocument(activity);
        }

        SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(a4());

        dvDocument loadedDocument = null;

        // The UUID stored in preferences selects the current document, and the first document is
        // used when none is stored or it is not found. A malformed stored string makes
        // UUID.fromString throw IllegalArgumentException.
        String uuidString = prefs2.getString(prefCurrentDocUUIDStr, null);
        if (uuidString != null) {
            UUID docUUID = UUID.fromString(uuidString);
            loadedDocument = databaseManager.findDocument(docUUID);
        }
        if (loadedDocument == null) {
            loadedDocument = databaseManager.getDocument(0);
        }

        applyDocument(loadedDocument);

        scaleDocumentToDisplay(document);

        // Pushes the first undo entry once the loaded document has been applied and scaled.
        if (!isInactive())
            pushUndoState(y1().getString(StringIds.resH0));

        // Taken after any document creation above, so it counts that document too.
        documentCount = databaseManager.getCount();

        return ret;
    }

    /**
     * Shows the popup menu.
     */
    private void showPopupMenu() {
        if (rootView == null) return;
        final Context context = d1();
        if (context == null) return;

        // Drops every pending callback and message on handler2 before the menu appears.
        handler2.removeCallbacksAndMessages(null);
        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        View customView = layoutInflater.inflate(LayoutIds.POPUP_MENU, null);
        customView.setLayoutParams(lp);
        // A MeasureSpec of 0 is UNSPECIFIED with size 0, so the view reports its natural content
        // size. That size is needed here, before the popup exists, to compute the drop-down
        // offsets.
        customView.measure(0, 0);
        int width = customView.getMeasuredWidth();
        int height = customView.getMeasuredHeight();

        // Initialize a new instance of popup window
        popupWindow = new PopupWindow(
                customView,
                width,
                height
        );

        // show layout and register the click handlers
        customView.setVisibility(View.VISIBLE);
        View link = customView.findViewById(ResourceIds.resUpperP1);
        if (link != null) {
            link.setOnClickListener(this);
        }
        link = customView.findViewById(ResourceIds.resUpperQ1);
        if (link != null) {
            link.setOnClickListener(this);
        }
        link = customView.findViewById(ResourceIds.resUpperS1);
        if (link != null) {
            link.setOnClickListener(this);
        }
        link = customView.findViewById(ResourceIds.resUpperR1);
        if (link != null) {
            link.setOnClickListener(this);
        }

        // Set the popup window layout
        popupWindow.setContentView(customView);

        popupWindow.setTouchable(true);
        popupWindow.setClippingEnabled(true);
        // Not focusable, so key events keep reaching the fragment's views while the menu is open.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        // The window itself is switched to WRAP_CONTENT, so the measured width and height above
        // only feed the offsets in showAsDropDown.
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Set an empty background
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        link = rootView.findViewById(ResourceIds.resLowerC1);
        if (link != null) {
            // restore the state when the popup is dismissed
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setBusyFlag(false, true);
                }
            });

            popupWindow.setAnimationStyle(DistoLayoutIds.DISTO_DIALOG_LAYOUT);
            // showAsDropDown anchors the popup at the anchor's bottom-left, and the negative
            // offsets move it left by its own width and up by its own height. For example, with
            // width 200, height 300 and an anchor whose left is 500 and bottom is 800, the popup
            // spans x 300–500 and y 500–800. Its right edge meets the anchor's left edge and its
            // bottom lines up with the anchor's bottom.
            popupWindow.showAsDropDown(link, -width, -height);
            // Set only after the popup is shown. The dismiss listener above clears it again, so
            // the two calls stay paired.
            setBusyFlag(true, false);
        }
    }

}
