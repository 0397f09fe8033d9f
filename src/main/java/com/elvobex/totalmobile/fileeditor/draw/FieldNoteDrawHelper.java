/*
 * Manages the "fieldnote" drawing of the active TotalXML document for one activity: loading it,
 * showing one page at a time in a DrawingView, moving between pages, adding and deleting pages,
 * and writing each page out as a PNG. The activity calls attachActivity first, then restoreState
 * to fetch or create the drawing, then attachView, then reloadPage. The first reloadPage runs
 * LoadDrawingTask; later calls only re-show the current page. Leaving a page saves it on
 * saveThread, which is joined before the next save. The incoming page's background is decoded
 * either inline or on loadThread, whose result reaches the UI thread through PageLoadRunnable and
 * PageShowRunnable. The pageDirty flag is set by DrawingView callbacks and decides whether a save
 * renders and writes anything.
 */
package com.elvobex.totalmobile.fileeditor.draw;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Drawing;
import com.elvobex.model.Drawing.Page;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.ImageTools;
import com.elvobex.util.LangUtils;
import com.deaux.fan.VerticalFanView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FieldNoteDrawHelper implements DrawingView.DrawingViewListener, DrawingPenPicker.PenSelectionListener {


	/**
	 * Menu ids that showOnlyDrawingItems leaves visible after hiding every other item.
	 */
	private static final int[] menuItemIds = {
		R.id.action_penoptions,
		R.id.action_previous,
		R.id.action_next,
		R.id.action_undo,
		R.id.action_toggle_grid,
		R.id.action_add,
		R.id.action_delete
	};

	private static final TaggedLogger log = TaggedLogger.forTag("DrawHelper");

	private String scaleInfoFormat;
	Activity activity;
	private View rootView;
	private TextView scaleInfoView;
	/**
	 * True when the app's memory class is at least 24 MB; computePageSize then aims for a larger
	 * page area.
	 */
	private boolean largeMemory;
	private boolean wideLayout;
	private Drawing drawing;
	private TotalXML totalXml;
	/**
	 * One-based index into the drawing's pages. A value restored from a bundle may be past the
	 * end; currentPageOrFirst resets it to 1.
	 */
	private int currentPage = 1;
	private DrawingView drawingView;
	/**
	 * The constructor replaces this value. restoreState may overwrite it, and it becomes the
	 * description when the drawing has to be created.
	 */
	private String drawingDescription = "Default Drawing";
	DisplayMetrics displayMetrics = new DisplayMetrics();
	private ProgressDialog loadingDialog;
	/**
	 * False until the first reloadPage call, which runs the full asynchronous load; later calls
	 * only re-show the page.
	 */
	private boolean loadStarted = false;
	/**
	 * Most recent save thread. joinSaveThread waits on it before each new save, so page writes
	 * never overlap.
	 */
	private Thread saveThread;
	private Thread loadThread;
	/**
	 * True while showPage pushes a page into the view, so the change callbacks fired by loading do
	 * not mark the page dirty.
	 */
	private boolean ignoreChanges;
	private View penOptionsView;
	private VerticalFanView penFanView;
	private DrawingPenPicker penFanController;

	/**
	 * True when the shown page has unsaved strokes or a changed background. Starts true, so the
	 * first save always writes.
	 */
	boolean pageDirty = true;

	public FieldNoteDrawHelper() {
		drawingDescription = "This is the default report drawing.";
	}

	/*
	 * called to set the page size up.  if it hasnt' been set up
	 * yet, we'll compute it as best we can based on the current configuration
	 * and the backing store stuff
	 */
	private void ensurePageSize(Page page) {
		// A zero width or height means the page was never sized, so its size is derived from the
		// current view rectangle.
		if (page.getWidth() == 0 || page.getHeight() == 0) {
			computePageSize(page);
		}
	}




	private void confirmDeletePage() {
		if (activity == null) {
			return;
		}
		// The positive button deletes the current page, while the negative button or a touch
		// outside only dismisses the dialog.
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setTitle(R.string.drawing_delete_title)
		.setMessage(R.string.drawing_delete_text)
		.setPositiveButton(R.string.drawing_delete_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deletePage();
			}
		})
		.setNegativeButton(R.string.standard_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}


	private void deletePage() {
		if (log.isLoggable(Log.DEBUG)) {
			log.debug("delPage");
		}
		// remove the page and keep currentPage in range
		drawing.removePage(currentPage);
		// Deleting the only page leaves an empty drawing, so a fresh page is added to keep at
		// least one. Otherwise, deleting the last page steps back: with 3 pages, deleting page 3
		// leaves a count of 2, so currentPage becomes 2.
		if (drawing.getPageCount() == 0) {
			currentPage = 1;
			drawing.addPage();
		} else if (currentPage > drawing.getPageCount()) {
			currentPage = drawing.getPageCount();
		}
		// The deleted page is not saved; the page now at currentPage is loaded, with its
		// background decoded on loadThread when it has one.
		loadPage(drawing.getPage(currentPage), true);
		// set pageDirty so it gets saved back
		pageDirty = true;
	}


	private void loadOrCreateDrawing() {
		// Looked up by the fixed name "fieldnote" and added when absent, so drawing is non-null
		// after restoreState.
		drawing = totalXml.getFieldNotes().getDrawing("fieldnote");
		if (drawing == null) {
			drawing = totalXml.getFieldNotes().addDrawing("fieldnote", drawingDescription);
		}
	}

	// call once display metrics set, or when
	// we need to compute the current scale factor
	private void computePageSize(Page page) {
		// Scales the view rectangle so the page area is about targetsize times scaledDensity,
		// keeping the view's aspect ratio. Example: an 800x600 view gives 480000 pixels. With
		// large memory and scaledDensity 2, padj is 2400000 and factor is sqrt(5), about 2.236, so
		// the page is 1788 by 1341.
		RectF r = drawingView.getRect();
		int pixels = (int) (r.width() * r.height());

		// use screen density to guestimate
		double targetsize = 0;
		if (largeMemory) {
			targetsize = 1000 * 1200;
		} else {
			targetsize = 800 * 1000;
		}
		double padj = targetsize * displayMetrics.scaledDensity;
		double factor = Math.sqrt(padj / pixels);
		int pageWidth = (int) (r.width() * factor);
		int pageHeight = (int) (r.height() * factor);

		page.setWidth(pageWidth);
		page.setHeight(pageHeight);
	}

	/**
	 * Pressing OK dismisses the alert and clears the loading state, including the progress dialog
	 * that was left showing after a failed load.
	 */
	private void showLoadError() {
		if (activity == null) {
			return;
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.drawing_loaderror_title)
		.setMessage(R.string.drawing_loaderror_text)
		.setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setLoading(false);
			}
		}).create();
		dialog.show();
	}

	private void nextPage() {
		// Does nothing on the last page. The outgoing page is saved before currentPage is
		// incremented, because saveCurrentPage reads currentPage.
		if ((currentPage + 1) <= drawing.getPageCount()) {
			if (log.isLoggable(Log.DEBUG)) {
				log.debug("nextPage");
			}
			waitAndSave();
			loadPage(drawing.getPage(++currentPage), true);
			// The page just shown has no edits yet, so the next save can skip rendering it.
			pageDirty = false;
		}
	}



	private void previousPage() {
		// Mirrors nextPage; page 1 has no previous page.
		if (currentPage > 1) {
			if (log.isLoggable(Log.DEBUG)) {
				log.debug("prevPage");
			}
			waitAndSave();
			loadPage(drawing.getPage(--currentPage), true);
			pageDirty = false;
		}
	}


	/**
	 * Points the drawing at fieldnote.plist in the working directory, then renames any default.fhd
	 * there to that name. Returns true only when a rename happened and succeeded; returns false
	 * when there is no legacy file. LoadDrawingTask calls it before drawing.load.
	 */
	private boolean renameLegacyFile() {
		String dir = TotalXML.getActiveInstance().getWorkingPath();
		File legacyfile = new File(dir, "default.fhd");
		File newlegacyfile = new File(dir, "fieldnote.plist");
		// migrate or associate default.fhd
		if (drawing != null) {
			drawing.setName("fieldnote");
			drawing.setDataFile(newlegacyfile);
		}
		if (legacyfile.exists()) {
			return legacyfile.renameTo(newlegacyfile);
		}
		return false;
	}


	/*
	 * used to save the current page, either on a background thread
	 * or on the calling thread.
	 */
	private void saveCurrentPage(boolean onBackground, final boolean recycleBackground) {
		if (drawingView == null) {
			return;
		}

		// don't save the background over and over again if nothing changed
		if (pageDirty == false) {
			if (log.isLoggable(Log.DEBUG)) {
				log.debug("saveCurrentPage: no changes, skip save");
			}
			// Even when the save is skipped, the caller's request to recycle the current
			// background is honoured, so its pixel memory is released before the next page is
			// shown.
			if (recycleBackground) {
				Bitmap oldbg = drawingView.getDrawingBackground();
				if (oldbg != null) {
					oldbg.recycle();
				}
			}
			return;
		}


		if (log.isLoggable(Log.DEBUG)) {
			log.debug("saveCurrentPage: " + currentPage);
		}
		// These values are read here on the calling thread, so the save thread never touches the
		// view.
		final Page cPage = drawing.getPage(currentPage);
		final Bitmap background = drawingView.getDrawingBackground();
		final float docWidth = drawingView.getDrawingWidth();
		final float docHeight = drawingView.getDrawingHeight();
		if (cPage == null) {
			return;
		}
		// The paths are copied into the page model before the thread starts, so the model holds
		// the current lines even if rendering or writing later fails.
		cPage.setLines(drawingView.getPaths());
		// render the page and write it out as PNG
		saveThread = new Thread() {
			@Override
			public void run() {
				BufferedOutputStream stream = null;
				Bitmap drawingBitmap = null;
				try {
					// The recycleBackground flag is passed on to renderBitmap along with the
					// captured background.
					drawingBitmap = DrawingView.renderBitmap(cPage.getLines(), background, docWidth, docHeight, recycleBackground);
					if (drawingBitmap == null) {
						log.warn("saveCurrentPage: null drawing bitmap");
						return;
					}
					stream = new BufferedOutputStream(new FileOutputStream(cPage.getPageFile()), 16384);
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					drawingBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				} catch (Throwable t) {
					log.errorWithThrowable("saveCurrentPage", t.getLocalizedMessage(), t);
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (Throwable t) {
						}
					}
					if (drawingBitmap != null) {
						drawingBitmap.recycle();
					}
				}
			}
		};

		// Without a background thread, run() executes the same work synchronously on the caller.
		// saveThread then holds a thread that was never started, and joining it later returns at
		// once.
		if (onBackground) {
			saveThread.start();
		} else {
			saveThread.run();
		}

		// The page count is pushed to the field notes right away, possibly before a background
		// write has finished.
		if (TotalXML.getActiveInstance() != null) {
			int mxc = drawing.getPageCount();
			TotalXML.getActiveInstance().getFieldNotes().resetPages(mxc);
		}
	}



	/**
	 * Used before leaving a page: waits for any earlier write, then saves in the background and
	 * recycles the old background.
	 */
	private void waitAndSave() {
		joinSaveThread();
		saveCurrentPage(true, true);
	}

	/*
	 * attempts to scale the drawing background bitmap to the desired page
	 */
	final Bitmap scaleBackgroundToPage(final Page page) {
		// No image file, or a missing one, yields null, and callers then show the page without a
		// background.
		if (page.getImageFile() == null || !page.getImageFile().exists()) {
			return null;
		}
		final Bitmap bitmap = ImageTools.decodeResolvedBitmap(page.getImageFile(), new ImageTools.ScaleResolver() {
			@Override
			public ImageTools.ScaleSpec resolve(int originalBitmapWidth, int originalBitmapHeight) {
				ImageTools.ScaleSpec spec = new ImageTools.ScaleSpec();
				spec.config = DrawingView.BITMAP_CONFIG;
				// The smaller page dimension is the size limit handed to ImageTools. For a
				// 1788x1341 page that is 1341.
				spec.maxSize = (int)Math.min(page.getWidth(), page.getHeight());
				spec.fitLongSide = false;
				spec.context = activity;
				spec.applyEffect = true;
				return spec;
			}
		});
		if (bitmap != null) {
			// A bitmap decoded in any other config is recycled, so callers only ever receive
			// BITMAP_CONFIG bitmaps or null.
			if (bitmap != null && bitmap.getConfig() != DrawingView.BITMAP_CONFIG) {
				log.error("scaleToPage: background was not converted to proper format.  " +
						"Expected " + DrawingView.BITMAP_CONFIG.toString() + ", loaded " + bitmap.getConfig().toString());
				bitmap.recycle();
				return null;
			}
		}
		return bitmap;
	}

	/*
	 * update the current page info
	 */
	private void updatePageInfo() {
		if (activity == null) {
			return;
		}
		TextView tv = (TextView) rootView.findViewById(R.id.pageinfo);
		tv.setText("Page: " + String.format(activity.getResources().getString(R.string.drawing_pageinfo), currentPage, drawing.getPageCount()));
	}





	/*
	 * loads the drawing into our drawing view.
	 */
	final void showPage(Page page, Bitmap bitmap) {
		// Callers run this on the UI thread: through runOnUiThread, a Handler post, or
		// onPostExecute.
		ensurePageSize(page);
		ignoreChanges = true;
		drawingView.setGrid(page.isGrid());
		drawingView.setDrawingBackground(bitmap);
		drawingView.loadDrawing(page.getWidth(), page.getHeight(), page.getLines());
		// Scale lock is released after each page load.
		drawingView.setScaleLock(false);
		ignoreChanges = false;
		updatePageInfo();
	}

	private void loadPage(Page page, boolean useNullBitmapIfLoading) {
		// With false, the background is decoded synchronously on the calling thread before the
		// page is shown.
		if (!useNullBitmapIfLoading) {
			showPage(page, scaleBackgroundToPage(page));
		} else if (page.getImageFile() == null ||
				!page.getImageFile().exists()) {
			// hm, no image file to load..
			loadThread = null;
			showPage(page, null);
		} else {
			// Otherwise a loading dialog blocks touch, any previous loader is joined so two loads
			// never race, and a PageLoadRunnable decodes off the UI thread. Its PageShowRunnable
			// then shows the page, clears pageDirty and hides the dialog.
			setLoading(true);
			// wait for any previous load to finish
			if (loadThread != null) {
				try {
					loadThread.join();
				} catch (Throwable t) {
				}
			}
			loadThread = new Thread(new PageLoadRunnable(this, page));
			loadThread.start();
		}
	}


	/*
	 * toggle the visibility of the pen/color fan.
	 */
	private void togglePenOptions() {
		if (penFanView != null) {
			if (penFanView.getFanView() != null) {
				View layout = penFanView.findViewById(R.id.pen_optinos_container);
				// Measuring with 0,0 (UNSPECIFIED) gives the container's natural height, which
				// becomes the fan height before the fan opens.
				layout.measure(0, 0);
				int height = layout.getMeasuredHeight();
				penFanView.setFanHeight(height);
			}
			penFanView.requestLayout();
			penFanView.invalidate();
			if (!penFanView.isOpen()) {
				penFanView.open();
			} else {
				penFanView.close();
			}
		}
	}


	/**
	 * Touch is disabled while loading. Any showing dialog is dismissed before a new one is
	 * created, so loadingDialog holds at most one live dialog.
	 */
	final void setLoading(boolean loading) {
		if (drawingView != null) {
			drawingView.setTouchEnabled(!loading);
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (loading && activity != null) {
			loadingDialog = ProgressDialog.show(activity, null, "Loading", true);
		}
	}


	private void toggleGrid() {
		Page cpage = drawing.getPage(currentPage);
		// The grid setting lives on the page model and does not mark the page dirty.
		cpage.setGrid(!cpage.isGrid());
		drawingView.setGrid(cpage.isGrid());
	}

	private void undo() {
		drawingView.undo();
	}


	private void updatePenColorButton(int color) {
		if (penOptionsView == null) {
			return;
		}
		View colorButton = penOptionsView.findViewById(R.id.drawing_penoptions_button_color);
		if (colorButton != null) {
			colorButton.setBackgroundColor(color);
		}
	}


	private void updatePenSizeLabel(int penSize) {
		if (penOptionsView == null) {
			return;
		}
		TextView sizeButton = (TextView) penOptionsView.findViewById(R.id.drawing_penoptions_button_size);
		if (sizeButton != null) {
			// The label shows the width divided by 3 with integer division: 9 and 10 both show
			// "3".
			sizeButton.setText(Integer.toString(penSize / 3));
		}
	}


	private void joinSaveThread() {
		if (saveThread != null) {
			try {
				saveThread.join();
			} catch (Throwable t) {
				log.warnWithThrowable("waitForSave, it's all gone bad", t);
			}
			// Cleared even when the join is interrupted, so the next call does not wait on it
			// again.
			saveThread = null;
		}
	}

	private void addPage() {
		if (log.isLoggable(Log.DEBUG)) {
			log.debug("addPage");
		}
		waitAndSave();
		Page newPage = drawing.addPage();
		// The new page is sized from the current view, and currentPage moves to it as the last
		// page.
		computePageSize(newPage);
		currentPage = drawing.getPageCount();
		loadPage(newPage, false);
		// Marked dirty so the new page is written on the next save even if nothing is drawn on it.
		pageDirty = true;
	}




	// --- these methods are called by the activity

	/*
	 * attaches a view.  call this whenever you must
	 * re-inflate the root view for any reason
	 */
	public void attachView(View view) {
		this.rootView = view;
		drawingView = (DrawingView) rootView.findViewById(R.id.drawing);
		drawingView.setDrawingViewListener(this);
		drawingView.setMaxScale(8.0f);
		drawingView.setMinScale(0.25f);
		drawingView.setPenColor(TOTALMobilePreferences.getPreferences().getPenColor());
		scaleInfoView = (TextView) rootView.findViewById(R.id.scaleinfo);
		penFanView = (VerticalFanView) view.findViewById(R.id.fanview);
		final View colorPicker = view.findViewById(R.id.colors);
		colorPicker.invalidate();
		// Deferred with post, so the pen picker is built on the UI thread after attachView
		// returns.
		colorPicker.post(new Runnable() {
			@Override
			public void run() {
				penFanController = new DrawingPenPicker(FieldNoteDrawHelper.this, penFanView.getFanView());
				penFanController.selectColor(TOTALMobilePreferences.getPreferences().getPenColor());
				int penWidth = TOTALMobilePreferences.getPreferences().getPenSize();
				// A stored width that the picker does not offer is replaced by the picker's first
				// width. Both branches push the chosen width to the view and the picker.
				if (penFanController.findWidthIndex(penWidth) == -1) {
					penWidth = penFanController.getPenWidth2(0);
					drawingView.setPenWidth(penWidth);
					penFanController.selectWidth(penWidth);
				} else {
					drawingView.setPenWidth(penWidth);
					penFanController.selectWidth(penWidth);
				}
				updatePenColorButton(drawingView.getPenColor());
				updatePenSizeLabel(drawingView.getPenWidth());
			}
		});
	}



	/*
	 * returns true if we are in two-pane mode on the tablet
	 * this affects the use of the fan for pen selection, layout
	 * elements, etc.
	 */
	public boolean isTwoPane() {
		return wideLayout;
	}


	/*
	 * returns the current page. A restored page number may be past the end, so then
	 * currentPage goes back to 1 and page 1 is returned instead.
	 */
	private Page currentPageOrFirst() {
		// Relies on getPage returning null for a page number out of range.
		Page cpage = drawing.getPage(currentPage);
		if (cpage == null) {
			currentPage = 1;
			cpage = drawing.getPage(1);
		}
		return cpage;
	}


	/*
	 * when re-creating the root view, this method reloads the current page fresh.
	 * returns true if an async load took place.
	 */

	public boolean reloadPage() {
		if (!loadStarted) {
			loadStarted = true;
			new LoadDrawingTask().execute();
			return true;
		}
		// The Handler binds to the calling thread's looper, and the background is decoded
		// synchronously inside this runnable.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Page cpage = currentPageOrFirst();
				Bitmap scaledbg = scaleBackgroundToPage(cpage);
				showPage(cpage, scaledbg);
			}
		});
		return false;
	}


	/*
	 * when locked, restricts the screen to sensor portrait,
	 * otherwise leaves the orientation unspecified
	 */
	public void lockOrientation(boolean locked) {
		int orientation = locked ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if (activity != null) {
			activity.setRequestedOrientation(orientation);
		}
	}


	/*
	 * attaches an activity.  must call this immediately after
	 * creating the activity helper.
	 */
	public void attachActivity(Activity activity) {
		this.activity = activity;
		// Two-pane mode means a normal-size screen that is not phone sized.
		wideLayout = DeviceUtils.isNormalScreen(activity) && !DeviceUtils.isPhoneSizedScreen(activity);
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		largeMemory = activityManager.getMemoryClass() >= 24;
		scaleInfoFormat = this.activity.getResources().getString(R.string.drawing_scaleinfo);
	}





	/*
	 * restores the current state of the drawingActivity, including
	 * the drawing name, description, and page
	 */
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// saveState always writes the name "fieldnote", so description and page come back from
			// any bundle it wrote. The dirty flag is read regardless and defaults to false.
			if (!LangUtils.isEmpty(savedInstanceState.getString("drawingname"))) {
				drawingDescription = savedInstanceState.getString("drawingdescription");
				currentPage = savedInstanceState.getInt("drawingpage", 1);
			}
			pageDirty = savedInstanceState.getBoolean("currentdirty");
		}
		// Runs even with a null bundle, so the drawing is always fetched or created here.
		totalXml = TotalXML.getActiveInstance();
		loadOrCreateDrawing();
	}


	/*
	 * call this in order to handle menu clicks.  returns true only
	 * for the grid toggle.
	 */
	public boolean handleMenuItem(MenuItem item) {
		// When loading failed and drawing became null, only the pen options item still works.
		if (drawing == null && item.getItemId() != R.id.action_penoptions) {
			return false;
		}
		switch (item.getItemId()) {
		case R.id.action_penoptions:
			togglePenOptions();
			break;
		case R.id.action_previous:
			previousPage();
			break;
		case R.id.action_next:
			nextPage();
			break;
		case R.id.action_undo:
			undo();
			break;
		case R.id.action_toggle_grid:
			toggleGrid();
			// Only the grid toggle returns true; every other item returns false, even when it was
			// handled.
			return true;
		case R.id.action_add:
			addPage();
			break;
		case R.id.action_delete:
			confirmDeletePage();
			break;
		default:
			break;
		}
		return false;
	}




	/*
	 * saves the pen preferences
	 */
	public void savePenPreferences() {
		if (drawingView != null) {
			TOTALMobilePreferences.getPreferences().setPenColor(drawingView.getPenColor());
			TOTALMobilePreferences.getPreferences().setPenSize(drawingView.getPenWidth());
		}
	}

	/*
	 * set up the pen options menu, this injects a view into the MenuItem
	 */
	public void setupPenOptionsMenu(Menu menu) {
		MenuItem penOptions = menu.findItem(R.id.action_penoptions);
		// A new view is inflated on each call, replacing the previous reference. Tapping it
		// toggles the pen fan. The activity must already be attached.
		penOptionsView = LayoutInflater.from(activity).inflate(R.layout.action_penoptions_layout, null);
		penOptionsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePenOptions();
			}
		});
		// attach the view to the menu item via helper
		MenuItemCompat.setActionView(penOptions, penOptionsView);
		if (drawingView != null) {
			updatePenColorButton(drawingView.getPenColor());
			updatePenSizeLabel(drawingView.getPenWidth());
		}
	}



	/*
	 * updates menu items based on current state: pen button
	 * and grid toggle title
	 */
	public void updateMenuState(Menu menu) {
		if (drawingView != null) {
			updatePenColorButton(drawingView.getPenColor());
			updatePenSizeLabel(drawingView.getPenWidth());
		}
		MenuItem mi = menu.findItem(R.id.action_toggle_grid);
		if (mi != null && drawing != null) {
			Page cpage = drawing.getPage(currentPage);
			if (cpage != null) {
				mi.setTitle(cpage.isGrid() ? "Hide Grid" : "Show Grid");
			}
		}
	}


	/*
	 * saves the drawing name, description, page and dirty flag
	 */
	public void saveState(Bundle state) {
		state.putString("drawingname", "fieldnote");
		state.putString("drawingdescription", drawingDescription);
		state.putInt("drawingpage", currentPage);
		state.putBoolean("currentdirty", pageDirty);
	}

	/*
	 * dismisses the loading dialog and re-enables touch
	 */
	public void hideLoading() {
		setLoading(false);
	}




	/*
	 * loads the drawing data for load.  displays the load message
	 */

	public class LoadDrawingTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Prepared in doInBackground and used in onPostExecute on the UI thread.
		 */
		Page pendingPage;
		Bitmap pendingBackground;

		@Override
		protected void onPreExecute() {
			// display the loading dialog
			setLoading(true);
		}

		private void loadPageForDisplay() {
			// Guarantees at least one page before the current page is chosen.
			if (drawing.getPageCount() == 0) {
				drawing.addPage();
			}
			pendingPage = currentPageOrFirst();
			pendingBackground = scaleBackgroundToPage(pendingPage);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			// An IOException returns false and leaves drawing in place. Any other Throwable is
			// logged and sets drawing to null, which disables most menu actions.
			try {
				// note:  handle migration.
				renameLegacyFile();
				drawing.load(displayMetrics.scaledDensity);

				TotalXML.getActiveInstance().getFieldNotes().resetPages(drawing.getPageCount());
				loadPageForDisplay();
				success = true;
				// --- this can all fail!
			} catch (IOException ex) {
			} catch (Throwable t) {
				log.errorIn("onCreate", t.getMessage());
				drawing = null;
			}
			return success;
		}




		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the progress dialog stays up until the error dialog's OK clears it. On
			// success the page is shown first, then loading ends.
			if (!result) {
				showLoadError();
			} else {
				showPage(pendingPage, pendingBackground);
				setLoading(false);
			}
		}
	}

	@Override
	public void onViewSizeChanged(int w, int h, int oldw, int oldh) {
		if (log.isLoggable(Log.DEBUG)) {
			log.debug("onSizeChanged");
		}
	}

	@Override
	public void onPathsChanged() {
		if (ignoreChanges) {
			return;
		}
		if (log.isLoggable(Log.DEBUG)) {
			log.debug("onLinesChanged");
		}
		// Both flags are set: pageDirty governs the PNG write, and the drawing's own dirty flag
		// records the change on the model.
		pageDirty = true;
		drawing.setDirty(true);
	}



	@Override
	public void onColorChanged(int color) {
		if (drawingView != null) {
			drawingView.setPenColor(color);
			updatePenColorButton(drawingView.getPenColor());
			updatePenSizeLabel(drawingView.getPenWidth());
		}
	}

	@Override
	public void onScaleChanged(float scale) {
		if (scaleInfoView != null) {
			// scaleInfoFormat comes from attachActivity, so this is a no-op until attachView
			// supplies scaleInfoView.
			scaleInfoView.setText(String.format(scaleInfoFormat, scale));
		}
	}

	@Override
	public void onBackgroundChanged() {
		if (ignoreChanges) {
			return;
		}
		if (log.isLoggable(Log.DEBUG)) {
			log.debug("onBackgroundChanged");
		}
		pageDirty = true;
		drawing.setDirty(true);
	}


	/**
	 * Waits for any pending write, then saves on the caller's thread, so any dirty page is on disk
	 * when this returns.
	 */
	public void saveCurrentPageNow() {
		joinSaveThread();
		saveCurrentPage(false, true);
	}

	@Override
	public void onWidthChanged(int widthDip) {
		if (drawingView != null) {
			drawingView.setPenWidth(widthDip);
			updatePenSizeLabel(widthDip);
		}
	}

	/*
	 * hides every menu item except the drawing actions
	 */
	public void showOnlyDrawingItems(Menu menu) {
		int i;
		// Every item is hidden first; the second pass then re-shows only the ids listed in
		// menuItemIds.
		for (i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item == null) {
				continue;
			}
			item.setVisible(false);
		}
		ArrayList<Integer> aIds = new ArrayList<Integer>();
		for (int menuId : menuItemIds) {
			aIds.add(menuId);
		}
		for (i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (aIds.contains(item.getItemId())) {
				item.setVisible(true);
			}
		}
	}


}
