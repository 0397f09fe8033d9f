package com.elvobex.sketcher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import common.app.analytics.Analytics;
import com.elvobex.sketcher.sketchpro.LicenseAuthorizeTask;
import com.elvobex.sketcher.sketchpro.LicenseStorage;
import com.elvobex.sketcher.sketchpro.PassportAuthenticateTask;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SketcherFragment extends DistoBluetoothFragment implements View.OnKeyListener, KeyboardView.OnKeyboardActionListener, dvDocument.OnDocumentChangedListener, BaseSketchController.SketchListener,
											SharedPreferences.OnSharedPreferenceChangeListener, RulerWidget.RulerListener, AngleWidget.AngleListener, dvSymbolsManager.EventListener, PassportAuthenticateTask.ResultListener, LicenseAuthorizeTask.ResultListener,
											View.OnClickListener, SketcherDialogFragment.ResultListener
			{
	private BaseSketchController currentMode							= null;
	private dvDocument document											= null;
	private dvUndoManager undoManager									= null;
	private String formId												= null;
	private String contextRef											= null;
	private WeakReference<SketchCallbacks> listenerRef					= null;
	private WeakReference<FeatureGate> featureGateRef					= null;
	private View rootView												= null;
	private View.OnClickListener clickListener							= null;
	private boolean hasPhotos											= false;
	private boolean hasDrawing											= false;
	private boolean arcToolbarHidden									= false;
	private boolean compactLayout										= false;

	// to support long clicking on keys
	private class RepeatTouchListener implements View.OnTouchListener, Runnable {
		private long initialDelay										= 400L; // 400ms
		private long repeatDelay										= 50L;
		private View touchedView										= null;
		
		private int amount												= 0;
		
		public RepeatTouchListener(int amount) {
			this.amount													= amount; 
		}

		private void applyStep() {
			stepValue(amount);
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent motion) {

			touchedView													= view;

			switch (motion.getAction()) {
				case MotionEvent.ACTION_DOWN :
					applyStep();
					// One step is applied at once on press, then repeats start after initialDelay
					// and continue every repeatDelay. Holding for 1 second gives 1 + 13 = 14 steps
					// (repeats at 400, 450 ... 1000 ms).
					view.postDelayed(SketcherFragment.RepeatTouchListener.this, initialDelay);
					return true;

				case MotionEvent.ACTION_UP :
					// Removing the posted runnable is what stops the repeat chain started in
					// run().
					view.removeCallbacks(SketcherFragment.RepeatTouchListener.this);
					return true;
			}

			// Other actions are not consumed.
			return false;
		}

		@Override
		public void run() {
			applyStep();
			// Reposts itself on the last touched view until ACTION_UP removes it.
			touchedView.postDelayed(this, repeatDelay);
		}
	}

	enum ModifyToolbarMode {
		ANGLE_LENGTH_MODE,						// used when NWall or SWall is selected
		ROTATION_MODE,							// used when symbol is selected
		ROTATION_DIMENSION_MODE,				// used when symbol is selected
		AREA_OPTIONS_MODE,						// used when area is selected
		ARC_MODE,								// used when in arc creation mode
		DUMMY_MODE,								// used to blank all modes
	}
	
	enum SelectionOption {
		CHECK_SELECTION,
		IGNORE_SELECTION,
	}

	/**
	 * Handles the pages dialog. The page order is applied before the switch, so indexes used by
	 * the cases reflect the new order.
	 */
	protected void onPagesResult(int result, Intent data) {
		// Activity.RESULT_CANCELED is 0, so a cancelled or empty result leaves the pages
		// untouched.
		if (result == Activity.RESULT_CANCELED || data == null) {
			return;
		}
		
		DocumentManager manager											= DocumentManager.getInstance();

		// extract page order (there may be none)
		Parcelable[] array												= data.getParcelableArrayExtra("pageList");
		// Each entry must be a ParcelUuid; any other Parcelable fails the cast.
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
	        	// If the fragment is detached, no page is created and nothing else in this case
	        	// runs.
	        	if (getActivity() != null) {
		        	applyDocument(manager.createDocument(getActivity()));
		        	scaleDocumentToDisplay(document);
		            showStartupTool();
		            setStepImage(manager.getCount() - 1);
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
				// A "page selected" result must carry "pageCurrent"; without it getUuid() is
				// called on null.
				UUID uuid												= ((ParcelUuid)data.getParcelableExtra("pageCurrent")).getUuid();	                
				applyDocument(manager.findDocument(uuid));
	        	setStepImage(manager.indexOf(document));
				if (!isInactive()) {
					pushUndoWithSelection(getResources().getString(StringRes.undo_select_page), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.IGNORE_SELECTION);
				}
				updateCloseDistanceIndicator();
				invalidateView();
				invalidateOptions();
	            break;
	            
            // blank sketch
	        case 3:
		    	applyDocument(manager.getDocument(0));
	            clearDocument();
	            showStartupTool();
	            hideAllToolbars();				
	            refreshAltKeyboard();
	            pushUndoState(getResources().getString(StringRes.undo_clear_page));
	            // After clearing, the step image is set to the last page index.
	            setStepImage(manager.getCount() - 1);
	            break;
	            
			// process nothing
	        case 0:
	            break;
	            
	        // Any code other than 0 to 3 throws, including Activity.RESULT_OK (-1).
	        default:
			    throw new UnsupportedOperationException("Bad result from pages");
        }
	}

	public void onCalculatorClick(View v) {
		Analytics.logEvent("sketch_open_calc", null);
		showInfoDialog();
	}

	@Override
	public void onPassportResult(int result) {
		// turn off verification page
		setStatusVisible(false);
		Log.d("Sketch", "Sketcher: onPassportValidationResult: result=" + result);
        switch(result)
        {
        	case 1:
        		startLicenseCheck();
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
        return row != null && row.getVisibility() == View.VISIBLE;
	}
	
	public void onLabelsClick(View v) {
		Analytics.logEvent("sketch_open_labels", null);
		// In trace mode the dialog is not opened; a warning toast shows for 1.5 seconds instead.
		if (currentMode != null && currentMode.isTraceMode()) {
			showToast(getString(StringRes.labels_trace_warning), 1500L);
		}
		else {
			showLabelsDialog();
		}
	}
	
	/**
	 * Rebuilds the document from the undo entry's stored source, then looks it up by the entry's
	 * UUID. The entry's label holds the simple class name of the mode to restore.
	 */
	protected void restoreUndoState(SymbolEntry symbol) {
		if (symbol == null || getActivity() == null) {
			return;
		}

		dvXML.readDocumentFromString(symbol.getSource(), getActivity(), null);
		DocumentManager manager											= DocumentManager.getInstance();
		dvDocument source												= manager.findDocument(symbol.getUuid());
		if (source != null) {
			resetLabelViews();
			applyDocument(source);
        	setStepImage(manager.indexOf(document));
			updateTitle();
			
			hideAllToolbars();
			
			String label												= symbol.getLabel();
			Bundle bundle												= symbol.getExtras();

			// Only these four modes are recreated from the label; any other label keeps the
			// current mode.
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
			
			// In selection mode the toolbars are brought back to match what was selected: the
			// modify toolbar for a wall middle, the panel for the rest.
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
	
		// Posted so it runs after the current message finishes, and it runs even when no document
		// matched the UUID.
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
            // data is used without a null check, so a RESULT_OK result must carry its extras.
            String category												= data.getStringExtra("category");
            String label												= data.getStringExtra("name");
            boolean symbolStamp											= data.getBooleanExtra("symbolstamp", false);

			setMode(new SymbolMode(category, label, symbolStamp));
            updateModeButtons();
        }
	}

	public void onPagesClick(View v) {
		Analytics.logEvent("sketch_open_pages", null);
		if (currentMode != null && currentMode.isTraceMode()) {
			showToast(getString(StringRes.pages_trace_warning), 1500L);
		}
		else {
			showPagesDialog();
		}
	}
	
	/**
	 * Without a ruler bar in the layout only the modify toolbar counts; with one, both must be
	 * visible.
	 */
	protected boolean isModifyToolbarVisible() {
		if (rootView == null) {
			return false;
		}

		// test if the modify toolbar and, where present, the ruler bar are visible
        View linearlayout0												= rootView.findViewById(ResourceIds.modify_toolbar);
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
            // The value is parsed as a float; a missing or non-numeric extra throws. It is only
            // applied in wall modes.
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

	/**
	 * Gives the same result as isModifyToolbarVisible().
	 */
	protected boolean isModifyPanelShown() {
		if (rootView == null) {
			return false;
		}

		// test if the modify toolbar and, where present, the ruler bar are visible
        View linearlayout0												= rootView.findViewById(ResourceIds.modify_toolbar);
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
        	// The ruler is synced and its label refreshed before the bar becomes visible, so it
        	// never shows stale values.
        	syncRulerWidget();
        	updateRulerLabel();
        	linearlayout1.setVisibility(View.VISIBLE);
        }
	}

	// fit the whole document into the visible drawing area
	protected void zoomToFit(boolean invalidate) {
		dvView view														= getDrawingView();
		if (view == null) {
			return;
		}
		
		view.getRect();
		RectF rect														= view.getRect();
		adjustForToolbar(rect);
	
		fitDocumentToView(document, rect, true, false);

		if (invalidate) {
			invalidateView();
		}
	}
	
	protected void hideZoomBar() {
		if (rootView == null) {
			return;
		}

        View view														= rootView.findViewById(ResourceIds.zoom_bar);
        if (view != null) {
        	view.setVisibility(View.GONE);
        }
	}

	/**
	 * Fresh layout params are built on each call so rules added earlier do not pile up.
	 */
	protected void showZoomBar() {
		if (rootView == null) {
			return;
		}

        View view														= rootView.findViewById(ResourceIds.zoom_bar);
        if (view != null) {
    		RelativeLayout.LayoutParams params							= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		// In the compact layout without photos the bar goes below the top bar.
    		if (compactLayout && !hasPhotos) {
    			params.addRule(RelativeLayout.BELOW, ResourceIds.top_bar);
    		}
    		// Right-aligned when nothing sits on the right, or when inactive; otherwise landscape
    		// places it left of the side toolbar.
    		if ((!hasDrawing && !arcToolbarHidden && !hasPhotos) || isInactive()) {
    			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		}
    		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				params.addRule(RelativeLayout.LEFT_OF, ResourceIds.side_toolbar);
			}
			else {
    			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}

			params.rightMargin											= 3;
    		view.setLayoutParams(params);
    		view.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void onLicenseValidationResult(int result) {
		// turn off verification page
		setStatusVisible(false);
		Log.d("Sketch", "onLicenseValidationResult: result=" + result);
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
				// A detached fragment has no context for the license lookup, so nothing is shown.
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

	/**
	 * Areas are fitted inside the toolbar-adjusted rect; symbols use the full view rect.
	 */
	protected void zoomToSelection() {
		dvView view														= getDrawingView();
		if (view == null) {
			return;
		}
		
		dvSelection selection											= null;
		// Does nothing without a selection, or for selection types other than area and symbol.
		if ((selection = document.getSelection()) != null) {
			if (selection.getType() == dvSelection.Type.AREA) {
				// zoom to fit
				dvArea area												= (dvArea)selection.getElement();
				RectF rect												= view.getRect();
				adjustForToolbar(rect);
				fitRectToView(document, rect, area.getBounds(), 0.25F, false, false);
				invalidateView();
			}
			else if (selection.getType() == dvSelection.Type.SYMBOL) {
				SketchItem item											= (SketchItem)selection.getElement();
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
		
        RelativeLayout linearlayout0									= (RelativeLayout)rootView.findViewById(ResourceIds.page_bar);
        if (linearlayout0 != null) {
        	linearlayout0.setVisibility(View.GONE);
        }
	}

	public void editSelectedLabel() {
		dvLabel label													= null;
		dvSelection selection											= document.getSelection();

		if (selection == null) {
			return;
		}

		if (selection.getElement() instanceof dvLabel) {
			label														= (dvLabel)selection.getElement();
		}
		else if (selection.getElement() instanceof dvArea) {
			// For an area, its area label is the one edited.
			label														= ((dvArea)selection.getElement()).getAreaLabel();
		}
		
		if (label != null) {
			editLabel(label);
		}
	}

	protected void updateModeButtons() {
		if (currentMode == null || getActionBar() == null || isInactive()) {
			return;
		}
		
		highlightModeButton();
		
		// mode icons live in the action bar's custom view
		View customView													= getActionBar().getCustomView();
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

	        // Every icon is first reset to its inactive drawable, then the current mode's icon is
	        // set active.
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

	        // Trace is checked separately, so its icon can be active together with one of the mode
	        // icons.
	        if (currentMode.isTraceMode()) {
	    		if (button4 != null) {
	    			button4.setBackgroundDrawable(getResources().getDrawable(DrawableIds.ic_trace_active));
	    		}
	        }
		}

		updateKeyboardIcon();
	}
	
	protected void fitRectToView(dvDocument drawing, RectF viewRect, RectF contentRect, float fitRatio, boolean clear, boolean limitOnly) {
		if (drawing == null) {
			return;
		}
		
		DocumentTransform transform										= drawing.getTransform();
		if (viewRect == null || transform == null || contentRect == null) {
			return;
		}
		
		// nothing to fit, optionally fall back to the default display scale
		if (!(contentRect.width() > 0.0F) && !(contentRect.height() > 0.0F)) {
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
		
		float contentWidth												= Math.abs(contentRect.width());
		float contentHeight												= Math.abs(contentRect.height());
        Offset		contentSize											= new Offset(contentWidth, contentHeight);
		
		float surfaceWidth												= viewRect.width();
		float surfaceHeight												= viewRect.height();
        Offset		surfaceSize											= new Offset(surfaceWidth, surfaceHeight); 
		
		// Both sizes are mapped into the same space before dividing, so the ratio is a factor on
		// top of the current overlay matrix.
		transform.baseVector(contentSize);
		transform.inverseOverlayVector(surfaceSize);
		
		// Stays at this value only if neither mapped size is positive after the transforms.
		float scale														= Float.MAX_VALUE;		// set an absurdly high default, just in case of 0 drawings

		// prevent division by zero
		if (contentSize.x > 0) {
			scale														= surfaceSize.x / contentSize.x;
		}
		if (contentSize.y > 0) {
			scale												= Math.min(scale, surfaceSize.y / contentSize.y);
		}
		
		// With limitOnly the content can be shrunk to fit but never enlarged past its current
		// size.
		if (limitOnly && scale > 1.0F) {
			scale														= 1.0F;
		}
		
		// Scaling is applied and stored first, so the centre points below are mapped through the
		// already-scaled transform and the translation is measured in that space.
		Matrix transformMatrix											= new Matrix();
		transformMatrix.reset();
		transformMatrix.setScale(scale, scale);
		transformMatrix.postConcat(transform.getOverlayMatrix());
		transform.setOverlayMatrix(transformMatrix);
		drawing.setTransform(transform);
		
		// adjust transform to align centers
		PointF contentCenter											= GeometryMath.centerOf(contentRect);
		PointF viewCenter												= GeometryMath.centerOf(viewRect);
		transform.inverseBasePoint(contentCenter);
		transform.inverseOverlayPoint(viewCenter);
        // The translation moves the content centre onto the view centre.
        Offset	transformOffset											= new Offset(contentCenter, viewCenter);
		transformMatrix													= new Matrix();
		transformMatrix.reset();
		transformMatrix.setTranslate(transformOffset.x, transformOffset.y);
		transformMatrix.postConcat(transform.getOverlayMatrix());
		// The transform is stored a second time because the translation changed it after the first
		// store.
		transform.setOverlayMatrix(transformMatrix);
		drawing.setTransform(transform);
	}

	protected void hideOptionBars() {
		if (rootView == null) {
			return;
		}
		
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
        // Read from preferences here on each call, apart from the compactLayout field; the action
        // bar is only shown again outside the compact layout.
        boolean compactLayout = dvPreferences.isCompactLayout(getActivity());
        if (actionbar != null && !actionbar.isShowing() && !compactLayout)
        {
        	actionbar.show();
        }        
	}
	
	protected void redo() {
        Analytics.logEvent("sketch_redo", null);
		if (undoManager != null) {
			// restoreUndoState() accepts null, so running out of redo entries does not change
			// anything.
			restoreUndoState(undoManager.redo());
		}
		
        // Unit labels are refreshed 20 ms later, after the restored state has been applied.
        new Handler().postDelayed(new Runnable() {
                @Override public void run() {
            		updateKeyboardUnitLabels();
                }
            }, 20);		
	}

	protected void fitDocumentToView(dvDocument drawing, RectF viewRect, boolean clear, boolean limitOnly) {
		fitRectToView(drawing, viewRect, drawing.getContentBounds(), 0.25F, clear, limitOnly);
	}

	public void hideAllToolbars() {
		hideModifyToolbar();
		hideOptionBars();
        hidePageBar();
	}
	
	protected void undo() {
        Analytics.logEvent("sketch_undo", null);
		if (undoManager != null) {
			// restoreUndoState() accepts null, so an empty undo stack changes nothing.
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
        Log.d("Sketch", "onActivityCreated");

		// The page bar is hidden before the superclass runs its own handling.
		hidePageBar();

		super.onActivityCreated(savedInstanceState);
	}

	protected void scrollCursorIntoView() {
		// adjust for scenarios where view is hidden
		dvView view														= getDrawingView();
		if (view == null) {
			return;
		}
		
		DocumentTransform transform										= document.getTransform();
		
		// scroll into view as necessary (never scale)
		RectF rect														= view.getRect();
		adjustForToolbar(rect);
		PointF point													= null;
		RectF bounds													= new RectF();
		// The visible rect is mapped back into document coordinates so it can be compared with the
		// cursor point.
		transform.getInverseCombined().mapRect(bounds, rect);
		
		// Scrolls only when the cursor is outside the visible area, and never changes the scale.
		if (!bounds.contains((point = document.getCursorPoint()).x, point.y)) {
			scrollToPoint(document, bounds, point);
			invalidateView();
		}
	}

	public void onDefaultWallClick(View view) {
		showDefaultWallDialog();
	}
	
	@Override
	public void onNameChanged(String name) {
		super.onNameChanged(name);
        
		FragmentActivity activity = getActivity();
        if (activity != null) {
			dvPreferences.saveLastUsedDisto(activity, name);
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    class PreviewRenderer extends BaseSketchController
    {
    	/**
    	 * Renders a preview with labels off. The document's transform is captured first and set
    	 * back at the end, since fitDocumentToView rewrites it.
    	 */
    	public void drawDocument(dvDocument document, Canvas source) {
			setShowLabels(false);
			DocumentTransform transform									= new DocumentTransform(document.getTransform());																								

			source.drawColor(Color.WHITE);

    		// fit the whole document onto the canvas
    		RectF scaleRect												= new RectF(0.0F, 0.0F, source.getWidth(), source.getHeight()); 
    		SketcherFragment.this.fitDocumentToView(document, scaleRect, false, false);
    		
			BaseSketchController.DrawPass pass							= new BaseSketchController.DrawPass(source);
			// The document is drawn once per phase, from 0 to 3, in that order.
			pass.setPhase(0);
			document.draw(pass);
			pass.setPhase(1);
			document.draw(pass);
			pass.setPhase(2);
			document.draw(pass);
			pass.setPhase(3);
			document.draw(pass);
			
			document.setTransform(transform);
        }
    }
    
    public interface FeatureGate {
    	boolean isFeatureEnabled(String override, boolean fallback);
    }

	private interface CanvasBounds {
		float getWidth();
		float getHeight();
		void moveBy(float offsetX, float offsetY);
		void commit();
	}

	private interface AngleControl2 {
		float getMin();
		float getMax();
		void setValue(float angle);
		float getValue();
		float getStep();
		void apply();
	}

	private class LabelAngleControl implements AngleControl {
		private dvLabel label											= null;

		public LabelAngleControl(dvLabel label) {
			this.label													= label;
		}

		/**
		 * Changes the label's angle at once; only commit() records an undo step.
		 */
		@Override
		public void setValue(float angle) {
			label.setAngle(angle);
		}
		
		@Override
		public boolean isEnabled() {
			return true;
		}
		
		@Override
		public void commit() {
			if (!isInactive()) {
				// No undo entry is recorded while the fragment is inactive.
				pushUndoWithSelection(getResources().getString(StringRes.undo_rotate), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
			}
		}
		
		@Override
		public float getValue() {
			return label.getAngle();
		}
	}

	private class ItemAdjuster implements AngleControl {
		private SketchItem item											= null;

		public ItemAdjuster(SketchItem item) {
			this.item													= item;
		}

		/**
		 * Rotates the item and marks it; the undo step is only recorded in commit().
		 */
		@Override
		public void setValue(float angle) {
			item.setRotation(angle);
			item.setMarked(true);
		}
		
		@Override
		public boolean isEnabled() {
			return true;
		}
		
		@Override
		public void commit() {
			if (!isInactive()) {
				pushUndoWithSelection(getResources().getString(StringRes.undo_rotate), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
			}
		}
		
		@Override
		public float getValue() {
			return item.getRotation();
		}
	}
	
	/**
	 * setValue() applies each change live, and commit() records the undo step once the change is
	 * finished.
	 */
	private interface AngleControl {
		void setValue(float angle);
		void commit();
		float getValue();
		boolean isEnabled();
	}
}
