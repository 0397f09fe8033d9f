/*
 * Runs the interactive floor-plan sketch editor inside a fragment: it loads sketch pages from an
 * XML file on a background task, draws the current page in a dvView, and passes touches and
 * keyboard keys to the active BaseSketchController (exterior or interior wall, selection, cursor,
 * label or symbol mode). Controllers report back through onModeEvent with string event names, and
 * the fragment answers by switching modes, reconfiguring toolbars and panels, and recording undo
 * snapshots whose count triggers autosave. The fields document, currentMode, undoManager, rootView
 * and toolbarMode are shared by most methods, which is why so many start by checking rootView,
 * getActivity() or isInactive(). onAttach sets the layout flags before onCreateView inflates;
 * startLoad runs LoadSketchTask, whose initSketcher must finish before finishLoad applies the
 * startup mode. Saving writes the XML plus one PNG per page beside it, and leaving the sketch can
 * first pass through a passport login and license check.
 */
package com.elvobex.sketcher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import com.elvobex.analytics.Analytics;
import com.elvobex.sketcher.sketchpro.LicenseAuthorizeTask;
import com.elvobex.sketcher.sketchpro.LicenseStorage;
import com.elvobex.sketcher.sketchpro.PassportAuthenticateTask;
import com.elvobex.totalmobile.R;
import com.elvobex.util.DeviceUtils;
import com.elvobex.widget.PopupMenu;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import java.util.UUID;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import androidx.core.content.FileProvider;
import com.elvobex.util.LangUtils;
import com.elvobex.widget.AlaPopupMenuAnchorView;
import java.util.Iterator;
import android.graphics.Typeface;
import android.view.ViewGroup.LayoutParams;
import androidx.fragment.app.FragmentManager;
import com.elvobex.sketcher.sketchpro.PassportLoginDialogFragment;
import java.io.BufferedReader;
import java.io.FileReader;
import java.text.DecimalFormat;
import android.graphics.Matrix;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.widget.ImageButton;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import androidx.fragment.app.Fragment;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import android.graphics.Bitmap;
import android.view.MenuItem;
import androidx.core.view.MenuItemCompat;
import android.view.KeyEvent;
import java.util.Set;

/**
 * Implements the listener interfaces of the keyboard, document, controllers, preferences, ruler
 * and angle widgets, symbols manager, login and license tasks and dialog results; initSketcher and
 * setupKeyboards register this fragment with them, so their callbacks arrive in the methods
 * further down.
 */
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
              BaseSketchFragment.ResultListener {

  // Applies the step once when pressed, then repeats it while the view stays pressed.
  private class RepeatTouchListener implements View.OnTouchListener, Runnable {

      /**
       * Set on every touch; run() posts its next repeat on this view, so onTouch must have stored
       * it before the first delayed callback fires.
       */
      private View touchedView;

      /**
       * Milliseconds before the first repeat; with the 50 ms repeat delay, holding for one second
       * gives the press step plus repeats at 400, 450, up to 1000 ms, 14 steps in all.
       */
      private long initialDelay = 400L;

      private long repeatDelay = 50L;

      /**
       * An integer resource id, not a step size: applyStep hands it to applyIntegerResource, which
       * reads the integer and passes it to the current mode as a key code.
       */
      private int amount;

      public RepeatTouchListener(int amount) { this.amount = amount; }

      private void applyStep()
      {
          SketcherFragment.this.applyIntegerResource(amount);
      }

      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
          touchedView = v;
          int action = event.getAction();
          boolean handled = true;
          // ACTION_DOWN applies one step at once and schedules run() after initialDelay; from then
          // on run() reschedules itself every repeatDelay.
          if (action == MotionEvent.ACTION_DOWN) {
              applyStep();
              v.postDelayed(this, initialDelay);
          } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
              // Removing the callback on UP or CANCEL is what stops the self-reposting loop;
              // without it the step would keep repeating after the finger lifts.
              v.removeCallbacks(this);
          } else {
              // Moves and other actions return false, so this listener does not consume them and
              // the view's own handling still runs.
              handled = false;
          }
          return handled;
      }

      @Override
      public void run()
      {
          // Each run applies a step and posts itself again on the same view, so repeats continue
          // until onTouch removes the callback.
          applyStep();
          touchedView.postDelayed(this, repeatDelay);
      }
  }

  /**
   * Size editor for a resizable selection, built by createDragTarget; moveBy takes a target width
   * and height, commit records an undo step, and the getters return the current scaled size.
   */
  private interface CanvasBounds {

      /**
       * Despite the parameter names, DimensionEditor treats these as target width and height in
       * sketch units, and a value of -1 or less leaves that dimension unchanged.
       */
      void moveBy(float dx, float dy);

      void commit();

      float getHeight();

      float getWidth();

  }

  /**
   * Slider model behind the rulers: callers set the ruler limits from getMin and getMax, push
   * values with setValue while dragging, snap to getStep, and call apply once when a change is
   * final so an undo step is recorded.
   */
  private interface AngleControl2 {

      float getMin();

      float getValue();

      void setValue(float value);

      float getMax();

      float getStep();

      void apply();

  }

  /**
   * Rotation control for a selected free label, created by createAngleControl; in onModeEvent a
   * control of this class applies typed rotations without the angle-tab check that symbols need.
   */
  private class LabelRotate implements AngleControl {

      private dvLabel label;

      public LabelRotate(dvLabel label)
      {
          this.label = label;
      }

      @Override
      public void setValue(float value)
      {
          // Applies live with no undo step; commit records the step once the change is final.
          label.setRotation(value);
      }

      @Override
      public void commit()
      {
          // Skips the undo push while the fragment is inactive, so getResources() is reached only
          // while it is attached.
          if (!SketcherFragment.this.isInactive()) {
              SketcherFragment fragment = SketcherFragment.this;
              // CHECK_SELECTION stores the snapshot under the selected element's guid;
              // pushUndoWithSelection records nothing when there is no selection or no guid.
              fragment.pushUndoWithSelection(fragment.getResources().getString(StringIds.undoRotate),
                                             dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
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
          // Always enabled, so stepRulerValue rounds this label's angle down on increase and up on
          // decrease.
          return true;
      }

  }

  /**
   * Rotation control for a selected symbol item; it differs from LabelRotate in also marking the
   * item when the rotation changes.
   */
  private class ItemRotate implements AngleControl {

      private SketchItem item;

      public ItemRotate(SketchItem item)
      {
          this.item = item;
      }

      @Override
      public void setValue(float value)
      {
          // The new rotation takes effect immediately and the item is marked; commit turns the
          // change into an undo step.
          item.setRotation(value);
          item.setMarked(true);
      }

      @Override
      public void commit()
      {
          // Same guard and undo record as LabelRotate.commit, keyed by the selected element's
          // guid.
          if (!SketcherFragment.this.isInactive()) {
              SketcherFragment fragment = SketcherFragment.this;
              fragment.pushUndoWithSelection(fragment.getResources().getString(StringIds.undoRotate),
                                             dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
          }
      }

      @Override
      public float getValue()
      {
          return item.getRotation();
      }

      @Override
      public boolean isEnabled()
      {
          // Always enabled, which fixes the rounding direction stepRulerValue uses for symbols.
          return true;
      }

  }

  /**
   * Angle model behind the angle widget: setValue applies degrees live, commit records undo,
   * getValue seeds the widget in syncAngleWidget, and isEnabled flips the rounding direction in
   * stepRulerValue.
   */
  private interface AngleControl {

      void setValue(float value);

      void commit();

      float getValue();

      boolean isEnabled();

  }

  /**
   * Chooses which controls updateToolbar shows in the modify panel; onSaveInstanceState stores the
   * ordinal, so the order of these constants is part of the saved state.
   */
  enum ModifyToolbarMode {
    ANGLE_LENGTH_MODE,
    ROTATION_MODE,
    ROTATION_DIMENSION_MODE,
    AREA_OPTIONS_MODE,
    ARC_MODE,
    /**
     * No branch of updateToolbar names this value, so it gets the final else layout with keyboard,
     * ruler and length button.
     */
    DUMMY_MODE
  }


    /**
     * Offscreen renderer used by saveSnapshots: it fits a page to the bitmap, draws it in four
     * passes, then puts the page's own transform back so the on-screen view is not moved.
     */
    class PreviewRenderer extends BaseSketchController
    {
        public void drawDocument(dvDocument document, Canvas canvas)
        {
            // Labels are switched off on this renderer before drawing the snapshot image.
            setShowLabels(false);
            // Copies the transform first because fitDocumentToView below rewrites the document's
            // transform in place.
            CanvasTransform oldTransform = new CanvasTransform(document.getTransform());
            // Fills the bitmap with opaque white before drawing, since saveSnapshots reuses one
            // bitmap for every page and the previous page would otherwise show through.
            canvas.drawColor(0xFFFFFFFF);

            RectF sketchBounds = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            // Fits the page to the full bitmap with clear and limitOnly both false, so a small
            // page is enlarged to fill the image rather than capped at its current scale.
            SketcherFragment.this.fitDocumentToView(document, sketchBounds, false, false);

            BaseSketchController.DrawPass drawPass = new BaseSketchController.DrawPass(canvas);
            // Each phase is a full traversal of the document; phases 0 to 3 run in order, so
            // whatever a later phase draws lands on top of the earlier ones.
            drawPass.setPhase(0);
            document.accept(drawPass);

            drawPass.setPhase(1);
            document.accept(drawPass);

            drawPass.setPhase(2);
            document.accept(drawPass);

            drawPass.setPhase(3);
            document.accept(drawPass);

            // Restoring the saved copy undoes the fit, so the editor keeps the zoom and scroll the
            // user had.
            document.setTransform(oldTransform);
        }
    }

  /**
   * Implemented by the host activity and captured in onAttach; features are gated by name, and
   * every call in this class passes prompt as true.
   */
  public interface FeatureGate {

      boolean isFeatureEnabled(String feature, boolean prompt);

  }

  private static int sharedCounter;

  /**
   * Static cache filled by the first scaleDocumentToDisplay call that has an activity; later calls
   * and other instances reuse the same metrics.
   */
  private static DisplayMetrics displayMetrics;

  /**
   * Popup mode menu that bindToolbar builds only for photo layouts; updateModeToolbar does nothing
   * while it is null.
   */
  private PopupMenu modeToolbar;

  /**
   * The other-options popup; onConfigurationChanged dismisses it on rotation when it is showing
   * and the main popup is not.
   */
  private PopupWindow helpPopup;

  private PopupWindow hintPopup;

  /**
   * Kept together with licenseTask so isBusy can tell whether a login or license request is still
   * pending or running, which makes handleExit do nothing meanwhile.
   */
  private PassportAuthenticateTask loginTask;

  private LicenseAuthorizeTask licenseTask;

  /**
   * Name from the latest login attempt; showSketchDialog prefills the login dialog with it.
   */
  private String loggedUserName;

  private Handler mainHandler;

  /**
   * Active editing controller; setModeInternal is where it is replaced, and many methods test its
   * class to decide what a key, event or button does.
   */
  private BaseSketchController currentMode;

  /**
   * Wall mode to return to after placing the cursor; setModeInternal stores every wall mode here
   * and one event stores the current mode before switching to the cursor.
   */
  private BaseSketchController pendingMode;

  /**
   * The page being edited, one of DocumentManager's pages; applyDocument changes it and also
   * passes it to the view and the current controller.
   */
  private dvDocument document;

  /**
   * Created in initSketcher; undo, redo and every snapshot push check it for null first.
   */
  private dvUndoManager undoManager;

  /**
   * Path of the sketch XML; PNG snapshots are written beside it as the base name plus a page
   * number, e.g. /x/plan.xml gives /x/plan1.png.
   */
  private String filePath;

  private String formId;

  private String contextRef;

  /**
   * Undo snapshots recorded since the last autosave; maybeAutoSave saves once it reaches
   * DIALOG_COUNT_SAVE, autoSave resets it after writing, and saveIfDirty and canHandleFeature save
   * only when it is above zero.
   */
  private int activeDialogCount;

  /**
   * Current modify-panel layout; applyToolbarMode sets it and updateToolbar and onModeEvent read
   * it.
   */
  private ModifyToolbarMode toolbarMode;

  /**
   * Tab highlighted by highlightLabelView; its id tells the size event whether a typed value is a
   * width or a height.
   */
  private TextView labelView;

  /**
   * Tab highlighted by highlightAngleView; its id decides whether typed angles and lengths apply
   * in onModeEvent.
   */
  private TextView angleView;

  private int liveTilt;

  /**
   * Background load started by startLoad; onDestroy cancels it while it is still pending or
   * running.
   */
  private LoadSketchTask asyncLoader;

  /**
   * Report description put in the share subject by shareImages and kept across recreation by
   * onSaveInstanceState.
   */
  private String description;

  /**
   * Weak reference to the host callbacks, set by setCallbacks; the target can be collected, so
   * most callers check both the reference and get() before use.
   */
  private WeakReference<SketchCallbacks> listenerRef;

  private View rootView;

  /**
   * Shared listener that setupModeButtons attaches to the five mode buttons of the action-bar mode
   * bar.
   */
  private View.OnClickListener clickListener;

  /**
   * Arguments from setFileArguments; startLoad prefers them over initialState, and setLabelText
   * and setAreaCalcType read filePath from them while the sketch is not yet loaded.
   */
  private Bundle savedState;

  private Bundle saveState;

  private boolean initialized = false;

  private boolean compactLayout = false;

  private boolean dirty = false;

  /**
   * True while the label replacement dialog is open, so refreshAreaLabels does not open a second
   * one on top.
   */
  private boolean dialogShowing = false;

  /**
   * When true, setupActionBar skips the custom mode bar and updateActionBarVisibility hides the
   * action bar.
   */
  private boolean fullScreen = false;

  /**
   * Set around the popup menu by setBusyFlag and cleared again on resume and after sharing.
   */
  private boolean busy = false;

  /**
   * Runs the delayed busy-flag updates posted by setBusyFlag.
   */
  private Handler delayHandler = new Handler();

  private boolean cancelled = false;

  /**
   * Builds the angle model for the current selection: wall ends get a WallOffsetControl, labels a
   * LabelRotate and symbols an ItemRotate; any other selection, or none, gives null, which every
   * caller treats as nothing to change.
   */
  private AngleControl createAngleControl()
  {
      dvSelection selection = document.getSelection();
      if (selection != null) {
          switch (selection.getType()) {
          case WALL_START: {
              Wall wall = (Wall)selection.getElement();
              // Start and end swap both the end flag passed to getEnd and the side flag;
              // createWallTarget pairs them the same way for its length model.
              return new WallOffsetControl(wall.getEnd(false), true);
          }
          case WALL_END: {
              Wall wall = (Wall)selection.getElement();
              return new WallOffsetControl(wall.getEnd(true), false);
          }
          case LABEL: {
              dvLabel label = (dvLabel)selection.getElement();
              return new LabelRotate(label);
          }
          case SYMBOL: {
              SketchItem item = (SketchItem)selection.getElement();
              return new ItemRotate(item);
          }
          default:
              break;
          }
      }
      return null;
  }

  /**
   * Writes the raw float with Float.toString into the status text, with no unit formatting, so a
   * bulge of 2.5 shows as 2.5.
   */
  private void showValue(float value)
  {
      View root = rootView;
      if (root == null) {
          return;
      }
      TextView view = (TextView)root.findViewById(ViewIds.statusText);
      if (view != null) {
          view.setText(Float.toString(value));
      }
  }

  /**
   * Only a WALL_MID selection gives a model, the bulge slider PositionSliderModel; any other
   * selection or none gives null.
   */
  private AngleControl2 createWallMidTarget()
  {
      dvSelection selection = document.getSelection();
      if (selection != null) {
          switch (selection.getType()) {
          case WALL_MID: {
              Wall wall = (Wall)selection.getElement();
              return new PositionSliderModel(wall);
          }
          default:
              break;
          }
      }
      return null;
  }

  private void updateRuler()
  {
      // Uses the wall-end length model; with any other selection the ruler is left as it is.
      AngleControl2 target = createWallTarget();
      if (target != null) {
          View root = rootView;
          if (root != null) {
              RulerWidget ruler = (RulerWidget)root.findViewById(ViewIds.ruler);
              if (ruler == null) {
                  return;
              }
              // Limits go first, so the value is placed inside the new range.
              ruler.setLimits(target.getMin(), target.getMax());
              ruler.stopAndSetValue(target.getValue(), false);
          }
      }
  }

  /**
   * With delayed true the flag is assigned 100 ms later on delayHandler; otherwise it changes at
   * once. The popup menu clears it with the delay when dismissed.
   */
  private void setBusyFlag(final boolean busy, boolean delayed)
  {
      if (delayed) {
          delayHandler.postDelayed(new Runnable() {
              @Override
              public void run()
              {
                  SketcherFragment.this.busy = busy;
              }
          }, 100L);
      } else {
          this.busy = busy;
      }
  }

  private void updateModeToolbar()
  {
      // Checks the popup item for the active mode; ids 1000 to 1003 are the ones bindToolbar gives
      // the exterior, interior, select and cursor items, and other modes leave the check as it
      // was.
      PopupMenu toolbar = modeToolbar;
      if (toolbar == null) {
          return;
      }
      BaseSketchController mode = currentMode;
      if (mode instanceof ExternalWallMode) {
          toolbar.setCheckedItem(1000);
      } else if (mode instanceof InternalWallMode) {
          toolbar.setCheckedItem(1001);
      } else if (mode instanceof SelectionMode) {
          toolbar.setCheckedItem(1002);
      } else if (mode instanceof CursorMode) {
          toolbar.setCheckedItem(1003);
      }
  }

  // The sketch file itself, followed by the numbered images (name1.png, name2.png, ...) that exist beside it.
  private List<File> getSketchFiles()
  {
      // An empty filePath check aside, the list holds the XML first and then the images in page
      // order, which is the order writeFile hands to attachFiles.
      ArrayList<File> list = new ArrayList<>();
      if (filePath != null) {
          File file = new File(filePath);
          if (file.exists()) {
              list.add(file);
          }
          // Cuts the path at its last dot; a path with no dot gives a list with at most the sketch
          // file itself.
          int lastIndexOf = filePath.lastIndexOf(46);
          if (lastIndexOf >= 0) {
              String path = filePath;
              int index = 0;
              String baseName = path.substring(0, lastIndexOf);
              DocumentManager settings = DocumentManager.getInstance();
              // Probes one image per page: with 3 pages and /a/plan.xml it checks /a/plan1.png,
              // /a/plan2.png and /a/plan3.png, adding only files that exist.
              while (index < settings.getCount()) {
                  index++;
                  String imagePath = baseName + Integer.toString(index) + ".png";
                  File imageFile = new File(imagePath);
                  if (imageFile.exists()) {
                      list.add(imageFile);
                  }
              }
          }
      }
      return list;
  }

  private CanvasBounds createDragTarget()
  {
      // Only a symbol selection can be resized; any other selection, or none, gives null and the
      // size buttons and events do nothing.
      dvSelection selection = document.getSelection();
      if (selection != null) {
          switch (selection.getType()) {
          case SYMBOL: {
              SketchItem item = (SketchItem)selection.getElement();
              return new DimensionEditor(item);
          }
          default:
              break;
          }
      }
      return null;
  }

  private void highlightAngleView(int viewId)
  {
      // resetLabelViews clears both highlights first, so after this call only this tab is
      // highlighted and labelView is null.
      if (rootView != null && !isInactive()) {
          resetLabelViews();
          (angleView = (TextView)rootView.findViewById(viewId))
              .setBackgroundDrawable(getResources().getDrawable(DrawableIds.selectedBackground));
          angleView.setTextColor(Color.WHITE);
          angleView.setTypeface(null, Typeface.BOLD);
      }
  }

  private void adjustButtonMargin(int buttonId)
  {
      View root = rootView;
      if (root == null) {
          return;
      }
      // Moves the button below the panel while the panel is visible, and back to a zero top margin
      // when it is not; the other margins are kept.
      Button button = (Button)root.findViewById(buttonId);
      if (button != null) {
          RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)button.getLayoutParams();
          if (layoutParams != null) {
              int topMargin = isPanelVisible() ? getPanelHeight() : 0;
              layoutParams.setMargins(layoutParams.leftMargin, topMargin, layoutParams.rightMargin,
                                      layoutParams.bottomMargin);
              button.setLayoutParams(layoutParams);
          }
      }
  }

  private AngleControl2 createWallTarget()
  {
      // Length model for a selected wall end; starts and ends are paired with opposite flags, and
      // any other selection gives null.
      dvSelection selection = document.getSelection();
      if (selection != null) {
          switch (selection.getType()) {
          case WALL_START: {
              Wall wall = (Wall)selection.getElement();
              return new AreaEdgeSliderModel(wall.getEnd(false), true);
          }
          case WALL_END: {
              Wall wall = (Wall)selection.getElement();
              return new AreaEdgeSliderModel(wall.getEnd(true), false);
          }
          default:
              break;
          }
      }
      return null;
  }

  private void highlightLabelView(int viewId)
  {
      // Same as highlightAngleView but stores the tab in labelView, whose id the size event reads
      // to pick width or height.
      if (rootView != null && !isInactive()) {
          resetLabelViews();
          (labelView = (TextView)rootView.findViewById(viewId))
              .setBackgroundDrawable(getResources().getDrawable(DrawableIds.selectedBackground));
          labelView.setTextColor(Color.WHITE);
          labelView.setTypeface(null, Typeface.BOLD);
      }
  }

  private int getNumberDrawable(int number)
  {
      int drawableId;
      // Maps 1 to 9 to numbered icons and anything else to the default icon; callers pass a page
      // index plus one, so page ten and an index of -1 both show the default.
      switch (number) {
      case 1:
          drawableId = DrawableIds.number1;
          break;
      case 2:
          drawableId = DrawableIds.number2;
          break;
      case 3:
          drawableId = DrawableIds.number3;
          break;
      case 4:
          drawableId = DrawableIds.number4;
          break;
      case 5:
          drawableId = DrawableIds.number5;
          break;
      case 6:
          drawableId = DrawableIds.number6;
          break;
      case 7:
          drawableId = DrawableIds.number7;
          break;
      case 8:
          drawableId = DrawableIds.number8;
          break;
      case 9:
          drawableId = DrawableIds.number9;
          break;
      default:
          drawableId = DrawableIds.numberDefault;
          break;
      }
      return drawableId;
  }

  private void setEditToolsVisibility(int visibility)
  {
      // Applies one visibility to all five edit tools; missing views are skipped by
      // setViewVisibility.
      setViewVisibility(ViewIds.firstEditTool, visibility);
      setViewVisibility(ViewIds.secondEditTool, visibility);
      setViewVisibility(ViewIds.thirdEditTool, visibility);
      setViewVisibility(ViewIds.fourthEditTool, visibility);
      setViewVisibility(ViewIds.fifthEditTool, visibility);
  }

  private void updateTitle()
  {
      // Writes the same page name from DocumentManager into both the title and the status text
      // views.
      dvDocument doc = document;
      if (doc != null && rootView != null) {
          String name = DocumentManager.getInstance().getDocumentName(getActivity(), doc);
          TextView view = (TextView)rootView.findViewById(ViewIds.titleText);
          if (view != null) {
              view.setText(name);
          }
          TextView statusView = (TextView)rootView.findViewById(ViewIds.statusText);
          if (statusView != null) {
              statusView.setText(name);
          }
      }
  }

  private void updateActionBarVisibility()
  {
      // fullScreen decides; without an action bar nothing happens.
      boolean hidden = fullScreen;
      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
          if (hidden) {
              actionBar.hide();
          } else {
              actionBar.show();
          }
      }
  }

  // Shows arrow icons on the side keys when the mode has no direction; otherwise text labels,
  // with the key for the current direction pressed.
  private void updateDirectionKeys()
  {
      BaseSketchController mode = currentMode;
      if (mode == null) {
          return;
      }
      // Modes other than wall modes count as direction 0, which shows the plain arrow icons.
      int direction = mode instanceof AbstractWallMode ? ((AbstractWallMode) mode).getDirection() : 0;
      if (rootView != null && !isInactive()) {
          KeyboardView view = (KeyboardView)rootView.findViewById(ViewIds.keyboard);
          if (view == null) {
              return;
          }
          Keyboard keyboard = view.getKeyboard();
          // Keys 3, 4 and 5 are fixed positions in the keyboard layout; this relies on the layout
          // having at least six keys.
          Keyboard.Key decreaseKey = keyboard.getKeys().get(3);
          Keyboard.Key increaseKey = keyboard.getKeys().get(5);
          Keyboard.Key middleKey = keyboard.getKeys().get(4);
          // Direction 0 shows icons and releases all three keys; a non-zero direction swaps the
          // icons for text labels, presses the middle key and presses the side key matching the
          // sign.
          if (direction == 0) {
              decreaseKey.label = null;
              increaseKey.label = null;
              decreaseKey.icon = getResources().getDrawable(DrawableIds.keyDecrease);
              increaseKey.icon = getResources().getDrawable(DrawableIds.keyIncrease);
              decreaseKey.pressed = false;
              increaseKey.pressed = false;
              if (middleKey != null) {
                  middleKey.pressed = false;
              }
          } else {
              decreaseKey.label = getResources().getString(StringIds.keyDecreaseLabel);
              increaseKey.label = getResources().getString(StringIds.keyIncreaseLabel);
              decreaseKey.icon = null;
              increaseKey.icon = null;
              if (middleKey != null) {
                  middleKey.pressed = true;
              }
              if (direction > 0) {
                  increaseKey.pressed = true;
                  decreaseKey.pressed = false;
              } else {
                  increaseKey.pressed = false;
                  decreaseKey.pressed = true;
              }
          }
          // Only the three changed keys are redrawn.
          view.invalidateKey(3);
          view.invalidateKey(5);
          view.invalidateKey(4);
      }
  }

  private void setViewVisibility(int viewId, int visibility)
  {
      // Silently does nothing when the root or the view is missing, so callers can name ids that
      // exist in only some layouts.
      View root = rootView;
      if (root == null) {
          return;
      }
      View view = root.findViewById(viewId);
      if (view != null) {
          view.setVisibility(visibility);
      }
  }

  // True only in landscape on a large screen whose layout is tagged "small".
  private boolean isCompactLandscape()
  {
      View root = rootView;
      boolean compact = false;
      // Portrait, a screen that is not large, a missing marker view or a missing tag all give
      // false.
      if (root != null && getActivity() != null) {
          if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
              return false;
          }
          if (!DeviceUtils.isLargeScreen(getActivity())) {
              return false;
          }
          View view = rootView.findViewById(ViewIds.layoutSizeMarker);
          if (view == null) {
              return false;
          }
          String tag = (String)view.getTag();
          if (tag == null) {
              return false;
          }
          // compareTo returning 0 means an exact, case-sensitive match with "small".
          if (tag.compareTo("small") == 0) {
              compact = true;
          }
      }
      return compact;
  }

  private void handleModeResult(int resultCode, Intent data)
  {
      // outMode defaults to -1 when absent, and like any value outside 0..4 it only refreshes the
      // mode UI.
      if (resultCode == Activity.RESULT_OK && data != null) {
          // -1 when the extra is missing, which falls through every branch.
          int mode = data.getIntExtra("outMode", -1);
          // 0 gives exterior walls, 1 interior walls gated by sketch.interior, 2 selection, 3
          // cursor and 4 the exit path; 0 to 3 are the same indices showModeDialog preselects.
          if (mode != 0) {
              if (mode != 1) {
                  if (mode != 2) {
                      if (mode != 3) {
                          if (mode == 4) {
                              Analytics.logEvent("sketch_tap_mode_trace", null);
                              handleExit();
                          }
                      } else {
                          Analytics.logEvent("sketch_tap_mode_cursor", null);
                          setMode(new CursorMode());
                      }
                  } else {
                      Analytics.logEvent("sketch_tap_mode_select", null);
                      setMode(new SelectionMode());
                  }
              } else {
                  Analytics.logEvent("sketch_tap_mode_wall_internal", null);
                  WeakReference<FeatureGate> gateRef = modeRef;
                  if (gateRef != null && gateRef.get() != null &&
                      gateRef.get().isFeatureEnabled("sketch.interior", true)) {
                      setMode(new InternalWallMode());
                  }
              }
          } else {
              Analytics.logEvent("sketch_tap_mode_wall_external", null);
              setMode(new ExternalWallMode());
          }
          // Mode buttons are refreshed even when the interior feature refused the switch.
          updateModeButtons();
      }
  }

  private void setupActionBar()
  {
      // Without an activity nothing is set up, not even the panels.
      Activity activity = getActivity();
      if (activity == null) {
          return;
      }
      // Full screen skips the custom mode bar but still refreshes the panels and mode buttons
      // below.
      if (!fullScreen) {
          ActionBar actionBar = getActionBar();
          int portrait = 1;
          actionBar.setDisplayShowCustomEnabled(true);
          actionBar.setDisplayShowTitleEnabled(false);
          LayoutInflater layoutInflater = activity.getLayoutInflater();
          if (layoutInflater == null) {
              return;
          }
          // portrait ends as 1 in portrait and 0 otherwise.
          if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
              portrait = 0;
          }
          // The compact bar gets its button listeners only in landscape; the full bar always gets
          // them.
          if (compactLayout) {
              View view = layoutInflater.inflate(LayoutIds.modeBarCompact, null);
              if (portrait == 0) {
                  setupModeButtons(view);
              }
              actionBar.setCustomView(view);
          } else {
              View view = layoutInflater.inflate(LayoutIds.modeBar, null);
              setupModeButtons(view);
              actionBar.setCustomView(view);
          }
      }
      refreshPanels();
      updateModeButtons();
  }

  private boolean checkLicense()
  {
      // True only when LicenseStorage reports a license; otherwise the login dialog, or the
      // offline error, is shown and false is returned.
      if (getActivity() == null) {
          return false;
      }
      if (!LicenseStorage.isLicensed(getActivity())) {
          showSketchDialog();
          return false;
      }
      return true;
  }

  private void setupModeButtons(View view)
  {
      // One listener serves all five mode buttons by view id; external and internal buttons may be
      // missing from a layout, but select, cursor and trace are looked up without a null check, so
      // the mode bar layouts must contain them.
      clickListener = new View.OnClickListener() {
          @Override
          public void onClick(View view)
          {
              int id = view.getId();
              if (id == ViewIds.wallExternalButton) {
                  Analytics.logEvent("sketch_tap_mode_wall_external", null);
                  SketcherFragment.this.onDefaultClick(view);
              } else if (id == ViewIds.wallInternalButton) {
                  Analytics.logEvent("sketch_tap_mode_wall_internal", null);
                  // Goes through showInterior, which refuses the switch when the interior feature
                  // is off.
                  SketcherFragment.this.showInterior();
              } else if (id == ViewIds.selectButton) {
                  Analytics.logEvent("sketch_tap_mode_select", null);
                  SketcherFragment.this.setSelectTool(false);
              } else if (id == ViewIds.cursorButton) {
                  Analytics.logEvent("sketch_tap_mode_cursor", null);
                  SketcherFragment.this.onTraceToolClicked(view);
              } else if (id == ViewIds.traceButton) {
                  Analytics.logEvent("sketch_tap_mode_trace", null);
                  SketcherFragment.this.onExitClick(view);
              }
          }
      };
      View externalButton = view.findViewById(ViewIds.wallExternalButton);
      if (externalButton != null) {
          externalButton.setOnClickListener(clickListener);
      }
      View internalButton = view.findViewById(ViewIds.wallInternalButton);
      if (internalButton != null) {
          internalButton.setOnClickListener(clickListener);
      }
      view.findViewById(ViewIds.selectButton).setOnClickListener(clickListener);
      view.findViewById(ViewIds.cursorButton).setOnClickListener(clickListener);
      view.findViewById(ViewIds.traceButton).setOnClickListener(clickListener);
  }

  // Offline: decide from the stored license. Online: authorize the stored credentials with the server.
  private void verifyLicense()
  {
      FragmentActivity activity = getActivity();
      if (activity == null) {
          return;
      }
      if (!DeviceUtils.isNetworkConnected(activity)) {
          // Offline: a valid cached license returns at once, a stored but invalid one shows error
          // 0 with a retry, and no license shows error 1.
          if (LicenseStorage.isCachedLicenseValid(activity)) {
              handleBack();
          } else if (LicenseStorage.hasStoredLicense(activity)) {
              showErrorDialog(0);
          } else {
              showErrorDialog(1);
          }
          return;
      }
      // Without stored credentials the user is sent to the login dialog instead of a license
      // request.
      if (!LicenseStorage.hasCredentials(activity)) {
          showSketchDialog();
          return;
      }
      // Passport id then customer number, passed to the task as its two parameters in this order.
      String[] credentials = {LicenseStorage.getPassportId(activity), LicenseStorage.getCustomerNumber(activity)};
      (licenseTask = new LicenseAuthorizeTask(activity, this)).execute(credentials);
      showStatusText("Authenticating License...");
  }

  private void startLogin(int resultCode, final Intent data)
  {
      // A zero resultCode, missing data or no activity ends here without a login.
      if (data != null && resultCode != 0 && getActivity() != null) {
          // The login task starts one second later on a new Handler, while the status text appears
          // at once.
          new Handler().postDelayed(new Runnable() {
              @Override
              public void run()
              {
                  String userName = data.getStringExtra("outUserName");
                  String[] credentials = {userName, data.getStringExtra("outPassword")};
                  SketcherFragment.this.loginTask = new PassportAuthenticateTask(SketcherFragment.this.getActivity(),
                                                                                 SketcherFragment.this);
                  SketcherFragment.this.loginTask.execute(credentials);
                  // The user name is remembered as soon as the task starts, before its result is
                  // known.
                  SketcherFragment.this.loggedUserName = userName;
              }
          }, 1000L);
          showStatusText("Validating Login Information...");
      }
  }

  private void setupStepButtons()
  {
      View root = rootView;
      if (root == null) {
          return;
      }
      // Each step button present in the layout gets its own repeating listener; the integer
      // resource it repeats becomes a key code for the current mode.
      View firstButton = root.findViewById(ViewIds.firstStepButton);
      if (firstButton != null) {
          firstButton.setOnTouchListener(new RepeatTouchListener(StepIds.firstStep));
      }
      View secondButton = rootView.findViewById(ViewIds.secondStepButton);
      if (secondButton != null) {
          secondButton.setOnTouchListener(new RepeatTouchListener(StepIds.secondStep));
      }
      View thirdButton = rootView.findViewById(ViewIds.thirdStepButton);
      if (thirdButton != null) {
          thirdButton.setOnTouchListener(new RepeatTouchListener(StepIds.thirdStep));
      }
      View fourthButton = rootView.findViewById(ViewIds.fourthStepButton);
      if (fourthButton != null) {
          fourthButton.setOnTouchListener(new RepeatTouchListener(StepIds.fourthStep));
      }
  }

    private ModifyToolbarMode modifyToolbarMode; // mode of the modify toolbar

    // UUID key for tracking current page in database
    private static final String prefCurrentDocUUIDStr = "prefCurrentDocUUID";

    /**
     * Set in onAttach for large screens; it affects toolbar placement, zoom-bar alignment,
     * applyModeVisibility and which menu items show as actions.
     */
    private boolean hasDrawing = false;

    // number of calls before an autosave is triggered
    private static final int DIALOG_COUNT_SAVE = 10;

    /**
     * Created in onCreate; both popup builders clear all of its pending messages before showing.
     */
    private Handler popupHandler;
    /**
     * Page count at the last snapshot save; saveSnapshots deletes PNGs numbered above the new
     * count when pages were removed.
     */
    private int documentCount;
    /**
     * The main popup menu; onPopupMenuItemClick dismisses it, so it must have been shown before
     * one of its items is clicked.
     */
    private PopupWindow popupWindow;

    /**
     * Rotates a label through setValue and records an undo step keyed by the selected element when
     * committed.
     */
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
            if (!isInactive())
            {
                // Skipped while inactive; otherwise stored under the selected element's guid with
                // REPLACE_OR_ADD.
                pushUndoWithSelection(getResources().getString(StringIds.undoRotate), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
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
            // Always enabled, giving the same rounding direction in stepRulerValue as the other
            // label control.
            return true;
        }
    }

    /**
     * Binds every keyboard view present in rootView to this fragment as key and action listener.
     * Views missing from the layout are skipped. Nothing is bound when rootView or the activity is
     * missing, or when isDetached() is true.
     */
    private void setupKeyboards() {
        FragmentActivity activity = getActivity();

        if (rootView != null && activity != null &&  isDetached() == false) {
            // main keyboard
            KeyboardView keyboardView = (KeyboardView) rootView.findViewById(ResourceIds.resUpperO0);
            if (keyboardView != null) {
                // Each keyboard view gets a fresh Keyboard from its layout and this fragment as
                // key and action listener, so onPress and onRelease receive every key.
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
                // The same view shows the trace layout in trace mode and the plain one otherwise;
                // setupShapeKeyboard repeats this choice on its own.
                if (currentMode != null && currentMode.isTraceMode()) {
                    keyboard = new Keyboard(activity, KeyboardLayouts.TRACE);
                } else {
                    keyboard = new Keyboard(activity, KeyboardLayouts.PLAIN);
                }
                keyboardView.setKeyboard(keyboard);
                keyboardView.setEnabled(true);
                // Key previews are turned off for this keyboard view alone.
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

            // Portrait binds three layouts and landscape one; views meant for the other
            // orientation are left as they are.
            boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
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

            if (currentMode != null && currentMode.isTraceMode()) {
                updateKeyboardUnitLabels();
            }

            // Unit labels are rewritten after the keyboards are rebuilt, because each new Keyboard
            // starts with the layout's own labels and key codes.
            updateKeyboardUnitLabels();
        }
    }

    private void applyModeVisibility(int mode) {
        // Modes 0 and 1 set the same views in a slightly different order; any other value also
        // shows the extra views and hides the main toolbar only when hasDrawing.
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

        if (rootView != null) {
            // resLowerE1 is also the view applyToolbarMode makes visible; it is invalidated so it
            // redraws with the new children.
            View userView = rootView.findViewById(ResourceIds.resLowerE1);
            if (userView != null) {
                userView.invalidate();
            }
        }
    }


    private void applyRulerValue(float value) {
        // Live update from the offset ruler: the wall-end length changes without an undo step,
        // which applyRulerOffset records when the drag ends.
        AngleControl2 target = createWallTarget();
        if (target != null) {
            target.setValue(value);
            refreshPanels();
            invalidateView();
        }
    }

    private void applyRulerOffset() {
        // Runs on VALUE_FINALIZED from the offset ruler.
        AngleControl2 target = createWallTarget();
        if (target != null && rootView != null) {
            RulerWidget offsetRuler = (RulerWidget) rootView.findViewById(ResourceIds.resLowerO1);
            float offset = offsetRuler.getValue();
            // Only the ruler shows the snapped value; target.apply() then records the length set
            // while dragging as an undo step.
            offsetRuler.setValue(GeometryMath.snapToGrid(offset, target.getStep()));
            target.apply();
        }
    }

    private void confirmLabelReplace(final dvLabel label) {
        // Without live callbacks there is nowhere to send the label, so no dialog is shown.
        final SketchCallbacks listener = listenerRef.get();
        if (listener == null) return;
        // Confirm hands the label to the host with no area; Cancel clears the host's selection.
        new AlertDialog.Builder(getContext()).setTitle(StringIds.resB).setMessage(StringIds.resA).setPositiveButton(StringIds.resB, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.editLabel(label, null);
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.clearSelection();
                dialog.dismiss();
            }
        }).setCancelable(false).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
        // Set after show() so the flag covers the dialog's whole life.
        dialogShowing = true;
    }

    private void setExtraViewsVisible(boolean show) {
        if (rootView == null) return;

        // One visibility for all four extra views; missing ones are skipped.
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
        // Counts one snapshot; on the tenth since the last save autoSave runs. autoSave resets the
        // counter only after writing, so with an empty sketch or no path the count stays at 10 or
        // more and every later snapshot tries again.
        if (++activeDialogCount >= DIALOG_COUNT_SAVE) {
            autoSave();
        }
    }

    /**
     * Rebinds only the trace/plain keyboard and picks its layout the same way setupKeyboards does.
     * Unlike setupKeyboards, it has no isDetached() check.
     */
    private void setupShapeKeyboard() {
        FragmentActivity activity = getActivity();

        // Unlike setupKeyboards, this rebinds only the trace or plain keyboard, for callers that
        // change the trace flag or an area.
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

    private void bindClickListeners() {
        // Routes every listed button to onClick, skipping ids missing from the current layout;
        // placeButtonBar calls this again after swapping in a new toolbar so its fresh buttons get
        // listeners.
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

        // The R.id entries and named ResourceIds entries are bound in one loop; all of them are
        // dispatched by id in onClick.
        for (int id : new int[] {R.id.calculator_button, R.id.default_wall_button, ResourceIds.actionButton, R.id.other_options_button, ResourceIds.labelButton, ResourceIds.areaButton}) {
            View view = rootView.findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }


    // initializes document, listeners and undo manager
    private boolean initSketcher(Bundle savedInstanceState) {
        // Runs on LoadSketchTask's background thread; an inactive fragment returns false at once,
        // which onPostExecute treats as a failed load.
        if (isInactive()) return false;
        Log.i("Sketch", "initSketcher");
        FragmentActivity activity = getActivity();

        // The modify panel starts in angle-and-length mode and contextRef holds the string
        // appended after angles in the toolbar.
        toolbarMode = ModifyToolbarMode.ANGLE_LENGTH_MODE;
        contextRef = getString(StringIds.resLx);

        // Registers this fragment as the single static listener for documents, controllers,
        // rulers, angle widgets and symbols, so their events arrive in this class.
        dvDocument.setSingleListener(this);
        BaseSketchController.setListener(this);
        RulerWidget.setEventListener(this);
        AngleWidget.setEventListener(this);
        dvSymbolsManager.getInstance().setEventListener(this);

        // document is initialized or loaded below according to preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Preference changes such as units then arrive in onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);


        DocumentManager databaseManager = DocumentManager.getInstance();
        undoManager = new dvUndoManager();

        // Saved values replace the fields; filePath may already have been set in onCreate from the
        // same bundle.
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("filePath");
            formId = savedInstanceState.getString("formid");
            description = savedInstanceState.getString("description");

            // A saved preference prefix is restored before any preference is read during the load.
            if (savedInstanceState.getString("prefprefix") != null)
                dvPreferences.setPrefix(savedInstanceState.getString("prefprefix"));
        }

        Log.i("Sketch", "onCreate: load: " + filePath);


        activeDialogCount = 0;

        // fall back to the default file when no path was provided
        boolean ret = false;
        // Without a path, falls back to autoSaveTest.xml under a DaVinci folder on external
        // storage.
        if (filePath == null)
            filePath = new File(Environment.getExternalStorageDirectory(),
                    "/DaVinci/autoSaveTest.xml").getPath();

        if (filePath != null) {
            // Clears DocumentManager before loading so pages of the previous sketch are not mixed
            // in.
            databaseManager.clear();
            ret = loadFromPath(filePath, activity);
        }

        // create a document when none is loaded
        if (databaseManager.getCount() == 0 && activity != null) {
            // Makes sure at least one page exists, so getDocument(0) below has something to
            // return.
            databaseManager.createDocument(activity);
        }

        SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getAppContext());

        dvDocument loadedDocument = null;

        // Reopens the page whose UUID onPause stored; a malformed string makes UUID.fromString
        // throw, which doInBackground logs as a failed load.
        String uuidString = prefs2.getString(prefCurrentDocUUIDStr, null);
        if (uuidString != null) {
            UUID docUUID = UUID.fromString(uuidString);
            loadedDocument = databaseManager.findDocument(docUUID);
        }
        // Falls back to the first page when nothing was stored or the stored page is not among the
        // loaded ones.
        if (loadedDocument == null) {
            loadedDocument = databaseManager.getDocument(0);
        }

        applyDocument(loadedDocument);

        // Applies the screen's dpi scale to the chosen page's transform.
        scaleDocumentToDisplay(document);

        // The first snapshot gives undo a base state to return to.
        if (!isInactive())
            pushUndoState(getResources().getString(StringIds.resH0));

        // Baseline page count for saveSnapshots, which deletes images of pages removed later.
        documentCount = databaseManager.getCount();

        // Returns the file load result; a missing file still leaves one empty page but returns
        // false.
        return ret;
    }

    /**
     * Shows the popup menu.
     */
    private void showPopupMenu() {
        // Needs both the root view and an activity; otherwise no popup is built.
        if (rootView == null) return;
        final Context context = getActivity();
        if (context == null) return;

        // Drops every pending callback and message on popupHandler before the menu appears.
        popupHandler.removeCallbacksAndMessages(null);
        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The popup is built from a fresh inflation every time, so its items need their listeners
        // bound again below.
        View customView = layoutInflater.inflate(LayoutIds.POPUP_MENU, null);
        customView.setLayoutParams(lp);
        // measure(0, 0) uses UNSPECIFIED specs, giving the natural size that sizes the window and
        // offsets it from the anchor.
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
        // Each of the four items present routes to onClick, which sends them to
        // onPopupMenuItemClick.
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
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        // Size is reset to WRAP_CONTENT after creation; the measured width and height still set
        // the anchor offsets.
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Set an empty background
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // The popup is shown only when the resLowerC1 anchor exists; otherwise it is built and
        // stays hidden.
        link = rootView.findViewById(ResourceIds.resLowerC1);
        if (link != null) {
            // restore the state when the popup is dismissed
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setBusyFlag(false, true);
                }
            });

            // The animation style is taken from DistoLayoutIds.DISTO_DIALOG_LAYOUT.
            popupWindow.setAnimationStyle(DistoLayoutIds.DISTO_DIALOG_LAYOUT);
            // Offsets of minus the popup's own width and height put its right edge at the anchor's
            // left and its bottom at the anchor's bottom.
            popupWindow.showAsDropDown(link, -width, -height);
            // busy becomes true at once and false 100 ms after the popup is dismissed.
            setBusyFlag(true, false);
        }
    }

    /**
     * Host activity as FeatureGate, set in onAttach only when it implements the interface. While
     * null, some gated actions proceed (interior mode from showInterior, calculations, labels,
     * text labels) and others are refused (sharing from the menu, the options popup choices, the
     * ad hoc label key).
     */
    private WeakReference<FeatureGate> modeRef;

    /**
     * False until finishLoad; setLabelText and setAreaCalcType then edit the pages in memory
     * instead of reloading and rewriting the file.
     */
    private boolean broadcastAll = false;

    /**
     * Layout flags from onAttach: normal screens set hasPhotos, large screens hasDrawing and other
     * sizes arcToolbarHidden; a compact layout preference then clears hasPhotos.
     */
    private boolean hasPhotos = false;

    private boolean arcToolbarHidden = false;

    /**
     * Sets up the mode selection menu and the panel controls.
     */
    private void bindToolbar() {
        FragmentActivity activity = getActivity();
        ActionBar actionBar = getActionBar();
        // Needs a root view, an activity and an active fragment; otherwise no listener is bound.
        if (rootView != null && activity != null && !isInactive()) {
            // The popup mode menu is built only for photo layouts whose action bar custom view
            // contains the mode_menu_anchor.
            if (hasPhotos && actionBar != null && actionBar.getCustomView() != null) {
                AlaPopupMenuAnchorView alaPopupMenuAnchorView = (AlaPopupMenuAnchorView) actionBar.getCustomView().findViewById(R.id.mode_menu_anchor);
                if (alaPopupMenuAnchorView != null) {
                    alaPopupMenuAnchorView.getAnchorIcon().setImageDrawable(getResources().getDrawable(R.drawable.locationselectionicon));
                    Resources resources = getResources();
                    // Item ids 1000 to 1004 are what onMenuItemClick and updateModeToolbar compare
                    // with.
                    com.elvobex.widget.PopupMenuItem exteriorWallItem = new com.elvobex.widget.PopupMenuItem(2, 1000, getString(R.string.mode_wall_exterior), "", resources.getDrawable(R.drawable.externalwallicon),
                            resources.getDrawable(R.drawable.externalwallicon));
                    com.elvobex.widget.PopupMenuItem interiorWallItem = new com.elvobex.widget.PopupMenuItem(2, 1001, getString(R.string.mode_wall_interior), "", resources.getDrawable(R.drawable.internalwallicon),
                            resources.getDrawable(R.drawable.internalwallicon));
                    com.elvobex.widget.PopupMenuItem selectItem = new com.elvobex.widget.PopupMenuItem(2, 1002, getString(R.string.mode_select), "", resources.getDrawable(R.drawable.selecticon),
                            resources.getDrawable(R.drawable.selecticon));
                    com.elvobex.widget.PopupMenuItem cursorItem = new com.elvobex.widget.PopupMenuItem(2, 1003, getString(R.string.mode_cursor), "", resources.getDrawable(R.drawable.cursoricon),
                            resources.getDrawable(R.drawable.cursoricon));
                    com.elvobex.widget.PopupMenuItem traceItem = new com.elvobex.widget.PopupMenuItem(2, 1004, getString(R.string.mode_trace), "", resources.getDrawable(R.drawable.traceicon),
                            resources.getDrawable(R.drawable.traceicon));

                    modeToolbar = new com.elvobex.widget.PopupMenu(activity, 1, 1, alaPopupMenuAnchorView);
                    // Not cancelable, with gravity 2, no animation and an 8-pixel offset on both
                    // axes; these values pass straight to the PopupMenu widget.
                    modeToolbar.setCancelable(false);
                    modeToolbar.setGravity(2);
                    modeToolbar.setAnimationStyle(0);
                    Drawable drawable = getResources().getDrawable(R.drawable.menubackground);
                    modeToolbar.setBackground(drawable);
                    modeToolbar.setXOffset(8);
                    modeToolbar.setYOffset(8);
                    modeToolbar.addItem(exteriorWallItem);
                    modeToolbar.addItem(interiorWallItem);
                    modeToolbar.addItem(selectItem);
                    modeToolbar.addItem(cursorItem);
                    modeToolbar.addItem(traceItem);
                    modeToolbar.setOnItemClickListener(new com.elvobex.widget.PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public void onMenuItemClick(com.elvobex.widget.PopupMenu menu, int position, int id, com.elvobex.widget.PopupMenuItem item) {

                            if (id == 1000) {
                                Analytics.logEvent("sketch_tap_mode_wall_external", null);
                                switchToDefaultTool();
                            } else if (id == 1001) {
                                Analytics.logEvent("sketch_tap_mode_wall_internal", null);
                                showInterior();
                            } else if (id == 1002) {
                                Analytics.logEvent("sketch_tap_mode_select", null);
                                startSelectMode();
                            } else if (id == 1003) {
                                Analytics.logEvent("sketch_tap_mode_cursor", null);
                                switchToTraceTool();
                            } else if (id == 1004) {
                                Analytics.logEvent("sketch_tap_mode_trace", null);
                                handleExit();
                            }
                            // Re-checks the item of whatever mode is now active, so a refused
                            // interior switch leaves the previous item checked.
                            updateModeToolbar();
                        }
                    });
                }
            }
            // bindButtons needs the selectionSettings view in this layout.
            bindButtons();
            TextView textView = (TextView) rootView.findViewById(R.id.secondary_tab_1);
            if (textView != null) {
                // Each tab listener returns true, consuming every touch event, and highlights its
                // tab only on ACTION_DOWN.
                textView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            highlightLabelView(view.getId());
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
                            highlightLabelView(view.getId());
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
                            highlightAngleView(view.getId());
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
                            highlightAngleView(view.getId());
                        }
                        return true;
                    }
                });
            }
            LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.wall_label_toggle);
            if (linearLayout != null) {
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Acts only when a wall is selected; other selections or none leave the
                        // toggle inert.
                        SketchElement selectedItem = (document == null || document.getSelection() == null) ? null : document.getSelection().getElement();
                        if (selectedItem != null && (selectedItem instanceof Wall)) {
                            ImageView imageView = (ImageView) rootView.findViewById(R.id.wall_label_toggle_icon);
                            Wall wall = (Wall) selectedItem;
                            // The icon is set from the state before the flip: a visible label gets
                            // the visible icon and is then hidden.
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
                        // Same pattern for an area's labels, with hasValidLabels deciding which
                        // way the flip goes.
                        SketchElement selectedItem = (document == null || document.getSelection() == null) ? null : document.getSelection().getElement();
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
                        SketchElement selectedItem = (document == null || document.getSelection() == null) ? null : document.getSelection().getElement();
                        if (selectedItem != null && (selectedItem instanceof dvArea)) {
                            ImageView imageView = (ImageView) rootView.findViewById(R.id.area_include_toggle_icon);
                            dvArea dvarea = (dvArea) selectedItem;
                            // Same pattern for whether the area is included, flipping isIncluded.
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
        // Shows or hides the close-distance indicator; updateCloseDistanceIndicator is its caller.
        View indicator = rootView.findViewById(R.id.indicator);
        if (indicator != null) {
            indicator.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    private void onLabelMoved(dvLabel dvlabel) {
        dvArea area;
        // Flagged labels, a null label or a missing callback reference are ignored.
        if (dvlabel == null || dvlabel.isFlagged() || listenerRef == null) {
            return;
        }
        SketchCallbacks listener = listenerRef.get();
        if (listener == null) {
            return;
        }
        // A label owned by an area reports only that area's selection to the host.
        if (dvlabel.getArea() != null) {
            listener.onAreaSelected(dvlabel.getArea());
            return;
        }
        // Otherwise the target area is the item document.findItem returns for the label text when
        // that item is an area, or failing that the first area under the label's position, or
        // null.
        Iterator<dvArea> it = document.getAreasAtPoint(dvlabel.getRenderPosition()).iterator();
        String labelName = dvlabel.getLabel();
        if (!LangUtils.isEmpty(labelName)) {
            SketchElement item = document.findItem(labelName);
            area = item instanceof dvArea ? (dvArea) item : null;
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
        // The dialog has one OK button, placed in the negative slot; choosing it clears the page
        // and runs finishLoad again. Back or an outside touch closes it without clearing.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.reset_dialog_title);
        builder.setMessage(R.string.reset_dialog_message);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
        // Acts only on an area's own area label; other labels return at once.
        if (dvlabel.getArea() == null || dvlabel != dvlabel.getArea().getAreaLabel()) {
            return;
        }
        dvLabel dimensionLabel = dvlabel.getArea().getDimensionLabel();
        PointF position = dvlabel.getPosition();
        PointF position2 = dimensionLabel.getPosition();
        // Passes the offset of the dimension label from the area label, for example (0, 4) for
        // positions (10, 10) and (10, 14), together with the angle change f, and then gives the
        // dimension label the same rotation.
        float f2 = position2.x - position.x;
        float f3 = position2.y - position.y;
        document.moveLabelByOffset(dimensionLabel, dvlabel.getPosition(), f, f2, f3);
        dimensionLabel.setRotation(dvlabel.getRotation());
    }

    /**
     * Returns whether the license or login task is pending or running.
     */
    private boolean isBusy() {
        // A task that finished, or was never started, counts as idle.
        if (licenseTask != null) {
            AsyncTask.Status status = licenseTask.getStatus();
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
        // Needs the root view and an activity; otherwise nothing is shown.
        if (rootView == null || activity == null) {
            return;
        }
        // Drops every pending message and callback on popupHandler, not just those tied to this
        // popup.
        popupHandler.removeCallbacksAndMessages(null);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        View popupView = inflater.inflate(R.layout.layout_otheroptions, null);
        popupView.setLayoutParams(params);
        ListView listView = (ListView) popupView.findViewById(R.id.other_options_list);
        // Items come from R.array.other_options and are handled by position, not by their text.
        listView.setAdapter(new ArrayAdapter(activity, R.layout.item_otheroption, R.id.other_option_text, getResources().getStringArray(R.array.other_options)));
        listView.invalidate();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 scans (gated by sketch.disto), 1 shares (gated by sketch.share) and 2
                // asks the host to save; with no FeatureGate the first two do nothing.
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
                // The popup closes after any choice, including a refused one.
                helpPopup.dismiss();
            }
        });
        popupView.measure(0, 0);
        int measuredWidth = popupView.getMeasuredWidth();
        int measuredHeight = popupView.getMeasuredHeight();
        helpPopup = new PopupWindow(popupView);
        helpPopup.setTouchable(true);
        helpPopup.setClippingEnabled(true);
        // Focusable, so the back key and outside touches close it.
        helpPopup.setFocusable(true);
        helpPopup.setOutsideTouchable(true);
        helpPopup.setWidth(LayoutParams.WRAP_CONTENT);
        helpPopup.setHeight(LayoutParams.WRAP_CONTENT);
        helpPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.defaultframe));
        View anchor = rootView.findViewById(R.id.other_options_button);
        if (anchor != null) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // 8dp in pixels; at density 2.0 it is 16.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, displayMetrics);
            // x offset is the screen width minus twice the popup width, less the 8dp padding; with
            // a 1080 px screen, a 300 px popup and density 2 that gives 1080 - 600 - 16 = 464.
            int i = displayMetrics.widthPixels - (measuredWidth * 2);
            Log.d("Sketch", "showOtherOptionsPopup: width=" + measuredWidth + ", height=" + measuredHeight);
            // The y offset lifts the popup above the anchor by twice its height plus the padding.
            helpPopup.showAsDropDown(anchor, i - padding, -(padding + (measuredHeight * 2)));
        }
    }

    private void notifyAreaLocked(dvArea locked) {
        // Forwards the area to the host; a null area or missing host is ignored.
        if (locked == null || listenerRef == null || listenerRef.get() == null) {
            return;
        }
        listenerRef.get().lockArea(locked);
    }

    private void notifyLabelRemoved(dvLabel removed) {
        if (removed == null || listenerRef == null) {
            return;
        }
        // Forwards the label to the host; a null label or missing host is ignored.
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
        // 0 and 2 offer Try Again, which reruns handleExit; 1 and 3 have a single OK; 4 and
        // unknown codes share the generic texts.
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
            // In the retry layout OK sits in the negative slot and Try Again in the positive one.
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    handleExit();
                }
            });
        } else {
            // Without a retry there is only a neutral OK button.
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
        // Forwards the area to the host; a null area or missing host is ignored.
        if (removed == null || listenerRef == null || listenerRef.get() == null) {
            return;
        }
        listenerRef.get().onAreaRemoved(removed);
    }

    private void notifyLabelAttached(dvLabel attached) {
        // Flagged and custom labels are not reported; others go to the host with the first area
        // under them, found by findAreaForLabel across all pages.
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
        // Forwards the two strings unchanged; onAreaResult passes the parent unit and new level
        // instance id, the AU event an old name and null.
        if (dvarea == null || listenerRef == null || listenerRef.get() == null) {
            return;
        }
        listenerRef.get().renameArea(dvarea, oldName, newName);
    }

    private void refreshAreaLabels(dvArea area) {
        // Needs the page and the callback reference; otherwise nothing is done.
        if (document == null || listenerRef == null) {
            return;
        }
        SketchCallbacks listener = listenerRef.get();
        if (listener == null) {
            return;
        }
        ArrayList<SketchElement> items = new ArrayList<>();
        items = document.getItems();
        if (items != null) {
            // canUndo is asked of the host once, before the loop.
            boolean canUndo = listenerRef.get().canUndo();
            for (Iterator<SketchElement> iterator = items.iterator(); iterator.hasNext();) {
                SketchElement next = iterator.next();
                if (next instanceof dvLabel) {
                    dvLabel dvlabel = (dvLabel) next;
                    // With a null area, every empty label the host shows is offered for editing,
                    // through the confirmation dialog when the host can undo and no dialog is
                    // open, otherwise directly.
                    if (area == null) {
                        if (LangUtils.isEmpty(dvlabel.getLabel()) && listener.isLabelVisible(dvlabel)) {
                            if (canUndo && !dialogShowing) {
                                confirmLabelReplace(dvlabel);
                            } else {
                                listener.editLabel(dvlabel, null);
                            }
                        }
                    } else if (!LangUtils.isEmpty(dvlabel.getLabel()) && !LangUtils.isEmpty(area.getGuid()) && area.getGuid().equals(dvlabel.getLabel())) {
                        // For an open area while the host can undo, a visible label gets the
                        // dialog and the method returns, so later labels are not visited.
                        if (canUndo && area.isOpen()) {
                            if (listener.isLabelVisible(dvlabel)) {
                                confirmLabelReplace(dvlabel);
                            }
                            return;
                        }

                        // Otherwise the label is handed to the host with the area.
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
        // Expects filePath to be set; the name split matches getSketchFiles and saveSnapshots.
        int lastIndexOf = filePath.lastIndexOf(46);
        if (lastIndexOf >= 0) {
            String path = filePath;
            int i = 0;
            String basePath = path.substring(0, lastIndexOf);
            DocumentManager pageSettings = DocumentManager.getInstance();
            while (i < pageSettings.getCount()) {
                // Pre-increment makes the first probe base1.png.
                File file = new File(basePath + Integer.toString(++i) + ".png");
                if (file.exists()) {
                    // Content URIs from the app's FileProvider under the <package>.provider
                    // authority let the receiving app read the images.
                    list.add(FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file));
                }
            }
        }
        return list;
    }

    private void applyAngleValue(float value) {
        // Live angle from the widget, with no undo step; onAngleFinalized commits when the drag
        // ends.
        AngleControl control = this.createAngleControl();
        if (control != null) {
            control.setValue(value);
            this.refreshPanels();
            this.invalidateView();
        }
    }

    /**
     * Visitor run after a wall end moves: for each wall it reaches through onGroup, it refreshes
     * the bulge and rewrites its area's dimension text with the current unit formatter.
     */
    protected class DocumentAttacher extends SketchVisitor {
        private dvDocument document;
        private Context context;

        public DocumentAttacher(dvDocument document, Context context) {
            this.document = document;
            this.context = context;
        }

        @Override
        void onGroup(Wall wall) {
            wall.refreshBulge();

            // attach and draw any dimensions applied to this Area
            dvArea area = wall.getArea();
            area.updateDimensionText(document,
                    dvPreferences
                            .createFormatter(context));
        }
    }
    
    private boolean loaded = false;
    private Bundle initialState;

    /**
     * Length model with the same shape as AngleControl2 but named commit instead of apply.
     */
    private interface LengthControl {
        float getMinimum();
        float getValue();
        void setValue(float value);
        float getMaximum();
        float getStep();
        void commit();
    }

    private void startLoad() {
        // The first call loads in the background; once loaded, only the view, the document and the
        // mode are rebound.
        Log.d("Sketch", "startLoad: isLoaded=" + loaded);
        // Arguments from setFileArguments win over initialState.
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
                // Calling setMode with the same controller rebinds it to the current view and
                // document.
                setMode(currentMode);
            } else {
                if (initialState != null) {
                    // Without a controller the saved mode name is restored, or the startup
                    // preference is applied.
                    restoreMode(initialState.getString("mode"), initialState);
                } else {
                    applyStartupMode();
                }
            }

            updateTitle();
        }
    }

    private void resetLabelViews() {
        // The four tab labels are looked up without null checks, so every layout that reaches this
        // needs them.
        if (rootView == null || isInactive()) {
            return;
        }
        // Forgets both highlighted tabs, so typed values stop applying until a tab is chosen
        // again.
        labelView = null;
        angleView = null;

        TextView label = (TextView) rootView.findViewById(ResourceIds.leftLabel);
        label.setBackgroundDrawable(getResources().getDrawable(DrawableRes.labelBackground));
        label.setTextColor(Color.BLACK);
        label.setTypeface(null, Typeface.NORMAL);

        label = (TextView) rootView.findViewById(ResourceIds.rightLabel);
        label.setBackgroundDrawable(getResources().getDrawable(DrawableRes.labelBackground));
        label.setTextColor(Color.BLACK);
        label.setTypeface(null, Typeface.NORMAL);

        label = (TextView) rootView.findViewById(ResourceIds.bottomLabel);
        label.setBackgroundDrawable(getResources().getDrawable(DrawableRes.labelBackground));
        label.setTextColor(Color.BLACK);
        label.setTypeface(null, Typeface.NORMAL);

        label = (TextView) rootView.findViewById(ResourceIds.topLabel);
        label.setBackgroundDrawable(getResources().getDrawable(DrawableRes.labelBackground));
        label.setTextColor(Color.BLACK);
        label.setTypeface(null, Typeface.NORMAL);
    }

    private void onAngleFinalized() {
        AngleControl target = createAngleControl();
        if (target == null || rootView == null) {
            return;
        }

        AngleWidget angleWidget = (AngleWidget) rootView.findViewById(ResourceIds.angleWidget);
        // Rounds and wraps the widget angle before committing: 359.6 rounds to 360 and % 360 gives
        // 0, while -10 stays -10 because Java's % keeps the sign.
        angleWidget.setAngle(Math.round(angleWidget.getAngle()) % 360);
        // commit records the undo step for the rotation set live while dragging.
        target.commit();
    }

    /**
     * Static: acts on BaseSketchController as a whole, not on this fragment's current mode.
     */
    public static void releaseResources() {
        BaseSketchController.resetTraceMode();
    }

    /**
     * Drops the sketches held in memory, so a discarded report's pages are not saved or shown again.
     */
    public static void discardSketch() {
        DocumentManager.getInstance().clear();
        releaseResources();
    }

    private void enterModeLoad(boolean isTypeChange, boolean currentEmpty) {
        // Wall controllers animate again while the fragment enters; exitModeLoad stops it when the
        // transition starts.
        if (currentMode instanceof AbstractWallMode) {
            ((AbstractWallMode) currentMode).setAnimating(true);
        }
        // When the fragment is entering, startLoad is posted to run on a later pass of the main
        // loop rather than inside the animation callback.
        if (isTypeChange) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    startLoad();
                }
            });
        }
    }

    private void showDiscardDialog() {
        if (getActivity() == null) {
            return;
        }
        // Yes calls toggleSketchMode; No and an outside touch close it with nothing changed.
        AlertDialog areaDialog = new AlertDialog.Builder(getActivity())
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
        // Stops wall animation at the start of a fragment transition.
        if (currentMode instanceof AbstractWallMode) {
            ((AbstractWallMode) currentMode).setAnimating(false);
        }
    }

    private void commitLabelEdit(boolean backdate) {
        // Acts only for an area selection while SelectionMode is active; backdate true comes from
        // the Area item and false from the Outline item of the area options popup.
        SketchElement sel = null;
        if (document != null && document.getSelection() != null) {
            sel = document.getSelection().getElement();
        }
        if (sel != null && sel instanceof dvArea) {
            if (currentMode != null && currentMode instanceof SelectionMode) {
                ((SelectionMode)currentMode).copyItem(sel, backdate);
            }
        }
    }

    private void setRulerValue(float value) {
        // Live update from the main ruler: the length changes and the label follows, with no undo
        // step until adjustRulerValue.
        AngleControl2 target = createWallTarget();
        if (target == null) {
            return;
        }
        target.setValue(value);
        updateRulerLabel();
        invalidateView();
    }

    private void bindButtons() {
        // The selectionSettings view is required here; it opens the area options popup.
        View view = rootView.findViewById(ResourceIds.selectionSettings);
        view.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAreaOptionsPopup(v);
            }
        });
    }

    private void adjustRulerValue() {
        // Runs on VALUE_FINALIZED from the main ruler.
        AngleControl2 target = createWallTarget();
        if (target == null || rootView == null) {
            return;
        }

        RulerWidget rulerWidget = (RulerWidget) rootView.findViewById(ResourceIds.rulerWidget);
        // The ruler shows the snapped value, and apply() records the length set while dragging.
        float snapped = GeometryMath.snapToGrid(rulerWidget.getValue(), target.getStep());
        rulerWidget.setValue(snapped);
        target.apply();
    }

    private void syncAngleWidget() {
        AngleControl target = createAngleControl();
        if (target == null || rootView == null) {
            return;
        }

        AngleWidget angleWidget = (AngleWidget) rootView.findViewById(ResourceIds.angleWidget);
        // Seeds the widget from the model so it shows the selection's current angle.
        angleWidget.setAngle(target.getValue());
    }

    private void syncRulerWidget() {
        AngleControl2 target = createWallTarget();
        if (target == null || rootView == null) {
            return;
        }

        RulerWidget rulerWidget = (RulerWidget) rootView.findViewById(ResourceIds.rulerWidget);
        if (rulerWidget == null) {
            return;
        }
        // Limits before value, so the value lands inside the new range.
        rulerWidget.setLimits(target.getMin(), target.getMax());
        rulerWidget.setValue(target.getValue());
    }

    private void shareImages() {
        // Writes the XML and images first so the shared images match the pages; autoSave skips an
        // empty sketch, and saveSnapshotsDefault still writes the images.
        autoSave();
        saveSnapshotsDefault();

        ArrayList<Uri> shareItems = getShareImageUris();
        // No chooser opens when no image exists.
        if (shareItems.size() > 0) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("image/*");
            // An empty description gives a plain subject; otherwise the description is appended.
            if (LangUtils.isEmpty(description)) {
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sketch Images");
            } else {
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sketch Images for " + description);
            }
            shareIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, shareItems);
            startActivity(Intent.createChooser(shareIntent, "Send Sketch Images"));
        }

        // Clears busy at once, whether or not a share happened.
        setBusyFlag(false, false);
    }

    private void showSketchDialog() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Offline, error 0 is shown, which offers a retry through handleExit.
        if (!DeviceUtils.isNetworkConnected(activity)) {
            showErrorDialog(0);
            return;
        }

        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            PassportLoginDialogFragment dialog = new PassportLoginDialogFragment();
            // Prefills the last user name, and this fragment gets the login result.
            if (loggedUserName != null) {
                dialog.setUserName(loggedUserName);
            }
            dialog.setResultListener(this);
            dialog.show(fm, PassportLoginDialogFragment.class.getName());
        }
    }

    /**
     * Static, like releaseResources: sets the trace-mode flag on BaseSketchController, not on one
     * instance.
     */
    public static void setEditing(boolean value) {
        BaseSketchController.setTraceModeFlag(value);
    }

    private void finishLoad() {
        // Ends here when the fragment became inactive while loading.
        if (isInactive()) {
            return;
        }
        // Reapplies a mode set while loading, then also applies the startup or saved mode, so the
        // later setMode wins.
        if (currentMode != null) {
            setMode(currentMode);
        }
        if (initialState == null) {
            applyStartupMode();
        } else {
            restoreMode(initialState.getString("mode"), initialState);
        }

        updateTitle();
        invalidateView();
        updateModeButtons();
        // From here on startLoad only rebinds instead of loading again.
        loaded = true;
        // The sketch now lives in memory: room changes edit the open documents, not the file.
        broadcastAll = true;

        // Hides the loading panel and shows the drawing view that onPreExecute hid.
        View loadingView = rootView.findViewById(ResourceIds.loadingPanel);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        View dvView = getDrawingView();
        if (dvView != null) {
            dvView.setVisibility(View.VISIBLE);
        }
        isDataLoaded();
        // Reports the loaded pages' labels and areas to the host.
        collectUnnamedItems();
    }

    private void placeButtonBar(int orientation) {
        if (rootView == null || isInactive()) {
            return;
        }

        // Only phone, tablet and small layouts with one of these flags get a replacement toolbar.
        if (hasPhotos || hasDrawing || arcToolbarHidden) {
            RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(ResourceIds.bottomActions);
            View view = rootView.findViewById(ResourceIds.sketchToolbarPhotos);
            View empty = null;

            // Photo layouts inflate the toolbar variant with photos; others the plain one.
            if (hasPhotos) {
                empty = getActivity().getLayoutInflater().inflate(LayoutIds.sketchToolbarWithPhotos, null);
            } else {
                empty = getActivity().getLayoutInflater().inflate(LayoutIds.sketchToolbar, null);
            }

            if (relativeLayout != null && view != null && empty != null) {
                // The old toolbar is removed and the new one added at the end, so its views are
                // fresh instances.
                relativeLayout.removeView(view);

                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) empty.getLayoutParams();
                View controlStrip = rootView.findViewById(ResourceIds.sketchToolbarFull);
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) controlStrip.getLayoutParams();
                if (params2 == null) {
                    params2 = new RelativeLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                }

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (params1 == null) {
                        params1 = new RelativeLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    } else {
                        params1.width = LayoutParams.MATCH_PARENT;
                        params1.height = LayoutParams.WRAP_CONTENT;
                    }

                    // Portrait: the new toolbar spans the width at the bottom, and the control
                    // strip gets the photo or normal panel height.
                    params1.addRule(RelativeLayout.ALIGN_BOTTOM, ResourceIds.bottomBackground);
                    params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    int controlStripSize;
                    if (hasPhotos) {
                        controlStripSize = getResources().getDimensionPixelSize(DimenRes.photosPanelHeight);
                    } else {
                        controlStripSize = getResources().getDimensionPixelSize(DimenRes.panelHeight);
                    }

                    params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, controlStripSize);

                    if (hasPhotos) {
                        View photosPanel = rootView.findViewById(ResourceIds.sketchToolbarWidePhotos);
                        if (photosPanel != null) {
                            int oldWidth = photosPanel.getWidth();
                            int oldHeight = photosPanel.getHeight();

                            // A panel not laid out yet reports 0, so the minimum dimension
                            // resources are used instead.
                            if (oldWidth == 0) {
                                oldWidth = getResources().getDimensionPixelSize(DimenRes.minViewWidth);
                            }
                            if (oldHeight == 0) {
                                oldHeight = getResources().getDimensionPixelSize(DimenRes.minViewHeight);
                            }

                            RelativeLayout.LayoutParams params3 =
                                    new RelativeLayout.LayoutParams(oldWidth, oldHeight);
                            // In portrait the photos panel sits above the new toolbar.
                            params3.addRule(RelativeLayout.ABOVE, ResourceIds.sketchToolbarPhotos);
                            photosPanel.setLayoutParams(params3);
                        }
                    }
                } else {
                    if (params1 == null) {
                        params1 = new RelativeLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                    } else {
                        params1.width = LayoutParams.WRAP_CONTENT;
                        params1.height = LayoutParams.MATCH_PARENT;
                    }

                    // Landscape: the toolbar hugs the right edge, the control strip sits left of
                    // it, and the photos panel goes to the bottom left.
                    params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params2.addRule(RelativeLayout.LEFT_OF, ResourceIds.sketchToolbarPhotos);
                    if (hasPhotos) {
                        View photosPanel = rootView.findViewById(ResourceIds.sketchToolbarWidePhotos);
                        if (photosPanel != null) {
                            int oldWidth = photosPanel.getWidth();
                            int oldHeight = photosPanel.getHeight();

                            if (oldWidth == 0) {
                                oldWidth = getResources().getDimensionPixelSize(DimenRes.minViewWidth);
                            }
                            if (oldHeight == 0) {
                                oldHeight = getResources().getDimensionPixelSize(DimenRes.minViewHeight);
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

                // Mode buttons and click listeners are rebound because the inflated toolbar's
                // views have none.
                updateModeButtons();
                bindClickListeners();
            }
        }
    }

    @Override
    public void onWidgetEvent(AngleWidget target, AngleWidget.Event event) {
        // VALUE_CHANGED applies live and VALUE_FINALIZED rounds and commits; events from other
        // angle widgets are ignored.
        if (event == AngleWidget.Event.VALUE_CHANGED) {
            if (rootView != null && target == rootView.findViewById(ResourceIds.angleWidget)) {
                applyAngleValue(target.getAngle());
            }
        } else if (event == AngleWidget.Event.VALUE_FINALIZED) {
            if (rootView != null && target == rootView.findViewById(ResourceIds.angleWidget)) {
                onAngleFinalized();
            }
        }
    }

    @Override
    public void onStart() {
        Log.d("Sketch", "onStart");
        super.onStart();
    }

    public void onAreaButtonClick(View sender) {
        SketchElement sel = null;
        if (document != null && document.getSelection() != null) {
            sel = document.getSelection().getElement();
        }
        if (sel != null && sel instanceof dvArea) {
            dvArea area = (dvArea) sel;
            int id = sender.getId();

            // Only areaButton opens the area editor, and only for an area selection.
            if (id == ResourceIds.issueCircleButton) {
            } else if (id == ResourceIds.focusCircleButton) {
            } else if (id == ResourceIds.areaButton ) {
                showAreaTypeDialog(area, true);
            }

        }
    }

    protected void setMode(BaseSketchController mode) {
        // Deselects as part of every switch; setModeInternal with false keeps the selection.
        setModeInternal(mode, true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onLabelButtonClick(View sender) {
        // Works only in selection mode; other modes ignore the label button.
        if (currentMode == null || !(currentMode instanceof SelectionMode)) {
            return;
        }

        SketchElement sel = null;
        if (document != null && document.getSelection() != null) {
            sel = document.getSelection().getElement();
            if (sel == null) {
                return;
            }
            // Labels owned by an area are not copied.
            if (sel instanceof dvLabel && ((dvLabel)sel).getArea() != null) {
                return;
            }
        }

        ((SelectionMode)currentMode).copyItem(sel, false);
    }

    protected void setModeInternal(BaseSketchController mode, boolean deselect) {
        // A wall mode is remembered as pendingMode, and in compact or photo layouts the dimension
        // panel shows only when the page has a length string.
        if (mode instanceof AbstractWallMode) {
            pendingMode = mode;
            if (hasPhotos || compactLayout) {
                if (document != null) {
                    String photo = document.getLengthString();
                    if (LangUtils.isEmpty(photo)) {
                        hidePanel();
                    } else {
                        showPanel();
                    }
                }
            }
        }

        // onStart is called on the outgoing controller before it is replaced.
        if (currentMode != null && getActivity() != null) {
            currentMode.onStart(getActivity());
        }

        currentMode = mode;

        dvView dv = getDrawingView();
        if (dv != null) {
            dv.setMode(mode);
            dv.invalidate();
        }

        // Clearing the selection happens after the view has the new mode.
        if (deselect && document != null) {
            document.setSelection(null);
        }

        updateModeToolbar();
        refreshPanels();

        // The new controller gets the view, page, host callbacks and context after the toolbar
        // refresh; listenerRef must be set by then.
        if (currentMode != null && getActivity() != null) {
            currentMode.setView(dv);
            currentMode.setDocument(document);
            currentMode.setCallbacks(listenerRef.get());
            currentMode.initFromContext(getActivity());
        }

        updateModeButtons();

        // In photo layouts the panel is shown again after the buttons update when the page has a
        // length.
        if (hasPhotos && currentMode instanceof AbstractWallMode && document != null) {
            String photo = document.getLengthString();
            if (!LangUtils.isEmpty(photo)) {
                showPanel();
            }
        }

        updateKeyboardIcon();
        updateTitle();
    }

    protected Drawable getModeIcon() {
        // Inactive fragments get no icon.
        if (isInactive()) {
            return null;
        }

        Drawable d = null;

        // Both layout branches pick the same icons; label, symbol and other modes get null.
        if (compactLayout || hasPhotos) {
            if (currentMode instanceof ExternalWallMode) {
                d = getResources().getDrawable(DrawableRes.externalWallIcon);
            } else if (currentMode instanceof InternalWallMode) {
                d = getResources().getDrawable(DrawableRes.internalWallIcon);
            } else if (currentMode instanceof SelectionMode) {
                d = getResources().getDrawable(DrawableRes.selectionIcon);
            } else if (currentMode instanceof CursorMode) {
                d = getResources().getDrawable(DrawableRes.cursorIcon);
            }
        } else {
            if (currentMode instanceof ExternalWallMode) {
                d = getResources().getDrawable(DrawableRes.externalWallIcon);
            } else if (currentMode instanceof InternalWallMode) {
                d = getResources().getDrawable(DrawableRes.internalWallIcon);
            } else if (currentMode instanceof SelectionMode) {
                d = getResources().getDrawable(DrawableRes.selectionIcon);
            } else if (currentMode instanceof CursorMode) {
                d = getResources().getDrawable(DrawableRes.cursorIcon);
            }
        }

        return d;
    }

    public void onRulerStepClick(View button) {
        // Rounds the wall-end length down to the snapping step with floorToGrid, records it, and
        // refreshes the ruler; onModeEvent calls this with a null view.
        AngleControl2 target = createWallTarget();
        if (target == null) {
            return;
        }

        float grid = target.getStep();
        float rounded = GeometryMath.floorToGrid(target.getValue(), grid);
        target.setValue(rounded);
        target.apply();
        syncRulerWidget();
        updateRulerLabel();
        invalidateView();
    }

    @Override
    public boolean onBackPressed() {
        // An empty trace is left on back, and once loaded the page images are saved; returning
        // false lets the host handle back as well.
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
        // This simple class name is stored with each undo snapshot and in saved state, and
        // restoreMode and restoreUndoState compare it with class names.
        return this.currentMode != null ? currentMode.getClass().getSimpleName() : "";
    }

    public void onRulerDecreaseClick(View button) {
        // Highlights the left tab, then sets the item's height to floorToGrid of its height on a
        // 0.1 grid, leaving width alone with -1.
        highlightAngleView(ResourceIds.leftLabel);

        CanvasBounds target = createDragTarget();
        if (target == null) {
            return;
        }

        float grid = 0.1f;
        target.moveBy(-1.0F, GeometryMath.floorToGrid(target.getHeight(), grid));
        refreshPanels();
        invalidateView();
    }

    protected void setHeaderText(String value) {
        if (rootView == null) {
            return;
        }

        // Updates the header text and then applies the header-text preference to its visibility.
        TextView v = (TextView) rootView.findViewById(ResourceIds.projectMessage);
        if (v != null) {
            v.setText(value);
            updateTextVisibility();
        }
    }

    protected void refreshPanels() {
        // Refreshes the toolbar without highlighting any tab.
        updateToolbar(false);
    }

    @Override
    public void setLoading(boolean value) {
        super.setLoading(value);
        // Wall animation runs only while not loading.
        if (currentMode instanceof AbstractWallMode) {
            ((AbstractWallMode) currentMode).setAnimating(!value);
        }
    }

    public void onAngleSnapClick(View button) {
        // Highlights the bottom tab, rounds the arc bulge down to the step, records it, and shows
        // the raw value in the status text.
        highlightLabelView(ResourceIds.bottomLabel);

        AngleControl2 target = createWallMidTarget();
        if (target == null) {
            return;
        }

        float grid = target.getStep();
        float rounded = GeometryMath.floorToGrid(target.getValue(), grid);
        target.setValue(rounded);
        target.apply();
        showValue(rounded);
        syncRulerWidget();
        refreshPanels();
        invalidateView();
    }

    protected void updateTextVisibility() {
        if (rootView == null) {
            return;
        }

        // The header-text preference decides the project message's visibility.
        TextView v = (TextView) rootView.findViewById(ResourceIds.projectMessage);
        if (v != null) {
            if (dvPreferences.isHeaderTextShown(getAppContext())) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Value model with the same members as AngleControl2 and commit in place of apply.
     */
    private interface ValueControl {
        float getMin();

        float getValue();

        void setValue(float value);

        float getMax();

        float getStep();

        void commit();
    }

    protected void updateToolbar(boolean select) {
        // Rebuilds the modify panel for toolbarMode and the selection; with select true it also
        // highlights the mode's default field.
        if (rootView == null || getActivity() == null) {
            return;
        }

        // Starts by hiding four controls that only some modes show; each branch below turns its
        // own on again.
        setViewVisibility(R.id.delete_button, View.GONE);
        setViewVisibility(R.id.angle_length_button, View.GONE);
        setViewVisibility(R.id.rotate_button, View.GONE);
        setViewVisibility(R.id.rotation_panel, View.GONE);

        final AngleWidget angleWidget = (AngleWidget) rootView.findViewById(R.id.angle_widget);
        final TextView angleText = (TextView) rootView.findViewById(R.id.angle_text);
        final TextView angleText2 = (TextView) rootView.findViewById(R.id.angle_text_secondary);

        if (document != null && document.getSelection() != null) {
            SketchElement sel = document.getSelection().getElement();

            boolean haveAngle = false;
            float angle = 0;
            // Walls take the angle from the widget, symbols and labels their rotation truncated to
            // whole degrees.
            if (sel instanceof Wall && angleWidget != null) {
                haveAngle = true;
                angle = angleWidget.getAngle();
            } else if (sel instanceof SketchItem) {
                haveAngle = true;
                angle = (int) ((SketchItem) sel).getRotation();
            } else if (sel instanceof dvLabel) {
                haveAngle = true;
                angle = (int) ((dvLabel) sel).getRotation();
            }

            // Normalizes to 0 up to 360: -90 becomes 270 and 450 becomes 90.
            if (haveAngle) {
                // normalize the angle for display
                while (angle >= 360) {
                    angle -= 360;
                }
                while (angle < 0) {
                    angle += 360;
                }

                FeetUnit fu = new FeetUnit();
                // contextRef, loaded in initSketcher, is appended after the rounded number.
                final String angleString = fu.formatRounded(angle) + contextRef;
                if (hasPhotos || compactLayout) {
                    if (angleText != null) {
                        angleText.setText(angleString);
                    }
                    if (angleText2 != null) {
                        angleText2.setText(angleString);
                    }
                } else {
                    // The full layout relies on angleText being present.
                    angleText.setText(angleString);
                }
            }
        }

        final Button menuButton = (Button) rootView.findViewById(R.id.mode_button);
        if (menuButton != null) {
            menuButton.setVisibility(View.VISIBLE);
            // Angle-and-length shows its label, both rotation modes share one, and other modes
            // keep the button text.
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
        // horToolbar, keyboard and toolbar1 are used without null checks below, so the layouts
        // must contain them; areaToolbar may be missing.
        View keyboard = rootView.findViewById(R.id.keyboard_panel);
        View toolbar1 = rootView.findViewById(R.id.dimension_toolbar);
        // 0 is View.VISIBLE: the main toolbar is shown first and some branches hide it again.
        setToolbarVisibility(0);

        if (toolbarMode == ModifyToolbarMode.ARC_MODE) {
            // Arc mode hides every panel this method controls.
            keyboard.setVisibility(View.GONE);
            toolbar1.setVisibility(View.GONE);
            horToolbar.setVisibility(View.GONE);
            if (areaToolbar != null) {
                areaToolbar.setVisibility(View.GONE);
            }
        } else if (toolbarMode == ModifyToolbarMode.ROTATION_MODE) {
            // Rotation mode shows the rotation panel and the next button instead of the keyboard
            // and dimension toolbar.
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

            // Delete and rotate buttons show unless the selection is a label owned by an area,
            // which keeps only the hidden rotate button.
            boolean showL1 = true;
            if (document != null && document.getSelection() != null) {
                SketchElement sel = document.getSelection().getElement();
                if (sel instanceof dvLabel) {
                    dvLabel label = (dvLabel) sel;
                    if (label.getArea() != null) {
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
                // Highlights the angle text as the default field.
                highlightAngleView(angleText.getId());
            }
        } else if (toolbarMode == ModifyToolbarMode.ROTATION_DIMENSION_MODE) {
            // Rotation with dimensions shows the rotate button and uses applyModeVisibility with 1
            // for photos, 0 for compact and 2 otherwise.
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

            // The dimension toolbar appears only for a resizable symbol selection.
            CanvasBounds bounds = createDragTarget();
            if (bounds != null) {
                toolbar1.setVisibility(View.VISIBLE);
                final TextView editWidth = (TextView) rootView.findViewById(R.id.width_text);
                final TextView editHeight = (TextView) rootView.findViewById(R.id.height_text);

                MeasurementUnit mu = dvPreferences.createFormatter(getActivity());
                float w = mu.convertLength(Math.abs(bounds.getWidth()));
                float h = mu.convertLength(Math.abs(bounds.getHeight()));
                // Scaled sizes are converted to display units and shown with up to two decimals:
                // 2.0 shows as 2 and 1.456 as 1.46.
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
                highlightLabelView(R.id.width_text);
            }
        } else if (toolbarMode == ModifyToolbarMode.AREA_OPTIONS_MODE) {
            // Area options hide the mode button, keyboard and other toolbars and show the area
            // toolbar.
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
                    SketchElement s = document.getSelection().getElement();
                    if (s != null && s instanceof dvArea) {
                        ImageView bn0 = (ImageView) rootView.findViewById(R.id.area_dimensions_check);
                        dvArea area = (dvArea) s;

                        // Checkboxes reflect whether the area is included and whether its area
                        // label exists and is enabled.
                        if (area.isIncluded()) {
                            bn0.setBackgroundDrawable(getResources().getDrawable(
                                    R.drawable.checkbox_checked));
                        } else {
                            bn0.setBackgroundDrawable(getResources().getDrawable(
                                    R.drawable.checkbox_unchecked));
                        }

                        ImageView cn0 = (ImageView) rootView.findViewById(R.id.area_label_check);
                        if ((area.getAreaLabel() != null && area.getAreaLabel().isEnabled())) {
                            cn0.setBackgroundDrawable(getResources().getDrawable(
                                    R.drawable.checkbox_checked));
                        } else {
                            cn0.setBackgroundDrawable(getResources().getDrawable(
                                    R.drawable.checkbox_unchecked));
                        }

                        // For an area of internal walls the area toolbar is hidden again and only
                        // the delete button shows.
                        if (area.getWallType() == dvArea.WallType.INTERNAL) {
                            areaToolbar.setVisibility(View.GONE);
                            setViewVisibility(R.id.delete_button, View.VISIBLE);
                        }
                    }
                }
            }
        } else if (toolbarMode == ModifyToolbarMode.ANGLE_LENGTH_MODE) {
            // Angle-and-length shows the keyboard and horizontal toolbar with the angle widget
            // hidden in all three layouts.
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
                SketchElement s = document.getSelection().getElement();
                if (s != null && s instanceof Wall) {
                    ImageView sym = (ImageView) rootView.findViewById(R.id.wall_dimension_check);
                    Wall wall = (Wall) s;
                    // The wall's dimension checkbox reflects whether its label is visible, and
                    // shows only for walls that are not internal, together with its label.
                    if (wall.isLabelVisible()) {
                        sym.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.checkbox_checked));
                    } else {
                        sym.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.checkbox_unchecked));
                    }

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
                MeasurementUnit mu = dvPreferences.createFormatter(getActivity());
                // The ruler's value is shown as an absolute length in display units.
                float v = mu.convertLength(Math.abs(ruler.getValue()));
                rulerText.setText(mu.formatLength(v));

                if (select) {
                    highlightAngleView(rulerText.getId());
                }

                Button cancelButton = (Button) rootView.findViewById(R.id.secondary_mode_button);
                if (cancelButton != null) {
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText(R.string.mode_length);
                }
            }
        } else {
            // Any other mode, including DUMMY_MODE, shows the keyboard with the dimension check
            // and rotate button visible.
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
                    MeasurementUnit mu = dvPreferences.createFormatter(getActivity());
                    float v = mu.convertLength(Math.abs(rotator.getValue()));
                    moverText.setText(mu.formatLength(v));

                    if (select) {
                        highlightAngleView(moverText.getId());
                    }
                }
            }

            // The secondary button is shown; its text is set only for angle-and-length.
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
        // Highlights the width tab, then sets the item's width to floorToGrid of its width on a
        // 0.1 grid, leaving height alone with -1.
        highlightLabelView(R.id.width_text); // reselect editWidth
        CanvasBounds bounds = createDragTarget();
        if (bounds != null) {
            bounds.moveBy(GeometryMath.floorToGrid(bounds.getWidth(), 0.1f), -1);
            refreshPanels();
            invalidateView();
        }
    }

    public void setLabelText(Context context, String label, String labelId) {
        // A null context or empty label changes nothing.
        if (context == null || LangUtils.isEmpty(label)) {
            return;
        }
        int i = 0;
        // After loading, every open page renames in memory; before that, the file named in the
        // arguments is reloaded into DocumentManager, renamed and written back.
        if (broadcastAll) {
            for (; i < DocumentManager.getInstance().getCount(); i++) {
                DocumentManager.getInstance().getDocument(i).setNameByGuid(label, labelId);
            }
        } else if (savedState != null) {
            String filePath = savedState.getString("filePath");
            if (!LangUtils.isEmpty(filePath)) {
                // DocumentManager is cleared before reading, so a failed read leaves it empty.
                DocumentManager.getInstance().clear();
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(filePath));
                    int read;
                    // skip everything before the first '<'
                    do {
                        // mark(10) before each single-character read lets reset() rewind to the
                        // first '<', so anything before the XML is skipped.
                        reader.mark(10);
                        read = reader.read();
                        if (read == -1) {
                            reader.close();
                            // A file with no '<' throws, and the catch below logs it.
                            throw new Exception("EOF reached");
                        }
                    } while (read != 60);
                    reader.reset();
                    dvXML.readDocumentInto(reader, context, null);
                    for (; i < DocumentManager.getInstance().getCount(); i++) {
                        DocumentManager.getInstance().getDocument(i).setNameByGuid(label, labelId);
                    }
                    // saveToPath writes images and the XML again with the renamed items.
                    saveToPath(filePath);
                } catch (Throwable e) {
                    Log.e("Sketch", "setLabelText", e);
                }
            }
        }
    }

    // Keeps a toolbar clear of the system navigation bar.
    private void applyNavMargin(int viewId) {
        View view = rootView == null ? null : rootView.findViewById(viewId);
        // Uses the platform's navigation_bar_height dimension when the identifier exists; an
        // identifier of 0 leaves the margin untouched.
        int res = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (view != null && res > 0 && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin = getResources().getDimensionPixelSize(res);
            view.requestLayout();
        }
    }

    protected void updateNavigationBars() {
        // Applies the navigation-bar margin to the main and side toolbars.
        applyNavMargin(R.id.main_toolbar);
        applyNavMargin(R.id.side_toolbar);
    }

    public DocumentManager getSketchManager() {
        return DocumentManager.getInstance();
    }

    protected void applyIntegerResource(int resId) {
        // Reads the integer resource and passes it to the current mode as a key code, the same
        // path onRelease uses for keys it does not handle itself.
        if (currentMode != null && getActivity() != null) {
            int value = getResources().getInteger(resId);
            currentMode.onModeChanged(getActivity(), value);
        }
    }

    public void onPopupMenuItemClick(View v) {
        // Item P1 starts a new sketch, Q1 saves and rebinds keyboards, S1 undoes and R1 redoes
        // when possible.
        if (v.getId() == ResourceIds.resUpperP1) {
            newSketch(null);
        } else if (v.getId() == ResourceIds.resUpperQ1) {
            autoSave();
            setupKeyboards();
        } else if (v.getId() == ResourceIds.resUpperS1) {
            if (undoManager != null && undoManager.canUndo()) {
                undo();
            }
            setupKeyboards();
        } else if (v.getId() == ResourceIds.resUpperR1) {
            if (undoManager != null && undoManager.canRedo()) {
                redo();
            }
            setupKeyboards();
        }
        // popupWindow must exist here, since the items belong to it.
        popupWindow.dismiss();
    }

    protected void updateModeIcon(int mode) {
        updateModeButtons();
        // Shows the number icon for mode plus one, so mode 0 shows 1.
        ImageView view = (ImageView) rootView.findViewById(R.id.mode_icon);
        if (view != null) {
            view.setImageResource(getNumberDrawable(mode + 1));
        }
    }

    public void onActionButtonClick(View v) {
        // Passes the action to the host's save when the host is present.
        if (listenerRef == null) {
            return;
        }
        SketchCallbacks cb = listenerRef.get();
        if (cb == null) {
            return;
        }
        cb.save();
    }

    public dvView getDrawingView() {
        if (rootView == null) {
            return null;
        }
        // The drawing view is looked up each time rather than cached, so it follows the current
        // layout.
        return (dvView) rootView.findViewById(R.id.drawing_view);
    }

    public void onOptionsClick(View v) {
        showOtherOptionsPopup();
    }

    // Restores the mode whose class simple name was saved
    protected void restoreMode(String modeName, Bundle bundle) {
        // Unknown or null names leave the current mode as it is; the names are class simple names
        // as produced by getModeName.
        if (CursorMode.class.getSimpleName().equals(modeName)) {
            setMode(new CursorMode(document, bundle));
        } else if (ExternalWallMode.class.getSimpleName().equals(modeName)) {
            setMode(new ExternalWallMode(document, bundle));
        } else if (InternalWallMode.class.getSimpleName().equals(modeName)) {
            setMode(new InternalWallMode(document, bundle));
        } else if (SelectionMode.class.getSimpleName().equals(modeName)) {
            // SelectionMode alone goes through setModeInternal with false instead of setMode.
            setModeInternal(new SelectionMode(document, bundle), false);
        } else if (LabelMode.class.getSimpleName().equals(modeName)) {
            setMode(new LabelMode(document, bundle));
        } else if (SymbolMode.class.getSimpleName().equals(modeName)) {
            setMode(new SymbolMode(document, bundle));
        }
    }

    protected void onLabelResult(int resultCode, Intent data) {
        // Any other result code is ignored.
        if (resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK reaches this; the label, its id and the stamp flag come from the
            // dialog's extras.
            String label = data.getStringExtra("label");
            String labelId = data.getStringExtra("labelId");
            LabelMode labelMode = new LabelMode(label, labelId,
                    data.getBooleanExtra("labelstamp", data.getBooleanExtra("labelstamp", false)));
            // Text mode is off before the mode is set, then the panels refresh.
            labelMode.setTextMode(false);
            setMode(labelMode);
            refreshPanels();
        }
    }

    public void onRotateClick(View v) {
        // Rounds the arc bulge up to the step with ceilToGrid, records it and refreshes the ruler;
        // onModeEvent calls this with a null view.
        AngleControl2 control = createWallMidTarget();
        if (control != null) {
            float from = control.getValue();
            float step = control.getStep();
            float nearest = GeometryMath.ceilToGrid(from, step);
            control.setValue(nearest);
            control.apply();
            syncRulerWidget();
            updateRulerLabel();
            invalidateView();
        }
    }

    public void setCallbacks(SketchCallbacks callbacks) {
        // Wraps the callbacks weakly, so the host can be collected while this fragment lives.
        listenerRef = new WeakReference<>(callbacks);
    }

    protected void onAreaResult(int resultCode, Intent data) {
        // Any other result code, a missing id, or an id that is not an area is ignored.
        if (resultCode == Activity.RESULT_OK) {
            // Reads the area's new label, category, calculation mode and the two strings passed to
            // notifyAreaRenamed.
            String areaId = data.getStringExtra("outAreaId");
            String areaLabel = data.getStringExtra("outAreaLabel");
            String areaCategory = data.getStringExtra("outAreaCategory");
            dvArea.CalcMode calcMode = (dvArea.CalcMode) data.getSerializableExtra("outAreaCalcMode");
            String parentUnit = data.getStringExtra("outParentUnit");
            String levelInstanceId = data.getStringExtra("outNewLevelInstanceId");
            if (areaId != null) {
                SketchElement item = document.findItem(areaId);
                if (item instanceof dvArea) {
                    dvArea area = (dvArea) item;
                    // Label and calculation mode are set, the area is refreshed, and matching
                    // labels are updated before the host hears of the rename.
                    area.setLabel(document, areaLabel, areaCategory);
                    area.setCalcMode(calcMode);
                    document.refreshArea(area);
                    refreshAreaLabels(area);
                    notifyAreaRenamed(area, parentUnit, levelInstanceId);
                    // outSaveUndo defaults to true, so an undo step is recorded unless the dialog
                    // says otherwise.
                    if (data.getBooleanExtra("outSaveUndo", true) && !isInactive()) {
                        pushUndoState(getResources().getString(R.string.undo_area_properties));
                    }
                    refreshPanels();
                    // The trace or plain keyboard is rebuilt along with the panels and view.
                    setupShapeKeyboard();
                    invalidateView();
                    collectUnnamedItems();
                }
            }
        }
    }

    public void onHeightStep(View v) {
        // Highlights the height tab, then sets the item's height to ceilToGrid of its height on a
        // 0.1 grid, leaving width alone with -1.
        highlightLabelView(R.id.height_text); // reselect editHeight
        CanvasBounds bounds = createDragTarget();
        if (bounds != null) {
            bounds.moveBy(-1, GeometryMath.ceilToGrid(bounds.getHeight(), 0.1f));
            refreshPanels();
            invalidateView();
        }
    }

    protected void applyStartupMode() {
        FragmentActivity activity = getActivity();
        // Without an activity the cursor mode is used.
        dvPreferences.StartupMode mode;
        if (activity == null) {
            mode = dvPreferences.StartupMode.CURSOR_MODE;
        } else {
            mode = dvPreferences.getStartupMode(activity);
        }
        // Any startup preference other than modify or cursor gives exterior walls.
        if (mode == dvPreferences.StartupMode.MODIFY_MODE) {
            setMode(new SelectionMode());
        } else if (mode == dvPreferences.StartupMode.CURSOR_MODE) {
            setMode(new CursorMode());
        } else {
            setMode(new ExternalWallMode());
        }
    }

    // Shrinks the bounds by the space taken by the tool panels
    protected RectF adjustVisibleBounds(RectF bounds) {
        if (bounds != null && rootView != null && !isInactive()) {
            int orientation = getResources().getConfiguration().orientation;
            View panel = rootView.findViewById(R.id.tool_panel);
            String tag = (String) panel.getTag();
            // The panel's tag must be set; phablet and large tags shrink the right edge by the
            // panel's width in landscape or lift the bottom by 110% of its height in portrait, so
            // a 200 px panel moves the bottom up 220 px.
            if (tag.compareTo("phablet") == 0) {
                if (panel != null) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        bounds.right -= panel.getWidth();
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        bounds.bottom = (float) (bounds.bottom - panel.getHeight() * 1.1);
                    }
                }
            } else if (tag.compareTo("large") == 0) {
                if (panel != null) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        bounds.right -= panel.getWidth();
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        bounds.bottom = (float) (bounds.bottom - panel.getHeight() * 1.1);
                    }
                }
            } else {
                View topBar = rootView.findViewById(R.id.top_bar);
                // A hidden top bar takes no space.
                if (topBar != null && topBar.getVisibility() == View.VISIBLE) {
                    // Other tags lower the top by 110% of a visible top bar's height.
                    bounds.top = (float) (bounds.top + topBar.getHeight() * 1.1);
                }
            }
        }
        return bounds;
    }

    private class ItemAdjuster implements AngleControl
    {
        /**
         * Rotation control with the same behavior as ItemRotate.
         */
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
            if (!isInactive())
            {
                pushUndoWithSelection(getResources().getString(StringIds.undoRotate), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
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
	
	/**
	 * Static counter passed as the target id of label-move undo steps; one event advances it after
	 * recording and the other reuses the current value.
	 */
	private static int labelCounter;

    /**
     * CHECK_SELECTION keys a snapshot by the selected element's guid; IGNORE_SELECTION uses
     * dvUndoManager.SESSION_ID.
     */
    enum SelectionOption
    {
        CHECK_SELECTION,
        IGNORE_SELECTION
    }
	
	/**
	 * Central dispatcher for controller events, matched by exact string in order; unknown strings
	 * do nothing. Branches either switch to SelectionMode and choose a toolbar layout, record an
	 * undo step named for the action, or parse typed text with the unit formatter and apply it to
	 * the selection.
	 */
	@Override
	public void onModeEvent(BaseSketchController mode, String event, Object data)
	{
		if (event.equals("dvMode:AF"))
		{
			// Refreshes the panels without highlighting.
			this.refreshPanels();
		}
		else if (event.equals("dvModeWall:ACMC"))
		{
			if ((currentMode != null) && (currentMode instanceof AbstractWallMode))
			{
				// Remembers the current wall mode, then switches to the cursor.
				this.pendingMode = currentMode;
				this.switchToTraceTool();
			}
		}
		else if (event.equals("dvModeWall:ACMW") ||
				 event.equals("dvModeWall:ACMWTT"))
		{
			if (pendingMode != null)
			{
				// Returns to the remembered wall mode; the second event also re-enables the wall
				// keypad on the mode now active.
				if (pendingMode instanceof InternalWallMode)
				{
					this.showInterior();
				}
				else if (pendingMode instanceof ExternalWallMode)
				{
					this.switchToDefaultTool();
				}
				if ((event.equals("dvModeWall:ACMWTT")) && (currentMode != null))
				{
					((AbstractWallMode) currentMode).enableKeypad();
				}
			}
		}
		else if (event.equals("dvMode:IV"))
		{
			if (rootView != null)
			{
				// Redraws the drawing view.
				dvView view = (dvView) rootView.findViewById(ResourceIds.drawingView);
				if (view != null) view.invalidate();
			}
		}
		else if (event.equals("dvMode:SHT"))
		{
			// A null payload sets an empty header.
			this.setHeaderText((data == null) ? "" : data.toString());
		}
		else if (event.equals("dvMode:TI"))
		{
			if (this.undoManager != null)
			{
				// Records the latest snapshot's name again with REPLACE under the session id; with
				// no snapshot nothing is recorded.
				String name = undoManager.getLatestSnapshotName();
				if (name != null)
				{
					this.pushUndoWithSelection(name, dvUndoManager.Operation.REPLACE, SelectionOption.IGNORE_SELECTION);
				}
			}
		}
		else if (event.equals("dvMode:ONM"))
		{
			// Clears tab highlights.
			this.resetLabelViews();
		}
		else if (event.equals("dvMode:OAM"))
		{
			// avoid switching panel and mode twice
			if (!(currentMode instanceof SelectionMode))
			{
				// setModeInternal with false keeps the current selection while switching.
				this.setModeInternal(new SelectionMode(), false);
				this.updateModeButtons();				
			}
			this.resetLabelViews();
			// setToolbarMode passes false, so no tab is highlighted; the following branches use
			// applyToolbarMode with true to highlight the default field.
			this.setToolbarMode(ModifyToolbarMode.AREA_OPTIONS_MODE);
			this.showPanel();
		}
		else if (event.equals("dvMode:OPM"))
		{
			// avoid switching panel and mode twice
			if (!(currentMode instanceof SelectionMode))
			{
				this.setModeInternal(new SelectionMode(), false);
				this.updateModeButtons();				
			}
			this.resetLabelViews();
			// set the toolbar to what it needs to be
			this.applyToolbarMode(ModifyToolbarMode.ROTATION_MODE, true);
			this.showPanel();
		}
		else if (event.equals("dvMode:OALPM"))
		{
			// avoid switching panel and mode twice
			if (!(currentMode instanceof SelectionMode))
			{
				this.setModeInternal(new SelectionMode(), false);
				this.updateModeButtons();				
			}
			this.resetLabelViews();
			// set the toolbar to what it needs to be
			this.applyToolbarMode(ModifyToolbarMode.ANGLE_LENGTH_MODE, true);
			this.showPanel();
			// set the arc length if it's an arc
			if (document != null)
			{
				if (document.getSelection() != null)
				{
					if (document.getSelection().getElement() != null)
					{
						SketchElement selected = document.getSelection().getElement();
						
						if (selected instanceof Wall)
						{
							Wall curved = (Wall) selected;
							// For a wall selection the arc length is shown raw in the status text.
							this.showValue(curved.getArcLength());
						}
					}
				}
			}
		}
		else if (event.equals("dvMode:ORDPM"))
		{
			if (!(currentMode instanceof SelectionMode))
			{
				this.setModeInternal(new SelectionMode(), false);
				this.updateModeButtons();				
			}
			this.resetLabelViews();
			// set the toolbar to what it needs to be
			this.applyToolbarMode(ModifyToolbarMode.ROTATION_DIMENSION_MODE, true);
			this.showPanel();
		}
		else if (event.equals("dvMode:ORPM"))
		{
			if (!(currentMode instanceof SelectionMode))
			{
				this.setModeInternal(new SelectionMode(), false);
				this.updateModeButtons();				
			}
			this.resetLabelViews();
			// set the toolbar to what it needs to be
			this.applyToolbarMode(ModifyToolbarMode.ROTATION_MODE, true);
			this.showPanel();
		}
		else if (event.equals("dvMode:OAO"))
		{
			if (!(currentMode instanceof SelectionMode))
			{
				this.setModeInternal(new SelectionMode(), false);
				this.updateModeButtons();				
			}
			this.resetLabelViews();
			// Area options, like the earlier area event.
			this.setToolbarMode(ModifyToolbarMode.AREA_OPTIONS_MODE);
			this.showPanel();
		}
		else if (event.equals("dvMode:URSPM"))
		{
			// no action
		}
		else if (event.equals("dvMode:URDPM"))
		{
			// SYMBOL and LABEL selections refresh the panels; other types do nothing.
			dvSelection selection = (dvSelection) data;
			if (selection != null)
			{
				if (selection.getType() == dvSelection.Type.SYMBOL)
				{
					this.refreshPanels();
				}
				else if (selection.getType() == dvSelection.Type.LABEL)
				{
					this.refreshPanels();
				}
			}
		}
		else if (event.equals("dvModeSelect:ASA"))
		{
			// Highlights the angle tab so later typed values apply to the angle.
			this.highlightAngleView(ResourceIds.angleTab);
		}
		else if (event.equals("dvModeSelect:ASHD"))
		{
			// Height tab, for the size event.
			this.highlightLabelView(ResourceIds.heightTab);
		}
		else if (event.equals("dvModeSelect:ASWD"))
		{
			// Width tab, for the size event.
			this.highlightLabelView(ResourceIds.widthTab);
		}
		else if (event.equals("dvModeSelect:ASND"))
		{
			this.resetLabelViews();
		}
		else if (event.equals("dvMode:HSB"))
		{
			// no action
		}
		else if (event.equals("dvMode:SSB"))
		{
			// Shows the hint panel and applies the header preference.
			this.showHint();
		}
		else if (event.equals("dvMode:SSBM"))
		{
			// Shows the payload as status text for 1.5 s.
			if (data != null) showToast(data.toString(), 1500L);
		}
		else if (event.equals("dvMode:HSBM"))
		{
			// Hides the status panel.
			this.setStatusVisible(false);
		}
		else if (event.equals("CURSOR_DRAG"))
		{
			dvPreferences.PlaceCursorMode pcmMode;
			
			// record an undo step on cursor relocate
			if (this.getActivity() != null)
			{
				// In the return-to-wall cursor preferences a drag goes back to exterior walls
				// before the undo step.
				pcmMode = dvPreferences.getPlaceCursorMode(this.getActivity());
				if ((pcmMode == dvPreferences.PlaceCursorMode.RETURN_TO_WALL_MODE) || (pcmMode == dvPreferences.PlaceCursorMode.RETURN_TO_WALL_MODE_ON_DRAG))
				{
					this.onDefaultClick(this.getDrawingView());
				}
				// Records the cursor drag as an undo step when an activity is present.
				this.pushUndoState(this.getResources().getString(StringIds.undoCursorDrag));
			}
		}
		else if (event.equals("CURSOR_MOVE"))
		{
			// record an undo step on cursor move
			if (!this.isInactive()) this.pushUndoState(this.getString(StringIds.undoCursorMove));
		}
		else if (event.equals("CURSOR_PLACE"))
		{
			boolean external;
			
			// record an undo step on cursor place
			if (this.getActivity() != null)
			{
				// Only RETURN_TO_WALL_MODE switches mode here: a payload of "internal" picks
				// interior walls, anything else exterior.
				if (dvPreferences.getPlaceCursorMode(this.getActivity()) == dvPreferences.PlaceCursorMode.RETURN_TO_WALL_MODE)
				{
					external = ((data == null) || !(data.equals("internal"))) ? true : false;
					
					this.setInteriorMode(this.getDrawingView(), external);
				}
				// The placement is recorded whatever the preference.
				this.pushUndoState(this.getString(StringIds.undoCursorPlace));
			}
		}
		else if (event.equals("dvModeSelect:SUDA"))
		{
			if (!this.isInactive()) this.pushUndoState(this.getString(StringIds.undoSelectArea));
		}
		else if (event.equals("dvModeSelect:SUDL"))
		{
			if (!this.isInactive()) this.pushUndoState(this.getString(StringIds.undoSelectLine));
		}
		else if (event.equals("dvModeSelect:SUDS"))
		{
			if (!this.isInactive()) this.pushUndoState(this.getString(StringIds.undoSelectSymbol));
		}
		else if (event.equals("dvModeSelect:SUSS"))
		{
			if (!this.isInactive()) this.pushUndoState(this.getString(StringIds.undoSymbolSize));
		}
		else if (event.equals("dvModeSelect:SUM"))
		{
			// Moves are keyed by the selected element with REPLACE_OR_ADD.
			if (!this.isInactive()) this.pushUndoWithSelection(this.getString(StringIds.undoMove), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
		}
		else if (event.equals("dvModeSelect:SURA"))
		{
			if (!this.isInactive()) this.pushUndoState(this.getString(StringIds.undoResizeArea));
			// The payload area is also reported as removed to the host.
			this.notifyAreaRemoved((dvArea) data);
		}
		else if (event.equals("dvModeSelect:SURW") ||
				event.equals("dvModeWall:SURL"))
		{
			// Zooms first, then records, lists named items, and refreshes a wall mode's points.
			this.updateDisplayMode();
			if (!this.isInactive()) this.pushUndoState(this.getString(StringIds.undoResizeWall));
			this.collectUnnamedItems();
			if (this.currentMode instanceof AbstractWallMode) ((AbstractWallMode) this.currentMode).updatePopPoints();
		}
		else if (event.equals("dvModeSelect:SURL"))
		{
			if (!this.isInactive()) this.pushUndoState(this.getString(StringIds.undoResizeLabel));
		}
		else if (event.equals("dvModeSelect:SURS"))
		{
			if (!this.isInactive()) this.pushUndoState(this.getString(StringIds.undoResizeSymbol));
		}
		else if (event.equals("dvModeSelect:SUPA"))
		{
			if (!this.isInactive()) this.pushUndoState(this.getString(StringIds.undoPositionArea));
		}
		else if (event.equals("dvModeSelect:SUPS"))
		{
			if (!this.isInactive()) this.pushUndoState(this.getString(StringIds.undoPositionSymbol));
		}
		else if (event.equals("dvModeSelect:SUPL"))
		{
			if (!this.isInactive()) this.pushUndoState(this.getString(StringIds.undoPositionLabel));
		}
		else if (event.equals("dvModeSelect:SAH"))
		{
			AngleControl2 control = this.createWallMidTarget();
			
			// Needs a bulge model, a payload and an activity; unparsable text gives null and is
			// ignored.
			if ((control != null) && (data != null) && (getActivity() != null))
			{
				MeasurementUnit formatter = dvPreferences.createFormatter(this.getActivity());
				Float angle = formatter.parseValue(data.toString());
				
				if (angle != null)
				{
					// The parsed number is converted with the formatter before it is set, then
					// recorded, with ruler and label synced.
					control.setValue(formatter.convertLength(angle));
					control.apply();
					this.updateRulerLabel();
					this.syncRulerWidget();
					this.invalidateView();
				}
			}
		}
		else if (event.equals("dvModeSelect:ACS"))
		{
			// Clears the selection and the tab highlights.
			if (this.document != null) this.document.setSelection(null);
			this.resetLabelViews();
		}
		else if (event.equals("dvModeSelect:IAH"))
		{
			// Steps the bulge up; the null view is not used.
			this.onRotateClick(null);				
		}
		else if (event.equals("dvModeSelect:DAH"))
		{
			// Steps the wall length down; the null view is not used.
			this.onRulerStepClick(null);
		}
		else if (event.equals("dvModeSelect:SWA"))
		{
			// Applies only when the angle tab is the highlighted angle view.
			if ((angleView != null) && (angleView.getId() == ResourceIds.angleTab))
			{
				AngleControl control = this.createAngleControl();
				
				if ((control != null) && (data != null))
				{
					float delta = Float.valueOf(data.toString()).floatValue();
					
					// limit the angle to between 0 and 359.99
					while (delta >= 360.0) delta -= 360.0;
					while (delta < 0.0f) delta += 360.0;
					
					// The payload must parse as a float; -30 becomes 330 and 725 becomes 5 before
					// it is set and committed.
					control.setValue(delta);
					control.commit();
					this.syncAngleWidget();
					this.refreshPanels();
					this.invalidateView();
				}
			}
		}
		else if (event.equals("dvModeSelect:SWL"))
		{
			// Applies only when the length tab is highlighted.
			if ((angleView != null) && (angleView.getId() == ResourceIds.lengthTab))
			{
				AngleControl2 control = this.createWallTarget();
				
				if ((control != null) && (data != null) && (getActivity() != null))
				{
					MeasurementUnit formatter = dvPreferences.createFormatter(this.getActivity());
					Float length = formatter.parseValue(data.toString());
					
					if (length != null)
					{
						// The parsed length is converted, set and recorded, then the cursor is
						// kept in view.
						control.setValue(formatter.convertLength(length));
						control.apply();
						this.syncRulerWidget();
						this.refreshPanels();
						this.invalidateView();
						if (dvPreferences.isAutoZoom(this.requireContext()))
						{
							this.ensureCursorVisible();
						}
						else
						{
							this.ensureCursorVisible();
						}
					}
				}
			}
		}
		else if (event.equals("dvModeSelect:ASWLS"))
		{
			// Same as the previous length event, but afterward the wall start is brought into
			// view.
			if ((angleView != null) && (angleView.getId() == ResourceIds.lengthTab))
			{
				AngleControl2 control = this.createWallTarget();
				
				if ((control != null) && (data != null) && (getActivity() != null))
				{
					MeasurementUnit formatter = dvPreferences.createFormatter(this.getActivity());
					Float length = formatter.parseValue(data.toString());
					
					if (length != null)
					{
						control.setValue(formatter.convertLength(length));
						control.apply();
						this.syncRulerWidget();
						this.refreshPanels();
						this.invalidateView();
						// With auto-zoom the wall is fitted when its start is off screen,
						// otherwise the view scrolls to it.
						if (dvPreferences.isAutoZoom(this.requireContext()))
						{
							this.fitSelectedWall(dvSelection.Type.WALL_START);
						}
						else
						{
							this.alignWallToSelection(dvSelection.Type.WALL_START);
						}
					}
				}
			}
		}
		else if (event.equals("dvModeSelect:ASWLE"))
		{
			if ((angleView != null) && (angleView.getId() == ResourceIds.lengthTab))
			{
				AngleControl2 control = this.createWallTarget();
				
				if ((control != null) && (data != null) && (getActivity() != null))
				{
					MeasurementUnit formatter = dvPreferences.createFormatter(this.getActivity());
					Float length = formatter.parseValue(data.toString());
					
					if (length != null)
					{
						control.setValue(formatter.convertLength(length));
						control.apply();
						this.syncRulerWidget();
						this.refreshPanels();
						this.invalidateView();
						// Same for the wall end.
						if (dvPreferences.isAutoZoom(this.requireContext()))
						{
							this.fitSelectedWall(dvSelection.Type.WALL_END);
						}
						else
						{
							this.alignWallToSelection(dvSelection.Type.WALL_END);
						}
					}
				}
			}
		}
		else if (event.equals("dvModeSelect:SSR") ||
				event.equals("dvModeSelect:SLR"))
		{
			AngleControl control = this.createAngleControl();
			boolean apply = false;
			
			// A rotation is applied in rotation mode or for a label control. Otherwise it is
			// applied only for an item control while the angle tab is showing. A null control
			// falls into the first branch and is never applied.
			if (toolbarMode != ModifyToolbarMode.ROTATION_MODE && !(control instanceof LabelRotate))
			{
				if (control instanceof ItemRotate)
				{
					if ((angleView != null) && (angleView.getId() == ResourceIds.angleTab))
					{
						apply = true;
					}
				}
			}
			else
			{
				apply = true;
			}
			// Needs a control that passed the checks above, a payload and an activity.
			if (apply && (control != null) && (data != null) && (getActivity() != null))
			{
				Float angle = dvPreferences.createFormatter(this.getActivity()).parseValue(data.toString());
				
				if (angle != null)
				{
					// Rounds to whole degrees and wraps: 361.4 gives 1 and -45.6 gives -46.
					control.setValue(Math.round(angle.floatValue()) % 360);
					control.commit();
					this.syncAngleWidget();
					this.refreshPanels();
					this.invalidateView();
				}
			}
		}
		else if (event.equals("dvModeSelect:SSS"))
		{
			CanvasBounds bounds = this.createDragTarget();
			
			if ((bounds != null) && (data != null) && (getActivity() != null))
			{
				Float size = dvPreferences.createFormatter(this.getActivity()).parseValue(data.toString());
				
				// Only positive sizes apply; labelView decides width or height, and with neither
				// tab highlighted nothing changes but the panels still refresh.
				if ((size != null) && (size.floatValue() > 0.0f))
				{
					float value = size.floatValue();
					
					if (labelView != null)
					{
						if (labelView.getId() == ResourceIds.widthTab)
						{
							bounds.moveBy(value, -1.0f);
							bounds.commit();
						}
						else if (labelView.getId() == ResourceIds.heightTab)
						{
							bounds.moveBy(-1.0f, value);
							bounds.commit();
						}
					}
					this.refreshPanels();
					this.invalidateView();
				}
			}
		}
		else if (event.equals("dvModeWall:AC"))
		{
			// A wall mode hands over to the cursor before labels are refreshed for the payload
			// area.
			if (currentMode instanceof AbstractWallMode)
			{
				this.switchToTraceTool();
			}
			this.refreshAreaLabels((dvArea) data);
		}
		else if (event.equals("dvModeWall:AU"))
		{
			Object[] values = (Object[]) data;
			// The payload is an array whose first two entries are the area and a string.
			this.notifyAreaRenamed((dvArea) values[0], (String) values[1], null);
		}
		else if (event.equals("dvMode:AUAL"))
		{
			this.refreshAreaLabels((dvArea) data);
		}
		else if (event.equals("dvModeWall:TAC"))
		{
			// Turns trace mode off on the controller, then selects without deselecting.
			if (this.currentMode != null) this.currentMode.setTraceMode(false);
			this.setSelectTool(false);
		}
		else if (event.equals("dvModeLabel:UAL"))
		{
			// Records adding a label.
			if (!this.isInactive()) this.pushUndoState(this.getResources().getString(StringIds.undoAddLabel));
		}
		else if (event.equals("dvModeLabel:PL"))
		{
			// Reports the placed label to the host.
			this.notifyLabelAttached((dvLabel) data);
		}
		else if (event.equals("dvModeLabel:ELM"))
		{
			// After editing a label, selection mode with the rotation panel opens.
			setModeInternal(new SelectionMode(), false);
			this.updateModeButtons();
			this.setToolbarMode(ModifyToolbarMode.ROTATION_MODE);
			this.showPanel();
		}
		else if (event.equals("dvModeLabel:DL"))
		{
			this.notifyLabelRemoved((dvLabel) data);
		}
		else if (event.equals("dvModeSelect:LN"))
		{
			this.notifyLabelAttached((dvLabel) data);
		}
		else if (event.equals("dvModeSelect:LF"))
		{
			this.onLabelMoved((dvLabel) data);
		}
		else if (event.equals("dvModeWall:SUAL"))
		{
			if (!this.isInactive())
			{
				// Records under the counter's current value and then advances it.
				this.pushUndoWithTarget(this.getResources().getString(StringIds.undoMoveLabel), Integer.toString(labelCounter), dvUndoManager.Operation.REPLACE_OR_ADD);
				
				labelCounter++;
			}
		}
		else if (event.equals("dvModeWall:SUMP"))
		{
			// Records under the current value without advancing it.
			if (!this.isInactive()) this.pushUndoWithTarget(this.getResources().getString(StringIds.undoMoveLabel), Integer.toString(labelCounter), dvUndoManager.Operation.ADD);
		}
		else if (event.equals("dvModeSymbol:UAS"))
		{
			if (!this.isInactive()) this.pushUndoState(this.getResources().getString(StringIds.undoAddSymbol));
		}
		else if (event.equals("dvModeSymbol:PS"))
		{
			// no action
		}
		else if (event.equals("dvModeSymbol:ESM"))
		{			
			this.setModeInternal(new SelectionMode(), false);
			this.updateModeButtons();
			// After placing a symbol, selection mode with the rotation-with-dimensions panel
			// opens.
			this.setToolbarMode(ModifyToolbarMode.ROTATION_DIMENSION_MODE);
			this.showPanel();
		}
		else if (event.equals("dvMode:AFS"))
		{
			// Hides the modify toolbar and ruler bar.
			this.hideModifyToolbar();
		}
		else if (event.equals("dvMode:AFC"))
		{
			// Shows them with the ruler synced.
			this.showModifyToolbar();
		}
		else if (event.equals("dvMode:SAT"))
		{
			// Opens the area type dialog for the payload area without saving undo.
			this.showAreaTypeDialog((dvArea) data, false);
		}
		else if (event.equals("dvMode:UMRT"))
		{
			String suffix;
			
			// Needs a page, a selection and the root view.
			if ((document != null) && (document.getSelection() != null) && (rootView != null))
			{
				SketchElement selected = document.getSelection().getElement();
				
				if (selected instanceof SketchItem)
				{
					SketchItem item = (SketchItem) selected;
					float angle = item.getRotation();
					TextView iView = (TextView) rootView.findViewById(ResourceIds.angleTab);
					if (iView != null)
					{
						suffix = contextRef;
						// Negative rotations get 360 added before truncating and wrapping: -30
						// shows 330 and 370 shows 10, each followed by contextRef.
						suffix = Integer.toString(((int) ((angle < 0.0f) ? angle + 360.0f : angle)) % 360) + suffix;
						iView.setText(suffix);
					}
					
					TextView dView = (TextView) rootView.findViewById(ResourceIds.dimensionAngleTab);
					if (dView != null)
					{
						suffix = contextRef;
						suffix = Integer.toString(((int) ((angle < 0.0f) ? angle + 360.0f : angle)) % 360) + suffix;
						dView.setText(suffix);
					}
				}
				else if (selected instanceof dvLabel)
				{
					dvLabel label = (dvLabel) selected;
					float angle = label.getRotation();
					TextView iView = (TextView) rootView.findViewById(ResourceIds.angleTab);
					if (iView != null)
					{
						suffix = this.contextRef;
						suffix = Integer.toString(((int) ((angle < 0.0f) ? angle + 360.0f : angle)) % 360) + suffix;
						iView.setText(suffix);
					}
				}
			}
		}
		else if (event.equals("dvModeWall:RDL"))
		{
			if (document != null)
			{
				String floor = (String) data;
				// Stores the payload as the page's length string; the floor label is updated only
				// for a non-null payload.
				document.setLengthString(floor);
				if (rootView != null)
				{
					TextView view = (TextView) rootView.findViewById(ResourceIds.floorLabel);
					if (floor != null) view.setText(document.getLengthString());
				}
			}
		}
		else if (event.equals("dvModeWall:TKC"))
		{
			// Rewrites unit labels on the keyboards.
			this.updateKeyboardUnitLabels();
		}
	}

	protected void handleLabelResult(int id, Intent intent)
	{
		// Like onLabelResult but without text mode or a panel refresh; mode buttons update
		// instead.
		if (id == Activity.RESULT_OK)
		{
			String label = intent.getStringExtra("label");
			String labelId = intent.getStringExtra("labelId");
			boolean stamp = intent.getBooleanExtra("labelstamp", false);
			
			this.setMode(new LabelMode(label, labelId, stamp));
			this.updateModeButtons();
		}
	}
	
	/**
	 * Select the wall length tab and set the wall value from its maximum
	 * and step.
	 * 
	 * @param view the view that was clicked.
	 */
	public void onAngleNudgeClick(View view)
	{
		// set the tab to the wall length tab
		this.highlightAngleView(ResourceIds.lengthTab);
		// Sets the wall length to its maximum, the wall's straight length, snapped to the step,
		// then records it.
		AngleControl2 control = this.createWallTarget();
		
		if (control != null)
		{
			float value = GeometryMath.snapToGrid(control.getMax(), control.getStep());
			
			control.setValue(value);
			control.apply();
			this.showValue(value);
			this.syncRulerWidget();
			this.refreshPanels();
			this.invalidateView();
		}
	}
	
	/**
	 * Select the width tab and round the current width to a step of 0.1.
	 * 
	 * @param view the view that was clicked.
	 */
	public void onWidthNudgeClick(View view)
	{
		// set the tab to the width tab
		this.highlightLabelView(ResourceIds.widthTab);
		// Sets the width to snapToGrid of the current width on a 0.1 grid; height stays with -1.
		CanvasBounds control = this.createDragTarget();
		
		if (control != null)
		{
			control.moveBy(GeometryMath.snapToGrid(control.getWidth(), 0.1f), -1.0f);
			this.refreshPanels();
			this.invalidateView();
		}
	}

	protected void onPagesResult(int result, Intent data) {
		// Canceled or missing data changes nothing.
		if (result == Activity.RESULT_CANCELED || data == null) {
			return;
		}
		
		DocumentManager manager											= DocumentManager.getInstance();

		// extract page order (there may be none)
		Parcelable[] array												= data.getParcelableArrayExtra("pageList");
		// Reorders pages first for any other result and records it as its own undo step.
		if (array != null) {
			List<UUID> pages											= new ArrayList<UUID>();
			for (Parcelable wrapper : array) {
				pages.add((UUID)((ParcelUuid)wrapper).getUuid());
			}
			manager.reorder(pages);
			if (!isInactive()) {
				pushUndoState(getResources().getString(StringRes.undo_reorder_pages));
			}
		}
		
		switch (result)
        {
			// new page created
	        case 2:
	        	// 2 adds a page, makes it current with the startup mode, records it and refreshes
	        	// the display.
	        	if (getActivity() != null) {
		        	applyDocument(manager.createDocument(getActivity()));
		        	scaleDocumentToDisplay(document);
		            applyStartupMode();
		            invalidateOptions();
					if (!isInactive()) {
						pushUndoState(getResources().getString(StringRes.undo_new_page));
					}
					updateCloseDistanceIndicator();
					updateModeButtons();
					invalidateView();
	        	}
	            break;

            // page selected
	        case 1:
				// 1 switches to the chosen page; pageCurrent must be present.
				UUID uuid												= ((ParcelUuid)data.getParcelableExtra("pageCurrent")).getUuid();	                
				applyDocument(manager.findDocument(uuid));
				updateTitle();
	        	invalidateOptions();
				if (!isInactive()) {
					pushUndoWithSelection(getResources().getString(StringRes.undo_select_page), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.IGNORE_SELECTION);
				}
				updateCloseDistanceIndicator();
				invalidateView();
				invalidateOptions();
	            break;
	            
            // blank sketch
	        case 3:
	            // 3 clears the first page as a blank sketch.
	            newSketch(data);
	            break;
	            
			// process nothing
	        case 0:
	            break;
	            
	        // Any other result code throws UnsupportedOperationException.
	        default:
			    throw new UnsupportedOperationException("Bad result from pages");
        }
	}

	/**
	 * A blank sketch, for the Pages dialog and the menu's New Sketch: the first page cleared, with
	 * an undo state, so Undo gives the page back. data (the Pages result, or null) is not read.
	 */
	protected void newSketch(Intent data) {
		// The first page becomes current and is cleared, with the startup mode and hidden
		// toolbars.
		applyDocument(DocumentManager.getInstance().getDocument(0));
		clearDocument();
		applyStartupMode();
		hideAllToolbars();
		refreshAltKeyboard();
		// The snapshot is what lets Undo give the page back.
		pushUndoState(getResources().getString(StringRes.undo_clear_page));
		invalidateOptions();
	}

	public void onCalculatorClick(View v) {
		// Records the event, then opens the summary if the feature allows.
		Analytics.logEvent("sketch_open_calc", null);
		showInfoDialog();
	}

	@Override
	public void onPassportResult(int result) {
		// turn off verification page
		setStatusVisible(false);
		// 1 continues to the license check, 2 shows error 4, and any other result shows error 2
		// with a retry.
		Log.d("Sketch", "Sketcher: onPassportValidationResult: result=" + result);
        switch(result)
        {
        	case 1:
        		verifyLicense();
        		break;
        		
			case 2:
				showErrorDialog(4);
				break;
        		
        	default:
				showErrorDialog(2);
        }
	}
	
	protected boolean isOptionsBarVisible() {
		if (rootView == null) {
			return false;
		}
		
        RelativeLayout row												= (RelativeLayout)rootView.findViewById(ResourceIds.options_bar);
        // Visible only when the options bar exists and is shown.
        return row != null && row.getVisibility() == View.VISIBLE;
	}
	
	public void onLabelsClick(View v) {
		Analytics.logEvent("sketch_open_labels", null);
		// In trace mode a toast is shown instead of the labels dialog.
		if (currentMode != null && currentMode.isTraceMode()) {
			showToast(getString(StringRes.labels_trace_warning), 1500L);
		}
		else {
			showLabelsDialog();
		}
	}
	
	protected void restoreUndoState(SymbolEntry symbol) {
		// A null snapshot, at the end of the history, changes nothing.
		if (symbol == null || getActivity() == null) {
			return;
		}

		// Parses the snapshot XML back into DocumentManager, then finds the page by the snapshot's
		// UUID.
		dvXML.readDocumentFromString(symbol.getSource(), getActivity(), null);
		DocumentManager manager											= DocumentManager.getInstance();
		dvDocument source												= manager.findDocument(symbol.getUuid());
		if (source != null) {
			resetLabelViews();
			applyDocument(source);
        	invalidateOptions();
			updateTitle();
			
			hideAllToolbars();
			
			String label												= symbol.getLabel();
			Bundle bundle												= symbol.getExtras();

			// Only the four drawing modes are restored; a snapshot taken in label or symbol mode
			// keeps the current controller.
			if (label.equals(ExternalWallMode.class.getSimpleName())) {
				setMode(new ExternalWallMode(document, bundle));
			}
			else if (label.equals(InternalWallMode.class.getSimpleName())) {
				setMode(new InternalWallMode(document, bundle));
			}
			else if (label.equals(SelectionMode.class.getSimpleName())) {
				setMode(new SelectionMode(document, bundle));
			}
			else if (label.equals(CursorMode.class.getSimpleName())) {
				setMode(new CursorMode(document, bundle));
			}

			updateModeButtons();
			
			// In selection mode the panel matching the restored selection is reopened.
			if (currentMode instanceof SelectionMode) {
				dvSelection selection = source.getSelection();
				
				if (selection != null) {
					switch (selection.getType()) {
						
						case WALL_MID :
							showModifyToolbar();
							break;
						case WALL_START :
							setToolbarMode(ModifyToolbarMode.ANGLE_LENGTH_MODE);
							showPanel();
							break;
						case WALL_END :
							setToolbarMode(ModifyToolbarMode.ANGLE_LENGTH_MODE);
							showPanel();
							break;
						case AREA :
							showPanel();
							break;
						case SYMBOL :
							setToolbarMode(ModifyToolbarMode.ROTATION_DIMENSION_MODE);
							showPanel();
							break;
					}
				}
			}

			invalidateView();
			
			updateDisplayMode();
		}
	
		// collectUnnamedItems is posted, so it runs after this restore even when the page was not
		// found.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				collectUnnamedItems();
			}
		});
	}

	protected void onSymbolsResult(int result, Intent data) {
        if (result == Activity.RESULT_OK)
        {
            // Category, name and stamp flag pick the symbol for SymbolMode.
            String category												= data.getStringExtra("category");
            String label												= data.getStringExtra("name");
            boolean symbolStamp											= data.getBooleanExtra("symbolstamp", false);

			setMode(new SymbolMode(category, label, symbolStamp));
            updateModeButtons();
        }
	}

	public void onPagesClick(View v) {
		Analytics.logEvent("sketch_open_pages", null);
		// In trace mode a toast is shown instead of the pages dialog.
		if (currentMode != null && currentMode.isTraceMode()) {
			showToast(getString(StringRes.pages_trace_warning), 1500L);
		}
		else {
			showPagesDialog();
		}
	}
	
	protected boolean isModifyToolbarVisible() {
		if (rootView == null) {
			return false;
		}

		// test if the modify toolbar and, where present, the ruler bar are visible
        View linearlayout0												= rootView.findViewById(ResourceIds.modify_toolbar);
        // True only when the modify toolbar is visible and, where present, the ruler bar too.
        boolean result													= linearlayout0 != null && linearlayout0.getVisibility() == View.VISIBLE;

        View linearlayout1												= rootView.findViewById(ResourceIds.ruler_bar);
        if (linearlayout1 != null) {
        	result														&= linearlayout1.getVisibility() == View.VISIBLE;
        }
        
        return result;
	}

	protected void onAngleResult(int result, Intent data) {
        if (result == Activity.RESULT_OK)
        {
            String angle												= data.getStringExtra("Angle");
            if (currentMode instanceof AbstractWallMode) {
            	((AbstractWallMode)currentMode).setAngle(Float.parseFloat(angle));
            }
        }
	}

	public void onSymbolsClick(View v) {
		Analytics.logEvent("sketch_open_symbols", null);
		if (currentMode != null && currentMode.isTraceMode()) {
			showToast(getString(StringRes.symbols_trace_warning), 1500L);
		}
		else {
			showSymbolsDialog();
		}
	}
	
	@Override
	public void onSymbolEvent(dvSymbolsManager.EventListener.Event eventType, String category, String symbolType) {
		invalidateView();
	}

	protected boolean isModifyPanelShown() {
		if (rootView == null) {
			return false;
		}

		// test if the modify toolbar and, where present, the ruler bar are visible
        View linearlayout0												= rootView.findViewById(ResourceIds.modify_toolbar);
        // Same test as isModifyToolbarVisible.
        boolean result													= linearlayout0 != null && linearlayout0.getVisibility() == View.VISIBLE;

        View linearlayout1												= rootView.findViewById(ResourceIds.ruler_bar);
        if (linearlayout1 != null) {
        	result														&= linearlayout1.getVisibility() == View.VISIBLE;
        }
        
        return result;
	}

	protected void hideModifyToolbar() {
		if (rootView == null) {
			return;
		}

        // Hides both bars; missing views are skipped.
        View linearlayout0												= rootView.findViewById(ResourceIds.modify_toolbar);
        if (linearlayout0 != null) {
        	linearlayout0.setVisibility(View.GONE);
        }
        
        View linearlayout1												= rootView.findViewById(ResourceIds.ruler_bar);
        if (linearlayout1 != null) {
        	linearlayout1.setVisibility(View.GONE);
        }
	}

	protected void showModifyToolbar() {
		if (rootView == null) {
			return;
		}

        View linearlayout0												= rootView.findViewById(ResourceIds.modify_toolbar);
        if (linearlayout0 != null) {
        	linearlayout0.setVisibility(View.VISIBLE);
        }
        
        View linearlayout1												= rootView.findViewById(ResourceIds.ruler_bar);
        if (linearlayout1 != null) {
        	// The ruler is synced before its bar shows, so it opens with the current limits and
        	// value.
        	syncRulerWidget();
        	updateRulerLabel();
        	linearlayout1.setVisibility(View.VISIBLE);
        }
	}

	// fit the whole document into the visible drawing area
	protected void zoomToFit(boolean invalidate) {
		// Skipped without a drawing view.
		dvView view														= getDrawingView();
		if (view == null) {
			return;
		}
		
		view.getRect();
		// The view rect, shrunk by the panels, is the area the page is fitted into.
		RectF rect														= view.getRect();
		adjustVisibleBounds(rect);
	
		// clear true means an empty page falls back to the plain display scale.
		fitDocumentToView(document, rect, true, false);

		if (invalidate) {
			invalidateView();
		}
	}
	
	protected void hideZoomBar() {
		if (rootView == null) {
			return;
		}

        // Hides the zoom bar when present.
        View view														= rootView.findViewById(ResourceIds.zoom_bar);
        if (view != null) {
        	view.setVisibility(View.GONE);
        }
	}

	protected void showZoomBar() {
		if (rootView == null) {
			return;
		}

        View view														= rootView.findViewById(ResourceIds.zoom_bar);
        if (view != null) {
    		RelativeLayout.LayoutParams params							= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		// Compact layouts without photos put the bar below the top bar.
    		if (compactLayout && !hasPhotos) {
    			params.addRule(RelativeLayout.BELOW, ResourceIds.top_bar);
    		}
    		// Layouts without any of the three flags, or an inactive fragment, align it right;
    		// otherwise landscape places it left of the side toolbar.
    		if ((!hasDrawing && !arcToolbarHidden && !hasPhotos) || isInactive()) {
    			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		}
    		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				params.addRule(RelativeLayout.LEFT_OF, ResourceIds.side_toolbar);
			}
			else {
    			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}

			// A fixed 3 px right margin.
			params.rightMargin											= 3;
    		view.setLayoutParams(params);
    		view.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void onLicenseResult(int result) {
		// turn off verification page
		setStatusVisible(false);
		// 0, 3 and unknown codes go back when a valid license exists and show error 4 otherwise; 1
		// goes back, 2 shows error 1 and 4 shows error 3.
		Log.d("Sketch", "onLicenseResult: result=" + result);
        switch(result)
        {
        	case 0:
        	case 3:
				if (getActivity() != null) {
					if (LicenseStorage.hasValidLicense(getActivity())) {
						handleBack();
					}
					else {
						showErrorDialog(4);
					}
				}
        		break;
        		
        	case 4:
				showErrorDialog(3);
				break;
        		
        	case 1:
        		handleBack();
        		break;
        		
        	case 2:
				showErrorDialog(1);
				break;
        		
        	default:
				if (getActivity() == null) {
					break;
				}
				if (LicenseStorage.hasValidLicense(getActivity())) {
					handleBack();
				}
				else {
					showErrorDialog(4);
				}
        }
	}

	protected void zoomToSelection() {
		// Areas fit into the panel-adjusted view and symbols into the whole view; other selections
		// do not zoom.
		dvView view														= getDrawingView();
		if (view == null) {
			return;
		}
		
		dvSelection selection											= null;
		if ((selection = document.getSelection()) != null) {
			if (selection.getType() == dvSelection.Type.AREA) {
				// zoom to fit
				dvArea area												= (dvArea)selection.getElement();
				// The area's bounds are fitted with clear and limitOnly false, so small areas are
				// enlarged.
				RectF rect												= view.getRect();
				adjustVisibleBounds(rect);
				fitRectToView(document, rect, area.getBounds(), 0.25F, false, false);
				invalidateView();
			}
			else if (selection.getType() == dvSelection.Type.SYMBOL) {
				SketchItem item											= (SketchItem)selection.getElement();
	        	// The symbol's polygon bounds are fitted the same way.
	        	RectF rectBounds										= item.getPolygon().getBounds();
	        	fitRectToView(document, view.getRect(), rectBounds, 0.75F, false, false);
				invalidateView();
			}
		}
	}
	
	protected void hidePageBar() {
		if (rootView == null) {
			return;
		}
		
        // Hides the page bar when present.
        RelativeLayout linearlayout0									= (RelativeLayout)rootView.findViewById(ResourceIds.page_bar);
        if (linearlayout0 != null) {
        	linearlayout0.setVisibility(View.GONE);
        }
	}

	public void editSelectedLabel() {
		dvLabel label													= null;
		// Labels edit themselves; an area edits its area label; other selections or none do
		// nothing.
		dvSelection selection											= document.getSelection();

		if (selection == null) {
			return;
		}

		if (selection.getElement() instanceof dvLabel) {
			label														= (dvLabel)selection.getElement();
		}
		else if (selection.getElement() instanceof dvArea) {
			label														= ((dvArea)selection.getElement()).getAreaLabel();
		}
		
		if (label != null) {
			if (listenerRef != null && listenerRef.get() != null) listenerRef.get().editLabel(label, label.getArea());
		}
	}

	protected void updateModeButtons() {
		// Needs a mode, an action bar and an active fragment.
		if (currentMode == null || getActionBar() == null || isInactive()) {
			return;
		}
		
		updateModeToolbar();
		
		// mode icons live in the action bar's custom view
		View customView													= getActionBar().getCustomView();
		// All five icons reset to inactive, then the active mode's icon is swapped; trace mode
		// also lights the trace button over whichever mode is active.
		if (customView != null) {
			ImageButton button0											= (ImageButton)customView.findViewById(ResourceIds.external_wall_button);
			if (button0 != null) {
				button0.setBackgroundDrawable(getResources().getDrawable(DrawableIds.ic_external_wall));
			}
	        ImageButton button1											= (ImageButton)customView.findViewById(ResourceIds.internal_wall_button);
	        if (button1 != null) {
	        	button1.setBackgroundDrawable(getResources().getDrawable(DrawableIds.ic_internal_wall));
	        }
	        ImageButton button2											= (ImageButton)customView.findViewById(ResourceIds.select_button);
	        if (button2 != null) {
	        	button2.setBackgroundDrawable(getResources().getDrawable(DrawableIds.ic_select));
	        }		
	        ImageButton button3											= (ImageButton)customView.findViewById(ResourceIds.cursor_button);
	        if (button3 != null) {
	        	button3.setBackgroundDrawable(getResources().getDrawable(DrawableIds.ic_cursor));
	        }		
	        ImageButton button4											= (ImageButton)customView.findViewById(ResourceIds.trace_button);
	        if (button4 != null) {
	        	button4.setBackgroundDrawable(getResources().getDrawable(DrawableIds.ic_trace));
	        }		

	        if (currentMode instanceof ExternalWallMode) {
	    		if (button0 != null) {
	    			button0.setBackgroundDrawable(getResources().getDrawable(DrawableIds.ic_external_wall_active));
	    		}
	        }
	        else if (currentMode instanceof InternalWallMode) {
	    		if (button1 != null) {
	    			button1.setBackgroundDrawable(getResources().getDrawable(DrawableIds.ic_internal_wall_active));
	    		}
	        }
	        else if (currentMode instanceof SelectionMode) {
	    		if (button2 != null) {
	    			button2.setBackgroundDrawable(getResources().getDrawable(DrawableIds.ic_select_active));
	    		}
	        }
	        else if (currentMode instanceof CursorMode) {
	    		if (button3 != null) {
	    			button3.setBackgroundDrawable(getResources().getDrawable(DrawableIds.ic_cursor_active));
	    		}
	        }

	        if (currentMode.isTraceMode()) {
	    		if (button4 != null) {
	    			button4.setBackgroundDrawable(getResources().getDrawable(DrawableIds.ic_trace_active));
	    		}
	        }
		}

		// The keyboard mode key follows the mode icon.
		updateKeyboardIcon();
	}
	
	protected void fitRectToView(dvDocument drawing, RectF viewRect, RectF contentRect, float fitRatio, boolean clear, boolean limitOnly) {
		// Without a page, transform or rects nothing changes.
		if (drawing == null) {
			return;
		}
		
		CanvasTransform transform										= drawing.getTransform();
		if (viewRect == null || transform == null || contentRect == null) {
			return;
		}
		
		// nothing to fit, optionally fall back to the default display scale
		if (!(contentRect.width() > 0.0F) && !(contentRect.height() > 0.0F)) {
			// Empty content, zero width and zero height, leaves the transform alone unless clear
			// asks for the plain display scale.
			if (clear) {
				if (drawing.isFitted()) {
					drawing.setFitted(false);
				}
				scaleDocumentToDisplay(drawing);
			}
			return;
		}
		
		// expand the bounding rectangle slightly to allow room for stroke widths
		contentRect.inset(-2.5F, -2.5F);
		
		// Content and surface sizes are mapped through the transform so the ratio compares them in
		// the same space.
		float contentWidth												= Math.abs(contentRect.width());
		float contentHeight												= Math.abs(contentRect.height());
        Offset		contentSize											= new Offset(contentWidth, contentHeight);
		
		float surfaceWidth												= viewRect.width();
		float surfaceHeight												= viewRect.height();
        Offset		surfaceSize											= new Offset(surfaceWidth, surfaceHeight); 
		
		transform.baseVector(contentSize);
		transform.inverseOverlayVector(surfaceSize);
		
		// Starts high so a zero dimension does not decide the scale.
		float scale														= Float.MAX_VALUE;		// set an absurdly high default, just in case of 0 drawings

		// prevent division by zero
		if (contentSize.x > 0) {
			// The smaller ratio wins: a 1000×800 surface and 500×100 content give min(2, 8) = 2.
			scale														= surfaceSize.x / contentSize.x;
		}
		if (contentSize.y > 0) {
			scale												= Math.min(scale, surfaceSize.y / contentSize.y);
		}
		
		// limitOnly caps the scale at 1, so fitting can shrink but not enlarge.
		if (limitOnly && scale > 1.0F) {
			scale														= 1.0F;
		}
		
		Matrix transformMatrix											= new Matrix();
		transformMatrix.reset();
		// setScale then postConcat with the overlay applies the scale before the existing overlay.
		transformMatrix.setScale(scale, scale);
		transformMatrix.postConcat(transform.getOverlayMatrix());
		transform.setOverlayMatrix(transformMatrix);
		drawing.setTransform(transform);
		
		// adjust transform to align centers
		PointF contentCenter											= GeometryMath.centerOf(contentRect);
		// After scaling, a translation moves the content's center onto the view's center, again
		// applied before the overlay.
		PointF viewCenter												= GeometryMath.centerOf(viewRect);
		transform.inverseBasePoint(contentCenter);
		transform.inverseOverlayPoint(viewCenter);
        Offset	transformOffset											= new Offset(contentCenter, viewCenter);
		transformMatrix													= new Matrix();
		transformMatrix.reset();
		transformMatrix.setTranslate(transformOffset.x, transformOffset.y);
		transformMatrix.postConcat(transform.getOverlayMatrix());
		transform.setOverlayMatrix(transformMatrix);
		drawing.setTransform(transform);
	}

	protected void hideOptionBars() {
		if (rootView == null) {
			return;
		}
		
        // Hides every option bar present.
        View linearlayout0												= rootView.findViewById(ResourceIds.modify_toolbar);
        if (linearlayout0 != null) {
        	linearlayout0.setVisibility(View.GONE);
        }
        
        View linearlayout1												= rootView.findViewById(ResourceIds.angle_bar);
        if (linearlayout1 != null) {
        	linearlayout1.setVisibility(View.GONE);
        }

        RelativeLayout linearlayout2									= (RelativeLayout)rootView.findViewById(ResourceIds.options_bar);
        if (linearlayout2 != null) {
        	linearlayout2.setVisibility(View.GONE);
        }
        
        RelativeLayout linearlayout3									= (RelativeLayout)rootView.findViewById(ResourceIds.label_bar);
        if (linearlayout3 != null) {
        	linearlayout3.setVisibility(View.GONE);
        }
        
        RelativeLayout linearlayout4									= (RelativeLayout)rootView.findViewById(ResourceIds.arc_bar);
        if (linearlayout4 != null) {
        	linearlayout4.setVisibility(View.GONE);
        }

        ActionBar actionbar												= getActionBar();
        // Re-shows a hidden action bar except in compact layout.
        boolean compactLayout = dvPreferences.isCompactLayout(getActivity());
        if (actionbar != null && !actionbar.isShowing() && !compactLayout)
        {
        	actionbar.show();
        }        
	}
	
	protected void redo() {
        Analytics.logEvent("sketch_redo", null);
		// Restores the next snapshot, if any.
		if (undoManager != null) {
			restoreUndoState(undoManager.redo());
		}
		
        // Unit labels refresh 20 ms later on a new Handler.
        new Handler().postDelayed(new Runnable() {
                @Override public void run() {
            		updateKeyboardUnitLabels();
                }
            }, 20);		
	}

	protected void fitDocumentToView(dvDocument drawing, RectF viewRect, boolean clear, boolean limitOnly) {
		// Fits the whole page bounds into viewRect.
		fitRectToView(drawing, viewRect, drawing.getBounds(), 0.25F, clear, limitOnly);
	}

	public void hideAllToolbars() {
		// Hides the modify, option and page bars.
		hideModifyToolbar();
		hideOptionBars();
        hidePageBar();
	}
	
	protected void undo() {
        Analytics.logEvent("sketch_undo", null);
		// Restores the previous snapshot, if any.
		if (undoManager != null) {
			restoreUndoState(undoManager.undo());
		}

        new Handler().postDelayed(new Runnable() {
                @Override public void run() {
            		updateKeyboardUnitLabels();
                }
            }, 20);
	}

	/**********************************************************
	 * 
	 * Called once the hosting activity's onCreate() has been completed
	 * 
	 *********************************************************/
	@Override																							
	public void onActivityCreated(Bundle savedInstanceState) {
        // The page bar is hidden before the host's setup continues.
        Log.d("Sketch", "onActivityCreated");

		hidePageBar();

		super.onActivityCreated(savedInstanceState);
	}

	protected void scrollCursorIntoView() {
		// adjust for scenarios where view is hidden
		dvView view														= getDrawingView();
		// Skipped without a drawing view.
		if (view == null) {
			return;
		}
		
		CanvasTransform transform										= document.getTransform();
		
		// scroll into view as necessary (never scale)
		RectF rect														= view.getRect();
		// The panel-adjusted view rect is mapped back into sketch coordinates.
		adjustVisibleBounds(rect);
		PointF point													= null;
		RectF bounds													= new RectF();
		transform.getInverseCombined().mapRect(bounds, rect);
		
		// Scrolls only when the cursor lies outside, leaving the scale as is.
		if (!bounds.contains((point = document.getCursor()).x, point.y)) {
			scrollToPoint(document, bounds, point);
			invalidateView();
		}
	}

	public void onDefaultWallClick(View view) {
		// Opens the wall dialog for the current wall mode.
		showDefaultWallDialog();
	}
	
	@Override
	public void onNameChanged(String name) {
		// The new name is also stored through saveLastUsedDisto.
		super.onNameChanged(name);
        
		FragmentActivity activity = getActivity();
        if (activity != null) {
			dvPreferences.saveLastUsedDisto(activity, name);
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes results on to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}
    private Bundle onCreateState;

    protected boolean openFile(String strFilePath) {
        // Loads with the current activity as context.
        return loadFromPath(strFilePath, getActivity());
    }

    protected void hidePanel() {
        // Hides the dimension panel.
        setViewVisibility(ResourceIds.resLowerB1, View.GONE);
    }

    private void setToolbarVisibility(int visibility) {
        // Sets the main toolbar's visibility.
        setViewVisibility(R.id.main_toolbar, visibility);
    }

    protected void showPanel() {
        // Shows the dimension panel when present.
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
        // The feature gate is kept weakly so the activity can be collected.
        if (activity instanceof FeatureGate) {
            modeRef = new WeakReference<FeatureGate>((FeatureGate) activity);
        }

        this.fragmentManager = getFragmentManager();

        // Screen size picks exactly one of the three layout flags.
        if (DeviceUtils.isNormalScreen(activity)) {
            hasPhotos = true;
        } else if (DeviceUtils.isLargeScreen(activity)) {
            hasDrawing = true;
        } else {
            arcToolbarHidden = true;
        }

        // user preference to layout in compact mode
        boolean compactLayout = dvPreferences.isCompactLayout(activity);
        // Compact layout overrides photos; these flags must be set before onCreateView, which
        // picks the layout from them.
        if (compactLayout) {
            hasPhotos = false;
            this.compactLayout = true;
        }

        super.onAttach(activity);
    }

    protected void scrollToPoint(dvDocument doc, RectF rect, PointF p) {
        // Scrolls with a quarter-of-the-view margin.
        scrollRectToPoint(doc, rect, p, 0.25f);
    }

    protected boolean loadFromPath(String strFilePath, Context context) {
        boolean result = false;

        BufferedReader input = null;
        try {
            File file = new File(strFilePath);

            // A null context, missing or unreadable file returns false without touching
            // DocumentManager.
            if (context != null &&
                    file.exists() &&
                    file.canRead()) {

                try {
                    // parse the file
                    input = new BufferedReader(new FileReader(file));

                    // Check to see if the file is XML before trying to read it
                    while (true) {
                        // Skips characters until the first '<'; a file with none throws, is logged
                        // and returns false.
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

                    dvXML.readDocumentInto(input, context, null);
                    DocumentManager mgr = DocumentManager.getInstance();
                    // Each loaded page gets the display scale.
                    if (mgr.getCount() > 0) {
                        for (int i = 0; i < mgr.getCount(); i++) {
                            scaleDocumentToDisplay(mgr.getDocument(i));
                        }
                        // Loading runs off the main thread: the rebuild below must not reach the views.
                        dvDocument.disableEvents();
                        // Areas that carry a dimension label are rebuilt and marked closed while
                        // events are off.
                        for (int i = 0; i < mgr.getCount(); i++) {
                            final dvDocument doc = mgr.getDocument(i);
                            // Areas that carry a dimension label get it rebuilt at the display
                            // scale and are marked closed.
                            doc.accept(new SketchVisitor() {
                                @Override
                                void onArea(dvArea area) {
                                    if (area.getDimensionLabel() != null) {
                                        doc.refreshArea(area);
                                        area.setClosed(true);
                                    }
                                }
                            });
                        }
                        // Events are turned back on before the first page becomes current.
                        dvDocument.enableEvents();
                        applyDocument(DocumentManager.getInstance().getDocument(0));
                    }
                    // true even when the file held no pages.
                    result = true;
                } catch (Exception ex) {
                    Log.e("Sketch", "openFile", ex);
                }
            }

        } finally {
            // The reader is closed whether parsing succeeded or not.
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

                // The point ends up inside the rect by a fraction of its size: with left 0, right
                // 100 and 0.25, a point at x 120 gives 120 - 100 + 25 = 45, and the shift of -45
                // leaves it at 75, 25 inside the right edge.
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

                Offset delta = new Offset(-dpx, -dpy);
                // The shift is taken through the base matrix and applied before the existing
                // overlay.
                x.baseVector(delta);

                Matrix m = new Matrix();
                m.reset();
                m.setTranslate(delta.x, delta.y);
                m.postConcat(x.getOverlayMatrix());
                x.setOverlayMatrix(m);
                doc.setTransform(x);
            }
        }
    }


    public void handleBack() {
        // In trace mode with a trace drawn it asks first; outside trace with no trace areas it
        // shows a toast; otherwise it toggles trace mode.
        if (currentMode != null) {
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
        // Routes dialog results by request code; 5 is ignored and unknown codes go to the base
        // class.
        switch (requestCode) {
            case 1:
                onAreaResult(resultCode, intent);
                break;
            case 2:
                onPagesResult(resultCode, intent);
                break;
            case 3:
                onSymbolsResult(resultCode, intent);
                break;
            case 4:
                onLabelResult(resultCode, intent);
                break;
            case 5:
                break;
            case 7:
                handleLabelResult(resultCode, intent);
                break;
            case 8:
                onAngleResult(resultCode, intent);
                break;
            case 9:
                startLogin(resultCode, intent);
                break;
            case 10:
                handleModeResult(resultCode, intent);
                break;
            default:
                super.onResult(requestCode, resultCode, intent);
                break;
        }
    }

    protected void autoSave() {
        // Check to make sure the sketch is non-empty
        DocumentManager mgr = DocumentManager.getInstance();
        // Counts items on every page; an empty sketch is not saved.
        int itemCount = 0;
        for (int i = 0; i < mgr.getCount(); i++) {
            itemCount += mgr.getDocument(i).getItems().size();
        }
        if (itemCount == 0) {
            Log.d("Sketch", "autoSave: nothing to save.  skipping.");
            return;
        }

        // Images, then XML; the counter resets only here.
        if (filePath != null) {
            Log.d("Sketch", "autoSave");
            saveSnapshotsDefault();
            writeFile(filePath);
            activeDialogCount = 0;
        }
    }

    protected void scaleDocumentToDisplay(dvDocument doc) {
        // Metrics are read once from the first activity available.
        if (displayMetrics == null) {
            if (getActivity() != null) {
                displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            }
        }

        CanvasTransform.setDisplayMetrics(displayMetrics);
        CanvasTransform t = doc.getTransform();
        Matrix m1 = new Matrix(t.getBaseMatrix());
        // The base scale is a tenth of the screen's dpi: on a 420 dpi screen one sketch unit spans
        // 42 px.
        m1.setScale(displayMetrics.xdpi / 10.0f, displayMetrics.ydpi / 10.0f);
        t.setBaseMatrix(m1);
    }

    protected void collectUnnamedItems() {
        // Across all pages, gathers labels and areas with a guid, locks every label and hands it
        // to the host with its nearest area, then reports the gathered items in one
        // onFragmentItems call.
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
                    // Every label is locked, whether or not it has a guid.
                    label.setLocked(true);
                    dvArea a = doc.findNearestArea(label, false);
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

        // Only a non-empty list is reported.
        if (unnamed.size() > 0) {
            listenerRef.get().onFragmentItems(this, unnamed);
        }
    }

    @Override
    public void onDocumentChanged(dvDocument doc, dvDocument.OnDocumentChangedListener.WhatChanged what) {
        View v = null;
        // Geometry and selection changes redraw; item and cursor changes also zoom or redraw;
        // length changes update the readouts and the panel.
        switch (what) {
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
                // With auto-zoom the cursor is kept in view, otherwise the view is only redrawn.
                if (dvPreferences.isAutoZoom(getAppContext())) {
                    ensureCursorVisible();
                } else {
                    invalidateView();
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
                        t.setText(doc.getLengthString());
                    }
                }

                // hide/show dimension panel when length changes
                if (compactLayout || hasPhotos) {
                    // Outside selection mode the panel follows whether a length string exists; in
                    // selection mode it hides when nothing is selected.
                    if (!(currentMode instanceof SelectionMode)) {
                        if (!LangUtils.isEmpty(doc.getLengthString())) {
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
                        // The preview keeps its old text when the length string is empty.
                        if (!LangUtils.isEmpty(doc.getLengthString())) {
                            TextView t = (TextView) v;
                            t.setText(doc.getLengthString());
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
            adjustVisibleBounds(r);
            RectF visible = new RectF();
            x.getInverseCombined().mapRect(visible, r);
            PointF pos = document.getCursor();
            // Fits the whole page without enlarging it when the cursor is off screen.
            if (!visible.contains(pos.x, pos.y)) {
                fitDocumentToView(document, r,
                        false, true);
                invalidateView();
            }
        }
    }

    public boolean isInTraceMode() {
        // False without a mode.
        return (currentMode != null) ? currentMode.isTraceMode() : false;
    }

    protected void invalidateView() {
        // Redraws the drawing view when it exists.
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
            // The soft keyboard stays hidden; the sketch uses its own keyboards.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        DeviceUtils.setLayoutNoLimits(context);

        // Popup builders clear this handler's messages before showing.
        popupHandler = new Handler();
        onCreateState = savedInstanceState;

        if (savedInstanceState != null) {
            // restore trace mode flag
            if (savedInstanceState.containsKey("inTraceMode") &&
                    savedInstanceState.getBoolean("inTraceMode")) {
                // The static trace flag is restored before any controller is created.
                BaseSketchController.setTraceModeFlag(true);
            }

            filePath = savedInstanceState.getString("filePath");
            formId = savedInstanceState.getString("formid");
            description = savedInstanceState.getString("description");

            if (savedInstanceState.getString("prefprefix") != null) {
                dvPreferences.setPrefix(savedInstanceState.getString("prefprefix"));
            }
        }

        // Only the non-compact layout has an options menu.
        if (compactLayout) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }
    }

    protected void fitSelectedWall(dvSelection.Type selectionType) {
        final dvView canvas = getDrawingView();
        // Works only in selection or label mode; when the chosen end is off screen it fits the
        // wall's bounds without enlarging.
        if (canvas != null) {
            dvDocument doc = this.document;
            CanvasTransform x = doc.getTransform();
            RectF r = canvas.getRect();
            adjustVisibleBounds(r);
            RectF visible = new RectF();
            x.getInverseCombined().mapRect(visible, r);

            if (document != null && document.getSelection() != null) {
                final SketchElement selectedElement = doc.getSelection().getElement();
                if (selectedElement != null &&
                        selectedElement instanceof Wall) {
                    final Wall selectedWall = (Wall) selectedElement;

                    // getEndPoint(false) is treated as the end and getEndPoint(true) as the start.
                    PointF pend = selectedWall.getEndPoint(false);
                    PointF pstart = selectedWall.getEndPoint(true);

                    if (currentMode instanceof SelectionMode ||
                            currentMode instanceof LabelMode) {
                        if (selectionType == dvSelection.Type.WALL_START &&
                                !visible.contains(pstart.x, pstart.y)) {
                            RectF bounds = selectedWall.getBounds();
                            fitRectToView(doc, r,
                                    bounds, 0.25f,
                                    false, true);
                            invalidateView();
                        } else if (selectionType == dvSelection.Type.WALL_END &&
                                !visible.contains(pend.x, pend.y)) {
                            RectF bounds = selectedWall.getBounds();
                            fitRectToView(doc, r,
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
        // Like fitSelectedWall, but scrolls the chosen end into view without changing the scale,
        // and only in selection mode.
        if (canvas != null) {
            dvDocument doc = this.document;
            CanvasTransform x = doc.getTransform();
            RectF r = canvas.getRect();
            adjustVisibleBounds(r);
            RectF visible = new RectF();
            x.getInverseCombined().mapRect(visible, r);

            if (document != null && document.getSelection() != null) {
                final SketchElement selectedElement = doc.getSelection().getElement();
                if (selectedElement != null &&
                        selectedElement instanceof Wall) {
                    final Wall selectedWall = (Wall) selectedElement;

                    PointF pend = selectedWall.getEndPoint(false);
                    PointF pstart = selectedWall.getEndPoint(true);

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
        // Switches to CursorMode and refreshes the buttons.
        setMode(new CursorMode());
        updateModeButtons();
    }

    public void onTraceToolClicked(View sender) {
        setMode(new CursorMode());
        updateModeButtons();
    }

    public void switchToDefaultTool() {
        // Switches to exterior walls and refreshes the buttons.
        setMode(new ExternalWallMode());
        updateModeButtons();
    }

    public void loadDocument(File file) {
        // The snapshot holds the state before loading, so undo can return to it.
        pushUndoState("Load Document");

        DocumentManager mgr = DocumentManager.getInstance();

        BufferedReader input = null;
        try {
            input = new BufferedReader(new FileReader(file));
            // Delete all current document in memory
            mgr.clear();
            // Pages are replaced by those in the file; the first becomes current.
            dvXML.readDocumentInto(input, this.getContext(), null);
            dvDocument newDocument = mgr.getDocument(0);
            if (newDocument != null) {
                resetLabelViews();
                applyDocument(newDocument);
                scaleDocumentToDisplay(document);
                invalidateOptions();
                updateTitle();
                refreshPanels();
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
        // With an animation, loading starts when it ends unless the fragment is being removed;
        // without one, at once.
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
        // Returns whether the trace is empty; false without a mode.
        return currentMode != null ? currentMode.isTraceEmpty() : false;
    }

    protected void showModeDialog() {
        FragmentManager fm = this.fragmentManager;
        if (fm != null) {
            // Preselects 0 to 3 for the four drawing modes, -1 otherwise; the choice returns
            // through handleModeResult.
            int modeIndex = -1;
            if (currentMode instanceof ExternalWallMode) {
                modeIndex = 0;
            } else if (currentMode instanceof InternalWallMode) {
                modeIndex = 1;
            } else if (currentMode instanceof SelectionMode) {
                modeIndex = 2;
            } else if (currentMode instanceof CursorMode) {
                modeIndex = 3;
            }
            ChoiceDialogFragment dialog = new ChoiceDialogFragment();
            dialog.setSelectedIndex(modeIndex);
            dialog.setResultListener(this);
            if (listenerRef != null) {
                dialog.setSizeProvider(listenerRef.get());
            }
            dialog.show(fm, ChoiceDialogFragment.class.getName());
        }
    }

    protected void showInfoDialog() {
        // do nothing if feature not supported
        if (modeRef != null && modeRef.get() != null) {
            // A FeatureGate that disables calculations stops the summary.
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
            // The summary opens on the current page's index.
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
            // Without an area, one is taken from the wall, label or area selection.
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
                    // An area passed in is used whatever its wall type; only a looked-up one must
                    // have external walls.
                    if (a.getWallType() != dvArea.WallType.EXTERNAL) {
                        a = null;
                    }
                }
            }
        }

        FragmentManager fm = this.fragmentManager;
        // Needs the fragment manager and host; otherwise no dialog opens.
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
        // Changes the panel without highlighting a field.
        applyToolbarMode(mode, false);
    }

    protected void showAdhocLabelDialog() {
        if (getActivity() == null) {
            return;
        }

        // Opens the ad hoc label dialog.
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

        // The mode is stored even when the toolbar view is missing.
        toolbarMode = mode;

        final View modeView =
                rootView.findViewById(ResourceIds.resLowerW2);
        if (modeView != null) {
            modeView.setVisibility(View.VISIBLE);
        }
        final View toolbarView =
                rootView.findViewById(ResourceIds.resLowerE1);
        if (toolbarView != null) {
            // In compact layout the action bar hides when the toolbar first appears.
            if (toolbarView.getVisibility() == View.GONE && dvPreferences.isCompactLayout(getActivity())) {
                ActionBar ab = getActionBar();
                if (ab != null) {
                    if (ab.isShowing()) {
                        ab.hide();
                    }
                }
            }

            // Widgets sync before updateToolbar reads them.
            syncAngleWidget();
            syncRulerWidget();
            updateToolbar(updateAll);
            toolbarView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("Sketch", "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // Adds this fragment's menu after the base class's items.
        inflater.inflate(MenuIds.resLowerA, menu);
    }

    @Override
    protected void createService() {
        super.createService();

        final dvView canvas = getDrawingView();
        if (canvas != null) {
            // super.handler is the base class's handler, not the private handler field below.
            super.handler.addListener(canvas);
        }
    }
    /**
     * Used only by showToast, which clears its pending callbacks before posting the next hide.
     */
    private Handler handler = new Handler();

    private interface ResizeControl {
        void setSize(float width, float height);

        void commit();

        float getHeight();

        float getWidth();
    }

    private interface RangeControl {
        float getMax();

        float getMin();

        void setValue(float value);

        float getValue();

        float getStep();

        void apply();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Sketch", "onCreateView");
        // The layout follows the flags set in onAttach: photos, compact or full.
        rootView = null;

        Activity activity = getActivity();
        if (hasPhotos) {
            rootView = inflater.inflate(LayoutIds.photoSketch, null);
        }
        else if (compactLayout) {
            rootView = inflater.inflate(LayoutIds.compactSketch, null);
        }

        else {
            rootView = inflater.inflate(LayoutIds.sketch, null);
        }
        // Toolbars get the navigation-bar margin before anything else.
        updateNavigationBars();
        if (compactLayout || hasPhotos) {
            // Compact and photo layouts start with their option bars hidden.
            hideOptionBars();
        }
        setupKeyboards();
        View view = rootView.findViewById(ResourceIds.loadIndicator);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                   isDataLoaded();
                }

            }
            );
        }
        Button button = (Button) rootView.findViewById(ResourceIds.redButton);
        if (button != null) {
            // SRC_ATOP colors only the button drawable's painted pixels, tinting the background
            // while keeping its shape.
            button.getBackground().setColorFilter(
                    new PorterDuffColorFilter(
                            0x90C80000, PorterDuff.Mode.SRC_ATOP));

        }
        button = (Button) rootView.findViewById(ResourceIds.blueButton);
        if (button != null) {
            button.getBackground().setColorFilter(
                    new PorterDuffColorFilter(
                            0x900000C8,
                            PorterDuff.Mode.SRC_ATOP));

        }
        button = (Button) rootView.findViewById(ResourceIds.greenButton);
        if (button != null) {
            button.getBackground().setColorFilter(
                    new PorterDuffColorFilter(
                            0x8000FF00,
                            PorterDuff.Mode.SRC_ATOP));
        }
        button = (Button) rootView.findViewById(ResourceIds.greenButtonAlt);
        if (button != null) {
            button.getBackground().setColorFilter(
                    new PorterDuffColorFilter(
                            0x8000FF00, PorterDuff.Mode.SRC_ATOP));
        }
        // Step buttons repeat while held.
        setupStepButtons();

        // some devices do not have multi-touch
        if (activity!=null
              && !activity.getPackageManager().hasSystemFeature(
              PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
            AlertDialog.Builder alert= new AlertDialog.Builder(activity);
            alert.setTitle("No Multitouch");
            alert.setMessage(
                  "This device does not support multitouch capabilities.  The Sketch functionality " +
                        "requires this to support panning and zooming.");
            alert.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    });

        }

        // Buttons found in this layout route to onClick.
        bindClickListeners();

        return rootView;
    }

    @Override
    protected void showToast(final String msg, long duration){
        // posting will also clear pending events
        handler.removeCallbacksAndMessages(null);
        // The message shows at once.
        showStatusText(msg);

        // The panel hides after duration ms; a newer toast cancels the older hide so its own time
        // counts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setStatusVisible(false);
            }
        }, duration);
    }

     public void showInterior() {
        // skipped when the interior feature is disabled
        if(modeRef!=null && modeRef.get()!=null && !modeRef.get().isFeatureEnabled("sketch.interior", true)) {
            // Returns when a FeatureGate disables interior walls.
            return;
        }
         SketcherFragment.this.setMode(new InternalWallMode());
         updateToolbar(false);
    }
    protected boolean isToolbarVisible2() {
        if (rootView==null) {
            return false;
        }
        // True only when the tool panel is visible and, where present, the toolbar panel too.
        boolean rc=true;
        View view = rootView.findViewById(ResourceIds.toolPanel);
        if (view==null || view.getVisibility()!=View.VISIBLE) {
            rc=false;
        }
        view = rootView.findViewById(ResourceIds.toolbarPanel);
        if (view!=null) {
            rc = rc & (view.getVisibility()==View.VISIBLE);
        }
        return rc;
    }
    protected void showLabelsDialog ()
    {
        // Needs the feature, the host and a fragment manager.
        if(modeRef!=null && modeRef.get()!=null && !modeRef.get().isFeatureEnabled("sketch.labels", true)) {
            return;
        }
        if (listenerRef==null || listenerRef.get()==null || getFragmentManager()==null) {
            return;
        }

        LabelsFragment dialog = new LabelsFragment();
        dialog.setResultListener(this);
        dialog.setSizeProvider(listenerRef!=null? listenerRef.get() : null);
        // The host's title becomes the labels path.
        dialog.setLabelsPath(listenerRef.get().getTitle());
        dialog.show(getFragmentManager(), "DialogFragmentLabels");
        return;

    }

    protected void refreshKeyboard() {
        if (rootView==null || getActivity()==null) {
            return;
        }
        KeyboardView keyboardView = null;
        // Swaps in the main layout, compact variant when compact.
        keyboardView = (KeyboardView)rootView.findViewById(ResourceIds.keyboardView);
        if (keyboardView!=null) {
            Keyboard mKeyboard = compactLayout
                                  ? new Keyboard(getActivity(), KeyboardLayouts.mainCompact)
                                  : new Keyboard(getActivity(), KeyboardLayouts.main);
            keyboardView.setKeyboard(mKeyboard);
            keyboardView.invalidateAllKeys();
            updateKeyboardUnitLabels();
        }
        updateKeyboardIcon();
    }

    @Override
    public void onDestroy() {
        Log.d("Sketch", "onDestroy");
        // Cancels a pending or running load with interruption.
        if (asyncLoader!=null &&
              (asyncLoader.getStatus()==AsyncTask.Status.PENDING ||
                    asyncLoader.getStatus()==AsyncTask.Status.RUNNING)) {
              asyncLoader.cancel(true);
        }

        super.onDestroy();

    }
    public void startSelectMode() {
        // Selection mode with deselection.
        setSelectTool(true);
    }

    protected void showPagesDialog ()
    {

        FragmentActivity activity = getActivity();
        // An empty trace is left and the dialog opens right away.
        if (currentMode!=null && currentMode.isTraceMode() && currentMode.isTraceEmpty()) {
            toggleSketchMode();
        }
        else if (currentMode!=null && currentMode.isTraceMode() && activity!=null){
            // leaving a trace mode needs confirmation first
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(StringIds.leaveTraceTitle)
                                                                  .setMessage(StringIds.leaveTraceMessage)
                                                                  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                      public void onClick(DialogInterface dialog, int which) {
                                                                          // After confirming, trace mode is left and the
                                                                          // method calls itself, which now opens the dialog.
                                                                          SketcherFragment.this.toggleSketchMode();
                                                                          showPagesDialog();
                                                                      }
                                                                  })
                                                                  .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                                      public void onClick(DialogInterface dialog, int which) {
                                                                          // do nothing
                                                                      }
                                                                  }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            return ;
        }

        if (activity == null || getFragmentManager()==null) {
            return;
        }


        // The dialog opens on the current page.
        DialogFragmentPages dialog = new DialogFragmentPages();
        dialog.setCurrentPageId(document.getDocumentId());
        dialog.setResultListener(this);
        if (listenerRef!=null) {
            dialog.setSizeProvider(listenerRef.get());
        }
        dialog.show(getFragmentManager(), "DialogFragmentPages");
        return;


    }

    protected void refreshAltKeyboard() {
        if (rootView==null || getActivity()==null) {
            return;
        }
        KeyboardView keyboardView = null;
        // Swaps in the alternate layout, compact variant when compact.
        keyboardView = (KeyboardView)rootView.findViewById(ResourceIds.keyboardView);
        if (keyboardView!=null) {
            Keyboard mKeyboard = compactLayout
                                  ? new Keyboard(getActivity(), KeyboardLayouts.altCompact)
                                  : new Keyboard(getActivity(), KeyboardLayouts.alt);
            keyboardView.setKeyboard(mKeyboard);
            keyboardView.invalidateAllKeys();
            updateKeyboardUnitLabels();

        }
    }

    public void setSelectTool(boolean auto) {
        // auto true also deselects.
        setModeInternal(new SelectionMode(), auto);
        // need to update the toolbar to show the
        // currently-active tool
        updateToolbar(false);
    }
    protected void showSymbolsDialog () {
         // Opens the symbol picker.
         if (getActivity()==null || getFragmentManager()==null) {
              return;
         }
         SymbolPickerFragment dialog = new SymbolPickerFragment();
         dialog.setResultListener(this);
         if (listenerRef!=null) {
              dialog.setSizeProvider(listenerRef.get());
         }
         dialog.show(getFragmentManager(), "DialogFragmentSymbols");
         return;

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }
    public void handleExit() {

        // In trace mode exit goes through handleBack.
        if (currentMode!=null && currentMode.isTraceMode()) {
            handleBack();
        }
        else {

            Activity activity = getActivity();
            // When this class's package starts with the host's package, handleBack runs without
            // the license check; a pending task makes the call do nothing.
            String className = SketcherFragment.class.getPackage().getName();
            if (activity!=null && className!= null && className.startsWith(activity.getPackageName())) {
                 handleBack();
            }
            else if (isBusy()) {
            }
            else if (checkLicense()) {
               // Otherwise a stored license is verified online or offline.
               verifyLicense();
            }
        }
    }

     protected void showDefaultWallDialog() {
          showWallDialog(null);
     }

     protected void showStatusText(String string) {
          // Needs the root view and an active fragment.
          if (rootView == null || isInactive()) {
               return;
          }

          View view = rootView.findViewById(ResourceIds.statusPanel);
          if (view != null) {
               view.setVisibility(View.VISIBLE);
               RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
               if (params == null) {
                    params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
               }
               int orientation = getResources().getConfiguration().orientation;
               // In landscape the panel sits left of the side panel unless compact; in full
               // portrait its params are replaced.
               if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (!compactLayout) {
                         params.addRule(RelativeLayout.LEFT_OF, ResourceIds.sidePanel);
                    }
               } else if (!compactLayout) {
                    params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
               }

               int toolPanel = ResourceIds.toolPanel;
               View panel = rootView.findViewById(toolPanel);
               // A visible tool panel pushes the status panel below it.
               if (panel != null && panel.getVisibility() == View.VISIBLE) {
                    params.addRule(RelativeLayout.BELOW, toolPanel);
               }

               view.setLayoutParams(params);
          }
          TextView textView;
          textView = (TextView) rootView.findViewById(ResourceIds.statusText);
          if (textView != null) {
               textView.setText(string);
          }
          // When a hint panel exists, its content is hidden and the status text shown.
          view = rootView.findViewById(ResourceIds.hintPanel);
          if (view != null) {
               view = rootView.findViewById(ResourceIds.hintContent);
               view.setVisibility(View.GONE);
               if (textView != null) {
                    textView.setVisibility(View.VISIBLE);
               }
          }
     }
    public void onExitClick(@SuppressWarnings("unused") View view) {

        // Same path as the trace button.
        handleExit();

    }
    protected void showWallDialog(String stg) {
        if (
              (currentMode instanceof AbstractWallMode) == false
                    || ((AbstractWallMode) currentMode).hasSnapLength() == false) {

            // Needs a wall mode with a snap length; otherwise a haptic buzz and a toast explain
            // why.
            getDrawingView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            if (currentMode instanceof AbstractWallMode) {
                if (!isInactive()) {
                    showToast( getString(StringIds.wallNotReady), 1500);
                }
            }
            else if (!isInactive()){
                showToast( getString(StringIds.wallToolRequired), 1500);
            }

            return;
        }
        // Internal walls open the dialog mirrored, and the current wall angle is the direction.
        boolean mirrored = ((AbstractWallMode) currentMode).getWallType() == dvArea.WallType.INTERNAL;
        float angle = ((AbstractWallMode) currentMode).getWallAngle();

        if (getActivity() == null || getFragmentManager()==null) {
            return;
        }

        {
            AngledWallDialog wallDialog=new AngledWallDialog();
            wallDialog.setDirection(Float.toString(angle));
            wallDialog.setMirrored(mirrored);
            wallDialog.setAngle(stg);
            wallDialog.setResultListener(this);
            if (listenerRef!=null) {
                wallDialog.setSizeProvider(listenerRef.get());
            }
            wallDialog.show( getFragmentManager(), AngledWallDialog.class.getName() );
            return;
          }

   }
protected void setStatusVisible(boolean set) {
    // Shows or hides the status panel, clears its text, and swaps the hint content with it.
    if (rootView == null) {
        return;
    }
    View view = rootView.findViewById(ResourceIds.statusPanel);
    if (view != null) {
        view.setVisibility(set ? View.VISIBLE : View.GONE);

    }
    TextView textView;
    textView = (TextView) rootView.findViewById(ResourceIds.statusText);
    if (textView != null) {
        textView.setText("");
    }
    view = rootView.findViewById(ResourceIds.hintPanel);
    if (view != null) {
        view = rootView.findViewById(ResourceIds.hintContent);
        view.setVisibility(set ?  View.GONE : View.VISIBLE);
        if (textView != null) {
            textView.setVisibility(set ? View.VISIBLE : View.GONE);
        }
    }
}


    public void onDefaultClick(View view) {
        // Switches to exterior walls.
        setInteriorMode(view, true);
    }
    public void saveIfDirty() {
        Log.d("Sketch", "save");
        // Saves only when snapshots were recorded since the last save.
        if (activeDialogCount >0) {
           autoSave();
        }
    }
    protected void showHint(){
        if (rootView==null) {
            return;
        }
        View view;

        // Shows the hint panel.
        view = rootView.findViewById(ResourceIds.hintPanel);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        updateTextVisibility();

    }

    public void setInteriorMode(View view, boolean set) {
        // true gives exterior walls; false gives interior walls only when a FeatureGate allows
        // them.
        if (set) {
            setMode(new ExternalWallMode());
        }
        else if (modeRef!=null && modeRef.get()!=null && modeRef.get().isFeatureEnabled("sketch.interior", true)) {
            // only when the interior feature is enabled
            setMode(new InternalWallMode());
        }
        updateToolbar(false);
    }

    public boolean saveToPath(String path) {
        Log.d("Sketch", "save");
        boolean rc=false;

            // A null path saves nothing and returns false.
            if (path != null) {
                saveSnapshotsDefault();
                 rc = writeFile(path);
            }

        return rc;
    }

    public void clearDocument() {

        // remove the labels

        if (document!=null && document.getItems()!=null) {

            // Labels are collected first and removed in a second loop, so the list being walked is
            // not changed while iterating.
            ArrayList<dvLabel> labels = new ArrayList<>();
            for (SketchElement e: document.getItems()) {
                if (e instanceof dvLabel ) {
                    labels.add((dvLabel) e);
                }
            }
            for (dvLabel e : labels) {
                notifyLabelRemoved(e);
                document.removeLabel(e);
            }

        }

        // Clears the page, then reapplies the display scale and startup mode.
        document.clear(true);
        scaleDocumentToDisplay(document);

        applyStartupMode();
        updateToolbar(false);

    }
    public boolean writeFile(String path)
    {
        boolean rc = false;
        Log.d("Sketch", "saveFile: " + path);
        BufferedOutputStream bo = null;
        File file = new File(path);

        // The parent folder must already exist; otherwise nothing is written.
        if (file.getParentFile().exists()== false) {
            return rc;
        }

        String parent = file.getParent();
        new File(parent).mkdirs();
        try {
            // 16 KB buffered UTF-8 output.
            bo = new BufferedOutputStream(new FileOutputStream(file), 16384);
            OutputStreamWriter out = new OutputStreamWriter(bo, "UTF-8");
            dvXML.writeTo(dvXML.Destination.FILE, out, "UTF-8");

            rc = true;
            if (listenerRef != null && listenerRef.get() != null) {
                // On success the host gets the XML and page images to attach.
                listenerRef.get().attachFiles(getSketchManager(), getSketchFiles());
            }

        } catch (Exception e) {
            Log.e("Sketcher", "saveFile", e);
        } finally {
            if (bo != null) {
                try {
                    bo.close();
                } catch (Throwable t) {

                }
            }

        }
        return rc;

    }

    @Override
   public void onClick(View v) {
    int id = v.getId();
        // The toolbar panel swallows its own clicks.
        if (id==ResourceIds.toolbarPanel){
            return;
        }
        else if (id==ResourceIds.labelButton) {
            onLabelButtonClick(v);
        }
        else if (id==ResourceIds.areaButton) {
            onAreaButtonClick(v);
        }
        else if (id==ResourceIds.toggleButton || id==ResourceIds.toggleButtonAlt) {
            refreshAltKeyboard();
        }
        else if (id==ResourceIds.rulerMinusButton) {
            decrementRulerValue(v);
        }
        else if (id==ResourceIds.rulerPlusButton) {
            incrementRulerValue(v);
        }
        else if (id==ResourceIds.rulerDecreaseButton  ) {
            onRulerDecreaseClick(v);
        }
        else if (id==ResourceIds.heightStepButton){
            onHeightStep(v);
        }
        else if (id==ResourceIds.widthStepButton){
            onWidthStep(v);
        }
        else if (id==ResourceIds.widthNudgeButton){
            onWidthNudgeClick(v);
        }
        else if (id==ResourceIds.angleSnapButton) {
            onAngleSnapClick(v);
        }
        else if (id==ResourceIds.angleNudgeButton) {
            onAngleNudgeClick(v);
        }
        else if (id==ResourceIds.rulerStepButton) {
            onRulerStepClick(v);
        }
        else if (id==ResourceIds.rotateButton) {
            onRotateClick(v);
        }
        else if (id==ResourceIds.doneButton) {
            hideModifyToolbar();
        }
        else if (id==ResourceIds.cancelButton) {
            hideModifyToolbar();
        }
        else if (id==R.id.calculator_button) {
            onCalculatorClick(v);
        }
        else if (id==R.id.default_wall_button) {
            onDefaultWallClick(v);
        }
        else if (id==ResourceIds.actionButton) {
            onActionButtonClick(v);
        }
        else if (id==R.id.other_options_button) {
            onOptionsClick(v);
        }
        else if (id==ResourceIds.resUpperP1 || id==ResourceIds.resUpperQ1 || id==ResourceIds.resUpperS1 || id==ResourceIds.resUpperR1) {
            onPopupMenuItemClick(v);
        }
        // A separate if: the menu buttons open the popup menu regardless of the chain above.
        if (id== ResourceIds.menuButton1 || id==ResourceIds.menuButton2
           || id==ResourceIds.menuButton4 || id==ResourceIds.menuButton3) {
            showPopupMenu();
        }
    }


    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        // Compact and photo layouts re-show the angled wall dialog so it resizes.
        if (compactLayout || hasPhotos) {

            if (getFragmentManager() != null) {
                // see if our dialog is visible
                Fragment frag = getFragmentManager().findFragmentByTag(AngledWallDialog.class.getName());
                if (frag != null && (frag instanceof AngledWallDialog)) {
                    AngledWallDialog wallDialog = ((AngledWallDialog) frag);
                    // dismiss it and bring it back in to get it to resize
                    String stg = wallDialog.getAngle();
                    wallDialog.dismiss();
                    new Handler().post(new Runnable() {
                        @SuppressWarnings("ConstantConditions")
                        public void run() {
                            showWallDialog(stg);
                        }
                    });

                }
            }

        }

        if (!isHidden()) {
            isDataLoaded();
        }


        // Rotation refreshes panels, dismisses the open popup, and reposts the toolbar and
        // keyboards; any exception is logged.
        try {
            if (currentMode instanceof SelectionMode) {
                refreshPanels();
            }
            if (popupWindow!=null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            else if (helpPopup!=null && helpPopup.isShowing()) {
                helpPopup.dismiss();
            }
            new Handler().post(new Runnable(){
                @Override
                public void run() {
                     // Runs after this callback returns, with the new orientation.
                     placeButtonBar(newConfig.orientation);
                     setupKeyboards();
                }
            });

            if (isCompactLandscape()) {
                refreshPanels();
            }

        } catch (Throwable t) {
            Log.e("Sketch", "onOrientationChanged: exception=" + t.getLocalizedMessage(), t);
        }
        if (!isHidden()) {
            updateNavigationBars();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPress(int i) {
        // Code 0 plays no click or haptic.
        if (i!=0) {
            View view = getDrawingView();

            if (view != null) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        }
    }
    @Override
    public void onRelease(int primaryCode) {
        FragmentActivity activity = getActivity();

        if (isInactive()) {
            return;
        }

        // Each special key's code is an integer resource compared in order; unmatched codes go to
        // the current mode.
        if (getResources().getInteger(Dimens.keyPlaceholder) == primaryCode) {
            // nothing to do for this key
        }

        else if (getResources().getInteger(Dimens.keyUndo) == primaryCode) {
            // Compact and photo layouts undo only; others also rebuild the keyboards.
            if (activity!=null && (compactLayout || hasPhotos)) {
                if (undoManager!=null && undoManager.canUndo()) {
                    undo();
                }
            }
            else  {

                if (undoManager!=null && undoManager.canUndo()) {
                    undo();
                }
                setupKeyboards();
            }

        }
        else if (getResources().getInteger(Dimens.keyRedo) == primaryCode) {
            if (activity!=null && (compactLayout || hasPhotos)) {
                if (undoManager!=null && undoManager.canRedo()) {
                    redo();

                }
            }
            else  {

                if (undoManager!=null && undoManager.canRedo()) {
                    redo();
                }
                setupKeyboards();
            }
        }
        else if (getResources().getInteger(Dimens.keyClose) == primaryCode) {
            // The close key completes the wall mode's current area.
            if (currentMode instanceof AbstractWallMode) {
                currentMode.completeArea(((AbstractWallMode) currentMode).getCurrentArea());
            }
            setupKeyboards();
        }

        else if (getResources().getInteger(Dimens.keyEdit) == primaryCode) {
            editSelectedLabel();
        }

        else if (getResources().getInteger(Dimens.keyMenu) == primaryCode) {
            // Menu key: landscape on large screens toggles the popup menu; compact non-photo
            // layouts show the panel.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && hasDrawing) {
                if (popupWindow != null && dirty) {
                    popupWindow.dismiss();
                } else {
                    showPopupMenu();
                }
            } else if (!hasPhotos && compactLayout) {
                showPanel();
            }

        }
        else if (getResources().getInteger(Dimens.keyDisabled) == primaryCode) {
            // nothing to do for this key
        }

        else if (getResources().getInteger(Dimens.keyKeyboard) == primaryCode) {
            refreshKeyboard();

        }
        else if (getResources().getInteger(Dimens.keyAltKeyboard) == primaryCode) {
            refreshAltKeyboard();
        }
        else if (getResources().getInteger(Dimens.keyPages) == primaryCode) {
            onPagesClick(null);
        }
        else if (getResources().getInteger(Dimens.keyLabels) == primaryCode) {
            onLabelsClick(null);
        }
        else if (getResources().getInteger(Dimens.keySymbols) == primaryCode) {
            onSymbolsClick(null);
        }

        else if (getResources().getInteger(Dimens.keyDefaultArea) == primaryCode) {
            onDefaultAreaClicked(null);
        }
        else if (getResources().getInteger(Dimens.keyText) == primaryCode) {
            placeTextLabel(null);
        }
        else if (getResources().getInteger(Dimens.keySketchType) == primaryCode) {
            showModeDialog();

        }
        else if (getResources().getInteger(Dimens.keyAdhocLabel) == primaryCode) {
            // The ad hoc label key needs the interior feature allowed.
            if(modeRef!=null && modeRef.get()!=null && modeRef.get().isFeatureEnabled("sketch.interior", true)) {
                showAdhocLabelDialog();
            }
        }
        else {
            if (currentMode!=null && activity!=null) {
                currentMode.onModeChanged(activity, primaryCode);
            }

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

        private SketchItem element;

        /**
         * Rotation control for a symbol that marks it modified and records undo under its own
         * string.
         */
        public ElementAngleControl(SketchItem element) {
            this.element = element;
        }

        @Override
        public void setValue(float value) {
            element.setRotation(value);
            element.setModified(true);
        }

        @Override
        public void commit() {
            if (!SketcherFragment.this.isInactive()) {
                SketcherFragment fragment = SketcherFragment.this;
                fragment.pushUndoWithSelection(fragment.getResources().getString(StringIds.resLf1),
                        dvUndoManager.Operation.REPLACE_OR_ADD,
                        SelectionOption.CHECK_SELECTION);
            }
        }

        @Override
        public float getValue() {
            return element.getRotation();
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Units changes rewrite keyboard labels, clear the length string, and rebuild every page's
        // dimension text.
        if (key.equals("prefUnitsKey")) {
            updateKeyboardUnitLabels();
            updateCloseDistanceIndicator();

            if (document != null) {
                dvDocument d = document;
                d.setLengthString("");

                DocumentManager dm = DocumentManager.getInstance();
                if (dm != null) {
                    for (int i = 0; i < dm.getCount(); i++) {
                        dvDocument doc = dm.getDocument(i);
                        if (doc != null) {
                            doc.accept(new SketchVisitor() {

                                // Set by onDocumentAdded and passed to updateDimensionText for
                                // that page's areas.
                                private dvDocument document;

                                @Override
                                public void onArea(dvArea area) {
                                    // Dimension text is left as is while getActivity() returns null.
                                    if (SketcherFragment.this.getActivity() != null) {
                                        MeasurementUnit formatter =
                                                dvPreferences.createFormatter(SketcherFragment.this.getActivity());
                                        area.updateDimensionText(document, formatter);
                                    }
                                }

                                @Override
                                public void onDocumentAdded(dvDocument that) {
                                    document = that;
                                }
                            });
                        }
                    }
                }

                // Visible toolbars refresh; the ruler syncs to the new units.
                if (isToolbarVisible2()) {
                    refreshPanels();
                }
                if (isToolbarVisible()) {
                    syncRulerWidget();
                    refreshPanels();
                }
                if (isToolbarVisible()) {
                    syncRulerWidget();
                    updateRulerLabel();
                }
            }
        } else {

            // Close-distance preferences refresh the indicator; hints change text visibility.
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

    public boolean canHandleFeature(String id) {
        // With unsaved snapshots the id is used as a save path and its result returned; otherwise
        // true.
        if (activeDialogCount > 0) {
            return saveToPath(id);
        } else {
            return true;
        }
    }

    protected int getPanelHeight() {
        // Zero without a root or panel.
        if (rootView == null) {
            return 0;
        } else {
            View panel = rootView.findViewById(ResourceIds.resLowerF1);
            return panel != null ? panel.getHeight() : 0;
        }
    }

    void saveSnapshotsDefault() {
        // Writes snapshots with the current activity.
        saveSnapshots(getActivity());
    }

    protected boolean isPanelVisible() {

        // Visible only when the panel exists and is shown.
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

        // Handled items close the menu; super's result is returned whatever happened here.
        boolean handled = false;

        // Handle item selection
        if (item.getItemId() == ResourceIds.resLowerF) {
            onPagesClick(null);
            handled = true;
        } else {
            if (item.getItemId() == ResourceIds.resLowerD) {
                undo();
                handled = true;
            } else {
                if (item.getItemId() == ResourceIds.resLowerE) {
                    redo();
                    handled = true;
                } else {
                    if (item.getItemId() == ResourceIds.resLowerI) {
                        refreshAltKeyboard();
                        handled = true;
                    } else {
                        if (item.getItemId() == ResourceIds.resLowerA) {
                            placeTextLabel(null);
                            handled = true;

                        } else {
                            if (item.getItemId() == ResourceIds.resLowerH) {
                                Analytics.logEvent("sketch_share_sketch", null);

                                boolean state = false;
                                if (modeRef != null && modeRef.get() != null) {
                                    state = modeRef.get().isFeatureEnabled("sketch.share", true);
                                }

                                // Sharing needs a FeatureGate that allows it.
                                if (state) {
                                    shareImages();
                                    handled = true;
                                }
                            } else {
                                if (item.getItemId() == ResourceIds.resLowerG) {
                                    Analytics.logEvent("sketch_open_recent_sketches", null);

                                    if (listenerRef != null && listenerRef.get() != null) {
                                        listenerRef.get().save();
                                        handled = true;
                                    }

                                } else if (item.getItemId() == ResourceIds.resLowerC) {
                                    onOptionsClick(null);
                                    handled = true;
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

        return super.onOptionsItemSelected(item);
    }

    public void saveSnapshots(Context context) {
        Log.d("Sketch", "saveSnapshots");

        // Needs a path with a dot.
        if (filePath != null) {
            int i = filePath.lastIndexOf('.');
            if (i >= 0) {
                String basePath = filePath.substring(0, i);

                try {
                    // One 600×800 RGB_565 bitmap is reused for every page.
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

                        // Page i is saved as base plus i + 1, so the first page is base1.png.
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

                    int dc = dm.getCount();
                    // Images of removed pages are deleted: going from 5 to 3 pages removes
                    // base4.png and base5.png.
                    if (dc < documentCount) {
                        for (i = dc; i < documentCount; i++) {
                            File file = new File(
                                    basePath + Integer.toString(i + 1) + ".png");
                            file.delete();
                        }
                    }

                    // The new count becomes the baseline.
                    documentCount = dc;
                } catch (Exception ex) {
                    Log.w("Sketch", "saveSnapshots", ex);
                }

            }
        }
    }

    public void toggleSketchMode() {

        // Entering trace from another mode first switches to exterior walls, then flips the flag
        // on that new controller.
        if (currentMode != null
                && !currentMode.isTraceMode()) {
            setMode(new ExternalWallMode());
        }

        if (currentMode != null) {
            currentMode.setTraceMode(!currentMode.isTraceMode());
        }

        updateModeButtons();
        setupShapeKeyboard();
        if (hasPhotos) {
            updateModeToolbar();
        }

    }

    protected void pushUndoState(String name) {
        if (undoManager != null) {
            // The controller's state is stored with the snapshot, then the autosave counter
            // advances.
            Bundle modeState = new Bundle();
            if (currentMode != null) {
                currentMode.saveState(modeState);
            }
            undoManager.addSnapshot(name, document, getModeName(), modeState);
            maybeAutoSave();
        }
    }

    protected void moveSelectedItems(Wall.WallEnd dragEnd, Wall.WallEnd wall, float degrees,
                                     float pixels, boolean strictAngles, boolean lock, boolean removeLock) {
        if (document != null) {

            // Checked before moving, so the cursor can follow the end afterward.
            boolean snappedToCorner = wall.getCorner().isNear(document.getCursor());

            // Apply direction to end
            Offset vector = new Offset(degrees);
            // A vector pixels long in the direction of degrees is added to the end's point.
            vector.normalize();
            vector.scale(pixels);

            PointF endPoint = dragEnd.getPoint();
            endPoint.offset(vector.x, vector.y);

            boolean wasOpen = wall.getArea().isOpen();
            // An open area with lock moves the chain; a closed one with removeLock moves the end;
            // otherwise only the point is set.
            if (lock && wall.getArea() != null && wasOpen) {
                document.moveWallChain(wall, endPoint, strictAngles);
            } else {
                if (removeLock && !wasOpen) {
                    document.moveWallEnd(wall, endPoint, strictAngles);
                } else {
                    document.setWallEndPoint(wall, endPoint);
                }
            }

            DocumentAttacher attacher = new DocumentAttacher(document, getActivity());
            // The visitor rebuilds bulges and dimension text.
            document.accept(attacher);

            if (snappedToCorner) {
                document.setCursor(endPoint);
            }
        }
    }

    @Override
    public void onPause() {

        if (document != null) {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(getAppContext());
            SharedPreferences.Editor editor = prefs.edit();
            // initSketcher reopens this page by UUID.
            editor.putString("prefCurrentDocUUID", document.getDocumentId().toString());
            editor.commit();
        }

        // Unsaved snapshots are saved.
        saveIfDirty();

        super.onPause();
    }

    @Override
    protected void stopLoading() {

        // Replaces the custom view with the plain title.
        ActionBar ab = getActionBar();
        if (ab == null) {
            return;
        }

        ab.setDisplayShowCustomEnabled(false);
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(null);

    }

    protected void pushUndoWithSelection(String name,
                                         dvUndoManager.Operation op, SketcherFragment.SelectionOption options) {
        // Store the ID of the selected element with the snapshot

        if (undoManager != null && document != null) {

            // CHECK_SELECTION uses the selected element's guid; otherwise the session id.
            String guid = null;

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

            // No guid means nothing is recorded.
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
            // Visible only when the overlay exists and is shown.
            RelativeLayout overlay = rootView.findViewById(ResourceIds.resLowerB1);
            return overlay != null && overlay.getVisibility() == View.VISIBLE;
        }
    }

    public void placeTextLabel(View view) {

        Analytics.logEvent("sketch_place_text_label_open", null);

        // Defaults to allowed; a FeatureGate can refuse.
        boolean state = true;
        if (modeRef != null && modeRef.get() != null) {
            state = modeRef.get().isFeatureEnabled("sketch.freeformlabel", true);
        }

        if (state) {
            // In trace mode a toast is shown instead.
            if (currentMode != null && currentMode.isTraceMode()) {

                showToast(getString(StringIds.resLy0),
                        1500);
                return;
            }

            showAdhocLabelDialog();
        }

    }

    protected void pushUndoWithTarget(String name, String guid,
                                      dvUndoManager.Operation op) {
        // Records under an explicit target guid.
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
        // Refreshes margins and shows the page number icon.
        Log.d("Sketch", "onPrepareOptionsMenu");

        updateNavigationBars();

        MenuItem menuItem;

        menuItem = _menu.findItem(ResourceIds.resLowerF); // Pages
        if (menuItem != null) {
            // The number is the page index plus one.
            menuItem.setIcon(getNumberDrawable(
                    DocumentManager.getInstance().indexOf(document) + 1));
        }

        // Small layouts always show Undo and Text; options show in landscape only.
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
                        getResources().getConfiguration().orientation;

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

                // Large screens show the three actions only in landscape.
                int orientation =
                        getResources().getConfiguration().orientation;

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

                // Keyboard item placement differs on these devices.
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

        // Auto-zoom keeps the cursor visible; otherwise the page is fitted.
        if (dvPreferences.isAutoZoom(getAppContext())) {
            ensureCursorVisible();
        } else {
            zoomToFit(true);
        }
    }

    public void stepRulerValue(View view, boolean increase) {

        // Highlights resLowerS before stepping.
        highlightAngleView(ResourceIds.resLowerS);

        FragmentActivity activity = getActivity();
        AngleControl control = createAngleControl();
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
        // Enabled controls round down on increase and up on decrease; disabled ones the reverse.
        if ((increase && control.isEnabled())
                || (!increase && !control.isEnabled())) {
            nextValue = GeometryMath.floorToGrid(value, increment);
        } else {
            nextValue = GeometryMath.ceilToGrid(value, increment);
        }

        // The change moves a linked dimension label along.
        float change = nextValue - value;
        control.setValue(nextValue);

        if (label != null) {
            moveLinkedLabel(label, change);
        }

        // Commit records undo.
        control.commit();

        syncAngleWidget();
        refreshPanels();
        invalidateView();

    }

    protected void updateRulerLabel() {
        if (rootView == null) {
            return;
        }

        // Shows the ruler value scaled to units.
        RulerWidget ruler = (RulerWidget) rootView.findViewById(ResourceIds.resLowerY);
        TextView textView = (TextView) rootView.findViewById(ResourceIds.resLowerX);
        if (ruler == null || textView == null || getActivity() == null) {
            return;
        }

        float value = ruler.getValue();

        MeasurementUnit formatter = dvPreferences.createFormatter(getActivity());
        textView.setText(formatter.formatLength(formatter.scaleToUnit(value)));
    }

    @Override
    public void onRulerEvent(RulerWidget source, RulerWidget.Event evt) {
        // Changes apply live; finalized values record undo; Y is the main ruler, O1 the offset
        // ruler.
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
        // Steps down.
        stepRulerValue(view, false);
    }

    public void setAreaCalcType(Context context, String id, dvArea.CalcMode mode) {

        // Same pattern as setLabelText: in memory after loading, otherwise reload, change and
        // rewrite the file.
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
                        do {
                            reader.mark(10);
                            read = reader.read();

                            if (read == -1) {
                                reader.close();
                                throw new Exception("EOF reached");
                            }

                        } while (read != '<');
                        // Rewinds to the first '<' before parsing.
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
        if (getActivity() == null) {
            return;
        }

        // The indicator shows only when enabled, in a wall mode with an open area and the cursor
        // on a point.
        boolean shown = dvPreferences.isDistanceToCloseShown(getActivity());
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
                        // On the start vertex's corner it measures to the first vertex, otherwise
                        // to the start vertex.
                        if (hitPoint == area.findStartVertex().getCorner()) {
                            firstPoint = area.getFirstVertex().getPoint();
                        } else {
                            firstPoint = area.findStartVertex().getPoint();
                        }

                        // dx and dy are first point minus cursor point; (3, -2) shows 3 with the
                        // positive width icon and 2 with the negative height icon.
                        state = updateDimensionLabels(
                                firstPoint.x - holderPoint.x,
                                firstPoint.y - holderPoint.y);
                    }
                }
            }
        }

        if (state) {
            setIndicatorVisible(true);
        } else {
            setIndicatorVisible(false);
        }
    }

    @Override
    public boolean isDataLoaded() {
        // Mirrors the loaded flag.
        return loaded;
    }

    @Override
    public String getScreenTitle() {
        DocumentManager dm = DocumentManager.getInstance();
        // Includes the page name when a page exists.
        if (document != null) {
            return "Sketcher " + dm.getDocumentName(getActivity(), document);
        }
        return "Sketcher";
    }

    public void incrementRulerValue(View view) {
        // Steps up.
        stepRulerValue(view, true);
    }

    public void setFileArguments(Bundle bundle) {
        // Read by startLoad and the pre-load edits.
        savedState = bundle;
    }

    protected void updateKeyboardIcon() {

        // Sets the mode icon on the keyboard key with the resource code.
        if (rootView == null || isInactive()) {
            return;
        }

        Drawable icon = getModeIcon();

        android.content.res.Resources res = getResources();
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
        // Setup runs 250 ms later, after the view exists.
        super.onResume();

        Log.d("Sketch", "onResume");
        Analytics.setCurrentScreen(getActivity(), "Sketcher",
                getScreenName());

        invalidateOptions();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidateOptions();
                setupKeyboards();
                setBusyFlag(false, false);
                setupActionBar();
                bindToolbar();
                updateActionBarVisibility();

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
        // Only the page holding the label is searched; the first area under it wins.
        DocumentManager dm = DocumentManager.getInstance();

        for (int d = 0; d < dm.getCount(); d++) {

            dvDocument doc = dm.getDocument(d);

            int index = doc.getItems().indexOf(label);
            if (index == -1) {
                continue;
            }

            Iterator<dvArea> itr = doc.getAreasAtPoint(
                    label.getRenderPosition()).iterator();
            if (itr.hasNext()) {
                return itr.next();
            }
        }

        return null;
    }

    public void onDefaultAreaClicked(View view) {
        // Opens the area type dialog for the selection with undo.
        showAreaTypeDialog(null, true);
    }
    private boolean headerHidden = false;

    private boolean isIntentReceived = false;
    private BaseSketchController previousMode;
    private TextView houseView;

    //update width and height labels
    protected boolean updateDimensionLabels(float w, float h)
    {
        // Sign decides icons, magnitudes are formatted.
        if (rootView == null)
            return false;

        TextView v1     = rootView.findViewById(ResourceIds.widthText);
        TextView v2     = rootView.findViewById(ResourceIds.heightText);
        ImageView img1 = rootView.findViewById(ResourceIds.widthIcon);
        ImageView img2 = rootView.findViewById(ResourceIds.heightIcon);

        if (v1 != null && v2 != null  && img1 != null && img2 != null)
        {
            Context context = getAppContext();
            int color = context.getResources().getColor(ColorIds.textColorDefault);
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

            Context context2 = this.getActivity();
            MeasurementUnit formatter = dvPreferences.createFormatter(context2);
            v1.setText(formatter.formatLength(w));
            v2.setText(formatter.formatLength(h));
            return true;
        }
        return false;
    }

    protected void updateKeyboardUnitLabels()
    {
        // Needs the root, activity and resources.
        if (this.rootView == null || this.getActivity() == null || this.getResources() == null)
            return;

        // Keys carrying feetKey get labeled and coded as lengthKey.
        int lengthKey = this.getResources().getInteger(Dimens.decimalKeyCode);
        int feetKey  = this.getResources().getInteger(Dimens.feetKeyCode);
        String unitsLabel = ".";

        //set units symbol for feet-and-inches display mode
        if (dvPreferences.getUnits(this.getActivity()) == dvPreferences.Units.FEET_INCHES)
        {
            // Feet-and-inches swaps the codes and labels keys "'".
            feetKey = this.getResources().getInteger(Dimens.decimalKeyCode);
            lengthKey = this.getResources().getInteger(Dimens.feetKeyCode);
            unitsLabel = "'";
        }

        //set decimal symbol and key code
        KeyboardView kbViewLower = this.rootView.findViewById(ResourceIds.depthKeyboard);
        if (kbViewLower != null)
        {
            Keyboard.Key[] keys = kbViewLower.getKeyboard().getKeys().toArray(new Keyboard.Key[0]);
            // Each keyboard present is scanned.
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
     * Saves mode, paths, counter and panel states.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        Log.i("Sketch", "onSaveInstanceState");

        if (dvPreferences.getPrefix() != null)
        {
            state.putString("prefprefix", dvPreferences.getPrefix());
        }

        if (this.document != null && this.document.getDocumentId() != null)
        {
            state.putString("currentDocUUID", this.document.getDocumentId().toString());
        }

        if (currentMode != null)
        {
            // Mode name and controller state share this bundle.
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

        state.putInt("autosaveSteps", activeDialogCount);

        state.putBoolean("arcToolbarVisible", isModifyToolbarVisible());
        state.putBoolean("directionButtonsVisible", isOverlayVisible());

        if (this.toolbarMode != null)
        {
            // Stored as the ordinal.
            state.putInt("modifyToolbarMode", this.toolbarMode.ordinal());
        }

        state.putBoolean("modifyToolbarVisible", isToolbarVisible2());
        state.putBoolean("statusbarVisible", isPanelVisible());

        if (currentMode != null)
        {
            state.putBoolean("inTraceMode", currentMode.isTraceMode());
        }

        super.onSaveInstanceState(state);
    }


    //----- POPUP MENU
    public void showAreaOptionsPopup(View buttonView)
    {
        // Needs the root view and an activity.
        final Context context = getActivity();

        if (rootView == null || context == null)
            return;

        String[] buttons;
        // Two fixed items.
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

        int offset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, context.getResources().getDisplayMetrics());
        View drawingView = getDrawingView();

        if (drawingView != null)
        {
            int width = drawingView.getWidth();
            // Half width for photos or compact, else a third.
            popup.setWidth((hasPhotos || compactLayout) ? width / 2 : width / 3);
        }

        popup.setBackgroundDrawable(getResources().getDrawable(DrawableIds.popupBackground));
        popup.setTouchable(true);
        popup.setClippingEnabled(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);



        popup.showAsDropDown(buttonView, -offset, -offset);
    }



    //----- DOCUMENT

    protected void applyDocument(dvDocument document)
    {
        // Also hands the page to the view and controller.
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
        // false leaves hardware keys to default handling.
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
    public String getScreenName()
    {
        return "Sketcher";
    }


    //very simple asynctask
    private class LoadSketchTask extends BaseTask<Bundle, Void, Boolean>
    {
        /**
         * Loads off the main thread via initSketcher.
         */
        public LoadSketchTask()
        {
            super();
        }

        //run on UI thread - before doInBackground
        @Override
        protected void onPreExecute()
        {
            // Ends early when detached.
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
            // Expects one bundle.
            boolean ok = false;

            if (param == null || param.length != 1)
                return ok;

            Bundle bundle = param[0];

            try
            {
                // initSketcher runs here in the background.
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
            // Success finishes; a failure with an existing file shows an error toast; otherwise
            // finishLoad with the empty page.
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
                    showToast(getString(StringIds.loadError), 3000);
                }
            }
            else
            {
                finishLoad();
            }
        }
    }

    private class DimensionEditor implements CanvasBounds
    {
        private SketchItem sketch;

        public DimensionEditor(SketchItem sketch)
        {
            // Scale factors keep the symbol's size.
            this.sketch = sketch;
        }

        @Override
        public void moveBy(float width, float height)
        {
            Log.i("Sketcher", "editDimension: width=" + width + ", height=" + height);
            // Requested size over symbol bounds: width 3 on a 2-wide symbol scales 1.5.
            BoundingBox s = sketch.getSymbol().getBounds();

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
            if (!isInactive())
            {
                // Records with ADD.
                pushUndoWithSelection(getResources().getString(StringIds.undoResize), dvUndoManager.Operation.ADD, SelectionOption.CHECK_SELECTION);
            }
        }

        @Override
        public float getHeight()
        {
            return sketch.getScaledHeight();
        }

        @Override
        public float getWidth()
        {
            return sketch.getScaledWidth();
        }
    }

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
            // Lower limit is -2000 converted.
            return getActivity() == null? 0.0f : dvPreferences.createFormatter(getActivity()).convertLength(-2000.0f);
        }

        @Override
        public float getMax()
        {
            // Upper limit is the current bulge converted.
            return getActivity() == null? 0.0f : dvPreferences.createFormatter(getActivity()).convertLength(model.getBulge());
        }

        @Override
        public void setValue(float value)
        {
            if (getActivity() == null)
                return;

            MeasurementUnit formatter = dvPreferences.createFormatter(getActivity());
            // Converted back to sketch units.
            model.setBulge(formatter.scaleToUnit(value));
            model.getArea().updateDimensionText(document, formatter);
        }

        @Override
        public float getValue()
        {
            // A fixed 2000 converted.
            return getActivity() == null? 0.0f : dvPreferences.createFormatter(getActivity()).convertLength(2000.0f);
        }

        @Override
        public float getStep()
        {
            return getActivity() == null? 0.0f : dvPreferences.getSnappingLength(getActivity());
        }

        @Override
        public void apply()
        {
            if (getActivity() != null)
            {
                // Records, and refreshes a closed area.
                pushUndoWithSelection(getResources().getString(StringIds.undoArc), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);

                if (!model.getArea().isOpen())
                {
                    document.refreshArea(model.getArea());
                }
            }
        }
    }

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
            // Minimum is the formatter's step converted.
            if (getActivity() == null)
                return 0.0f;

            MeasurementUnit formatter = dvPreferences.createFormatter(getActivity());
            return formatter.convertLength(formatter.getStep());
        }

        @Override
        public float getMax()
        {
            if (getActivity() == null)
                return 0.0f;

            Wall wall = edge.getWall(useStart);
            // Maximum is the straight length converted.
            return dvPreferences.createFormatter(getActivity()).convertLength(wall.getStraightLength());
        }

        @Override
        public void setValue(float value)
        {
            if (getActivity() == null)
                return;

            MeasurementUnit formatter = dvPreferences.createFormatter(getActivity());
            // Moves the end along its angle.
            moveSelectedItems(edge, edge.getNeighborEnd(useStart), edge.getAngleToWall(useStart), formatter.scaleToUnit(value), useStart, true, true);
        }

        @Override
        public float getValue()
        {
            // A fixed 2000 through convertArea.
            return getActivity() == null? 0.0f : dvPreferences.createFormatter(getActivity()).convertArea(2000.0f);
        }

        @Override
        public float getStep()
        {
            return getActivity() == null? 0.0f : dvPreferences.getSnappingLength(getActivity());
        }

        @Override
        public void apply()
        {
            if (!isInactive())
            {
                // Records the length change.
                pushUndoWithSelection(getResources().getString(StringIds.undoLength), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
            }


            // Open areas may now close or join.
            if (edge.getArea().isOpen())
            {
                dvArea tempArea = edge.getArea();
                Wall.WallEnd otherEnd = edge.getNeighborEnd(useStart);

                //if there is an edge that we can combine with, try to close the area, otherwise
                //do the combine of vertex
                Set<Wall.WallEnd> candidates = document.getWallEndsAt(otherEnd.getPoint(), tempArea.getWallType());
                // Excludes the neighbor end itself.
                candidates.remove(otherEnd);
                boolean handledJoin = false;

                if (!candidates.isEmpty())
                {
                    Wall.WallEnd closeTo = null;
                    closeTo = candidates.iterator().next();

                    // A different area tries completing first; otherwise the ends are joined.
                    if (currentMode != null && edge.getArea() != closeTo.getArea())
                    {
                        handledJoin = currentMode.completeArea(tempArea);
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
                    // Completes unless a join handled it or the area is locked.
                    currentMode.completeArea(tempArea);
                }

                // Closed: records, labels new external areas, moves to top, selects.
                if (!tempArea.isOpen())
                {
                    if (!isInactive())
                    {
                        pushUndoWithSelection(getResources().getString(StringIds.undoCloseArea), dvUndoManager.Operation.ADD, SelectionOption.CHECK_SELECTION);
                    }

                    if (tempArea.isInternalOrLabelled() == false && tempArea.getWallType() == dvArea.WallType.EXTERNAL)
                    {
                        String label = getString(StringIds.defaultAreaLabel);
                        tempArea.setLabel(document, label, null);
                        tempArea.setLabelsVisible(dvPreferences.isNewAreaLabelsShown(getDrawingView().getContext()));
                        onModeEvent(currentMode, "dvMode:SAT", tempArea);
                    }

                    document.moveToTop(tempArea);
                    document.setSelection(new dvSelection(tempArea, dvSelection.Type.AREA));
                    onModeEvent(null, "dvMode:ONM", "");
                }
            }
        }
    }

    private class WallOffsetControl implements AngleControl
    {
        private Wall.WallEnd edge;
        private boolean firstSide;
        private boolean allowed;

        public WallOffsetControl(Wall.WallEnd edge, boolean firstSide)
        {
            this.edge = edge;
            this.firstSide = firstSide;

            // Enabled when there is no previous end or it matches the next.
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
            if (prevEnd != null && prevEnd != edge.getNeighborEnd(firstSide))
            {
                // measure relative to the previous wall
                value = edge.getAngleToWall(!firstSide) - value;
            }

            // The wall keeps its straight length.
            moveSelectedItems(edge, edge.getNeighborEnd(firstSide), value, edge.getWall(firstSide).getStraightLength(), firstSide, false, false);
        }

        @Override
        public void commit()
        {
            if (!isInactive())
            {
                pushUndoWithSelection(getResources().getString(StringIds.undoAngle), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
            }
        }

        @Override
        public float getValue()
        {
            // Returns the interior angle on this side.
            return edge.getInteriorAngle(firstSide);
        }

        @Override
        public boolean isEnabled()
        {
            // The flag from construction decides.
            return allowed;
        }
    }

}
