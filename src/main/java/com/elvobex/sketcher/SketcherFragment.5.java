package com.elvobex.sketcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.elvobex.sketcher.sketchpro.LicenseTask;
import com.elvobex.sketcher.sketchpro.PassportTask;
import com.elvobex.util.LangUtils;
import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

/**
 * Sketch editor screen that drives the drawing modes, the modify toolbars, label and area results,
 * and file relabelling.
 */
public class SketcherFragment extends DistoBluetoothFragment implements
        View.OnKeyListener, KeyboardView.OnKeyboardActionListener,
        dvDocument.OnDocumentChangedListener, BaseSketchController.SketchListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        RulerWidget.RulerListener, AngleWidget.AngleListener, dvSymbolsManager.EventListener,
        PassportTask.PassportResultListener, LicenseTask.LicenseResultListener, View.OnClickListener,
        ResultDialog.ResultListener {
    private PopupWindow popupWindow;
    private ModifyToolbarMode toolbarMode;
    // Suffix appended to the displayed angle value
    private String contextRef;
    private dvUndoManager undoManager;
    private boolean broadcastAll = false;
    private dvDocument document;
    private BaseSketchController currentMode;
    private boolean hasPhotos = false;
    private boolean hasDrawing = false;
    private boolean compactLayout = false;
    private Bundle savedState;
    private WeakReference<SketchCallbacks> listenerRef;
    private View rootView;

    /**
     * A rectangular extent that can be resized one dimension at a time and then committed.
     */
    private interface CanvasBounds {
        // A negative value leaves that dimension unchanged
        void setSize(float width, float height);

        void commit();

        float getHeight();

        float getWidth();
    }

    /**
     * A bounded, stepped numeric value that takes effect when commit is called.
     */
    private interface ValueControl {
        float getMin();

        float getValue();

        void setValue(float value);

        float getMax();

        float getStep();

        void commit();
    }

    /**
     * Rotation control that reads and writes the selected label's angle directly. It is always
     * enabled.
     */
    private class LabelAngleControl implements RotationControl {
        private dvLabel label;

        public LabelAngleControl(dvLabel label) {
            this.label = label;
        }

        @Override
        public void setValue(float value) {
            label.setRotation(value);
        }

        @Override
        public void commit() {
            // No undo entry is pushed while the fragment is inactive. REPLACE_OR_ADD lets repeated
            // rotations update a single entry.
            if (!isInactive()) {
                pushUndoWithSelection(getResources().getString(R.string.undo_rotate_label),
                        dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
            }
        }

        @Override
        public float getValue() {
            return label.getRotation();
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }

    /**
     * Selects which toolbar updateToolbar shows. DUMMY_MODE falls through to that method's final
     * branch.
     */
    enum ModifyToolbarMode {
        ANGLE_LENGTH_MODE,
        ROTATION_MODE,
        ROTATION_DIMENSION_MODE,
        AREA_OPTIONS_MODE,
        ARC_MODE,
        DUMMY_MODE
    }

    /**
     * Renders the document without labels onto a given canvas.
     */
    class PreviewRenderer extends BaseSketchController {

        public void drawDocument(dvDocument document, Canvas canvas) {
            setShowLabels(false);
            // renderDocument changes the document's view transform, so a copy is taken here and
            // put back at the end.
            DocumentTransform dvt = new DocumentTransform(document.getViewTransform());

            // Opaque white in ARGB, so the preview never has transparent areas.
            canvas.drawColor(0xFFFFFFFF);
            RectF bounds = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            renderDocument(document, bounds, false, false);

            // Phases 0 to 3 each render the whole document in turn, so later phases draw over
            // earlier ones.
            BaseSketchController.DrawPass pass = new BaseSketchController.DrawPass(canvas);
            pass.setPhase(0);
            document.render(pass);
            pass.setPhase(1);
            document.render(pass);
            pass.setPhase(2);
            document.render(pass);
            pass.setPhase(3);
            document.render(pass);

            // restore the view transform changed while rendering
            document.setViewTransform(dvt);
        }
    }

    public interface FeatureGate {
        boolean isFeatureEnabled(String moduleName, boolean currentResult);
    }

    /**
     * Rebuilds the toolbars for toolbarMode and the current selection. When select is true, the
     * tab selection moves to the mode's main field. This does nothing until the view exists and
     * the fragment is attached.
     */
    protected void updateToolbar(boolean select) {
        if (rootView == null || getActivity() == null) {
            return;
        }

        // Every mode-specific control starts hidden, so each branch below only turns on what its
        // mode needs.
        setViewVisibility(R.id.delete_button, View.GONE);
        setViewVisibility(R.id.angle_length_button, View.GONE);
        setViewVisibility(R.id.rotate_button, View.GONE);
        setViewVisibility(R.id.rotation_panel, View.GONE);

        final AngleWidget angleWidget = (AngleWidget) rootView.findViewById(R.id.angle_widget);
        final TextView angleText = (TextView) rootView.findViewById(R.id.angle_text);
        final TextView angleText2 = (TextView) rootView.findViewById(R.id.angle_text_secondary);

        if (document != null && document.getSelection() != null) {
            SketchObject sel = document.getSelection().getSelectedItem();

            boolean haveAngle = false;
            float angle = 0;
            if (sel instanceof CurvedWall && angleWidget != null) {
                haveAngle = true;
                angle = angleWidget.getAngle();
            } else if (sel instanceof SketchItem) {
                haveAngle = true;
                // The int cast drops the fraction, so a rotation of 45.7 is shown as 45. Curved
                // walls take the widget's angle as is.
                angle = (int) ((SketchItem) sel).getRotation();
            } else if (sel instanceof dvLabel) {
                haveAngle = true;
                angle = (int) ((dvLabel) sel).getRotation();
            }

            if (haveAngle) {
                // normalize the angle for display
                while (angle >= 360) {
                    angle -= 360;
                }
                while (angle < 0) {
                    angle += 360;
                }

                FeetUnit fu = new FeetUnit();
                final String angleString = fu.formatRounded(angle) + contextRef;
                if (hasPhotos || compactLayout) {
                    if (angleText != null) {
                        angleText.setText(angleString);
                    }
                    if (angleText2 != null) {
                        angleText2.setText(angleString);
                    }
                } else {
                    angleText.setText(angleString);
                }
            }
        }

        final Button menuButton = (Button) rootView.findViewById(R.id.mode_button);
        if (menuButton != null) {
            menuButton.setVisibility(View.VISIBLE);
            switch (toolbarMode) {
                case ANGLE_LENGTH_MODE:
                    menuButton.setText(R.string.mode_angle_length);
                    break;
                case ROTATION_MODE:
                case ROTATION_DIMENSION_MODE:
                    menuButton.setText(R.string.mode_rotation);
                    break;
                default:
                    break;
            }
        }

        View horToolbar = rootView.findViewById(R.id.horizontal_toolbar);
        View areaToolbar = rootView.findViewById(R.id.area_toolbar);
        View keyboard = rootView.findViewById(R.id.keyboard_panel);
        View toolbar1 = rootView.findViewById(R.id.dimension_toolbar);
        // 0 is the value of View.VISIBLE. The photo and compact branches below may hide the
        // toolbar again.
        setToolbarVisibility(0);

        // keyboard, toolbar1 and horToolbar are used without null checks, so every layout must
        // contain them. areaToolbar is optional.
        if (toolbarMode == ModifyToolbarMode.ARC_MODE) {
            keyboard.setVisibility(View.GONE);
            toolbar1.setVisibility(View.GONE);
            horToolbar.setVisibility(View.GONE);
            if (areaToolbar != null) {
                areaToolbar.setVisibility(View.GONE);
            }
        } else if (toolbarMode == ModifyToolbarMode.ROTATION_MODE) {
            keyboard.setVisibility(View.GONE);
            toolbar1.setVisibility(View.GONE);
            horToolbar.setVisibility(View.VISIBLE);

            setViewVisibility(R.id.rotation_panel, View.VISIBLE);
            if (hasPhotos) {
                setViewVisibility(R.id.angle_entry_button, View.GONE);
                setViewVisibility(R.id.next_button, View.VISIBLE);
                setViewVisibility(R.id.angle_text, View.VISIBLE);

                View wrapper = rootView.findViewById(R.id.angle_text_wrapper);
                if (wrapper != null) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) wrapper.getLayoutParams();
                    lp.leftMargin = 0;
                    wrapper.setLayoutParams(lp);
                }
            } else if (compactLayout) {
                setViewVisibility(R.id.angle_entry_button, View.GONE);
                setViewVisibility(R.id.next_button, View.VISIBLE);
                setViewVisibility(R.id.angle_text, View.VISIBLE);

                View wrapper = rootView.findViewById(R.id.angle_text_wrapper);
                if (wrapper != null) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) wrapper.getLayoutParams();
                    lp.leftMargin = 0;
                    wrapper.setLayoutParams(lp);
                }
            } else {
                setViewVisibility(R.id.angle_entry_button, View.GONE);
                setViewVisibility(R.id.next_button, View.VISIBLE);
            }

            // A label attached to another item gets no rotate button. The delete button stays
            // hidden from the reset above.
            boolean showL1 = true;
            if (document != null && document.getSelection() != null) {
                SketchObject sel = document.getSelection().getSelectedItem();
                if (sel instanceof dvLabel) {
                    dvLabel label = (dvLabel) sel;
                    if (label.getAttachedItem() != null) {
                        showL1 = false;
                    }
                }
            }

            if (showL1) {
                setViewVisibility(R.id.delete_button, View.VISIBLE);
                setViewVisibility(R.id.rotate_button, View.VISIBLE);
            } else {
                setViewVisibility(R.id.rotate_button, View.GONE);
            }

            if (areaToolbar != null) {
                areaToolbar.setVisibility(View.GONE);
            }

            Button cancelButton = (Button) rootView.findViewById(R.id.secondary_mode_button);
            if (cancelButton != null) {
                cancelButton.setVisibility(View.GONE);
            }

            // Make sure that selection is updated
            // in the select toolbar
            if (select) {
                selectPrimaryTab(angleText.getId());
            }
        } else if (toolbarMode == ModifyToolbarMode.ROTATION_DIMENSION_MODE) {
            keyboard.setVisibility(View.GONE);
            horToolbar.setVisibility(View.VISIBLE);
            setViewVisibility(R.id.rotate_button, View.VISIBLE);
            if (hasPhotos) {
                applyModeVisibility(1);
            } else if (compactLayout) {
                applyModeVisibility(0);
            } else {
                applyModeVisibility(2);
            }

            if (areaToolbar != null) {
                areaToolbar.setVisibility(View.GONE);
            }

            // The dimension toolbar and its width and height fields appear only when there is a
            // drag target to size.
            CanvasBounds bounds = createSymbolDragTarget();
            if (bounds != null) {
                toolbar1.setVisibility(View.VISIBLE);
                final TextView editWidth = (TextView) rootView.findViewById(R.id.width_text);
                final TextView editHeight = (TextView) rootView.findViewById(R.id.height_text);

                MeasurementUnit mu = dvPreferences.getMeasurementUnit(getActivity());
                // Sizes are shown as absolute values in display units, so a negative extent still
                // reads as positive.
                float w = mu.toDisplayUnits(Math.abs(bounds.getWidth()));
                float h = mu.toDisplayUnits(Math.abs(bounds.getHeight()));
                // Shows at most two decimals with no trailing zeros. For example, 3.456 is shown
                // as "3.46" and 2.0 as "2".
                DecimalFormat df = new DecimalFormat("#.##");
                editWidth.setText(df.format(w));
                editHeight.setText(df.format(h));

                Button cancel = (Button) rootView.findViewById(R.id.secondary_mode_button);
                if (cancel != null) {
                    cancel.setText(R.string.mode_dimensions);
                    cancel.setVisibility(View.VISIBLE);
                }
            }
            if (select) {
                selectSecondaryTab(R.id.width_text);
            }
        } else if (toolbarMode == ModifyToolbarMode.AREA_OPTIONS_MODE) {
            if (menuButton != null) {
                menuButton.setVisibility(View.GONE);
            }

            Button cancelButton = (Button) rootView.findViewById(R.id.secondary_mode_button);
            if (cancelButton != null) {
                cancelButton.setVisibility(View.GONE);
            }

            horToolbar.setVisibility(View.GONE);
            toolbar1.setVisibility(View.GONE);
            keyboard.setVisibility(View.GONE);

            if (areaToolbar != null) {
                areaToolbar.setVisibility(View.VISIBLE);

                if (document != null && document.getSelection() != null) {
                    SketchObject s = document.getSelection().getSelectedItem();
                    if (s != null && s instanceof dvArea) {
                        ImageView bn0 = (ImageView) rootView.findViewById(R.id.area_dimensions_check);
                        dvArea area = (dvArea) s;

                        if (area.isDimensionShown()) {
                            bn0.setBackgroundDrawable(getResources().getDrawable(
                                    R.drawable.checkbox_checked));
                        } else {
                            bn0.setBackgroundDrawable(getResources().getDrawable(
                                    R.drawable.checkbox_unchecked));
                        }

                        ImageView cn0 = (ImageView) rootView.findViewById(R.id.area_label_check);
                        if (area.isLabelShown()) {
                            cn0.setBackgroundDrawable(getResources().getDrawable(
                                    R.drawable.checkbox_checked));
                        } else {
                            cn0.setBackgroundDrawable(getResources().getDrawable(
                                    R.drawable.checkbox_unchecked));
                        }

                        // Internal areas get no area options, only the delete button.
                        if (area.getWallType() == dvArea.WallType.INTERNAL) {
                            areaToolbar.setVisibility(View.GONE);
                            setViewVisibility(R.id.delete_button, View.VISIBLE);
                        }
                    }
                }
            }
        } else if (toolbarMode == ModifyToolbarMode.ANGLE_LENGTH_MODE) {
            toolbar1.setVisibility(View.GONE);
            keyboard.setVisibility(View.VISIBLE);
            horToolbar.setVisibility(View.VISIBLE);

            setViewVisibility(R.id.angle_length_button, View.VISIBLE);
            if (hasPhotos) {
                setViewVisibility(R.id.angle_widget, View.GONE); // hide rotator
                setViewVisibility(R.id.angle_entry_button, View.GONE);
                setViewVisibility(R.id.next_button, View.VISIBLE);
                setToolbarVisibility(View.GONE);
            } else if (compactLayout) {
                setViewVisibility(R.id.angle_widget, View.GONE); // hide rotator
                setViewVisibility(R.id.angle_entry_button, View.GONE);
                setViewVisibility(R.id.next_button, View.VISIBLE);
                setToolbarVisibility(View.GONE);
            } else {
                setViewVisibility(R.id.angle_widget, View.GONE);
                setViewVisibility(R.id.angle_entry_button, View.GONE);
                setViewVisibility(R.id.next_button, View.VISIBLE);
            }

            if (areaToolbar != null) {
                areaToolbar.setVisibility(View.GONE);
            }

            setViewVisibility(R.id.next_button, View.VISIBLE);
            setViewVisibility(R.id.angle_text, View.VISIBLE);

            if (document != null && document.getSelection() != null) {
                SketchObject s = document.getSelection().getSelectedItem();
                if (s != null && s instanceof CurvedWall) {
                    ImageView sym = (ImageView) rootView.findViewById(R.id.wall_dimension_check);
                    CurvedWall wall = (CurvedWall) s;
                    if (wall.isDimensionShown()) {
                        sym.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.checkbox_checked));
                    } else {
                        sym.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.checkbox_unchecked));
                    }

                    // The dimension checkbox is hidden for internal walls, and its label follows
                    // the checkbox's visibility.
                    sym.setVisibility(
                            wall.getWallType() != dvArea.WallType.INTERNAL ? View.VISIBLE : View.GONE);
                    View c0 = rootView.findViewById(R.id.wall_dimension_label);
                    if (c0 != null) {
                        c0.setVisibility(sym.getVisibility());
                    }
                }
            }

            final RulerWidget ruler = (RulerWidget) rootView.findViewById(R.id.ruler_widget);
            final TextView rulerText = (TextView) rootView.findViewById(R.id.ruler_text);
            if (ruler != null && rulerText != null) {
                MeasurementUnit mu = dvPreferences.getMeasurementUnit(getActivity());
                // The ruler value is shown as a magnitude in the user's measurement unit.
                float v = mu.toDisplayUnits(Math.abs(ruler.getValue()));
                rulerText.setText(mu.format(v));

                if (select) {
                    selectPrimaryTab(rulerText.getId());
                }

                Button cancelButton = (Button) rootView.findViewById(R.id.secondary_mode_button);
                if (cancelButton != null) {
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText(R.string.mode_length);
                }
            }
        } else {
            // Covers the modes not handled above. For these, the secondary button keeps whatever
            // text it already had.
            toolbar1.setVisibility(View.GONE);
            keyboard.setVisibility(View.VISIBLE);
            horToolbar.setVisibility(View.VISIBLE);

            setViewVisibility(R.id.wall_dimension_check, View.VISIBLE);
            setViewVisibility(R.id.rotate_button, View.VISIBLE);
            if (hasPhotos) {
                setViewVisibility(R.id.angle_widget, View.GONE); // hide rotator
                setViewVisibility(R.id.angle_entry_button, View.GONE);
                setViewVisibility(R.id.next_button, View.VISIBLE);
                setToolbarVisibility(View.GONE);
            } else if (compactLayout) {
                setViewVisibility(R.id.angle_widget, View.GONE); // hide rotator
                setViewVisibility(R.id.angle_entry_button, View.GONE);
                setViewVisibility(R.id.next_button, View.VISIBLE);
                setToolbarVisibility(View.GONE);
            } else {
                setViewVisibility(R.id.angle_widget, View.GONE);
                setViewVisibility(R.id.angle_entry_button, View.GONE);
                setViewVisibility(R.id.next_button, View.VISIBLE);
            }

            if (areaToolbar != null) {
                areaToolbar.setVisibility(View.GONE);
            }

            final RulerWidget rotator = (RulerWidget) rootView.findViewById(R.id.ruler_widget);
            final TextView moverText = (TextView) rootView.findViewById(R.id.ruler_text);
            if (rotator != null && moverText != null) {
                if (toolbarMode == ModifyToolbarMode.ANGLE_LENGTH_MODE) {
                    MeasurementUnit mu = dvPreferences.getMeasurementUnit(getActivity());
                    float v = mu.toDisplayUnits(Math.abs(rotator.getValue()));
                    moverText.setText(mu.format(v));

                    if (select) {
                        selectPrimaryTab(moverText.getId());
                    }
                }
            }

            final Button cancelButton = (Button) rootView.findViewById(R.id.secondary_mode_button);
            if (cancelButton != null) {
                cancelButton.setVisibility(View.VISIBLE);
                switch (toolbarMode) {
                    case ANGLE_LENGTH_MODE:
                        cancelButton.setText(R.string.mode_length);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void onWidthStep(View v) {
        // Keeps the width field selected while its value changes.
        selectSecondaryTab(R.id.width_text); // reselect editWidth
        CanvasBounds bounds = createSymbolDragTarget();
        if (bounds != null) {
            // Only the width is snapped. The -1 leaves the height unchanged.
            bounds.setSize(ItemGeometry.floorToGrid(bounds.getWidth(), 0.1f), -1);
            refreshPanels();
            invalidateView();
        }
    }

    public void setLabelText(Context context, String label, String labelId) {
        // A null context or an empty label makes this a no-op. When broadcastAll is false and
        // there is no saved state, nothing changes either.
        if (context == null || LangUtils.isEmpty(label)) {
            return;
        }
        // The index is shared by both branches and always starts at 0, so every document held by
        // the manager gets the label.
        int i = 0;
        if (broadcastAll) {
            for (; i < DocumentManager.getInstance().getCount(); i++) {
                DocumentManager.getInstance().getDocument(i).setLabelText(label, labelId);
            }
        } else if (savedState != null) {
            String filePath = savedState.getString("filePath");
            if (!LangUtils.isEmpty(filePath)) {
                // Every open document is dropped before the file is parsed, so a failed load
                // leaves the manager with no documents.
                DocumentManager.getInstance().clear();
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(filePath));
                    int read;
                    // skip everything before the first '<'
                    do {
                        // Marking before each read lets reset() step back one character, so the
                        // parser starts on the first '<' (60) itself. If the file ends before any
                        // '<', the reader is closed and the exception is caught and logged below,
                        // and nothing is saved.
                        reader.mark(10);
                        read = reader.read();
                        if (read == -1) {
                            reader.close();
                            throw new Exception("EOF reached");
                        }
                    } while (read != 60);
                    reader.reset();
                    dvXML.load(reader, context, null);
                    for (; i < DocumentManager.getInstance().getCount(); i++) {
                        DocumentManager.getInstance().getDocument(i).setLabelText(label, labelId);
                    }
                    saveToPath(filePath);
                } catch (Throwable e) {
                    Log.e("Sketch", "setLabelText", e);
                }
            }
        }
    }

    protected void updateNavigationBars() {
        applyNavMargin(R.id.main_toolbar);
        applyNavMargin(R.id.side_toolbar);
    }

    public DocumentManager getSketchManager() {
        return DocumentManager.getInstance();
    }

    protected void applyIntegerResource(int resId) {
        // Does nothing unless a mode is active and the fragment is attached.
        if (currentMode != null && getActivity() != null) {
            int value = getResources().getInteger(resId);
            currentMode.applyIntegerOption(getActivity(), value);
        }
    }

    public void onPopupMenuItemClick(View v) {
        if (v.getId() == R.id.menu_new_sketch) {
            newSketch(null);
        } else if (v.getId() == R.id.menu_save) {
            saveDocument(true);
            setupKeyboards();
        } else if (v.getId() == R.id.menu_undo) {
            // Undo and redo run only when the manager exists and has something to undo or redo.
            // The keyboards are refreshed either way.
            if (undoManager != null && undoManager.canUndo()) {
                undo();
            }
            setupKeyboards();
        } else if (v.getId() == R.id.menu_redo) {
            if (undoManager != null && undoManager.canRedo()) {
                redo();
            }
            setupKeyboards();
        }
        // The popup is dismissed for every click, including ids not handled above, so popupWindow
        // must be set first.
        popupWindow.dismiss();
    }

    protected void updateModeIcon(int mode) {
        refreshModeState();
        // rootView is used without a check, so this must run only after the view is created.
        ImageView view = (ImageView) rootView.findViewById(R.id.mode_icon);
        if (view != null) {
            // The icon lookup takes the mode number plus one.
            view.setImageResource(modeIconRes(mode + 1));
        }
    }

    public void onActionButtonClick(View v) {
        // Does nothing if no callbacks were set or they have been collected.
        if (listenerRef == null) {
            return;
        }
        SketchCallbacks cb = listenerRef.get();
        if (cb == null) {
            return;
        }
        cb.onActionRequested();
    }

    @Override
    public dvView getDrawingView() {
        // Returns null before the view exists.
        if (rootView == null) {
            return null;
        }
        return (dvView) rootView.findViewById(R.id.drawing_view);
    }

    public void onOptionsClick(View v) {
        showOptions();
    }

    // Restores the mode whose class simple name was saved
    protected void restoreMode(String modeName, Bundle bundle) {
        if (CursorMode.class.getSimpleName().equals(modeName)) {
            setMode(new CursorMode(document, bundle));
        } else if (DrawMode.class.getSimpleName().equals(modeName)) {
            setMode(new DrawMode(document, bundle));
        } else if (AreaMode.class.getSimpleName().equals(modeName)) {
            setMode(new AreaMode(document, bundle));
        } else if (ModifyMode.class.getSimpleName().equals(modeName)) {
            // ModifyMode alone goes through setModeInternal with false instead of setMode.
            setModeInternal(new ModifyMode(document, bundle), false);
        } else if (LabelMode.class.getSimpleName().equals(modeName)) {
            setMode(new LabelMode(document, bundle));
        } else if (MeasureMode.class.getSimpleName().equals(modeName)) {
            setMode(new MeasureMode(document, bundle));
        }
    }

    protected void onLabelResult(int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. Any other result code is ignored.
        if (resultCode == -1) {
            String label = data.getStringExtra("label");
            String labelId = data.getStringExtra("labelId");
            LabelMode labelMode = new LabelMode(label, labelId,
                    data.getBooleanExtra("labelstamp", data.getBooleanExtra("labelstamp", false)));
            // The label mode starts as pending, so the new label waits to be placed.
            labelMode.setPending(true);
            setMode(labelMode);
            refreshAfterAdd();
        }
    }

    public void onRotateClick(View v) {
        // Steps the value with ceilToGrid at the control's own step, then commits it before the
        // ruler and label are refreshed from the new value.
        ValueControl control = createWallMidTarget();
        if (control != null) {
            float from = control.getValue();
            float step = control.getStep();
            float nearest = ItemGeometry.ceilToGrid(from, step);
            control.setValue(nearest);
            control.commit();
            syncRulerWidget();
            updateRulerLabel();
            invalidateView();
        }
    }

    public void setCallbacks(SketchCallbacks callbacks) {
        // The callbacks are held weakly, so this fragment never keeps them alive.
        listenerRef = new WeakReference<>(callbacks);
    }

    protected void onAreaResult(int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. A missing id, or an id that is not an area, is ignored.
        if (resultCode == -1) {
            String areaId = data.getStringExtra("outAreaId");
            String areaLabel = data.getStringExtra("outAreaLabel");
            String areaCategory = data.getStringExtra("outAreaCategory");
            dvArea.CalcMode calcMode = (dvArea.CalcMode) data.getSerializableExtra("outAreaCalcMode");
            String parentUnit = data.getStringExtra("outParentUnit");
            String levelInstanceId = data.getStringExtra("outNewLevelInstanceId");
            if (areaId != null) {
                SketchObject item = document.findItemById(areaId);
                if (item instanceof dvArea) {
                    dvArea area = (dvArea) item;
                    area.setLabel(document, areaLabel, areaCategory);
                    area.setCalcMode(calcMode);
                    document.updateArea(area);
                    updateAreaState(area);
                    applyLevelInfo(area, parentUnit, levelInstanceId);
                    // An undo state is pushed unless the result sets outSaveUndo to false or the
                    // fragment is inactive.
                    if (data.getBooleanExtra("outSaveUndo", true) && !isInactive()) {
                        pushUndoState(getResources().getString(R.string.undo_area_properties));
                    }
                    refreshAfterAdd();
                    setupShapeKeyboard();
                    invalidateView();
                    collectUnnamedItems();
                }
            }
        }
    }

    public void onHeightStep(View v) {
        // Keeps the height field selected while its value changes.
        selectSecondaryTab(R.id.height_text); // reselect editHeight
        CanvasBounds bounds = createSymbolDragTarget();
        if (bounds != null) {
            // Only the height is snapped. The -1 leaves the width unchanged.
            bounds.setSize(-1, ItemGeometry.ceilToGrid(bounds.getHeight(), 0.1f));
            refreshPanels();
            invalidateView();
        }
    }

    protected void applyStartupMode() {
        FragmentActivity activity = getActivity();
        dvPreferences.StartupMode mode;
        // With no activity to read preferences from, the fragment starts in cursor mode.
        if (activity == null) {
            mode = dvPreferences.StartupMode.CURSOR_MODE;
        } else {
            mode = dvPreferences.getStartupMode(activity);
        }
        if (mode == dvPreferences.StartupMode.MODIFY_MODE) {
            setMode(new ModifyMode());
        } else if (mode == dvPreferences.StartupMode.CURSOR_MODE) {
            setMode(new CursorMode());
        } else {
            setMode(new DrawMode());
        }
    }

    // Shrinks the bounds by the space taken by the tool panels
    protected RectF adjustVisibleBounds(RectF bounds) {
        if (bounds != null && rootView != null && !isInactive()) {
            // In Android's Configuration, 2 is landscape and 1 is portrait.
            int orientation = getResources().getConfiguration().orientation;
            View panel = rootView.findViewById(R.id.tool_panel);
            // The tool panel must exist and carry a String tag in every layout, since the tag is
            // read before any null check.
            String tag = (String) panel.getTag();
            if (tag.compareTo("phablet") == 0) {
                if (panel != null) {
                    if (orientation == 2) {
                        // In landscape the panel sits along the right edge, so its full width is
                        // removed.
                        bounds.right -= (float) panel.getWidth();
                    } else if (orientation == 1) {
                        // In portrait, 110% of the panel height is removed. For example, a 200 px
                        // panel removes 220 px.
                        bounds.bottom = (float) (bounds.bottom - panel.getHeight() * 1.1);
                    }
                }
            } else if (tag.compareTo("large") == 0) {
                if (panel != null) {
                    if (orientation == 2) {
                        bounds.right -= (float) panel.getWidth();
                    } else if (orientation == 1) {
                        bounds.bottom = (float) (bounds.bottom - panel.getHeight() * 1.1);
                    }
                }
            } else {
                View topBar = rootView.findViewById(R.id.top_bar);
                // 0 is View.VISIBLE. A hidden top bar takes no space.
                if (topBar != null && topBar.getVisibility() == 0) {
                    bounds.top = (float) (bounds.top + topBar.getHeight() * 1.1);
                }
            }
        }
        return bounds;
    }
}
