package com.elvobex.sketcher;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.elvobex.sketcher.sketchpro.LicenseAuthorizeTask;
import com.elvobex.sketcher.sketchpro.PassportAuthenticateTask;
import com.elvobex.widget.BaseTask;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Set;

public class SketcherFragment extends DistoBluetoothFragment implements
        View.OnKeyListener,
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
        SketcherDialogFragment.ResultListener
{

    //----- SETUP

    private boolean hasPhotos  = false;
    private boolean hasDrawing = false;
    private boolean headerHidden = false;

    private boolean isIntentReceived = false;
    private boolean compactLayout    = false;

    private Handler handler;
    private dvDocument document;
    private View rootView;
    private View.OnClickListener clickListener;
    /**
     * Held weakly so this fragment does not keep the callback owner alive.
     */
    private WeakReference<SketchCallbacks> listenerRef;
    private WeakReference<FeatureGate> featureGateRef;
    private BaseSketchController currentMode;
    private BaseSketchController previousMode;

    private int pendingMode;
    private String filePath;
    private String contextRef;
    private String formId;
    private String description;
    private int activeDialogCount;
    private TextView houseView;

    private Bundle savedState;
    private Bundle savedState2;

    private ModifyToolbarMode toolbarMode;

    //update width and height labels
    protected boolean updateDimensionLabels(float w, float h)
    {
        if (rootView == null)
            return false;

        TextView v1     = rootView.findViewById(ResourceIds.widthText);
        TextView v2     = rootView.findViewById(ResourceIds.heightText);
        ImageView img1 = rootView.findViewById(ResourceIds.widthIcon);
        ImageView img2 = rootView.findViewById(ResourceIds.heightIcon);

        if (v1 != null && v2 != null  && img1 != null && img2 != null)
        {
            Context context = a4();
            int color = dvPreferences.getTextColor(context);
            v1.setTextColor(color);
            v2.setTextColor(color);

            if (w >= 0.0f)
            {
                img1.setImageResource(DrawableIds.widthPositive);
            }
            else
            {
                img1.setImageResource(DrawableIds.widthNegative);
                w = Math.abs(w);
            }

            if (h >= 0.0f)
            {
                img2.setImageResource(DrawableIds.heightPositive);
            }
            else
            {
                img2.setImageResource(DrawableIds.heightNegative);
                h = Math.abs(h);
            }


            //tint the direction icons with the text color
            PorterDuffColorFilter ourColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            if (img1.getDrawable() != null)
            {
                img1.getDrawable().setColorFilter(ourColorFilter);
            }
            if (img2.getDrawable() != null)
            {
                img2.getDrawable().setColorFilter(ourColorFilter);
            }

            Context context2 = this.d1();
            UnitFormatter formatter = dvPreferences.getFormatter(context2);
            v1.setText(formatter.format(w));
            v2.setText(formatter.format(h));
            return true;
        }
        return false;
    }

    /**
     * A key's code is rewritten in place, so the search must look for the code the key has now.
     * The same key carries the decimal code with label "." in other units and the feet code with
     * label "'" in feet-and-inches. Each call flips only keys still in the other state, so calling
     * it twice for the same units changes nothing.
     */
    protected void updateKeyboardUnitLabels()
    {
        // Without a root view, context or resources there is nothing to update.
        if (this.rootView == null || this.d1() == null || this.y1() == null)
            return;

        int lengthKey = this.y1().getInteger(Dimens.decimalKeyCode);
        int feetKey  = this.y1().getInteger(Dimens.feetKeyCode);
        String unitsLabel = ".";

        //set units symbol for feet-and-inches display mode
        if (dvPreferences.getUnits(this.d1()) == dvPreferences.Units.FEET_INCHES)
        {
            // Swapping the two codes makes this pass find keys holding the decimal code and give
            // them the feet code, the reverse of the default pass.
            feetKey = this.y1().getInteger(Dimens.decimalKeyCode);
            lengthKey = this.y1().getInteger(Dimens.feetKeyCode);
            unitsLabel = "'";
        }

        //set decimal symbol and key code
        KeyboardView kbViewLower = this.rootView.findViewById(ResourceIds.depthKeyboard);
        if (kbViewLower != null)
        {
            Keyboard.Key[] keys = kbViewLower.getKeyboard().getKeys().toArray(new Keyboard.Key[0]);
            for (Keyboard.Key key : keys)
            {
                if (key.codes[0] == feetKey)
                {
                    key.label = unitsLabel;
                    key.codes[0] = lengthKey;
                    // Redraw is needed because label and code are changed directly on the key
                    // objects.
                    kbViewLower.invalidateAllKeys();
                }
            }
        }

        //set decimal symbol and key code
        kbViewLower = this.rootView.findViewById(ResourceIds.directionsKeyboard);
        if (kbViewLower != null)
        {
            Keyboard.Key[] keys = kbViewLower.getKeyboard().getKeys().toArray(new Keyboard.Key[0]);
            for (Keyboard.Key key : keys)
            {
                if (key.codes[0] == feetKey)
                {
                    key.label = unitsLabel;
                    key.codes[0] = lengthKey;
                    kbViewLower.invalidateAllKeys();
                }
            }
        }

        //set decimal symbol and key code
        kbViewLower = this.rootView.findViewById(ResourceIds.lengthKeyboard);
        if (kbViewLower != null)
        {
            Keyboard.Key[] keys = kbViewLower.getKeyboard().getKeys().toArray(new Keyboard.Key[0]);
            for (Keyboard.Key key : keys)
            {
                if (key.codes[0] == feetKey)
                {
                    key.label = unitsLabel;
                    key.codes[0] = lengthKey;
                    kbViewLower.invalidateAllKeys();
                }
            }
        }

        //set decimal symbol and key code
        kbViewLower = this.rootView.findViewById(ResourceIds.angleKeyboard);
        if (kbViewLower != null)
        {
            Keyboard.Key[] keys = kbViewLower.getKeyboard().getKeys().toArray(new Keyboard.Key[0]);
            for (Keyboard.Key key : keys)
            {
                if (key.codes[0] == feetKey)
                {
                    key.label = unitsLabel;
                    key.codes[0] = lengthKey;
                    kbViewLower.invalidateAllKeys();
                }
            }
        }
    }

    /**
     * Passed to pushUndoWithSelection to say whether the selection is considered when recording
     * undo.
     */
    enum SelectionOption
    {
        CHECK_SELECTION,
        IGNORE_SELECTION
    }

    public interface FeatureGate
    {
        boolean isFeatureEnabled(String featureKey, boolean defaultState);
    }

    /**
     * Saves the sketch state into the bundle, then calls super last. With no current mode, the
     * mode name from the earlier saved state is carried forward, so it is not lost when state is
     * saved again before a mode is restored.
     */
    @Override
    public void z2(Bundle state)
    {
        Log.i("Sketch", "onSaveInstanceState");

        if (dvPreferences.getPrefix() != null)
        {
            state.putString("prefprefix", dvPreferences.getPrefix());
        }

        if (this.document != null && this.document.getUuid() != null)
        {
            state.putString("currentDocUUID", this.document.getUuid().toString());
        }

        if (currentMode != null)
        {
            // Only the simple class name is stored, so renaming a mode class changes the saved
            // value.
            state.putString("mode", currentMode.getClass().getSimpleName());
            currentMode.saveState(state);
        }
        else
        if (savedState != null)
        {
            state.putString("mode", savedState.getString("mode"));
        }

        state.putString("filePath", filePath);
        state.putString("formid", formId);
        state.putString("description", description);

        // Written under the "autosaveSteps" key, so the reading side must use that same key.
        state.putInt("autosaveSteps", activeDialogCount);

        state.putBoolean("arcToolbarVisible", isArcToolbarVisible());
        state.putBoolean("directionButtonsVisible", isOverlayVisible());

        if (this.toolbarMode != null)
        {
            // Stored as an ordinal, so reordering or inserting constants in ModifyToolbarMode
            // changes what previously saved states mean.
            state.putInt("modifyToolbarMode", this.toolbarMode.ordinal());
        }

        state.putBoolean("modifyToolbarVisible", isToolbarVisible2());
        state.putBoolean("statusbarVisible", isPanelVisible());

        if (currentMode != null)
        {
            // Written only when a mode exists; a reader must handle the key being absent.
            state.putBoolean("inTraceMode", currentMode.isTraceMode());
        }

        super.z2(state);
    }


    //----- POPUP MENU
    public void showAreaOptionsPopup(View buttonView)
    {
        final Context context = d1();

        if (rootView == null || context == null)
            return;

        String[] buttons;
        buttons = new String[] {"Area", "Outline"};

        View popupView = LayoutInflater.from(context).inflate(LayoutIds.popupMenu, null);

        ListView listView  = popupView.findViewById(ResourceIds.popupList);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(context, LayoutIds.popupMenuItem, ResourceIds.popupItemText, buttons);
        listView.setAdapter(adapter);

        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //set click actions
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (position == 0)
                    {
                    commitLabelEdit(true);
                    }
                else if (position == 1)
                {
                    commitLabelEdit(false);
                }
                popup.dismiss();
            }
        });

        // 8 dp converted to pixels; at a density of 2.0 this is 16 px. The popup is shifted up and
        // left by this amount.
        int offset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, context.getResources().getDisplayMetrics());
        View drawingView = getDrawingView();

        if (drawingView != null)
        {
            int width = drawingView.getWidth();
            // Half the drawing width with photos or in compact layout, otherwise a third; 900 px
            // gives 450 or 300. Without a drawing view the popup keeps wrap-content width.
            popup.setWidth((hasPhotos || compactLayout) ? width / 2 : width / 3);
        }

        popup.setBackgroundDrawable(y1().getDrawable(DrawableIds.popupBackground));
        popup.setTouchable(true);
        popup.setClippingEnabled(true);
        // Focusable together with outside-touchable lets a tap outside the popup dismiss it.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);



        popup.showAsDropDown(buttonView, -offset, -offset);
    }



    //----- DOCUMENT

    protected void applyDocument(dvDocument document)
    {
        this.document = document;

        dvView drawingView = getDrawingView();
        if (drawingView != null)
        {
            drawingView.setDocument(document);
        }

        if (currentMode != null)
        {
            currentMode.setDocument(document);
        }
    }

    @Override
    public void onDismiss2()
    {
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        return false;
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes)
    {
    }

    @Override
    public void onText(CharSequence text)
    {

    }

    @Override
    public void swipeLeft()
    {

    }

    @Override
    public void swipeRight()
    {

    }

    @Override
    public void swipeUp()
    {

    }

    @Override
    public void swipeDown()
    {

    }

    @Override
    public String v3()
    {
        return "Sketcher";
    }


    //very simple asynctask
    private class LoadSketchTask extends BaseTask<Bundle, Void, Boolean>
    {
        public LoadSketchTask()
        {
            super();
        }

        //run on UI thread - before doInBackground
        @Override
        protected void onPreExecute()
        {
            // Stops before touching rootView when the fragment is no longer attached.
            if (cancelIfDetached())
                return;

            View progressView = rootView.findViewById(ResourceIds.loadingProgress);
            if (progressView != null)
            {
                progressView.setVisibility(View.VISIBLE);
            }

            //hide the drawing view while loading
            View drawingView = getDrawingView();
            if (drawingView != null)
            {
                drawingView.setVisibility(View.GONE);
            }
        }

        //run on background thread
        @Override
        protected Boolean doInBackground(Bundle... param)
        {
            boolean ok = false;

            // Exactly one bundle is expected; any other count reports failure.
            if (param == null || param.length != 1)
                return ok;

            Bundle bundle = param[0];

            try
            {
                ok = initSketcher(bundle);
            }
            catch (Throwable t1)
            {
                Log.e("Sketch", "LoadSketchTask: doInBackground: error=" + t1.getLocalizedMessage(), t1);
            }
            return ok;
        }


        //report the load error if the file exists,
        //otherwise finish loading
        @Override
        protected void onPostExecute(Boolean success)
        {
            if (success)
            {
                finishLoad();
            }
            else
            if (filePath != null)
            {
                File sketchFile = new File(filePath);
                if (!sketchFile.exists())
                {
                    finishLoad();
                }
                else if (sketchFile.exists())
                {
                    showLoadError();
                }
            }
            else
            {
                finishLoad();
            }
        }
    }


    /**
     * Renders the whole document onto the given canvas for a preview, fitted to the canvas size,
     * without labels and on a white background.
     */
    class PreviewRenderer extends BaseSketchController
    {
        public void drawDocument(dvDocument document, Canvas canvas)
        {
            setShowLabels(false);
            // Taken before fitToBounds and set back at the end, so fitting to the preview canvas
            // does not leave the document with the preview's transform.
            CanvasTransform oldTransform = new CanvasTransform(document.getTransform());
            canvas.drawColor(0xFFFFFFFF);

            RectF sketchBounds = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            SketcherFragment.this.fitToBounds(document, sketchBounds, false, false);

            BaseSketchController.DrawPass drawPass = new BaseSketchController.DrawPass(canvas);
            // Each phase is a full pass over the document; later phases paint over earlier ones,
            // so the order 0 to 3 sets the layering.
            drawPass.setPhase(0);
            document.accept(drawPass);

            drawPass.setPhase(1);
            document.accept(drawPass);

            drawPass.setPhase(2);
            document.accept(drawPass);

            drawPass.setPhase(3);
            document.accept(drawPass);

            document.setTransform(oldTransform);
        }
    }


    /**
     * Each wall group is recalculated before its area text is rebuilt, so the dimension text uses
     * the updated geometry.
     */
    protected class DocumentAttacher extends SketchVisitor
    {
        private dvDocument document;
        private Context context;

        public DocumentAttacher(dvDocument document, Context context)
        {
            this.document = document;
            this.context = context;
        }

        @Override
        void onGroup(Wall group)
        {
            group.recalculate();
            group.getArea().updateDimensionText(document, dvPreferences.getFormatter(context));
        }
    }

    private interface CanvasBounds
    {
        void moveBy(float width, float height);

        void commit();

        float getHeight();

        float getWidth();
    }

    private class DimensionEditor implements CanvasBounds
    {
        private SketchItem sketch;

        public DimensionEditor(SketchItem sketch)
        {
            this.sketch = sketch;
        }

        /**
         * A value of -1 or less leaves that axis unchanged. Otherwise scale is the target size
         * over the symbol size, so a symbol 40 wide set to 80 gets scaleX 2.
         */
        @Override
        public void moveBy(float width, float height)
        {
            Log.i("Sketcher", "editDimension: width=" + width + ", height=" + height);
            SymbolBounds s = sketch.getSymbol().getBounds();

            //changes scale
            if (width > -1)
            {
                sketch.setScaleX(width / s.getWidth());
            }
            if (height > -1)
            {
                sketch.setScaleY(height / s.getHeight());
            }
            sketch.setMarked(true);
        }


        @Override
        public void commit()
        {
            if (!B3())
            {
                pushUndoWithSelection(y1().getString(StringIds.undoResize), dvUndoManager.Operation.ADD, SelectionOption.CHECK_SELECTION);
            }
        }

        @Override
        public float getHeight()
        {
            return sketch.getScaledWidth();
        }

        @Override
        public float getWidth()
        {
            return sketch.getScaledHeight();
        }
    }

    private interface AngleControl2
    {
        float getMin();
        float getMax();
        void setValue(float value);
        float getValue();
        float getStep();

        void apply();
    }

    /**
     * Slider values are in display units. The getters convert from document units and setValue
     * converts back with scaleToUnit. Every getter returns 0 when there is no context.
     */
    private class PositionSliderModel implements AngleControl2
    {
        private Wall model;

        public PositionSliderModel(Wall model)
        {
            this.model = model;
        }

        @Override
        public float getMin()
        {
            return d1() == null? 0.0f : dvPreferences.getFormatter(d1()).convertLength(-2000.0f);
        }

        @Override
        public float getMax()
        {
            return d1() == null? 0.0f : dvPreferences.getFormatter(d1()).convertLength(model.getBulge());
        }

        @Override
        public void setValue(float value)
        {
            if (d1() == null)
                return;

            UnitFormatter formatter = dvPreferences.getFormatter(d1());
            model.setBulge(formatter.scaleToUnit(value));
            model.getArea().updateDimensionText(document, formatter);
        }

        @Override
        public float getValue()
        {
            return d1() == null? 0.0f : dvPreferences.getFormatter(d1()).convertLength(2000.0f);
        }

        @Override
        public float getStep()
        {
            return d1() == null? 0.0f : dvPreferences.getStepSize(d1());
        }

        @Override
        public void apply()
        {
            if (d1() != null)
            {
                pushUndoWithSelection(y1().getString(StringIds.undoArc), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);

                // The area is refreshed only when it is closed.
                if (!model.getArea().isOpen())
                {
                    refreshArea(model.getArea(), null, null);
                }
            }
        }
    }

    /**
     * Edits the length of the wall at one end. The minimum is one formatter step, the maximum is
     * that wall's straight length, and moving keeps the current angle to the wall.
     */
    private class AreaEdgeSliderModel implements AngleControl2
    {
        private Wall.WallEnd edge;
        private boolean useStart;

        public AreaEdgeSliderModel(Wall.WallEnd edge, boolean useStart)
        {
            this.edge = edge;
            this.useStart = useStart;
        }

        @Override
        public float getMin()
        {
            if (d1() == null)
                return 0.0f;

            UnitFormatter formatter = dvPreferences.getFormatter(d1());
            return formatter.convertLength(formatter.getStep());
        }

        @Override
        public float getMax()
        {
            if (d1() == null)
                return 0.0f;

            Wall wall = edge.getWall(useStart);
            return dvPreferences.getFormatter(d1()).convertLength(wall.getStraightLength());
        }

        @Override
        public void setValue(float value)
        {
            if (d1() == null)
                return;

            UnitFormatter formatter = dvPreferences.getFormatter(d1());
            moveSelectedItems(edge, edge.getNeighborEnd(useStart), edge.getAngleToWall(useStart), formatter.scaleToUnit(value), useStart, true, true);
        }

        @Override
        public float getValue()
        {
            return d1() == null? 0.0f : dvPreferences.getFormatter(d1()).convertArea(2000.0f);
        }

        @Override
        public float getStep()
        {
            return d1() == null? 0.0f : dvPreferences.getStepSize(d1());
        }

        @Override
        public void apply()
        {
            if (!B3())
            {
                pushUndoWithSelection(y1().getString(StringIds.undoLength), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
            }


            // After a length change, the free end of an open area may now meet another wall end of
            // the same wall type; that end is joined or the area closed.
            if (edge.getArea().isOpen())
            {
                dvArea tempArea = edge.getArea();
                Wall.WallEnd otherEnd = edge.getNeighborEnd(useStart);

                //if there is an edge that we can combine with, try to close the area, otherwise
                //do the combine of vertex
                Set<Wall.WallEnd> candidates = document.findWallEnds(otherEnd.getPoint(), tempArea.getWallType());
                // The end is taken out of the candidates so it is never joined to itself.
                candidates.remove(otherEnd);
                boolean handledJoin = false;

                if (!candidates.isEmpty())
                {
                    Wall.WallEnd closeTo = null;
                    // Only one candidate is used; when several ends share the point, the set's
                    // iteration order picks which.
                    closeTo = candidates.iterator().next();

                    // Closing is tried first only when the candidate belongs to a different area;
                    // otherwise, or if closing fails, the two ends are joined directly.
                    if (currentMode != null && edge.getArea() != closeTo.getArea())
                    {
                        handledJoin = currentMode.tryCloseArea(tempArea);
                    }

                    if (!handledJoin)
                    {
                        Log.i("Sketcher", "combine open vertex: do it");
                        if (currentMode != null)
                        {
                            currentMode.joinWalls(otherEnd, closeTo);
                        }
                    }
                }

                //only if join was not performed
                if (currentMode != null && !handledJoin && !currentMode.isAreaLocked(tempArea))
                {
                    currentMode.tryCloseArea(tempArea);
                }

                // Once the area is closed, an undo step is recorded, an unlabelled external area
                // gets the default label, and the area is raised and selected.
                if (!tempArea.isOpen())
                {
                    if (!B3())
                    {
                        pushUndoWithSelection(y1().getString(StringIds.undoCloseArea), dvUndoManager.Operation.ADD, SelectionOption.CHECK_SELECTION);
                    }

                    if (tempArea.isInternalOrLabelled() == false && tempArea.getWallType() == dvArea.WallType.EXTERNAL)
                    {
                        String label = E1(StringIds.defaultAreaLabel);
                        tempArea.setLabel(document, label, null);
                        tempArea.setLabelsVisible(dvPreferences.isShowLabels(getDrawingView().getContext()));
                        onModeEvent(currentMode, "dvMode:SAT", tempArea);
                    }

                    document.moveToTop(tempArea);
                    document.setSelection(new dvSelection(tempArea, dvSelection.Type.AREA));
                    onModeEvent(null, "dvMode:ONM", "");
                }
            }
        }
    }

    private class ItemAdjuster implements AngleControl
    {
        private SketchItem sketch;

        public ItemAdjuster(SketchItem sketch)
        {
            this.sketch = sketch;
        }

        @Override
        public void setValue(float value)
        {
            sketch.setRotation(value);
            sketch.setMarked(true);
        }

        @Override
        public void commit()
        {
            if (!B3())
            {
                pushUndoWithSelection(y1().getString(StringIds.undoRotate), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
            }
        }

        @Override
        public float getValue()
        {
            return sketch.getRotation();
        }

        @Override
        public boolean isEnabled()
        {
            return true;
        }
    }

    private class LabelAngleControl implements AngleControl
    {
        private dvLabel label;

        public LabelAngleControl(dvLabel label)
        {
            this.label = label;
        }

        @Override
        public void setValue(float value)
        {
            label.setRotation(value);
        }

        @Override
        public void commit()
        {
            if (!B3())
            {
                pushUndoWithSelection(y1().getString(StringIds.undoRotate), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
            }
        }

        @Override
        public float getValue()
        {
            return label.getRotation();
        }

        @Override
        public boolean isEnabled()
        {
            return true;
        }
    }

    private class WallOffsetControl implements AngleControl
    {
        private Wall.WallEnd edge;
        private boolean firstSide;
        private boolean allowed;

        /**
         * Editing is allowed only when there is no neighbour on the other side, or both sides lead
         * to the same neighbour.
         */
        public WallOffsetControl(Wall.WallEnd edge, boolean firstSide)
        {
            this.edge = edge;
            this.firstSide = firstSide;

            Wall.WallEnd prevEnd = edge.getNeighborEnd(!firstSide);
            if (prevEnd != null && prevEnd != this.edge.getNeighborEnd(firstSide))
            {
                allowed = false;
            }
            else
            {
                allowed = true;
            }
        }

        @Override
        public void setValue(float value)
        {
            Wall.WallEnd prevEnd = edge.getNeighborEnd(!firstSide);
            // With a distinct previous wall, the entered value is taken relative to it. For
            // example, an angle of 270 to that wall and an entered 90 give 180. The wall keeps its
            // current straight length.
            if (prevEnd != null && prevEnd != edge.getNeighborEnd(firstSide))
            {
                // measure relative to the previous wall
                value = edge.getAngleToWall(!firstSide) - value;
            }

            moveSelectedItems(edge, edge.getNeighborEnd(firstSide), value, edge.getWall(firstSide).getStraightLength(), firstSide, false, false);
        }

        @Override
        public void commit()
        {
            if (!B3())
            {
                pushUndoWithSelection(y1().getString(StringIds.undoAngle), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
            }
        }

        @Override
        public float getValue()
        {
            return edge.getInteriorAngle(firstSide);
        }

        @Override
        public boolean isEnabled()
        {
            return allowed;
        }
    }

    private interface AngleControl
    {
        void setValue(float value);
        void commit();
        float getValue();
        boolean isEnabled();
    }


    /**
     * Pressing applies one step at once. After 400 ms it applies another every 50 ms until the
     * finger lifts or the gesture is cancelled. Holding for one second gives about 14 steps: one
     * at 0 ms, then 400, 450, and so on through 1000.
     */
    private class RepeatTouchListener implements View.OnTouchListener, Runnable
    {
        private long initialDelay = 400;
        private long repeatDelay = 50;
        private int amount;
        private View touchedView;

        public RepeatTouchListener(int amount)
        {
            this.amount = amount;
        }

        private void applyStep()
        {
            applyIntegerPref(amount);
        }

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent)
        {
            boolean handled = true;
            touchedView = v;

            int action = motionEvent.getAction();

            if (action == MotionEvent.ACTION_DOWN)
            {
                applyStep();
                // Posted on the touched view so that removeCallbacks on the same view in ACTION_UP
                // stops the repetition.
                v.postDelayed(this, initialDelay);
            }
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            {
                v.removeCallbacks(this);
            }
            else
            {
                // Moves and other actions are left unhandled.
                handled = false;
            }

            return handled;
        }

        //run on UI thread
        @Override
        public void run()
        {
            applyStep();
            touchedView.postDelayed(this, repeatDelay);
        }
    }

    /**
     * Ordinals of these constants are written into saved state, so new constants belong at the
     * end.
     */
    enum ModifyToolbarMode
    {
        ANGLE_LENGTH_MODE,
        ROTATION_MODE,
        ROTATION_DIMENSION_MODE,
        AREA_OPTIONS_MODE,
        ARC_MODE,
        DUMMY_MODE,
    }


}
