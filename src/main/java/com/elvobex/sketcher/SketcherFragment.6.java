package com.elvobex.sketcher;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.TextView;
import java.lang.ref.WeakReference;

public class SketcherFragment extends DistoBluetoothFragment implements
		View.OnKeyListener,
		KeyboardView.OnKeyboardActionListener,
		dvDocument.OnDocumentChangedListener,
		BaseSketchController.SketchListener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		RulerWidget.RulerListener,
		AngleWidget.AngleListener, 
		dvSymbolsManager.EventListener,
		com.elvobex.sketcher.sketchpro.PassportAuthenticateTask.PassportResultListener,
		com.elvobex.sketcher.sketchpro.LicenseAuthorizeTask.LicenseResultListener,
		View.OnClickListener,
		SketcherDialogFragment.ResultListener
{
	/**
	 * Rotates a label through the shared angle slider. commit records an undo step only while the
	 * fragment is active, using REPLACE_OR_ADD with the selection checked.
	 */
	private class LabelAngleControl implements AngleControl
	{
		private dvLabel label;
		
		public LabelAngleControl(dvLabel label)
		{
			this.label = label;
		}
		
		@Override
		public void setValue(float angle)
		{
			label.setRotation(angle);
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
			return label.getRotation();
		}
		
		@Override
		public boolean isEnabled()
		{
			return true;
		}
	}
	
	/**
	 * Rotates a sketch item and marks it on every setValue call, not only on commit.
	 */
	private class ItemAdjuster implements AngleControl
	{
		private SketchItem sketch;
		
		public ItemAdjuster(SketchItem sketch)
		{
			this.sketch = sketch;
		}
		
		@Override
		public void setValue(float angle)
		{
			sketch.setRotation(angle);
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

	private interface AngleControl
	{
		public void setValue(float value);
		public void commit();
		public float getValue();
		public boolean isEnabled();
	}
	
	/**
	 * setValue only stages a value. Every caller in this class calls apply afterwards to make it
	 * take effect.
	 */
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
	 * Resizes a selected symbol by width and height. The changes made through moveBy take effect
	 * when commit is called.
	 */
	private interface CanvasBounds
	{
		float getWidth();
		
		float getHeight();
		
		// a value of -1 leaves that dimension unchanged
		void moveBy(float widthDelta, float heightDelta);
		
		void commit();
	}
	
	/**
	 * This counter is shared across instances and is only ever incremented by SUAL events.
	 */
	private static int labelCounter;
	
	public static interface FeatureGate
	{
		public boolean isFeatureEnabled(String feature, boolean defaultValue);
	}
	
	enum ModifyToolbarMode
	{
		ANGLE_LENGTH_MODE,
		ROTATION_MODE,
		ROTATION_DIMENSION_MODE,
		AREA_OPTIONS_MODE,
		ARC_MODE,
		DUMMY_MODE
	}

	enum SelectionOption
	{
		CHECK_SELECTION(),
		IGNORE_SELECTION();
	}
	
	class PreviewRenderer extends BaseSketchController
	{
		/**
		 * Render the provided document to the supplied canvas.
		 *
		 * @param doc the document to render
		 * @param canvas the target canvas
		 */
		public void drawDocument(dvDocument doc, Canvas canvas)
		{
			// Labels are turned off only on this renderer, not on the fragment's active mode.
			setShowLabels(false);
			CanvasTransform preview = new CanvasTransform(doc.getTransform());
			canvas.drawColor(Color.WHITE);

			RectF boundary = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
			// fit the document to the canvas
			SketcherFragment.this.fitDocumentToRect(doc, boundary, false, false);

			// draw the document one phase at a time
			BaseSketchController.DrawPass pass = new BaseSketchController.DrawPass(canvas);
			// The four phases run in a fixed order from 0 to 3, and each one draws the whole
			// document again.
			pass.setPhase(0);
			doc.draw(pass);
			pass.setPhase(1);
			doc.draw(pass);
			pass.setPhase(2);
			doc.draw(pass);
			pass.setPhase(3);
			doc.draw(pass);

			// restore the document's previous transform
			doc.setTransform(preview);
		}
	}

	private dvDocument document;
	private BaseSketchController currentMode;
	private BaseSketchController pendingMode;
	private dvUndoManager undoManager;
	private TextView angleView;
	private TextView sizeTabView;
	private String contextRef;
	private WeakReference<SketchCallbacks> listenerRef;
	// root view of this fragment
	private View rootView;
	private View.OnClickListener clickListener;
	private boolean hasDrawing = false;
	
	/**
	 * Events are matched by exact string, and an unmatched event does nothing. event must not be
	 * null, because equals is called on it.
	 */
	@Override
	public void onModeEvent(BaseSketchController mode, String event, Object data)
	{
		if (event.equals("dvMode:AF"))
		{
			this.setFillMode(false);
		}
		else if (event.equals("dvModeWall:ACMC"))
		{
			if ((currentMode != null) && (currentMode instanceof AbstractWallMode))
			{
				// The wall mode active before tracing is stored here. ACMW and ACMWTT later read
				// it to decide whether to show the interior or go back to the default tool.
				this.pendingMode = currentMode;
				this.switchToTraceTool();
			}
		}
		else if (event.equals("dvModeWall:ACMW") ||
				 event.equals("dvModeWall:ACMWTT"))
		{
			if (pendingMode != null)
			{
				if (pendingMode instanceof InternalWallMode)
				{
					this.showInterior();
				}
				else if (pendingMode instanceof ExternalWallMode)
				{
					this.switchToDefaultTool();
				}
				// This cast assumes the current mode is an AbstractWallMode after the switch
				// above; any other mode throws ClassCastException.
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
				dvView view = (dvView) rootView.findViewById(ResourceIds.drawingView);
				if (view != null) view.invalidate();
			}
		}
		else if (event.equals("dvMode:SHT"))
		{
			this.setHeaderText((data == null) ? "" : data.toString());
		}
		else if (event.equals("dvMode:TI"))
		{
			if (this.undoManager != null)
			{
				String name = undoManager.getLatestSnapshotName();
				if (name != null)
				{
					// REPLACE puts the latest snapshot's name back in place instead of adding a
					// new step. When there is no snapshot, nothing is pushed.
					this.pushUndoWithSelection(name, dvUndoManager.Operation.REPLACE, SelectionOption.IGNORE_SELECTION);
				}
			}
		}
		else if (event.equals("dvMode:ONM"))
		{
			this.resetTool();
		}
		else if (event.equals("dvMode:OAM"))
		{
			// avoid switching panel and mode twice
			if (!(currentMode instanceof SelectionMode))
			{
				this.setModeInternal(new SelectionMode(), false);
				this.completeModeSwitch();				
			}
			// The tool is reset on every OAM event, even when selection mode was already active
			// and no switch happened.
			this.resetTool();
			this.prepareAreaEdit();
			this.showPanel();
		}
		else if (event.equals("dvMode:OPM"))
		{
			// avoid switching panel and mode twice
			if (!(currentMode instanceof SelectionMode))
			{
				this.setModeInternal(new SelectionMode(), false);
				this.completeModeSwitch();				
			}
			this.resetTool();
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
				this.completeModeSwitch();				
			}
			this.resetTool();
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
						
						if (selected instanceof CurvedWall)
						{
							CurvedWall curved = (CurvedWall) selected;
							this.setLengthLabel(curved.getArcLength());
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
				this.completeModeSwitch();				
			}
			this.resetTool();
			// set the toolbar to what it needs to be
			this.applyToolbarMode(ModifyToolbarMode.ROTATION_DIMENSION_MODE, true);
			this.showPanel();
		}
		else if (event.equals("dvMode:ORPM"))
		{
			if (!(currentMode instanceof SelectionMode))
			{
				this.setModeInternal(new SelectionMode(), false);
				this.completeModeSwitch();				
			}
			this.resetTool();
			// set the toolbar to what it needs to be
			this.applyToolbarMode(ModifyToolbarMode.ROTATION_MODE, true);
			this.showPanel();
		}
		else if (event.equals("dvMode:OAO"))
		{
			if (!(currentMode instanceof SelectionMode))
			{
				this.setModeInternal(new SelectionMode(), false);
				this.completeModeSwitch();				
			}
			this.resetTool();
			this.setToolbarMode(ModifyToolbarMode.AREA_OPTIONS_MODE);
			this.showPanel();
		}
		else if (event.equals("dvMode:URSPM"))
		{
			// no action
		}
		else if (event.equals("dvMode:URDPM"))
		{
			// data is cast to dvSelection. SYMBOL and LABEL selections refresh the panels; every
			// other type is ignored.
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
			this.selectPrimaryTab(ResourceIds.angleTab);
		}
		else if (event.equals("dvModeSelect:ASHD"))
		{
			this.selectSecondaryTab(ResourceIds.heightTab);
		}
		else if (event.equals("dvModeSelect:ASWD"))
		{
			this.selectSecondaryTab(ResourceIds.widthTab);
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
			this.showHint();
		}
		else if (event.equals("dvMode:SSBM"))
		{
			if (data != null) showToast(data.toString(), 1500L);
		}
		else if (event.equals("dvMode:HSBM"))
		{
			this.setStatusVisible(false);
		}
		else if (event.equals("CURSOR_DRAG"))
		{
			dvPreferences.PlaceCursorMode pcmMode;
			
			// record an undo step on cursor relocate
			if (this.getActivityContext() != null)
			{
				pcmMode = dvPreferences.getPlaceCursorMode(this.getActivityContext());
				// Both return-to-wall cursor modes switch back to the default tool first, and only
				// then is the drag pushed as an undo step.
				if ((pcmMode == dvPreferences.PlaceCursorMode.RETURN_TO_WALL_MODE) || (pcmMode == dvPreferences.PlaceCursorMode.RETURN_TO_WALL_MODE_ON_DRAG))
				{
					this.onDefaultClick(this.getDrawingView());
				}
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
			if (this.getActivityContext() != null)
			{
				if (dvPreferences.getPlaceCursorMode(this.getActivityContext()) == dvPreferences.PlaceCursorMode.RETURN_TO_WALL_MODE)
				{
					// A null data value or anything other than "internal" counts as external.
					external = ((data == null) || !(data.equals("internal"))) ? true : false;
					
					this.setInteriorMode(this.getDrawingView(), external);
				}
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
			if (!this.isInactive()) this.pushUndoWithSelection(this.getString(StringIds.undoMove), dvUndoManager.Operation.REPLACE_OR_ADD, SelectionOption.CHECK_SELECTION);
		}
		else if (event.equals("dvModeSelect:SURA"))
		{
			if (!this.isInactive()) this.pushUndoState(this.getString(StringIds.undoResizeArea));
			this.handleAreaSelected((dvArea) data);
		}
		else if (event.equals("dvModeSelect:SURW") ||
				event.equals("dvModeWall:SURL"))
		{
			this.updateDisplayMode();
			if (!this.isInactive()) this.pushUndoState(this.getString(StringIds.undoResizeWall));
			this.collectUnnamedItems();
			this.currentMode.resetState();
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
			AngleControl2 control = this.createSelectionValueTarget();
			
			if ((control != null) && (data != null) && (getActivityContext() != null))
			{
				MeasurementUnit formatter = dvPreferences.createFormatter(this.getActivityContext());
				Float angle = formatter.parseValue(data.toString());
				
				if (angle != null)
				{
					control.setValue(formatter.convertLength(angle));
					control.apply();
					this.refreshValueLabel();
					this.syncRulerWidget();
					this.invalidateView();
				}
			}
		}
		else if (event.equals("dvModeSelect:ACS"))
		{
			if (this.document != null) this.document.setSelection(null);
			this.resetTool();
		}
		else if (event.equals("dvModeSelect:IAH"))
		{
			this.onRotateClick(null);				
		}
		else if (event.equals("dvModeSelect:DAH"))
		{
			this.onRulerStepClick(null);
		}
		else if (event.equals("dvModeSelect:SWA"))
		{
			// Slider angles are applied only while the angle tab is the current primary tab.
			if ((angleView != null) && (angleView.getId() == ResourceIds.angleTab))
			{
				AngleControl control = this.createSelectionSliderTarget();
				
				if ((control != null) && (data != null))
				{
					// Float.valueOf throws NumberFormatException when data is not numeric. The
					// loops below wrap the value into [0, 360), e.g. 725 becomes 5 and -30 becomes
					// 330.
					float delta = Float.valueOf(data.toString()).floatValue();
					
					// limit the angle to between 0 and 359.99
					while (delta >= 360.0) delta -= 360.0;
					while (delta < 0.0f) delta += 360.0;
					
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
			if ((angleView != null) && (angleView.getId() == ResourceIds.lengthTab))
			{
				AngleControl2 control = this.createWallTarget();
				
				if ((control != null) && (data != null) && (getActivityContext() != null))
				{
					MeasurementUnit formatter = dvPreferences.createFormatter(this.getActivityContext());
					Float length = formatter.parseValue(data.toString());
					
					if (length != null)
					{
						control.setValue(formatter.convertLength(length));
						control.apply();
						this.refreshRuler();
						this.refreshPanels();
						this.invalidateView();
						// With auto-adjust on, connected walls are adjusted along with this one;
						// with it off, only this wall is.
						if (dvPreferences.isAutoAdjustEnabled(this.requireContext()))
						{
							this.adjustConnectedWalls();
						}
						else
						{
							this.adjustWall();
						}
					}
				}
			}
		}
		else if (event.equals("dvModeSelect:ASWLS"))
		{
			if ((angleView != null) && (angleView.getId() == ResourceIds.lengthTab))
			{
				AngleControl2 control = this.createWallTarget();
				
				if ((control != null) && (data != null) && (getActivityContext() != null))
				{
					MeasurementUnit formatter = dvPreferences.createFormatter(this.getActivityContext());
					Float length = formatter.parseValue(data.toString());
					
					if (length != null)
					{
						control.setValue(formatter.convertLength(length));
						control.apply();
						this.refreshRuler();
						this.refreshPanels();
						this.invalidateView();
						if (dvPreferences.isAutoAdjustEnabled(this.requireContext()))
						{
							// ASWLS adjusts the start of the wall and ASWLE the end. The
							// auto-adjust preference decides whether connected walls follow or
							// only the selected wall changes.
							this.adjustConnectedWallEnd(dvSelection.Type.WALL_START);
						}
						else
						{
							this.adjustWallEnd(dvSelection.Type.WALL_START);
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
				
				if ((control != null) && (data != null) && (getActivityContext() != null))
				{
					MeasurementUnit formatter = dvPreferences.createFormatter(this.getActivityContext());
					Float length = formatter.parseValue(data.toString());
					
					if (length != null)
					{
						control.setValue(formatter.convertLength(length));
						control.apply();
						this.refreshRuler();
						this.refreshPanels();
						this.invalidateView();
						if (dvPreferences.isAutoAdjustEnabled(this.requireContext()))
						{
							this.adjustConnectedWallEnd(dvSelection.Type.WALL_END);
						}
						else
						{
							this.adjustWallEnd(dvSelection.Type.WALL_END);
						}
					}
				}
			}
		}
		else if (event.equals("dvModeSelect:SSR") ||
				event.equals("dvModeSelect:SLR"))
		{
			AngleControl control = this.createSelectionSliderTarget();
			boolean apply = false;
			
			// A rotation is applied in rotation mode or for a label control. Otherwise it is
			// applied only for an ItemAdjuster while the angle tab is showing. A null control
			// falls into the first branch and is never applied.
			if (!this.isRotationMode() && !(control instanceof LabelAngleControl))
			{
				if (control instanceof ItemAdjuster)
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
			if (apply && (control != null) && (data != null) && (getActivityContext() != null))
			{
				Float angle = dvPreferences.createFormatter(this.getActivityContext()).parseValue(data.toString());
				
				if (angle != null)
				{
					// Math.round before % 360 keeps the result a whole degree, e.g. 359.6 rounds
					// to 360 and becomes 0, and 725 becomes 5. Java's % keeps the sign, so -30
					// stays -30.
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
			CanvasBounds bounds = this.createSymbolDragTarget();
			
			if ((bounds != null) && (data != null) && (getActivityContext() != null))
			{
				Float size = dvPreferences.createFormatter(this.getActivityContext()).parseValue(data.toString());
				
				// Sizes of zero or below are ignored. This matters because moveBy reads -1 as
				// "leave unchanged", so only a positive value can reach either dimension.
				if ((size != null) && (size.floatValue() > 0.0f))
				{
					float value = size.floatValue();
					
					if (sizeTabView != null)
					{
						if (sizeTabView.getId() == ResourceIds.widthTab)
						{
							// Only the width changes here; the -1 keeps the height. If neither the
							// width nor the height tab is current, nothing is moved, but the
							// panels still refresh below.
							bounds.moveBy(value, -1.0f);
							bounds.commit();
						}
						else if (sizeTabView.getId() == ResourceIds.heightTab)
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
			if (currentMode instanceof AbstractWallMode)
			{
				this.switchToTraceTool();
			}
			this.handleAreaClosed((dvArea) data);
		}
		else if (event.equals("dvModeWall:AU"))
		{
			// data must be an Object[] whose first element is the dvArea and whose second is a
			// String.
			Object[] values = (Object[]) data;
			this.handleAreaUpdated((dvArea) values[0], (String) values[1], null);
		}
		else if (event.equals("dvMode:AUAL"))
		{
			this.handleAreaLabelUpdate((dvArea) data);
		}
		else if (event.equals("dvModeWall:TAC"))
		{
			if (this.currentMode != null) this.currentMode.toggleTraceMode(false);
			this.setSelectTool(false);
		}
		else if (event.equals("dvModeLabel:UAL"))
		{
			if (!this.isInactive()) this.pushUndoState(this.getResources().getString(StringIds.undoAddLabel));
		}
		else if (event.equals("dvModeLabel:PL"))
		{
			this.handleLabelSelected((dvLabel) data);
		}
		else if (event.equals("dvModeLabel:ELM"))
		{
			setModeInternal(new SelectionMode(), false);
			this.completeModeSwitch();
			this.setToolbarMode(ModifyToolbarMode.ROTATION_MODE);
			this.showPanel();
		}
		else if (event.equals("dvModeLabel:DL"))
		{
			this.handleLabelDelete((dvLabel) data);
		}
		else if (event.equals("dvModeSelect:LN"))
		{
			this.handleLabelSelected((dvLabel) data);
		}
		else if (event.equals("dvModeSelect:LF"))
		{
			this.handleLabelFloorChange((dvLabel) data);
		}
		else if (event.equals("dvModeWall:SUAL"))
		{
			if (!this.isInactive())
			{
				// The undo target is the counter value before the increment. labelCounter is
				// static, so it is shared by every instance of this fragment.
				this.pushUndoWithTarget(this.getResources().getString(StringIds.undoMoveLabel), Integer.toString(labelCounter), dvUndoManager.Operation.REPLACE_OR_ADD);
				
				labelCounter++;
			}
		}
		else if (event.equals("dvModeWall:SUMP"))
		{
			// Unlike SUAL, this pushes with ADD and leaves labelCounter unchanged, so it reuses
			// the target that the next SUAL push will use.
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
			this.completeModeSwitch();
			this.setToolbarMode(ModifyToolbarMode.ROTATION_DIMENSION_MODE);
			this.showPanel();
		}
		else if (event.equals("dvMode:AFS"))
		{
			this.setFillMode(true);
		}
		else if (event.equals("dvMode:AFC"))
		{
			this.clearAreaFill();
		}
		else if (event.equals("dvMode:SAT"))
		{
			this.showAreaTypeDialog((dvArea) data, false);
		}
		else if (event.equals("dvMode:UMRT"))
		{
			String suffix;
			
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
						// One 360 is added to a negative angle, the int cast then truncates, and %
						// 360 wraps, e.g. -90.7 gives 269 and 360.0 gives 0. The number comes
						// first and contextRef is appended after it.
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
				document.setFloor(floor);
				if (rootView != null)
				{
					TextView view = (TextView) rootView.findViewById(ResourceIds.floorLabel);
					if (floor != null) view.setText(document.getFloorName());
				}
			}
		}
		else if (event.equals("dvModeWall:TKC"))
		{
			this.updateKeyboardLabels();
		}
	}

	protected void handleLabelResult(int id, Intent intent)
	{
		// The intent extras are read only when the result is RESULT_OK; any other result leaves
		// the current mode unchanged.
		if (id == Activity.RESULT_OK)
		{
			String label = intent.getStringExtra("label");
			String labelId = intent.getStringExtra("labelId");
			// A missing "labelstamp" extra counts as false.
			boolean stamp = intent.getBooleanExtra("labelstamp", false);
			
			this.setMode(new LabelMode(label, labelId, stamp));
			this.completeModeSwitch();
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
		this.selectPrimaryTab(ResourceIds.lengthTab);
		AngleControl2 control = this.createWallTarget();
		
		if (control != null)
		{
			// The wall's maximum is rounded to the control's own step before it is applied and
			// shown on the length label.
			float value = SketchMath.roundToStep(control.getMax(), control.getStep());
			
			control.setValue(value);
			control.apply();
			this.setLengthLabel(value);
			this.refreshRuler();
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
		this.selectSecondaryTab(ResourceIds.widthTab);
		CanvasBounds control = this.createSymbolDragTarget();
		
		if (control != null)
		{
			// The current width is rounded to a 0.1 step, and the -1 keeps the height unchanged.
			control.moveBy(SketchMath.roundToStep(control.getWidth(), 0.1f), -1.0f);
			this.refreshPanels();
			this.invalidateView();
		}
	}
}
