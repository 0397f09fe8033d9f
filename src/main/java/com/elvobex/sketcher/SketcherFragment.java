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
import common.analytics.tracking.Analytics;
import com.elvobex.sketcher.sketchpro.LicenseAuthorizeTask;
import com.elvobex.sketcher.sketchpro.LicenseStorage;
import com.elvobex.sketcher.sketchpro.PassportAuthenticateTask;
import com.elvobex.util.DeviceUtils;
import com.elvobex.widget.PopupMenu;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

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
              SketcherDialogFragment.ResultListener {

  // Applies the step once when pressed, then repeats it while the view stays pressed.
  private class RepeatTouchListener implements View.OnTouchListener, Runnable {

      private View touchedView;

      private long initialDelay = 400L;

      private long repeatDelay = 50L;

      private int amount;

      public RepeatTouchListener(int amount) { this.amount = amount; }

      private void applyStep()
      {
          SketcherFragment.this.applyIntegerPref(amount);
      }

      /**
       * DOWN applies one step at once and schedules the first repeat after initialDelay; UP or
       * CANCEL removes the pending run so the repeat chain stops. Any other action, such as MOVE,
       * returns false and leaves the chain running. Held for 1000 ms, the step is applied once at
       * DOWN and then at 400, 450, ... 1000 ms, which is 14 times in all.
       */
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
          // Stored on every event so that run() reposts on the view that was last touched.
          touchedView = v;
          int action = event.getAction();
          boolean handled = true;
          if (action == MotionEvent.ACTION_DOWN) {
              applyStep();
              v.postDelayed(this, initialDelay);
          } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
              v.removeCallbacks(this);
          } else {
              handled = false;
          }
          return handled;
      }

      @Override
      public void run()
      {
          applyStep();
          // Each run reposts itself, so only removeCallbacks in onTouch ends the repetition.
          touchedView.postDelayed(this, repeatDelay);
      }
  }

  private interface CanvasBounds {

      void moveBy(float dx, float dy);

      void commit();

      float getHeight();

      float getWidth();

  }

  private interface AngleControl2 {

      float getMin();

      float getValue();

      void setValue(float value);

      float getMax();

      float getStep();

      void apply();

  }

  private class LabelRotate implements AngleControl {

      private dvLabel label;

      public LabelRotate(dvLabel label)
      {
          this.label = label;
      }

      @Override
      public void setValue(float value)
      {
          label.setRotation(value);
      }

      /**
       * An undo entry is pushed only while the fragment is active; an inactive fragment records no
       * rotation.
       */
      @Override
      public void commit()
      {
          if (!SketcherFragment.this.isInactive()) {
              SketcherFragment fragment = SketcherFragment.this;
              fragment.pushUndoWithSelection(fragment.y1().getString(StringIds.undoRotate),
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
          return true;
      }

  }

  private class ItemRotate implements AngleControl {

      private SketchItem item;

      public ItemRotate(SketchItem item)
      {
          this.item = item;
      }

      /**
       * The item is marked on every change, not only on commit.
       */
      @Override
      public void setValue(float value)
      {
          item.setRotation(value);
          item.setMarked(true);
      }

      /**
       * An undo entry is pushed only while the fragment is active; an inactive fragment records no
       * rotation.
       */
      @Override
      public void commit()
      {
          if (!SketcherFragment.this.isInactive()) {
              SketcherFragment fragment = SketcherFragment.this;
              fragment.pushUndoWithSelection(fragment.y1().getString(StringIds.undoRotate),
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
          return true;
      }

  }

  private interface AngleControl {

      void setValue(float value);

      void commit();

      float getValue();

      boolean isEnabled();

  }

  enum ModifyToolbarMode {
    ANGLE_LENGTH_MODE,
    ROTATION_MODE,
    ROTATION_DIMENSION_MODE,
    AREA_OPTIONS_MODE,
    ARC_MODE,
    DUMMY_MODE
  }

  // Draws the document's four layers onto a white canvas, then restores the document's view state.
  class PreviewRenderer extends BaseSketchController {

      public void renderPreview(dvDocument document, Canvas canvas)
      {
          setInteractive(false);
          // Copied before the document is laid out against the canvas bounds, so the document's
          // prior view state can be restored after the preview.
          ViewState viewState = new ViewState(document.getViewState());
          // -1 is opaque white.
          canvas.drawColor(-1);
          RectF bounds = new RectF(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight());
          SketcherFragment.this.drawDocumentLayers(document, bounds, false, false);
          BaseSketchController.LayerPainter painter = new BaseSketchController.LayerPainter(canvas);
          // Layers are drawn in order 0 to 3, so each later layer paints over the earlier ones.
          painter.setLayer(0);
          document.draw(painter);
          painter.setLayer(1);
          document.draw(painter);
          painter.setLayer(2);
          document.draw(painter);
          painter.setLayer(3);
          document.draw(painter);
          document.restoreViewState(viewState);
      }

  }

  public interface FeatureGate {

      boolean isFeatureEnabled(String feature, boolean prompt);

  }

  private static int sharedCounter;

  private static DisplayMetrics displayMetrics;

  private PopupMenu modeToolbar;

  private PopupWindow helpPopup;

  private PopupWindow hintPopup;

  private PassportAuthenticateTask loginTask;

  private LicenseAuthorizeTask licenseTask;

  private String loggedUserName;

  private Handler mainHandler;

  private BaseSketchController currentMode;

  private BaseSketchController pendingMode;

  private dvDocument document;

  private dvUndoManager undoManager;

  private String filePath;

  private String formId;

  private String contextRef;

  private int activeDialogCount;

  private ModifyToolbarMode toolbarMode;

  private TextView labelView;

  private TextView angleView;

  private int liveTilt;

  private LoadSketchTask asyncLoader;

  private String description;

  private WeakReference<SketchCallbacks> listenerRef;

  private WeakReference<FeatureGate> featureGateRef;

  private View rootView;

  private View.OnClickListener clickListener;

  private Bundle savedState;

  private Bundle saveState;

  private boolean initialized = false;

  private boolean compactLayout = false;

  private boolean dirty = false;

  private boolean dialogShowing = false;

  private boolean fullScreen = false;

  private boolean busy = false;

  private Handler delayHandler = new Handler();

  private boolean cancelled = false;

  /**
   * WALL_START pairs getEnd(false) with flag true, and WALL_END pairs getEnd(true) with flag
   * false. Returns null when nothing is selected or the selection is another type.
   */
  private AngleControl createAngleControl()
  {
      dvSelection selection = document.getSelection();
      if (selection != null) {
          switch (selection.getType()) {
          case WALL_START: {
              CurvedWall wall = (CurvedWall)selection.getElement();
              return new WallOffsetControl(wall.getEnd(false), true);
          }
          case WALL_END: {
              CurvedWall wall = (CurvedWall)selection.getElement();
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

  private void showValue(float value)
  {
      View root = rootView;
      if (root == null) {
          return;
      }
      TextView view = (TextView)root.findViewById(ViewIds.statusText);
      if (view != null) {
          // Float.toString gives, for example, "12.5" for 12.5f, with no unit or rounding.
          view.setText(Float.toString(value));
      }
  }

  /**
   * Only a WALL_MID selection yields a target; anything else returns null.
   */
  private AngleControl2 createWallMidTarget()
  {
      dvSelection selection = document.getSelection();
      if (selection != null) {
          switch (selection.getType()) {
          case WALL_MID: {
              CurvedWall wall = (CurvedWall)selection.getElement();
              return new PositionSliderModel(wall);
          }
          default:
              break;
          }
      }
      return null;
  }

  /**
   * Does nothing when no wall end is selected or the ruler view is absent.
   */
  private void updateRuler()
  {
      AngleControl2 target = createWallTarget();
      if (target != null) {
          View root = rootView;
          if (root != null) {
              RulerWidget ruler = (RulerWidget)root.findViewById(ViewIds.ruler);
              if (ruler == null) {
                  return;
              }
              ruler.setRange(target.getMin(), target.getMax());
              ruler.setValue(target.getValue(), false);
          }
      }
  }

  private void setBusyFlag(final boolean busy, boolean delayed)
  {
      // A delayed write lands 100 ms later, so it overrides any immediate write made within that
      // window.
      if (delayed) {
          mainHandler.postDelayed(new Runnable() {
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

  /**
   * Item ids 1000 to 1003 match exterior, interior, select and cursor. Any other mode leaves the
   * checked item unchanged.
   */
  private void updateModeToolbar()
  {
      PopupMenu toolbar = modeToolbar;
      if (toolbar == null) {
          return;
      }
      BaseSketchController mode = currentMode;
      if (mode instanceof ExteriorWallController) {
          toolbar.setCheckedItem(1000);
      } else if (mode instanceof InteriorWallController) {
          toolbar.setCheckedItem(1001);
      } else if (mode instanceof SelectController) {
          toolbar.setCheckedItem(1002);
      } else if (mode instanceof CursorController) {
          toolbar.setCheckedItem(1003);
      }
  }

  // The sketch file itself, followed by the numbered images (name1.png, name2.png, ...) that exist beside it.
  private List<File> getSketchFiles()
  {
      ArrayList<File> list = new ArrayList<>();
      if (filePath != null) {
          File file = new File(filePath);
          if (file.exists()) {
              list.add(file);
          }
          // 46 is the character '.'. For "/d/plan.skt" the base is "/d/plan", so the candidates
          // are "/d/plan1.png" up to "/d/planN.png", where N is the page count. With no dot in the
          // path, only the sketch file itself can be listed.
          int lastIndexOf = filePath.lastIndexOf(46);
          if (lastIndexOf >= 0) {
              String path = filePath;
              int index = 0;
              String baseName = path.substring(0, lastIndexOf);
              ExportSettings settings = ExportSettings.getInstance();
              // The index is increased before use, so the numbers run from 1 to the page count
              // inclusive. Images that do not exist are skipped, so the list may have gaps.
              while (index < settings.getPageCount()) {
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

  /**
   * Only a symbol selection can be dragged; every other case returns null.
   */
  private CanvasBounds createDragTarget()
  {
      dvSelection selection = document.getSelection();
      if (selection != null) {
          switch (selection.getType()) {
          case SYMBOL: {
              SketchItem item = (SketchItem)selection.getElement();
              return new ItemDrag(item);
          }
          default:
              break;
          }
      }
      return null;
  }

  private void highlightAngleView(int viewId)
  {
      if (rootView != null && !isInactive()) {
          // Clears the previous highlight first, so only one label view is highlighted at a time.
          resetLabelViews();
          (angleView = (TextView)rootView.findViewById(viewId))
              .setBackgroundDrawable(y1().getDrawable(DrawableIds.selectedBackground));
          angleView.setTextColor(-1);
          angleView.setTypeface(null, 1);
      }
  }

  private void adjustButtonMargin(int buttonId)
  {
      View root = rootView;
      if (root == null) {
          return;
      }
      Button button = (Button)root.findViewById(buttonId);
      if (button != null) {
          RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)button.getLayoutParams();
          if (layoutParams != null) {
              // Only the top margin changes: it becomes the panel height while the panel is
              // visible and 0 otherwise.
              int topMargin = isPanelVisible() ? getPanelHeight() : 0;
              layoutParams.setMargins(layoutParams.leftMargin, topMargin, layoutParams.rightMargin,
                                      layoutParams.bottomMargin);
              button.setLayoutParams(layoutParams);
          }
      }
  }

  /**
   * Uses the same end and flag pairing as createAngleControl, but returns a slider model. It is
   * null for anything other than a wall start or end.
   */
  private AngleControl2 createWallTarget()
  {
      dvSelection selection = document.getSelection();
      if (selection != null) {
          switch (selection.getType()) {
          case WALL_START: {
              CurvedWall wall = (CurvedWall)selection.getElement();
              return new AreaEdgeSliderModel(wall.getEnd(false), true);
          }
          case WALL_END: {
              CurvedWall wall = (CurvedWall)selection.getElement();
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
      if (rootView != null && !isInactive()) {
          resetLabelViews();
          (labelView = (TextView)rootView.findViewById(viewId))
              .setBackgroundDrawable(y1().getDrawable(DrawableIds.selectedBackground));
          labelView.setTextColor(-1);
          labelView.setTypeface(null, 1);
      }
  }

  /**
   * 1 to 9 map to their own drawable. 0, negative numbers and anything above 9 get the default.
   */
  private int getNumberDrawable(int number)
  {
      int drawableId;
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
      setViewVisibility(ViewIds.firstEditTool, visibility);
      setViewVisibility(ViewIds.secondEditTool, visibility);
      setViewVisibility(ViewIds.thirdEditTool, visibility);
      setViewVisibility(ViewIds.fourthEditTool, visibility);
      setViewVisibility(ViewIds.fifthEditTool, visibility);
  }

  /**
   * The document name goes to both the title and the status view, and each view is updated only if
   * present.
   */
  private void updateTitle()
  {
      dvDocument doc = document;
      if (doc != null && rootView != null) {
          String name = doc.getName();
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
      boolean hidden = dvPreferences.isActionBarHidden(d1());
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
          if (hidden) {
              actionBar.m();
          } else {
              actionBar.F();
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
      int direction = mode.getDirection();
      if (rootView != null && !isInactive()) {
          KeyboardView view = (KeyboardView)rootView.findViewById(ViewIds.keyboard);
          if (view == null) {
              return;
          }
          // Keys 3, 4 and 5 are the decrease, middle and increase keys. The keyboard layout must
          // have at least six keys for these lookups.
          Keyboard keyboard = view.getKeyboard();
          Keyboard.Key decreaseKey = keyboard.getKeys().get(3);
          Keyboard.Key increaseKey = keyboard.getKeys().get(5);
          Keyboard.Key middleKey = keyboard.getKeys().get(4);
          if (direction == 0) {
              decreaseKey.label = null;
              increaseKey.label = null;
              decreaseKey.icon = y1().getDrawable(DrawableIds.keyDecrease);
              increaseKey.icon = y1().getDrawable(DrawableIds.keyIncrease);
              decreaseKey.pressed = false;
              increaseKey.pressed = false;
              if (middleKey != null) {
                  middleKey.pressed = false;
              }
          } else {
              decreaseKey.label = y1().getString(StringIds.keyDecreaseLabel);
              increaseKey.label = y1().getString(StringIds.keyIncreaseLabel);
              decreaseKey.icon = null;
              increaseKey.icon = null;
              if (middleKey != null) {
                  middleKey.pressed = true;
              }
              // A positive direction presses the increase key, and a negative one presses the
              // decrease key.
              if (direction > 0) {
                  increaseKey.pressed = true;
                  decreaseKey.pressed = false;
              } else {
                  increaseKey.pressed = false;
                  decreaseKey.pressed = true;
              }
          }
          // invalidateKey redraws only these keys, because changing label, icon or pressed state
          // does not repaint them by itself.
          view.invalidateKey(3);
          view.invalidateKey(5);
          view.invalidateKey(4);
      }
  }

  private void setViewVisibility(int viewId, int visibility)
  {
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
      if (root != null && d1() != null) {
          if (y1().getConfiguration().orientation == 1) {
              return false;
          }
          if (!DeviceUtils.isLargeScreen()) {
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
          if (tag.compareTo("small") == 0) {
              compact = true;
          }
      }
      return compact;
  }

  private void handleModeResult(int resultCode, Intent data)
  {
      // -1 is RESULT_OK. outMode defaults to -1 when absent, and like any value outside 0..4 it
      // only refreshes the mode UI.
      if (resultCode == -1 && data != null) {
          int mode = data.getIntExtra("outMode", -1);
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
                          setMode(new CursorController());
                      }
                  } else {
                      Analytics.logEvent("sketch_tap_mode_select", null);
                      setMode(new SelectController());
                  }
              } else {
                  Analytics.logEvent("sketch_tap_mode_wall_internal", null);
                  // Interior mode needs a live feature gate that allows "sketch.interior"
                  // (prompting if needed). Otherwise the mode stays as it is, but updateModeUi
                  // still runs.
                  WeakReference<FeatureGate> gateRef = featureGateRef;
                  if (gateRef != null && gateRef.get() != null &&
                      featureGateRef.get().isFeatureEnabled("sketch.interior", true)) {
                      setMode(new InteriorWallController());
                  }
              }
          } else {
              Analytics.logEvent("sketch_tap_mode_wall_external", null);
              setMode(new ExteriorWallController());
          }
          updateModeUi();
      }
  }

  private void setupActionBar()
  {
      Activity activity = d1();
      if (activity == null) {
          return;
      }
      if (!fullScreen) {
          ActionBar actionBar = getSupportActionBar();
          // In the compact layout, the mode buttons get listeners only in landscape. The full
          // layout always gets them.
          int portrait = 1;
          actionBar.x(true);
          actionBar.y(false);
          LayoutInflater layoutInflater = activity.getLayoutInflater();
          if (layoutInflater == null) {
              return;
          }
          if (y1().getConfiguration().orientation != 1) {
              portrait = 0;
          }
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
      // Runs even in full screen, where the action bar is left untouched.
      refreshToolbar();
      updateModeUi();
  }

  /**
   * A missing activity returns false without a dialog. An unlicensed device shows the dialog and
   * also returns false.
   */
  private boolean checkLicense()
  {
      if (d1() == null) {
          return false;
      }
      if (!LicenseStorage.isLicensed(d1())) {
          showSketchDialog();
          return false;
      }
      return true;
  }

  private void setupModeButtons(View view)
  {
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
      // The wall buttons may be missing from the layout. The select, cursor and trace buttons must
      // be present, since they are used without a null check.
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
      FragmentActivity activity = d1();
      if (activity == null) {
          return;
      }
      if (!DeviceUtils.isNetworkAvailable(activity)) {
          if (LicenseStorage.isCachedLicenseValid(activity)) {
              handleBack();
          } else if (LicenseStorage.hasStoredLicense(activity)) {
              setLicenseState(0);
          } else {
              setLicenseState(1);
          }
          return;
      }
      // Online without stored credentials, the license dialog opens instead of a server request.
      if (!LicenseStorage.hasCredentials(activity)) {
          showLicenseDialog(1);
          return;
      }
      String[] credentials = {LicenseStorage.getLicenseUser(activity), LicenseStorage.getLicenseKey(activity)};
      (licenseTask = new LicenseAuthorizeTask(activity, this)).execute(credentials);
      showStatusText("Authenticating License...");
  }

  /**
   * A resultCode of 0 (RESULT_CANCELED) or missing data starts nothing. The status text appears at
   * once, while the credentials are read and the task starts 1000 ms later.
   */
  private void startLogin(int resultCode, final Intent data)
  {
      if (data != null && resultCode != 0 && d1() != null) {
          new Handler().postDelayed(new Runnable() {
              @Override
              public void run()
              {
                  String userName = data.getStringExtra("outUserName");
                  String[] credentials = {userName, data.getStringExtra("outPassword")};
                  SketcherFragment.this.loginTask = new PassportAuthenticateTask(SketcherFragment.this.d1(),
                                                                                 SketcherFragment.this);
                  SketcherFragment.this.loginTask.execute(credentials);
                  // The user name is recorded only after the task has been started.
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
      View firstButton = root.findViewById(ViewIds.firstStepButton);
      if (firstButton != null) {
          // Each button gets its own listener. touchedView and the pending runnable belong to one
          // listener, so sharing one instance would let one button's UP cancel another button's
          // repeat.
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

}
