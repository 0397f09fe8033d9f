package com.elvobex.sketcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elvobex.sketcher.sketchpro.LicenseAuthorizeTask;
import com.elvobex.sketcher.sketchpro.PassportAuthenticateTask;
import com.elvobex.widget.PopupMenu;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SketcherFragment extends DistoBluetoothFragment
        implements
            View.OnKeyListener,
            KeyboardView.OnKeyboardActionListener,
            dvDocument.OnDocumentChangedListener,
            BaseSketchController.SketchListener,
            SharedPreferences.OnSharedPreferenceChangeListener,
            RulerWidget.RulerListener,
            AngleWidget.AngleListener,
            dvSymbolsManager.EventListener,
            LicenseAuthorizeTask.Listener,
            PassportAuthenticateTask.Listener,
            View.OnClickListener,
            SketcherDialogFragment.ResultListener {

    private PopupMenu modeToolbar;
    private PopupWindow popupWindow;
    private PopupWindow helpPopup;
    private dvDocument document;
    private dvUndoManager undoManager;
    private BaseSketchController currentMode;
    private boolean hasPhotos=false,hasDrawing=false;
    /**
     * Held weakly so this fragment does not keep its callbacks or gate alive; every use must check
     * get() for null.
     */
    private WeakReference<SketchCallbacks> listenerRef;
    private WeakReference<FeatureGate> modeRef;
    private int activeDialogCount;
    private View rootView;
    private LoadSketchTask asyncLoader;
    private View.OnClickListener clickListener;
    private boolean dirty=false;
    private boolean compactLayout =false;
    /**
     * A Handler made with no looper argument binds to the thread that constructs the fragment, so
     * the delayed hide in showToast runs there.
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

    /**
     * Features are identified by labels such as "sketch.interior"; the caller supplies the answer
     * used when the gate has no setting.
     */
    public interface FeatureGate {
        boolean isFeatureEnabled(String featureLabel, boolean defaultValue);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Sketch", "onCreateView");
        rootView = null;

        Activity activity = d1();
        // Photos take precedence over the compact layout when both flags are set.
        if (hasPhotos) {
            rootView = inflater.inflate(LayoutIds.photoSketch, null);
        }
        else if (compactLayout) {
            rootView = inflater.inflate(LayoutIds.compactSketch, null);
        }

        else {
            rootView = inflater.inflate(LayoutIds.sketch, null);
        }
        setupToolbarLayout();
        if (compactLayout || hasPhotos) {
            // Only the compact and photo layouts refresh the popup here.
            refreshPopup(false);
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
            // Colours are ARGB: 0x90 alpha (144 of 255) over red 0xC8; SRC_ATOP tints only where
            // the button background already has pixels, so its shape is kept.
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
        bindRepeatButtons();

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

        bindClickListeners();

        return rootView;
    }

    @Override
    protected void showToast(final String msg, long duration){
        // posting will also clear pending events
        handler.removeCallbacksAndMessages(null);
        showStatusText(msg);

        // Clearing the handler first means only the newest toast's timer survives: a message shown
        // 1000 ms into a 1500 ms toast stays up for its own full duration instead of vanishing 500
        // ms later.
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
            return;
        }
         SketcherFragment.this.setMode(new InternalWallMode());
         updateToolbar();
    }
    protected boolean isToolbarVisible2() {
        if (rootView==null) {
            return false;
        }
        boolean rc=true;
        View view = rootView.findViewById(ResourceIds.toolPanel);
        if (view==null || view.getVisibility()!=View.VISIBLE) {
            rc=false;
        }
        view = rootView.findViewById(ResourceIds.toolbarPanel);
        if (view!=null) {
            // Both panels must be visible; a missing toolPanel counts as hidden, but a missing
            // toolbarPanel is ignored.
            rc = rc & (view.getVisibility()==View.VISIBLE);
        }
        return rc;
    }
    protected void showLabelsDialog ()
    {
        // When no gate is set or it has been collected, the feature counts as enabled; every call
        // here also passes true as the gate's default.
        if(modeRef!=null && modeRef.get()!=null && !modeRef.get().isFeatureEnabled("sketch.labels", true)) {
            return;
        }
        // The dialog needs a live listener because the labels path comes from its title.
        if (listenerRef==null || listenerRef.get()==null || X==null) {
            return;
        }

        LabelsFragment dialog = new LabelsFragment();
        dialog.setResultListener(this);
        dialog.setSizeProvider(listenerRef!=null? listenerRef.get() : null);
        dialog.setLabelsPath(listenerRef.get().getTitle());
        dialog.D3(X, "DialogFragmentLabels");
        return;

    }

    protected void refreshKeyboard() {
        if (rootView==null || d1()==null) {
            return;
        }
        KeyboardView keyboardView = null;
        keyboardView = (KeyboardView)rootView.findViewById(ResourceIds.keyboardView);
        if (keyboardView!=null) {
            Keyboard mKeyboard = isCompactTablet()
                                  ? new Keyboard(d1(), KeyboardLayouts.mainCompact)
                                  : new Keyboard(d1(), KeyboardLayouts.main);
            keyboardView.setKeyboard(mKeyboard);
            keyboardView.invalidateAllKeys();
            updateKeyboardUnitLabels();
        }
        updateKeyboardIcon();
    }

    @Override
    public void onDestroy() {
        Log.d("Sketch", "onDestroy");
        // Only a pending or running loader is cancelled, with interruption allowed; a finished
        // loader is left alone.
        if (asyncLoader!=null &&
              (asyncLoader.getStatus()==AsyncTask.Status.PENDING ||
                    asyncLoader.getStatus()==AsyncTask.Status.RUNNING)) {
              asyncLoader.cancel(true);
        }

        super.onDestroy();

    }
    public void startSelectMode() {
        setSelectTool(true);
    }

    protected void showPagesDialog ()
    {

        FragmentActivity activity = d1();
        if (currentMode!=null && currentMode.isTraceMode() && currentMode.isTraceEmpty()) {
            // An empty trace is left without asking, and the method then goes on to open the pages
            // dialog.
            toggleSketchMode();
        }
        else if (currentMode!=null && currentMode.isTraceMode() && activity!=null){
            // leaving a trace mode needs confirmation first
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(StringIds.leaveTraceTitle)
                                                                  .setMessage(StringIds.leaveTraceMessage)
                                                                  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                      public void onClick(DialogInterface dialog, int which) {
                                                                          SketcherFragment.this.toggleSketchMode();
                                                                          // Calls this method again after toggling, so the
                                                                          // pages dialog opens only once the mode has changed.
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

        if (activity == null || X==null) {
            return;
        }


        DialogFragmentPages dialog = new DialogFragmentPages();
        // The document must be non-null here.
        dialog.setCurrentPageId(document.getCurrentPageId());
        dialog.setResultListener(this);
        if (listenerRef!=null) {
            dialog.setSizeProvider(listenerRef.get());
        }
        dialog.D3(X, "DialogFragmentPages");
        return;


    }

    protected void refreshAltKeyboard() {
        if (rootView==null || d1()==null) {
            return;
        }
        KeyboardView keyboardView = null;
        keyboardView = (KeyboardView)rootView.findViewById(ResourceIds.keyboardView);
        if (keyboardView!=null) {
            Keyboard mKeyboard = isCompactTablet()
                                  ? new Keyboard(d1(), KeyboardLayouts.altCompact)
                                  : new Keyboard(d1(), KeyboardLayouts.alt);
            keyboardView.setKeyboard(mKeyboard);
            keyboardView.invalidateAllKeys();
            updateKeyboardUnitLabels();

        }
    }

    public void setSelectTool(boolean auto) {
        setModeInternal(new SelectionMode(), auto);
        // need to update the toolbar to show the
        // currently-active tool
        updateToolbar();
    }
    protected void showSymbolsDialog () {
         if (d1()==null || X==null) {
              return;
         }
         SymbolPickerFragment dialog = new SymbolPickerFragment();
         dialog.setResultListener(this);
         if (listenerRef!=null) {
              dialog.setSizeProvider(listenerRef.get());
         }
         dialog.D3(X, "DialogFragmentSymbols");
         return;

    }

    @Override
    public void k2() {

        super.k2();
    }
    public void handleExit() {

        // Trace modes always exit through handleBack, whatever the host package.
        if (currentMode!=null && currentMode.isTraceMode()) {
            handleBack();
        }
        else {

            Activity activity = d1();
            String className = SketcherFragment.class.getPackage().getName();
            // When the host app's package name is a prefix of this class's package, exit always
            // goes through handleBack; otherwise isExitHandled gets the first chance, and the
            // license check starts only if it declines and ensureLicensed returns true.
            if (activity!=null && className!= null && className.startsWith(activity.getPackageName())) {
                 handleBack();
            }
            else if (isExitHandled()) {
            }
            else if (ensureLicensed()) {
               startLicenseCheck();
            }
        }
    }

     protected void showDefaultWallDialog() {
          showWallDialog(null);
     }

     protected void showStatusText(String string) {
          if (rootView == null || B3()) {
               return;
          }

          View view = rootView.findViewById(ResourceIds.statusPanel);
          if (view != null) {
               view.setVisibility(View.VISIBLE);
               RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
               if (params == null) {
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                    params = new RelativeLayout.LayoutParams(-1, -2);
               }
               int orientation = y1().getConfiguration().orientation;
               if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (!compactLayout) {
                         // In landscape the status panel sits left of the side panel, except in
                         // the compact layout.
                         params.addRule(RelativeLayout.LEFT_OF, ResourceIds.sidePanel);
                    }
               } else if (!compactLayout) {
                    // Fresh params drop any LEFT_OF rule left from an earlier landscape layout.
                    params = new RelativeLayout.LayoutParams(-1, -2);
               }

               int toolPanel = ResourceIds.toolPanel;
               View panel = rootView.findViewById(toolPanel);
               if (panel != null && panel.getVisibility() == View.VISIBLE) {
                    // The status panel is placed below the tool panel only while that panel is
                    // visible.
                    params.addRule(RelativeLayout.BELOW, toolPanel);
               }

               view.setLayoutParams(params);
          }
          TextView textView;
          textView = (TextView) rootView.findViewById(ResourceIds.statusText);
          if (textView != null) {
               textView.setText(string);
          }
          view = rootView.findViewById(ResourceIds.hintPanel);
          if (view != null) {
               view = rootView.findViewById(ResourceIds.hintContent);
               // While status text shows, the hint content is hidden; setStatusVisible reverses
               // this when the status is hidden.
               view.setVisibility(View.GONE);
               if (textView != null) {
                    textView.setVisibility(View.VISIBLE);
               }
          }
     }
    public void onExitClick(@SuppressWarnings("unused") View view) {

        handleExit();

    }
    protected void showWallDialog(String stg) {
        // The wall dialog needs a wall mode that has a snap length; a wall mode without one and
        // any other mode get different toasts.
        if (
              (currentMode instanceof AbstractWallMode) == false
                    || ((AbstractWallMode) currentMode).hasSnapLength() == false) {

            getDrawingView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            if (currentMode instanceof AbstractWallMode) {
                if (!B3()) {
                    showToast( E1(StringIds.wallNotReady), 1500);
                }
            }
            else if (!B3()){
                showToast( E1(StringIds.wallToolRequired), 1500);
            }

            return;
        }
        // Internal walls open the dialog mirrored.
        boolean mirrored = ((AbstractWallMode) currentMode).getWallType() == dvArea.WallType.INTERNAL;
        float angle = ((AbstractWallMode) currentMode).getWallAngle();

        if (d1() == null || X==null) {
            return;
        }

        {
            AngledWallDialog wallDialog=new AngledWallDialog();
            wallDialog.setDirection(Float.toString(angle));
            wallDialog.setMirrored(mirrored);
            // The angle text may be null, as from showDefaultWallDialog, or the text carried over
            // from a dialog reopened after a configuration change.
            wallDialog.setAngle(stg);
            wallDialog.setResultListener(this);
            if (listenerRef!=null) {
                wallDialog.setSizeProvider(listenerRef.get());
            }
            wallDialog.D3( X, AngledWallDialog.class.getName() );
            return;
          }

   }
protected void setStatusVisible(boolean set) {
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
        // Hint content and status text are always shown opposite to each other.
        view.setVisibility(set ?  View.GONE : View.VISIBLE);
        if (textView != null) {
            textView.setVisibility(set ? View.VISIBLE : View.GONE);
        }
    }
}


    public void onDefaultClick(View view) {
        setInteriorMode(view, true);
    }
    public void saveIfDirty() {
        Log.d("Sketch", "save");
        if (activeDialogCount >0) {
           autoSave();
        }
    }
    protected void showHint(){
        if (rootView==null) {
            return;
        }
        View view;

        view = rootView.findViewById(ResourceIds.hintPanel);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        updateViewVisibility();

    }

    public void setInteriorMode(View view, boolean set) {
        if (set) {
            // Passing true always selects the external wall mode.
            setMode(new ExternalWallMode());
        }
        else if (modeRef!=null && modeRef.get()!=null && modeRef.get().isFeatureEnabled("sketch.interior", true)) {
            // only when the interior feature is enabled
            setMode(new InternalWallMode());
        }
        updateToolbar();
    }

    public boolean saveToPath(String path) {
        Log.d("Sketch", "save");
        boolean rc=false;

            if (path != null) {
                // Snapshots are saved before the document file is written; a null path saves
                // nothing and returns false.
                saveSnapshotsDefault();
                 rc = writeFile(path);
            }

        return rc;
    }

    public void clearDocument() {

        // remove the labels

        if (document!=null && document.getElements()!=null) {

            // Labels are gathered first and removed afterwards, so the element collection is not
            // changed while it is being iterated.
            ArrayList<dvLabel> labels = new ArrayList<>();
            for (SketchElement e: document.getElements()) {
                if (e instanceof dvLabel ) {
                    labels.add((dvLabel) e);
                }
            }
            for (dvLabel e : labels) {
                // Each label is detached before it leaves the document.
                detachLabel(e);
                document.removeElement(e);
            }

        }

        document.clear(true);
        scaleDocumentToDisplay(document);

        showStartupTool();
        updateToolbar();

    }
    public boolean writeFile(String path)
    {
        boolean rc = false;
        Log.d("Sketch", "saveFile: " + path);
        BufferedOutputStream bo = null;
        File file = new File(path);

        // Returns false without writing when the parent directory does not exist.
        if (file.getParentFile().exists()== false) {
            return rc;
        }

        String parent = file.getParent();
        new File(parent).mkdirs();
        try {
            // 16384 bytes gives a 16 KiB write buffer.
            bo = new BufferedOutputStream(new FileOutputStream(file), 16384);
            OutputStreamWriter out = new OutputStreamWriter(bo, "UTF-8");
            dvXML.writeTo(dvXML.Destination.FILE, out, "UTF-8");

            // The result is set before attachFiles runs, so the method still returns true if
            // attaching throws; that exception is only logged.
            rc = true;
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().attachFiles(getSketchManager(), collectSketchFiles());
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
        // Clicks on the toolbar panel itself are consumed and do nothing.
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
            onToggleClick();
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
            onDoneClick(v);
        }
        else if (id==ResourceIds.cancelButton) {
            onCancelClick(v);
        }
        // Menu buttons are tested separately after the chain above, not as part of it.
        if (id== ResourceIds.menuButton1 || id==ResourceIds.menuButton2
           || id==ResourceIds.menuButton4 || id==ResourceIds.menuButton3) {
            onMenuClick(v);
        }
    }


    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        if (compactLayout || hasPhotos) {

            if (X != null) {
                // see if our dialog is visible
                Fragment frag = X.Z(AngledWallDialog.class.getName());
                if (frag != null && (frag instanceof AngledWallDialog)) {
                    AngledWallDialog wallDialog = ((AngledWallDialog) frag);
                    // dismiss it and bring it back in to get it to resize
                    String stg = wallDialog.getAngle();
                    wallDialog.t3();
                    // Posting defers the reopen until after the dismissal and this configuration
                    // change are handled; the saved angle text is passed so the reopened dialog
                    // keeps what was typed.
                    new Handler().post(new Runnable() {
                        @SuppressWarnings("ConstantConditions")
                        public void run() {
                            showWallDialog(stg);
                        }
                    });

                }
            }

        }

        if (!N1()) {
            A3();
        }


        try {
            if (currentMode instanceof SelectionMode) {
                refreshPanels();
            }
            // Only one popup is closed per change: the help popup is dismissed only when the main
            // popup is not showing.
            if (popupWindow!=null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            else if (helpPopup!=null && helpPopup.isShowing()) {
                helpPopup.dismiss();
            }
            // Button bar placement and keyboards are rebuilt on a later message, after this
            // configuration change has been handled; newConfig is final so the runnable can read
            // its orientation.
            new Handler().post(new Runnable(){
                @Override
                public void run() {
                     placeButtonBar(newConfig.orientation);
                     setupKeyboards();
                }
            });

            if (needsRelayout()) {
                relayoutToolbar();
            }

        } catch (Throwable t) {
            Log.e("Sketch", "onOrientationChanged: exception=" + t.getLocalizedMessage(), t);
        }
        if (!N1()) {
            setupToolbarLayout();
        }

        // The superclass call comes last, after this fragment's own layout changes.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPress(int i) {
        // Code 0 gets no click sound or haptic feedback.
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
        FragmentActivity activity = d1();

        if (B3()) {
            return;
        }

        // Key codes are read from resources on each release and tested in order, so if two keys
        // share a value the earlier branch always wins.
        if (y1().getInteger(Dimens.keyPlaceholder) == primaryCode) {
            // nothing to do for this key
        }

        else if (y1().getInteger(Dimens.keyUndo) == primaryCode) {
            // In compact or photo layouts undo leaves the keyboards alone; otherwise they are
            // rebuilt afterwards, even when nothing could be undone.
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
        else if (y1().getInteger(Dimens.keyRedo) == primaryCode) {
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
        else if (y1().getInteger(Dimens.keyClose) == primaryCode) {
            closeShape(true);
            setupKeyboards();
        }

        else if (y1().getInteger(Dimens.keyEdit) == primaryCode) {
            onEditClick(null);
        }

        else if (y1().getInteger(Dimens.keyMenu) == primaryCode) {
            if (y1().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && hasDrawing) {
                // In landscape with a drawing, the menu key dismisses the popup when it exists and
                // dirty is set, and opens the popup menu otherwise.
                if (popupWindow != null && dirty) {
                    popupWindow.dismiss();
                } else {
                    showPopupMenu();
                }
            } else if (!hasPhotos && compactLayout) {
                showToolsPanel();
            }

        }
        else if (y1().getInteger(Dimens.keyDisabled) == primaryCode) {
            // nothing to do for this key
        }

        else if (y1().getInteger(Dimens.keyKeyboard) == primaryCode) {
            refreshKeyboard();

        }
        else if (y1().getInteger(Dimens.keyAltKeyboard) == primaryCode) {
            refreshAltKeyboard();
        }
        else if (y1().getInteger(Dimens.keyPages) == primaryCode) {
            onPagesClick(null);
        }
        else if (y1().getInteger(Dimens.keyLabels) == primaryCode) {
            onLabelsClick(null);
        }
        else if (y1().getInteger(Dimens.keySymbols) == primaryCode) {
            onSymbolsClick(null);
        }

        else if (y1().getInteger(Dimens.keyDefaultArea) == primaryCode) {
            onDefaultAreaClicked(null);
        }
        else if (y1().getInteger(Dimens.keyText) == primaryCode) {
            onTextClick(null);
        }
        else if (y1().getInteger(Dimens.keySketchType) == primaryCode) {
            showSketchTypePicker();

        }
        else if (y1().getInteger(Dimens.keyAdhocLabel) == primaryCode) {
            // Ad hoc labels are offered only when the interior feature is enabled.
            if(modeRef!=null && modeRef.get()!=null && modeRef.get().isFeatureEnabled("sketch.interior", true)) {
                showAdhocLabelDialog();
            }
        }
        else {
            // Any code not matched above is passed on to the current mode, provided there is a
            // mode and an activity.
            if (currentMode!=null && activity!=null) {
                currentMode.onModeChanged(activity, primaryCode);
            }

        }

    }


    class PreviewRenderer extends BaseSketchController {

        public void drawDocument(dvDocument document, Canvas canvas) {
            // Don't show any of subtype of labels
            setShowLabels(false);
            // The transform taken here is set back on the document after drawing, because
            // fitDocument below refits the document to the canvas rectangle.
            DocumentTransform transform = new DocumentTransform(document.getTransform());

            canvas.drawColor(Color.WHITE);
            RectF canvasRect = new RectF(0, 0, canvas.getWidth(),
                    canvas.getHeight());

            SketcherFragment.this.fitDocument(document, canvasRect, false, false) ;

            BaseSketchController.DrawPass pass = new BaseSketchController.DrawPass(canvas);
            // Each phase draws the whole document again on the same canvas, so whatever a later
            // phase draws lands on top of the earlier ones; keep phases 0 to 3 in this order.
            pass.setPhase(0);
            document.draw(pass);
            pass.setPhase(1);
            document.draw(pass);
            pass.setPhase(2);
            document.draw(pass);
            pass.setPhase(3);
            document.draw(pass);

            // Restores the transform taken before fitDocument, so rendering a preview leaves the
            // document's own transform as it was.
            document.setTransform(transform);

        }
    }

    /**
     * Wrapper around an item to make it work as an adjustable control.
     *
     */
    private class ItemAdjuster implements AngleControl {
        private SketchItem sketch;

        public ItemAdjuster( SketchItem item) {
            this.sketch = item;
        }
        @Override
        public void setValue(float value) {
            sketch.setRotation(value);
            sketch.setMarked(true);
        }

        @Override
        public void commit() {
            if (!B3()) {
                // REPLACE_OR_ADD is passed with CHECK_SELECTION so the rotation is recorded as one
                // undo step.
                pushUndoWithSelection(y1().getString(StringIds.rotateItem), dvUndoManager.Operation.REPLACE_OR_ADD,SelectionOption.CHECK_SELECTION );
            }
        }

        @Override
        public float getValue() {
           return this.sketch.getRotation();
        }
        @Override
        public boolean isEnabled() {return true;}
    }

}
