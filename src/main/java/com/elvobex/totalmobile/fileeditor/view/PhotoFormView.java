package com.elvobex.totalmobile.fileeditor.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvobex.log.ErrorLog;
import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Comps;
import com.elvobex.model.BasePhotoItem;
import com.elvobex.model.FormModel;
import com.elvobex.model.PhotoFormDefinitions.FormDef.FieldDef;
import com.elvobex.model.PhotoFormDefinitions.FormDef.FieldDef.FieldType;
import com.elvobex.model.PhotoFormDefinitions.FormDef.FormType;
import com.elvobex.model.QuickListItem;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.ImageProcessTask;
import com.elvobex.totalmobile.fileeditor.PhotoViewActivity;
import com.elvobex.totalmobile.fileeditor.fragment.RecoveryPhotoPopup;
import com.elvobex.totalmobile.preferences.PhotoActionPref;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.FileUtil;
import com.elvobex.util.ImageTools;
import com.elvobex.util.LangUtils;
import com.elvobex.util.RecoveryFiles;
import com.elvobex.util.UIUtils;

import com.elvobex.analytics.Analytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared state ties the nested views together: fieldViews holds, for each item in order, its
 * PhotoFieldView followed by that item's TextFieldViews, and photoIndex holds a position in that
 * list.
 */
@SuppressWarnings("FieldCanBeLocal")
public class PhotoFormView extends ScrollView implements ImageProcessTask.ImageProcessListener, QuickListView.QuickListHandler {
	private final static TaggedLogger LOG = TaggedLogger.forTag("PhotoFormView");

	// Unique view ids for the field views
	private static int nextViewId = 1;

	/**
	 * Document that fields read from and write to; it is flushed after field edits, photo updates
	 * and before leaving for another activity.
	 */
	private TotalXML totalXml;
	/**
	 * Supplies the photo items; while it is null, displayForm does nothing.
	 */
	private FormModel formModel;
	/**
	 * Held weakly so it does not keep the handler reachable; every method that starts an activity
	 * returns early when it is null or has been collected.
	 */
	private WeakReference<ActivityRequestHandler> activityHandlerRef;
	private PhotoFormListener formListener;
	/**
	 * Starts true, so the quick-list popup cannot show until onResume has run.
	 */
	private boolean paused = true;

	// Form display
	private Handler uiHandler, delayHandler;
	/**
	 * Set on each handled scroll; the popup refuses to show within 50 ms of it and a queued photo
	 * load is skipped within 100 ms of it.
	 */
	private long lastScrollTime;
	/**
	 * Makes displayForm build only once; clearForm and resetForm reset it so the next call
	 * rebuilds.
	 */
	private boolean formDisplayed = false;
	/**
	 * Flat list in build order, so an item's photo view always comes directly before its text
	 * fields; photoIndex values are positions in this list.
	 */
	private List<FormFieldView> fieldViews;
	/**
	 * Last text field focused or tapped; quick-list results are written into it, and a final
	 * single-line result clears it.
	 */
	private TextFieldView focusedField = null;

	// Device screen size
	private boolean isTablet;
	/**
	 * Both flags are read once in init; they choose the inflated layouts, the popup size and
	 * offset, and whether a persistent quick-list view is created up front.
	 */
	private boolean isXLarge;

	// Active photo
	private BasePhotoItem targetPhoto;
	/**
	 * Position in fieldViews of the photo waiting for a camera, gallery or recovery result, or -1;
	 * it is saved to and restored from the state Bundle.
	 */
	private int photoIndex = -1;
	/**
	 * Destination for the next photo result, created before the picker starts; it is handed to
	 * image processing and then cleared, or cleared when the result is not OK.
	 */
	private File pendingImageFile;
	/**
	 * While true, displayForm does not start a load for the photo at photoIndex; onProcessed sets
	 * it back to false on every return path.
	 */
	private boolean imageProcessing = false;
	/**
	 * External quick-list handler used whenever the popup is not used.
	 */
	private QuickListView.QuickListHandler quickListCallback;

	// Quicklist popup
	private PopupWindow quickListPopup;
	/**
	 * Created in init on tablet-sized screens and otherwise on the first popup request; it then
	 * persists for the life of this view.
	 */
	private QuickListView quickListView;

	// Scroll flags
	private boolean suppressScrollUpdate;
	/**
	 * When set, the next onScrollChanged is ignored and the flag is cleared.
	 */
	private boolean skipNextScroll = false;
	/**
	 * True when the form has fewer than 4 photos; all photos then load at once and onScrollChanged
	 * does nothing.
	 */
	private boolean fewPhotos = false;

	/**
	 * Non-null while the recovery picker is open, so configuration changes can be forwarded to it.
	 */
	private RecoveryPhotoPopup recoveryDialog = null;

	/**
	 * Constructor used for layout inflation; init builds the child layout and registers the
	 * keyboard layout listener.
	 */
	public PhotoFormView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	/**
	 * Removes all built views and returns to the top; fieldViews still holds the old views until
	 * the next displayForm replaces the list.
	 */
	public void clearForm() {
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("clear");
		}

		((ViewGroup) findViewById(R.id.dataform_formlayout)).removeAllViews();
		this.scrollTo(0, 0);
		formDisplayed = false;
	}

	/**
	 * Tears the form down and rebuilds it right away from formModel, so views added for a changed
	 * item set appear.
	 */
	private void resetForm() {
		formDisplayed = false;
		((ViewGroup) findViewById(R.id.dataform_formlayout)).removeAllViews();
		displayForm();
	}

	/**
	 * Does nothing when the item's isLocked() is false; otherwise asks for confirmation, and on
	 * the positive button clears the item through the photo view's refresh, rebuilds the form for
	 * dynamic sections, and notifies the listener.
	 */
	private void confirmClearPhoto(final PhotoFieldView photoView) {
		if (LOG.isLoggable(Log.INFO)) {
			LOG.info("clearPhoto");
		}

		final BasePhotoItem item = photoView.getPhotoData();
		if (!item.isLocked()) {
			return;
		}
		AlertDialog confirmDialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
			.setTitle(R.string.photo_delete_title)
			.setMessage(R.string.photo_delete_msg)
			.setPositiveButton(R.string.standard_positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					photoView.refresh();		// Clear photo from view

					// For a dynamic section the whole form is rebuilt rather than only the one
					// photo view.
					if (item.getSection().isDynamic()) {
						// Remove form components from view and rebuild
						resetForm();
					}

					formListener.onPhotoDeleted(item);

					Analytics.logEvent("photos_clear_photo", null);
				}
			}).setNegativeButton(R.string.standard_negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

		// Tapping outside the dialog cancels it with the same effect as the negative button.
		confirmDialog = builder.create();
		confirmDialog.setCanceledOnTouchOutside(true);
		confirmDialog.show();
	}

	/**
	 * Public entry point; does nothing when no model is set or the form is already shown.
	 */
	public void showForm() {
		displayForm();
	}

	/**
	 * Synchronized and guarded by formDisplayed, so a second call builds nothing until the form is
	 * cleared. Each item gets a container whose layout depends on screen size and orientation, its
	 * photo view, and its fields stacked one below the other; photo loading is then started
	 * according to the photo count.
	 */
	private synchronized void displayForm() {
		if (formModel == null || formDisplayed) {
			return;
		}
		// Set before building, so a re-entrant call during the build returns at once.
		formDisplayed = true;

		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("displayForm");
		}

		delayHandler = new Handler();

		// Initialize form view
		fieldViews = new ArrayList<>();

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewGroup formLayout = (ViewGroup) findViewById(R.id.dataform_formlayout);
		int margin = getContext().getResources().getDimensionPixelOffset(R.dimen.davinci_group_spacing);

		ViewGroup containerView;

		// Construct form
		List<BasePhotoItem> photoItems = formModel.getItems();
		// The item count from the model bounds the loop, not the size of the returned list.
		int photoCount = formModel.getItemCount();
		for (int i = 0; i < photoCount; ++i) {
			BasePhotoItem item = photoItems.get(i);
			containerView = null;

			if (isXLarge || isTablet) {
				// Main group container view
				if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Only tablet-sized screens in landscape get the alternate group layout; every
					// other case uses the standard one.
					containerView = (ViewGroup) inflater.inflate(R.layout.photo_photogroup_large_land, null);
				} else {
					containerView = (ViewGroup) inflater.inflate(R.layout.photo_photogroup, null);
				}
			} else {
				// Main group container view
				containerView = (ViewGroup) inflater.inflate(R.layout.photo_photogroup, null);
			}

			// Main photo view
			PhotoFieldView photoFieldView = addPhotoView(item, inflater);

			// Add photoview to layout
			ViewGroup photoView = (ViewGroup)containerView.findViewById(R.id.photogroup_photo);
			photoView.addView(photoFieldView);

			// Fields layout
			ViewGroup fieldLayout = (ViewGroup)containerView.findViewById(R.id.photogroup_fields);

			// All fields in this section
			List<FieldDef> fieldDefs = item.getType().getFields();
			int numFields =  fieldDefs.size();

			// Id of the previously added field; 0 while none has been added
			int prevId = 0;
			FormFieldView fieldView;
			RelativeLayout.LayoutParams fieldParams;
			for (int j = 0; j < numFields; ++j) {
				FieldDef fieldDef = fieldDefs.get(j);

				// Create fieldview
				fieldView = addFieldView(item, fieldDef, inflater);
				if (fieldView != null) {
					// Add fieldview to layout
					fieldParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// The first field gets no rule and sits at the top; each later field is placed
					// below the id of the one added before it, which is why every field view needs
					// a unique id.
					if (prevId != 0) {
						fieldParams.addRule(RelativeLayout.BELOW, prevId);
					}

					fieldLayout.addView(fieldView, fieldParams);

					// Identity match: the field whose definition is the item's source definition
					// becomes the photo's focus field, which provides the caption and takes focus
					// after a new photo; setFocusField also adds it as a child.
					if (item.getSourceFieldDef() == fieldDef) {
						photoFieldView.setFocusField(fieldView);
					} else {
						photoFieldView.addChildField(fieldView);
					}

					prevId = fieldView.getId();
				}
			}

			// Add container view to form
			LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			containerParams.setMargins(margin, margin, margin, margin);
			formLayout.addView(containerView, containerParams);
		}

		// Load photos asynchronously
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("displayForm: start image load");
		}

		// Set flag for a few photos = don't delay load.
		fewPhotos = getPhotoCount() < 4;

		int numLoaded = 0;
		for (int i = 0; i < fieldViews.size(); ++i) {
			FormFieldView view = fieldViews.get(i);
			// Skips the photo whose new image is being processed, since onProcessed updates that
			// view itself.
			if ((view instanceof PhotoFieldView) && !(imageProcessing && i == this.photoIndex)) {
				PhotoFieldView photoView = (PhotoFieldView)view;
				if (numLoaded < 4 && !fewPhotos) {
					// Queue up to 4 photos for delayed loading
					if (LOG.isLoggable(Log.DEBUG)) {
						LOG.debug("displayForm: title" + photoView.getPhotoData().getValue());
					}
					// Each photo view is its own Runnable; when it fires, run() still skips the
					// load if a scroll happened within the last 100 ms.
					delayHandler.postDelayed(photoView, 125);

					++numLoaded;
				} else if (fewPhotos) {
					photoView.updateImageAsync(false);
				}
			}
		}

		// If has target photo, try to scroll to it
		scrollToTargetPhoto();
	}

	/**
	 * Only stores the data; showForm must be called to build the views.
	 */
	public void setFormData(TotalXML totalXml, FormModel formModel) {
		this.totalXml = totalXml;
		this.formModel = formModel;
	}

	/**
	 * The target is consumed by scrollToTargetPhoto during the next displayForm and then cleared.
	 */
	public void setFormDataWithTarget(TotalXML totalXml, FormModel formModel, BasePhotoItem targetPhoto) {
		this.totalXml = totalXml;
		this.formModel = formModel;
		this.targetPhoto = targetPhoto;
	}

	/**
	 * False before the first display and when the model produced no items.
	 */
	public boolean hasFieldViews() {
		return (fieldViews != null && !fieldViews.isEmpty());
	}

	/**
	 * Shows the quick-list popup for a text field. It returns without change when this view is
	 * gone, the field has no EditText, a scroll happened within 50 ms, or the view is paused;
	 * otherwise it configures a popup sized from the anchor and screen and shows it on the next
	 * pass of the UI handler.
	 */
	private void displayQuickListPopupWindow(final TextFieldView view, final Intent extras) {
		if (this.getVisibility() == GONE) {
			return;
		}

		long timeSinceLastScroll = System.currentTimeMillis() - lastScrollTime;
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("displayQuickListPopupWindow: timeSinceLastScroll=" + timeSinceLastScroll + ", paused=" + paused);
		}

		if (view == null || view.getEditText() == null) {
			return;
		}
		if (timeSinceLastScroll < 50 || paused) {
			return;
		}

		final View anchor = view.getEditText();

		// Drops every pending post on the UI handler, including show and resize runnables queued
		// by an earlier call, before queuing new ones.
		uiHandler.removeCallbacksAndMessages(null);
		setScrollSuppressed(true, false);

		// On phones the view is created here the first time; tablet-sized screens already have one
		// from init.
		if (quickListView == null) {
			if (LOG.isLoggable(Log.DEBUG)) {
				LOG.debug("displayQuickListPopupWindow: Initializing _qlPopupView");
			}
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			quickListView = new QuickListView(this.getContext(), this, inflater.inflate(R.layout.quicklist_popup, null));
			quickListView.setId(R.id.dataform_quicklistlayout);
			quickListView.setVisibility(View.VISIBLE);
		}
		quickListView.setVisibility(View.VISIBLE);

		if (quickListPopup == null) {
			// Create new popup
			quickListPopup = new PopupWindow(this.getContext());
		}

		// Set dismiss listener
		quickListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setScrollSuppressed(false, true);

				if (quickListView != null) {
					quickListView.saveQuickList();
				}
			}
		});

		// Configure popup
		quickListPopup.setContentView(quickListView);
		final Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
		// Screen size is captured now and used later by the above-anchor resize.
		final Point size = new Point(display.getWidth(), display.getHeight());
		quickListPopup.setWidth(getQuickListPopupWidth(anchor));
		quickListPopup.setHeight(getQuickListPopupHeight());
		quickListPopup.setTouchable(true);
		quickListPopup.setClippingEnabled(true);
		// Not focusable, so key input stays with the field's EditText while the popup is open.
		quickListPopup.setFocusable(false);
		quickListPopup.setOutsideTouchable(true);
		quickListPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		quickListPopup.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.quicklist_popup_background));

		final int orientation =  getContext().getResources().getConfiguration().orientation;

		// Compute adjusted offset for view anchoring
		final int popupOffset = computePopupOffset(view, anchor, orientation);

		// Configure popup content and display
		quickListView.loadField(extras);
		if (!quickListPopup.isShowing()) {
			try {
				final int statusBarHeight = getStatusBarHeight();

				// Determine if landscape mode
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					quickListPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
					quickListPopup.setWidth((int) (quickListPopup.getWidth() / 1.3));

					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								quickListPopup.showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, 0, statusBarHeight);
							} catch (Throwable t) {
								LOG.error("displayQuickListPopupWindow: exception: " + t.getMessage());
							}
						}
					});
				} else {
					// In portrait it drops below the anchor, shifted right by popupOffset, and
					// update reapplies the computed width and height.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								quickListPopup.showAsDropDown(anchor, popupOffset, 0);
								quickListPopup.update(anchor, popupOffset, 0, getQuickListPopupWidth(anchor), getQuickListPopupHeight());
							} catch (Throwable t) {
								LOG.error("displayQuickListPopupWindow: exception: " + t.getMessage());
							}
						}
					});
				}
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}

		// Posted after the show runnables, so isAboveAnchor reflects the placement just made.
		// Example: a 1280 px tall screen gives a height of 1280 / 3.75 = 341 px.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// In portrait mode, use a smaller height when the popup shows above its anchor
				if (quickListPopup.isAboveAnchor() && orientation == Configuration.ORIENTATION_PORTRAIT) {
					LOG.debug("displayQuickListPopupWindow: updating window ABOVE ANCHOR");
					try {
						quickListPopup.update(anchor, popupOffset, 0, getQuickListPopupWidth(anchor), (int) (size.y / 3.75));
					} catch (Throwable t) {
						LOG.error("displayQuickListPopupWindow: exception: " + t.getMessage());
					}
				}
			}
		});
	}

	/**
	 * Hides the soft keyboard using the field's window token; a null field is ignored.
	 */
	private void hideKeyboard(TextFieldView view) {
		if (view == null) {
			return;
		}

		IBinder windowToken = view.getWindowToken();
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	/**
	 * Each field definition becomes a TextFieldView, appended to fieldViews right after the views
	 * of the same item.
	 */
	private FormFieldView addFieldView(BasePhotoItem photo, FieldDef fieldDef, LayoutInflater inflater) {
		TextFieldView fieldView = new TextFieldView(getContext(), photo, fieldDef);
		fieldViews.add(fieldView);

		return fieldView;
	}

	/**
	 * Appends the photo view first, so the item's text fields follow it in fieldViews.
	 */
	private PhotoFieldView addPhotoView(BasePhotoItem photo, LayoutInflater inflater) {
		PhotoFieldView fieldView = new PhotoFieldView(getContext(), photo);
		fieldViews.add(fieldView);

		return fieldView;
	}

	/**
	 * getLocalVisibleRect overwrites the rect with the view's own visible part and returns whether
	 * any of it is on screen; the hit rect filled first does not limit the result.
	 */
	public boolean isViewVisible(View view) {
		Rect scrollBounds = new Rect();
		this.getHitRect(scrollBounds);

		return view.getLocalVisibleRect(scrollBounds);
	}

	/**
	 * While paused, the quick-list popup refuses to show.
	 */
	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;

		// Starts a load for every photo with a file, whatever its scroll position or the photo
		// count.
		loadAllPhotos();
	}

	/**
	 * Runs once from the constructor: caches the screen-size flags, creates both handlers, adds
	 * the vertical LinearLayout that displayForm fills, and registers the keyboard listener.
	 */
	private void init() {
		// Cache device characteristics
		this.isXLarge = DeviceUtils.isXLargeScreen(getContext());
		this.isTablet = DeviceUtils.isLargeScreen(getContext());
		this.uiHandler = new Handler();
		this.delayHandler = new Handler();

		// Create form
		ScrollView scrollView = this;
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		scrollView.setLayoutParams(params);
		scrollView.setFillViewport(true);
		// Fading edge of 8 scaled pixels.
		scrollView.setFadingEdgeLength((int)(getContext().getResources().getDisplayMetrics().scaledDensity * 8.0f));

		// Initialize child layout
		LinearLayout formView = new LinearLayout(getContext());
		formView.setFocusable(true);
		formView.setFocusableInTouchMode(true);
		formView.setId(R.id.dataform_formlayout);
		formView.setOrientation(LinearLayout.VERTICAL);
		// Padding is given in raw pixels, so its physical size varies with screen density.
		formView.setPadding(8, 8, 8, 8);

		// Add to scroller
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
		scrollView.addView(formView, params);

		// Initialize persistent quicklist view
		if (isTablet || isXLarge) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.quickListView = new QuickListView(this.getContext(), this, inflater.inflate(R.layout.quicklist_popup, null), true);
			this.quickListView.setId(R.id.dataform_quicklistlayout);
			this.quickListView.setVisibility(View.VISIBLE);
		}

		// Register layout listener for keyboard display adjustment
		registerLayoutListener();
	}

	/**
	 * Sets the {@link ActivityRequestHandler} that starts activities for this view.
	 *
	 * @param handler An {@link ActivityRequestHandler} object, or null to clear it
	 */
	public void setActivityReuquestHandler(ActivityRequestHandler handler) {
		if (handler == null) {
			this.activityHandlerRef = null;
		} else {
			this.activityHandlerRef = new WeakReference<>(handler);
		}
	}

	public void setPhotoFormViewListener(PhotoFormListener listener) {
		formListener = listener;
	}

	/**
	 * Dispatches results by request code: 0 field result, 1 quick-list add, 2 quick-list edit, 3
	 * camera capture, 4 gallery pick. Any other code, such as 6 from the photo viewer, does
	 * nothing on the OK path.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
		}

		// Even when the result is not OK, add and edit results are still passed to the quick-list
		// view, possibly with null data, focus returns to the last field, and the pending
		// destination file is dropped.
		if (resultCode != Activity.RESULT_OK) {
			if (requestCode == 1) {
				if (quickListView != null) {
					quickListView.onAddItemResult(data);
				}
			} else if (requestCode == 2) {
				if (quickListView != null) {
					quickListView.onEditItemResult(data);
				}
			}

			if (focusedField != null) {
				focusedField.requestFocus();
			}
			pendingImageFile = null;

			return;
		}

		// Handle incoming data
		if (requestCode == 0) {			// Field Results
			onResult(data);
		} else if (requestCode == 1) {		// Add Item Results
			if (focusedField != null) {
				// On the OK path data must be non-null here; the current field text is passed
				// along as filtertext.
				data.putExtra("filtertext", focusedField.getText());
			}

			if (quickListView != null) {
				this.quickListView.onAddItemResult(data);
			}
		} else if (requestCode == 2) {		// Edit Item Results
			if (quickListView != null) {
				this.quickListView.onEditItemResult(data);
			}
		} else if (requestCode == 3) {		// Photo camera capture returned
			// The camera wrote straight into pendingImageFile, so no data from the Intent is
			// needed.
			processStillImage();
		} else if (requestCode == 4) {		// Photo chosen
			processPhotoIntent(data);
		}
	}

	/**
	 * Keeps the scroll position across the change. Phones reuse the built views and reload every
	 * photo; tablet-sized screens rebuild the form because their layouts depend on orientation.
	 * 700 ms later PostLoadRunnable queues any visible photo that is still empty.
	 */
	public void handleConfigurationChange(final Configuration newConfig) {
		int scrollY = this.getScrollY();

		// Pending delayed loads are removed first, so none fire against views that are about to be
		// replaced.
		cancelPhotoLoads();

		if (!isXLarge && !isTablet) {
			loadAllPhotos();
		} else {
			clearForm();
			showForm();
		}

		this.scrollTo(0, scrollY);

		delayHandler.postDelayed(new PostLoadRunnable(), 700);

		// Resize recovery dialog if necessary
		if (recoveryDialog != null && recoveryDialog.isShowing()) {
			recoveryDialog.onConfigChanged(newConfig);
		}
	}

	/**
	 * The pending file is stored as an absolute path, so a recreated view can still receive the
	 * result.
	 */
	public void saveState(Bundle out) {
		// Save photo data
		out.putInt("photoView", photoIndex);
		if (pendingImageFile != null) {
			out.putString("targetPhotoFile", pendingImageFile.getAbsolutePath());
		}
	}

	/**
	 * A null Bundle leaves the state unchanged; a missing key restores photoIndex to -1 and leaves
	 * pendingImageFile as it was.
	 */
	public void restoreState(Bundle in) {
		if (in == null) {
			return;
		}

		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("onRestoreInstanceState");
		}

		// Restore photo data
		photoIndex = in.getInt("photoView", -1);
		String file = in.getString("targetPhotoFile");
		if (file != null) {
			pendingImageFile = new File(file);
		}
	}

	/* Logic for handling global field view events */

	public void onFieldFocusChanged(final TextFieldView view, boolean hasFocus) {
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("onFieldFocusChanged: hasFocus=" + (hasFocus ? "true" : "false"));
		}

		TotalXML activeInstance = TotalXML.getActiveInstance();
		if (activeInstance == null || !activeInstance.isOpen()) {
			return;
		}

		WeakReference<ActivityRequestHandler> weakHandler = activityHandlerRef;
		if ((weakHandler == null ? null : weakHandler.get()) == null) {
			return;
		}
		if (view == null) {
			return;
		}

		if (!hasFocus) {
			if (this.quickListView != null) {
				this.quickListView.saveQuickList();
			}

			if (quickListPopup != null && quickListPopup.isShowing()) {
				try {
					quickListPopup.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Flush last field update to disk
			totalXml.flush();

			// Maintain focus reference
			focusedField = view;

			// A null form code becomes empty, and a trailing "UAD" is removed: "X1UAD" becomes
			// "X1".
			String majorFormCode = totalXml.getMajorForm();
			if (majorFormCode == null) {
				majorFormCode = "";
			}
			if (majorFormCode.endsWith("UAD")) {
				majorFormCode = majorFormCode.substring(0, majorFormCode.length() - 3);
			}

			FieldDef fieldDef = view.getFieldDef();
			String fieldName = fieldDef.getFieldName();

			// Use "IMGDESC" as base field name for all image description fields
			if (fieldName.startsWith("IMGDESC_")) {
				fieldName = "IMGDESC";
			}

			Intent extras = new Intent();
			extras.putExtra("fieldform", majorFormCode);
			extras.putExtra("fieldseed", view.readText());
			extras.putExtra("fieldcaption", fieldDef.getLabel());
			// Multi-line fields set multiline, while only single-line fields allow multiple
			// selection.
			extras.putExtra("multiline", fieldDef.getType() == FieldType.MultiLine);
			extras.putExtra("fieldname", fieldName);
			extras.putExtra("allowmultiselect", fieldDef.getType() == FieldType.SingleLine);
			extras.putExtra("realtimeresults", true);
			extras.putExtra("leveldelimiter", TOTALMobilePreferences.getPreferences().getPathSeparator());
			extras.putExtra("multidelim", TOTALMobilePreferences.getPreferences().getListSeparator());
			extras.putExtra("multidelimspace", TOTALMobilePreferences.getPreferences().getMultiDelimiterSpace());

			// Display quicklist
			if (isTablet && TOTALMobilePreferences.getPreferences().isQlPopup()) {
				displayQuickListPopupWindow(view, extras);
			} else {
				QuickListView.QuickListHandler handler = quickListCallback;
				if (handler != null) {
					handler.onOpenSelection(new QuickListView.QuickListSource() {
						@Override
						public boolean isVisibleNow() {
							return false;
						}

						@Override
						public boolean isEnabledNow() {
							return false;
						}

						@Override
						public View getView() {
							return view;
						}

						@Override
						public int getSourceHeight() {
							return 0;
						}

						@Override
						public int getSize() {
							return 0;
						}

						@Override
						public int[] getLocationOnScreen(Context context) {
							return null;
						}
					}, extras, false);
				}
			}
		}
	}

	/**
	 * Called when the quick-list icon of a field is tapped. Unlike the focus path it skips the
	 * open-document check, hides any keyboard first, clears photoIndex, focuses and selects the
	 * field, and asks the external handler to position the list into view.
	 */
	public void onFieldClicked(final TextFieldView view) {
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("onFieldClicked:");
		}

		WeakReference<ActivityRequestHandler> weakHandler = activityHandlerRef;
		if ((weakHandler == null ? null : weakHandler.get()) == null) {
			return;
		}
		if (view == null) {
			return;
		}

		View focus = this.getFocusedChild();
		if (focus != null) {
			InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the focused child's token, so the keyboard is hidden from the window that owns
			// it.
			manager.hideSoftInputFromWindow(this.getFocusedChild().getApplicationWindowToken(), 0);
		}

		// Flush last field update to disk
		totalXml.flush();

		// Maintain focus reference
		focusedField = view;
		// Tapping a field clears the position of any photo waiting for a result.
		photoIndex = -1;

		String majorFormCode = totalXml.getMajorForm();
		if (majorFormCode == null) {
			majorFormCode = "";
		}
		if (majorFormCode.endsWith("UAD")) {
			majorFormCode = majorFormCode.substring(0, majorFormCode.length() - 3);
		}

		final FieldDef fieldDef = view.getFieldDef();
		String fieldName = fieldDef.getFieldName();

		// Use "IMGDESC" as base field name for all image description fields
		if (fieldName.startsWith("IMGDESC_")) {
			fieldName = "IMGDESC";
		}

		Intent extras = new Intent();
		extras.putExtra("fieldform", majorFormCode);
		extras.putExtra("fieldseed", view.readText());
		extras.putExtra("fieldcaption", fieldDef.getLabel());
		extras.putExtra("multiline", fieldDef.getType() == FieldType.MultiLine);
		extras.putExtra("fieldname", fieldName);
		extras.putExtra("allowmultiselect", fieldDef.getType() == FieldType.SingleLine);
		extras.putExtra("realtimeresults", true);
		extras.putExtra("leveldelimiter", TOTALMobilePreferences.getPreferences().getPathSeparator());
		extras.putExtra("multidelim", TOTALMobilePreferences.getPreferences().getListSeparator());
		extras.putExtra("multidelimspace", TOTALMobilePreferences.getPreferences().getMultiDelimiterSpace());

		// Highlight field
		view.focusAndSelect();

		if (isTablet && TOTALMobilePreferences.getPreferences().isQlPopup()) {
			displayQuickListPopupWindow(view, extras);
		} else {
			QuickListView.QuickListHandler handler = quickListCallback;
			if (handler != null) {
				handler.onOpenSelection(new QuickListView.QuickListSource() {
					@Override
					public boolean isVisibleNow() {
						return false;
					}

					@Override
					public boolean isEnabledNow() {
						return false;
					}

					@Override
					public View getView() {
						return view;
					}

					@Override
					public int getSourceHeight() {
						return 0;
					}

					@Override
					public int getSize() {
						return 0;
					}

					@Override
					public int[] getLocationOnScreen(Context context) {
						return null;
					}
				}, extras, true);

				// On extra-large screens the keyboard is left up after the external list opens.
				if (!isXLarge) {
					hideKeyboard(view);
				}
			}
		}
	}

	/**
	 * Request from the quick list to add an item: the current field text seeds both quicklisttext
	 * and shortname, and the host starts request code 1, whose result returns through
	 * handleActivityResult.
	 */
	@Override
	public void onFieldResult(Intent data) {
		if (focusedField != null) {
			String seedText = focusedField.getText();
			if (seedText != null) {
				data.putExtra("quicklisttext", seedText);
				data.putExtra("shortname", seedText);
			}
		}

		WeakReference<ActivityRequestHandler> weakHandler = activityHandlerRef;
		if ((weakHandler == null ? null : weakHandler.get()) == null) {
			return;
		}

		activityHandlerRef.get().startQuickListRequest(this, data, 1);
	}


	/**
	 * Request from the quick list to edit an item; the host starts request code 2.
	 */
	@Override
	public void onEditItem(Intent data) {
		WeakReference<ActivityRequestHandler> weakHandler = activityHandlerRef;
		if ((weakHandler == null ? null : weakHandler.get()) == null) {
			return;
		}

		activityHandlerRef.get().startQuickListRequest(this, data, 2);
	}

	/**
	 * Joins the display values with "/", upper-casing each when the all-caps preference is set,
	 * and stops at the first null entry. Example: Oak and Pine give "Oak/Pine", or "OAK/PINE" with
	 * all caps. An empty list or a leading null returns null, and while the result is still empty
	 * the next value replaces it instead of being appended.
	 */
	static String joinPicks(List<QuickListItem> selectedItems) {
		TOTALMobilePreferences prefs = TOTALMobilePreferences.getPreferences();
		String result = null;
		String partial;
		for (QuickListItem item : selectedItems) {
			if (item == null) {
				break;
			}

			partial = item.getDisplayValue(false);
			if (prefs.isAllCaps()) {
				partial = (partial == null ? null : partial.toUpperCase());
			}

			if (!LangUtils.isEmpty(result)) {
				result = result + "/" + (partial == null ? "" : partial);
			} else {
				result = partial;
			}
		}
		return result;
	}

	/**
	 * Writes the chosen quick-list values into the focused field. A null Intent clears the focused
	 * field; a missing result list leaves everything as is. A final result for a single-line field
	 * clears the focused field and moves focus, and in every case the field values are saved to
	 * their items without a flush.
	 */
	@Override
	public void onResult(Intent data) {
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("onQuickListResult: ");
		}

		if (data == null) {
			if (LOG.isLoggable(Log.DEBUG)) {
				LOG.debug("onQuickListResult: INTENT IS NULL");
			}
			this.focusedField = null;
			return;
		}

		// Unchecked cast: the extra must be an ArrayList of QuickListItem.
		ArrayList<QuickListItem> selectedItems = (ArrayList<QuickListItem>)data.getSerializableExtra("resultvalue");
		if (selectedItems == null) {
			return;
		}

		TOTALMobilePreferences prefs = TOTALMobilePreferences.getPreferences();

		// Concatenate result values
		String result = joinPicks(selectedItems);

		if (focusedField == null) {
			LOG.warn("QuickList field var is null.  Not at all expected.");
		} else {
			focusedField.setValue(result);

			QuickListView.ResultMode mode = QuickListView.ResultMode.RESULTMODE_FINAL;
			// An empty or missing code keeps the final mode; an unknown code makes valueOf throw
			// IllegalArgumentException.
			String modeCode = data.getExtras().getString("resultmode");
			if (!LangUtils.isEmpty(modeCode)) {
				mode = QuickListView.ResultMode.valueOf(modeCode);
			}

			if (mode == QuickListView.ResultMode.RESULTMODE_FINAL) {
				TextFieldView field = focusedField;
				// Multi-line fields keep focus after a final result, so more picks append at the
				// cursor.
				if (field.isSingleLine()) {
					focusedField = null;

					// Focus next field
					if ((DeviceUtils.isLargeScreen(getContext()) && prefs.isQlPopup()) || (DeviceUtils.isXLargeScreen(getContext()))) {
						field.focusNext();
					} else {
						field.focusAndSelect();
					}
				}

				if (quickListCallback != null) {
					quickListCallback.onRefresh();
				}
			}
		}

		// Copies every field's text into its item without flushing the document.
		refreshFields(false);
	}

	/* Logic for handling global photo events */

    public boolean actionForPhoto(BasePhotoItem item, PhotoActionPref actionPref) {
		// Finds the photo view by identity with the item and starts the camera or the gallery for
		// it; returns false when the form is not built or the item is not shown.
		if (fieldViews == null) {
			return false;
		}

		for (FormFieldView view : fieldViews) {
			if (!(view instanceof PhotoFieldView)) {
				continue;
			}

			PhotoFieldView photoView = (PhotoFieldView)view;
			if (item == photoView.getPhotoData()) {
				// Without a camera the gallery is always used, whatever the preference.
				if (!DeviceUtils.hasCamera(getContext())) {
					choosePhoto(photoView);
				} else if (actionPref == PhotoActionPref.Camera) {
					takePhoto(photoView);
				} else {
					choosePhoto(photoView);
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Tap on the photo image: hides the keyboard, flushes pending field changes, then uses the
	 * camera only when the device has one and the preference asks for it.
	 */
	public void onPhotoClicked(PhotoFieldView photoView) {
		WeakReference<ActivityRequestHandler> weakHandler = activityHandlerRef;
		if ((weakHandler == null ? null : weakHandler.get()) == null) {
			return;
		}

		View focus = this.getFocusedChild();
		if (focus != null) {
			InputMethodManager manager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(this.getFocusedChild().getApplicationWindowToken(), 0);
		}

		totalXml.flush();

		if (!DeviceUtils.hasCamera(getContext())) {
			choosePhoto(photoView);
		} else {
			if (TOTALMobilePreferences.getPreferences().getPhotoAction() == PhotoActionPref.Camera) {
				takePhoto(photoView);
			} else {
				choosePhoto(photoView);
			}
		}
	}

	/**
	 * Starts a camera capture into a new document image file. It needs an Activity context, camera
	 * permission and a live request handler; the file and the photo's position are recorded before
	 * the intent starts, and the result arrives as request code 3.
	 */
	private void takePhoto(PhotoFieldView photoView) {
		if (LOG.isLoggable(Log.INFO)) {
			LOG.info("takePhoto");
		}

		if (!(getContext() instanceof Activity)) {
			return;
		}

		// Check camera permission
		if (!UIUtils.checkOrRequestPermission(android.Manifest.permission.CAMERA, (Activity)this.getContext(), true)) {
			return;
		}

		WeakReference<ActivityRequestHandler> weakHandler = activityHandlerRef;
		ActivityRequestHandler uiCallback = (weakHandler == null ? null : weakHandler.get());
		if (uiCallback == null) {
			LOG.warn("pickPhotoSource: No ActivityRequestHandler");
			return;
		}

		// Create named image file
		pendingImageFile = ImageTools.newXmlImageFile(totalXml);

		photoIndex = fieldViews.indexOf(photoView);
		FormType.isComparableLike(formModel.getFormDef().getFormType());

		// The camera intent is built to write into pendingImageFile, which processStillImage later
		// processes.
		Intent intent = ImageTools.createCameraIntent(getContext(),	pendingImageFile);
		if (DeviceUtils.canHandleIntent(getContext(), intent)) {
			Analytics.logEvent("photos_take_photo", null);
			uiCallback.startPhotoRequest(this, intent, 3);
		} else {
			UIUtils.showNoAppDialog(getContext());
		}
	}

	/**
	 * Opens the media picker with request code 4; a destination file is created up front, and
	 * processPhotoIntent fills it from the returned Intent.
	 */
	private void choosePhoto(PhotoFieldView photoView) {
		if (LOG.isLoggable(Log.INFO)) {
			LOG.info("useExistingPhoto");
		}

		WeakReference<ActivityRequestHandler> weakHandler = activityHandlerRef;
		ActivityRequestHandler uiCallback = (weakHandler == null ? null : weakHandler.get());
		if (uiCallback == null) {
			LOG.warn("pickPhotoSource: No ActivityRequestHandler");
			return;
		}

		pendingImageFile = ImageTools.newXmlImageFile(totalXml);
		photoIndex = fieldViews.indexOf(photoView);

		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		if (DeviceUtils.canHandleIntent(getContext(), intent)) {
			Analytics.logEvent("photos_choose_photo", null);
			uiCallback.startPhotoRequest(this, intent, 4);
		} else {
			UIUtils.showNoAppDialog(getContext());
		}
	}

	/**
	 * Lets the user pick a file from the recovery folder. With no files, a dialog shows the
	 * recovery timeout setting and the picker is dropped; otherwise the chosen file is copied into
	 * the document's working folder and processed, and the result arrives through onProcessed at
	 * photoIndex.
	 */
	private void chooseRecoveredPhoto(PhotoFieldView photoView) {
		photoIndex = fieldViews.indexOf(photoView);

		// Create recovered photo picker
		recoveryDialog = new RecoveryPhotoPopup(getContext());

		// Notify user that there are no recovery files
		if (recoveryDialog.getFileCount() == 0) {
			// Show dialog & exit
			AlertDialog alertDialog = new AlertDialog.Builder(getContext())
				.setTitle(R.string.recovery_no_photos_title)
				.setMessage(String.format(getResources().getString(R.string.recovery_no_photos_message),
						Integer.valueOf(TOTALMobilePreferences.getPreferences().getRecoveryTimeout())))
				.setNeutralButton(R.string.standard_ok, null)
				.create();
			alertDialog.show();

			recoveryDialog = null;
			return;
		}

		// Attach file selected listener before showing dialog
		recoveryDialog.setListener(new RecoveryPhotoPopup.OnPhotoSelectedListener() {
			@Override
			public void onPhotoSelected(File compFile) {
				if (LOG.isLoggable(Log.DEBUG)) {
					LOG.debug("onRecoveryPhotoSelected: " + compFile.getName());
				}

				Analytics.logEvent("photos_recover_photo", null);

				// Maps a recovery file name back to its working name, or keeps the name unchanged.
				String uadName = RecoveryFiles.getRecoveryNameOrSelf(compFile.getName());
				// A name already in use gets a fresh file instead, so an existing image is not
				// overwritten.
				if (totalXml.hasWorkingFile(uadName)) {
					// Target file already exists, create a brand new photo
					pendingImageFile = ImageTools.newXmlImageFile(totalXml);
				} else {
					pendingImageFile = new File(totalXml.getWorkingPath(), uadName);
				}

				// Copy recovery file to the target file
				FileUtil.copyFile(compFile, pendingImageFile);

				// Process target file into new image
				ImageProcessTask imageTask = new ImageProcessTask(getContext(), PhotoFormView.this);
				// The copy is processed without adding it to the gallery or to the recovery folder
				// again.
				imageTask.setAddToGallery(false);
				imageTask.setAddToRecovery(false);
				imageTask.execute(pendingImageFile);

				// Release dialog
				recoveryDialog = null;
			}
		});

		// Display dialog
		recoveryDialog.showAt(this.getRootView());
	}

	/**
	 * Opens the image full screen, passing its absolute path and description; the host starts it
	 * with request code 6.
	 */
	public void onPhotoExpandClicked(PhotoFieldView photoView) {
		WeakReference<ActivityRequestHandler> weakHandler = activityHandlerRef;
		ActivityRequestHandler uiCallback = (weakHandler == null ? null : weakHandler.get());
		if (uiCallback == null) {
			LOG.warn("onPhotoExpandClicked: No ActivityRequestHandler");
			return;
		}

		// Create intent
		Intent intent = new Intent(this.getContext(), PhotoViewActivity.class);
		intent.putExtra("PhotoView.imagePath", photoView.getPhotoData().getFile().getAbsolutePath());
		intent.putExtra("PhotoView.imageDesc", photoView.getPhotoData().getValue());

		// Start activity
		uiCallback.startPhotoRequest(this, intent, 6);
	}

	/**
	 * On each global layout, a root height exceeding this view's height by more than 100 px is
	 * treated as a keyboard; on tablet-sized screens with the popup preference in portrait, a
	 * showing popup is moved back below the focused field at screen height / 2.5, or / 3.75 when
	 * placed above it.
	 */
	private void registerLayoutListener() {
		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				View parent = getRootView();

				// Reposition popup based on keyboard appearance
				int heightDiff = parent.getHeight() - getHeight();
				// if more than 100 pixels, its probably a keyboard...
				if (heightDiff > 100 && focusedField != null && focusedField.getEditText() != null) {
					View view = focusedField.getEditText();
					if (isTablet && TOTALMobilePreferences.getPreferences().isQlPopup()) {
						Activity activity = (Activity) getContext();
						Display display = activity.getWindowManager().getDefaultDisplay();
						Point size = new Point();
						size.set(display.getWidth(), display.getHeight());
						int anchorWidth = view.getWidth() / 2;

						int orientation = getContext().getResources().getConfiguration().orientation;

						if (quickListPopup != null && quickListPopup.isShowing() && orientation == Configuration.ORIENTATION_PORTRAIT) {
							try {
								quickListPopup.showAsDropDown(view, anchorWidth, 0);
								quickListPopup.update(view, computePopupOffset(focusedField, view, orientation), 0,
										getQuickListPopupWidth(view), (int) (size.y / 2.5f));

								// If popup shows above its anchor, use a smaller height
								if (quickListPopup.isAboveAnchor()) {
									quickListPopup.update(view, computePopupOffset(focusedField, view, orientation), 0,
											getQuickListPopupWidth(view), (int) (size.y / 3.75));
								}
							} catch (IllegalStateException ise) {
								ise.printStackTrace();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Horizontal offset for the drop-down: half the anchor width minus how far the field's right
	 * edge extends past the anchor's. Example: anchor width 400, field right 500, anchor right 480
	 * gives 200 - 20 = 180. Extra-large screens in portrait use 0.
	 */
	private int computePopupOffset(View field, View anchor, int orientation) {
		int offset = anchor.getWidth() / 2;

		if (isXLarge && orientation == Configuration.ORIENTATION_PORTRAIT) {
			offset = 0;
		} else {
			offset -= (field.getRight() - anchor.getRight());
        }

		return offset;
	}

	/**
	 * isTablet is checked first. Tablet landscape uses two thirds of the anchor width (600 gives
	 * 400) and tablet portrait half (300); an extra-large portrait screen that fails the first
	 * check uses the full width; every other case uses half.
	 */
	private int getQuickListPopupWidth(View anchor) {
		int width;
		int orientation =  getContext().getResources().getConfiguration().orientation;

		if (isTablet) {
			if (orientation != Configuration.ORIENTATION_PORTRAIT) {
				width = (int) (anchor.getWidth() / 1.5);
			} else {
				width = anchor.getWidth();
				width = (int) (width / 2.0f);
			}
		} else if (isXLarge && orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = anchor.getWidth();
			if (LOG.isLoggable(Log.DEBUG)) {
				LOG.debug("getQuickListPopupWidth: _isXLarge: width=" + width);
			}
		} else {
			width = anchor.getWidth();
			width = (int) (width / 2.0f);
		}

		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("getQuickListPopupWidth: width=" + width);
		}
		return width;
	}

	/**
	 * Display height / 2.5, so a 1280 px tall screen gives 512 px; the cast requires an Activity
	 * context.
	 */
	private int getQuickListPopupHeight() {
		Activity activity = (Activity) getContext();
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		size.set(display.getWidth(), display.getHeight());

		return (int) (size.y / 2.5f);
	}

	/**
	 * Reads the platform status bar dimension by name; returns 0 when the resource is not found.
	 */
	private int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Saves every field first so the caption includes edits not yet written to the items; only
	 * items whose isLocked() is true are shared, with the prefixed label and the formatted
	 * caption.
	 */
	private void sharePhoto(PhotoFieldView photoView) {
		if (LOG.isLoggable(Log.INFO)) {
			LOG.info("sharePhoto");
		}

		// Persist updated field values
		for (FormFieldView fieldView : fieldViews) {
			fieldView.save();
		}

		final BasePhotoItem item = photoView.getPhotoData();
		if (!item.isLocked()) {
			return;
		}

		// Create photo caption
		String comment = item.formatValue(item.getFieldDef());
		UIUtils.sharePhoto(getContext(), item.getFile(), photoView.getFieldLabel(true), comment);
	}

	/**
	 * Copies the picked image into pendingImageFile and reports through onProcessed; the field is
	 * cleared immediately since the task keeps its own reference.
	 */
	private void processPhotoIntent(Intent data) {
		ImageProcessTask.processFromIntent(getContext(), data, pendingImageFile, this);
		pendingImageFile = null;
	}

	/**
	 * Processes the captured file on an ImageProcessTask, whose callback is onProcessed.
	 */
	private void processStillImage() {
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("onStillImageResult: time=" + System.currentTimeMillis());
		}

		ImageProcessTask imageTask = new ImageProcessTask(getContext(), this);
		imageTask.execute(pendingImageFile);
		pendingImageFile = null;
	}

	/**
	 * Callback from image processing. A null file only resets the flag; a failure deletes the
	 * file, shows an error and logs it. On success the image is turned upright, the item at
	 * photoIndex takes the new file name, the view is reloaded or the form rebuilt, and the
	 * document is flushed. Any throwable in that path is logged, the file deleted, and true is
	 * still returned.
	 */
	@Override
	public synchronized boolean onProcessed(boolean success, File photo) {
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("onPostProcessImage: time=" + System.currentTimeMillis());
		}

		if (photo == null) {
			imageProcessing = false;
			return false;
		}

		if (!success) {
			// Remove bad file
			photo.delete();

			AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(R.string.photo_errorprocessing_title)
				.setMessage(R.string.photo_errorprocessing_text)
				.setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}).create();
			dialog.show();

			imageProcessing = false;
			ErrorLog.logMessage("PhotoFormView", "onPostProcessImage",
				TOTALMobileConstants.LogActivityType.ActivityTypePhotoNotSavedToXAP.getResult(),
				"Error processing image", true);

			return false;
		}

		try {
			ImageTools.rotateFileUpright(photo);

			// photoIndex must point at a PhotoFieldView in the current list; it is set before each
			// picker starts and restored after recreation.
			PhotoFieldView photoView = (PhotoFieldView) fieldViews.get(photoIndex);
			BasePhotoItem item = photoView.getPhotoData();
			item.setName(photo.getName());

			// Update the view
			if (item.getSection().isDynamic()) {
				resetForm();
			} else {
				photoView.updateImageAsync(true);
			}
			// Focus goes to the caption field when there is one, otherwise to the photo view.
			photoView.focusField();

			// Update comps for comparable photo forms
			TotalXML activeXml = TotalXML.getActiveInstance();
			// For comparable-like photo forms, the matching comps set is told to add missing comps
			// after a photo is added.
			if (activeXml != null && FormType.isComparableLike(formModel.getFormDef().getFormType())) {
				final Comps comps = activeXml.getComps(Comps.CompFormType.fromPhotoFormType(formModel.getFormDef().getFormType()));
				if (comps != null) {
					comps.addMissingComps();
				}
			}

			totalXml.flush();

			if (formListener != null) {
				formListener.onPhotoUpdated(item);
			}

		} catch (Throwable t) {
			LOG.errorWithThrowable("onPostProcessImage", "Unable to update photo view", t);
			photo.delete();
		}

		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("onPostProcessImage: complete: time=" + System.currentTimeMillis());
		}

		imageProcessing = false;
		return true;
	}

	@Override
	public void setBusy(boolean busy) {
	}

	/**
	 * Saves every field to its item and flushes the document.
	 */
	public void refresh() {
		refreshFields(true);
	}

	/**
	 * Always copies field text into the items; the document is written only when flush is true and
	 * a document is set.
	 */
	public void refreshFields(boolean flush) {
		if (fieldViews != null) {
			for (FormFieldView fieldView : fieldViews) {
				fieldView.save();
			}
		}

		if (flush) {
			// Update file
			if (totalXml != null) {
				totalXml.flush();
			}
		}
	}

	public void setQuickListHandler(QuickListView.QuickListHandler qlHandler) {
		this.quickListCallback = qlHandler;
	}

	/**
	 * -1 before the form is built, which the fewer-than-4 test treats as few photos.
	 */
	private int getPhotoCount() {
		if (fieldViews == null) {
			return -1;
		}

		int numPhotos = 0;
		for (FormFieldView fieldView : fieldViews) {
			if (fieldView instanceof PhotoFieldView) {
				numPhotos++;
			}
		}

		return numPhotos;
	}

	/**
	 * Removes only the photo loads still waiting on the delay handler; loader threads already
	 * running finish and still set their bitmaps.
	 */
	private void cancelPhotoLoads() {
		if (fieldViews == null) {
			return;
		}

		for (FormFieldView fieldView : fieldViews) {
			if (fieldView instanceof PhotoFieldView) {
				PhotoFieldView photoFieldView = (PhotoFieldView)fieldView;
				delayHandler.removeCallbacks(photoFieldView);
			}
		}
	}

	/**
	 * 100 ms after display, finds the target item's container and scrolls by its top minus the top
	 * of the first photo container. Example: first container at 16 and target at 1216 scroll to
	 * 1200. A target that is the first photo gives 0, so no scroll happens, but the target is
	 * still cleared.
	 */
	private void scrollToTargetPhoto() {
		if (targetPhoto == null) {
			return;
		}
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int baseScroll = 0;

				ViewGroup viewGroup;
				for (FormFieldView view : fieldViews) {
					if (!(view instanceof PhotoFieldView)) {
						continue;
					}

					// Find top photo position
					viewGroup = (ViewGroup)view.getParent();
					// Climbs from the photo slot to its parent, which the scroll offset is
					// measured from.
					if (viewGroup.getParent() != null) {
						viewGroup = (ViewGroup)viewGroup.getParent();
					}

					if (baseScroll == 0) {
						baseScroll = viewGroup.getTop();
					}

					BasePhotoItem photoItem = ((PhotoFieldView)view).getPhotoData();
					if (photoItem == targetPhoto) {
						// Chosen photo found, scroll to it
						int scrollTo = viewGroup.getTop() - baseScroll;
						if (LOG.isLoggable(Log.DEBUG)) {
							LOG.debug("displayForm: PHOTO FOUND. SCROLLING TO=" + scrollTo);
						}
						if (scrollTo > 0) {
						    PhotoFormView.this.scrollTo(0, scrollTo);
                        }
						// Cleared once found, so later photos in the loop cannot match again.
						targetPhoto = null;
					}
				}
			}
		}, 100);
	}

	/**
	 * Only timed calls do anything: they set the flag after 100 ms on the UI handler.
	 */
	private void setScrollSuppressed(final boolean suppressed, boolean timed) {
		if (!timed) {
			return;
		}

		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				suppressScrollUpdate = suppressed;
			}
		}, 100);
	}

	@Override
	public void onCloseRequested() {
		// Not used
	}

	@Override
	public void onOpenField(String fieldName, String fieldLabel) {
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("onQuickListLoadError: fieldName=" + fieldName + ", fieldLabel=" + fieldLabel);
		}
	}

	/**
	 * Queues nothing: each photo with a file starts its loader thread immediately.
	 */
	private void loadAllPhotos() {
		if (fieldViews == null || fieldViews.isEmpty()) {
			return;
		}

		for (FormFieldView view : fieldViews) {
			if (view instanceof PhotoFieldView) {
				PhotoFieldView photoView = (PhotoFieldView) view;
				photoView.updateImageAsync(true);
			}
		}
	}

	/**
	 * Called on every handled scroll. Pending loads are cancelled, visible empty photos with files
	 * are marked loading and queued for 125 ms, and photos scrolled out of view recycle their
	 * bitmaps. While scroll events keep arriving, each one cancels the previous queue, so a load
	 * runs only after scrolling stops: an event 125 ms after the last passes the 100 ms check in
	 * run().
	 */
	private void loadVisiblePhotos() {
		cancelPhotoLoads();

		if (fieldViews == null) {
			return;
		}

		for (FormFieldView view : fieldViews) {
			if (!(view instanceof PhotoFieldView)) {
				continue;
			}
			PhotoFieldView photoView = (PhotoFieldView) view;

			if (isViewVisible(photoView)) {
				if (!photoView.hasImageLoaded() && photoView.getPhotoData().isLocked()) {
					photoView.setLoading(true);
					delayHandler.postDelayed(photoView, 125);
				}
			} else {
				if (photoView.hasImageLoaded()) {
					photoView.unloadPhoto();
				}
			}
		}
	}

	/**
	 * Skipped entirely for forms with fewer than 4 photos, since all of those loaded at display
	 * time.
	 */
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (fewPhotos)
			return;

		if (skipNextScroll) {
			skipNextScroll = false;
			return;
		}

		lastScrollTime = System.currentTimeMillis();

		loadVisiblePhotos();
	}

	@Override
	public void onRefresh() {
		// Not used
	}

	/**
	 * Forwards to the host; the runnable is dropped when the handler is gone.
	 */
	@Override
	public void runOnUiThread(Runnable runnable) {
		if (this.activityHandlerRef != null && this.activityHandlerRef.get() != null) {
			this.activityHandlerRef.get().runOnUiThread(runnable);
		}
	}

	@Override
	public void onOpenSelection(QuickListView.QuickListSource source, Intent configIntent, boolean positionIntoView) {
		// This method is not currently used
	}

	/**
	 * Base of both field kinds. Ids come from a static counter starting at 1 that is shared by
	 * every instance and never reset, so ids stay distinct across rebuilds for the RelativeLayout
	 * BELOW rules.
	 */
	private abstract static class FormFieldView extends RelativeLayout {
		public FormFieldView(Context context) {
			super(context);

			// Assign a unique id manually
			this.setId(nextViewId++);
		}

		public void refresh() {
		}

		public abstract void save();
	}

	/**
	 * Text field bound to one field definition of one item. Single-line definitions use the single
	 * layout and enable the clear icon; every other type uses the multi-line layout. Text is
	 * written back to the item on focus loss and on save.
	 */
	private class TextFieldView extends FormFieldView {
		private FieldDef fieldDef;
		private BasePhotoItem photoData;
		private boolean singleLine;
		private EditText editText;

		public TextFieldView(Context context, BasePhotoItem photo, FieldDef fieldDef) {
			super(context);

			this.singleLine = false;
			this.fieldDef = fieldDef;
			this.photoData = photo;

			View fieldView = null;
			if (fieldDef.getType() == FieldType.SingleLine) {
				fieldView = inflate(getContext(), R.layout.photo_fieldsingle, this);
				singleLine = true;
			} else if (fieldDef.getType() == FieldType.MultiLine) {
				fieldView = inflate(getContext(), R.layout.photo_fieldmulti, this);
			} else {
				fieldView = inflate(getContext(), R.layout.photo_fieldmulti, this);
			}

			// Label
			TextView label = (TextView)fieldView.findViewById(R.id.form_cell_label);
			label.setText(fieldDef.getLabel());

			editText = (EditText)fieldView.findViewById(R.id.form_cell_text);
			// Sets the quick-list icon on the left; the clear icon is added only while a
			// single-line field has focus.
			updateDrawables(false);

			// Handle field input
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					updateDrawables(hasFocus);

					// Realtime updates
					parentView().onFieldFocusChanged(TextFieldView.this, hasFocus);

					if (!hasFocus) {
						// Write new value to Photo
						photoData.assign(TextFieldView.this.fieldDef, ((EditText)view).getText().toString());
					} else {
						String curText = editText.getText().toString();
						if (curText != null) {
							editText.setSelection(curText.length());
						}
					}
				}
			});
			// Hit tests the compound icons. When a single-line field has focus, the right icon
			// clears the text on release; the left icon opens the quick list on release. Widths
			// are measured on first use and cached. Example: a 48 px icon plus 8 px padding gives
			// 56, so in a 400 px field a release at x >= 344 clears the text.
			editText.setOnTouchListener(new View.OnTouchListener() {
				private int drawableWidth_left = 0;
				private int drawableWidth_right = 0;

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (view.hasFocus() && singleLine) {
						// Process right side of view
						if (drawableWidth_right == 0) {
							// Index 2 is the right drawable; it is present here because focus on a
							// single-line field set the clear icon.
							drawableWidth_right = editText.getCompoundDrawables()[2].getIntrinsicWidth() + editText.getCompoundPaddingRight();
						}

						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							if (motionEvent.getX() >= (view.getWidth() - drawableWidth_right)) {
								// Returning false lets the EditText still handle the press
								// normally.
								return false;
							}
						} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							if (motionEvent.getX() >= (view.getWidth() - drawableWidth_right)) {
								// Clear text
								if (editText.getText() != null) {
									editText.getText().clear();
								}
								return false;
							}
						}
					}

					// Process left side of view
					if (drawableWidth_left == 0) {
						// Index 0 is the left drawable, always the quick-list icon.
						drawableWidth_left = editText.getCompoundDrawables()[0].getIntrinsicWidth() + editText.getCompoundPaddingLeft();
					}

					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						if (motionEvent.getX() <= drawableWidth_left) {
							// The press on the left icon is consumed so the EditText does not move
							// its cursor there; the release then opens the field.
							return true;
						}
					} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						if (motionEvent.getX() <= drawableWidth_left) {
							view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

							// Open field for editing
							parentView().onFieldClicked(TextFieldView.this);

							return true;
						}
					}

					return false;
				}
			});

			// With all caps on, the keyboard is asked for capitals and text set here is
			// upper-cased.
			boolean autoCaps = TOTALMobilePreferences.getPreferences().isAllCaps();
			if (autoCaps) {
				editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			}

			// Initialize value
			String text = photoData.formatValue(this.fieldDef);
			editText.setText((text != null && autoCaps ? text.toUpperCase() : text));
		}

		/**
		 * Inserts a quick-list pick into multi-line text at the cursor, adding a space where the
		 * neighbour is not whitespace. Null clears the field; an empty field takes the value as
		 * is. Example: "red brick" with the cursor at 4 and value "old" gives "red old brick" with
		 * the cursor at 7; with the cursor at the end, "red" plus "brick" gives "red brick" and
		 * the cursor at 9.
		 */
		private void appendText(String value) {
			if (value == null) {
				setTextValue("");
				return;
			}

			// No existing value
			if (editText.getText().length() == 0) {
				setTextValue(value);
				editText.setSelection(value.length());
				return;
			}

			// Insert at the cursor position
			String existingText = editText.getText().toString();
			int selectedIndex;
			int fieldLen = (existingText == null ? 0 : existingText.length());
			selectedIndex = editText.getSelectionStart();
			selectedIndex = (selectedIndex > fieldLen ? fieldLen : selectedIndex);
			int cursorIndex = (selectedIndex < 0 ? fieldLen : selectedIndex);

			// No selection (a negative index) is treated like the cursor at the end.
			if (selectedIndex >= 0 && selectedIndex != fieldLen) {
				if (selectedIndex == 0) {
					// At the start, the value goes first followed by one space, and the cursor
					// lands just after the value.
					cursorIndex = value.length();
					value = value + " " + existingText;
				} else {
					// Cursor inside existing text
					String existingPrefix = existingText.substring(0, selectedIndex);
					if (existingPrefix.length() > 0) {
						boolean addSpace = true;
						char lastChar = existingPrefix.charAt(existingPrefix.length() - 1);
						if (lastChar == ' ' || lastChar == '\n' || lastChar == '\r') {
							addSpace = false;
						}
						if (addSpace) {
							existingPrefix += " ";
							++cursorIndex;
						}
					}

					String existingSuffix = existingText.substring(selectedIndex);
					if (existingSuffix.length() > 0) {
						boolean addSpace = true;
						char firstChar = existingSuffix.charAt(0);
						if (firstChar == ' ' || firstChar == '\n' || firstChar == '\r') {
							addSpace = false;
						}
						if (addSpace) {
							existingSuffix = " " + existingSuffix;
						}
					}

					cursorIndex += value.length();
					value = existingPrefix + value + existingSuffix;

				}
			} else {
				// Cursor at end
				if (!LangUtils.isEmpty(existingText)) {
					boolean addSpace = true;
					char lastChar = existingText.charAt(existingText.length() - 1);
					// At the end only a trailing space or newline avoids the extra space; a
					// trailing carriage return does not.
					if (lastChar == ' ' || lastChar == '\n') {
						addSpace = false;
					}
					if (addSpace) {
						value = existingText + " " + value;
					} else {
						value = existingText + value;
					}
				}
				cursorIndex = value.length();
			}

			// Update text
			setTextValue(value);
			// A failure placing the cursor is ignored; the new text is already set.
			try {
				editText.setSelection(cursorIndex);
			} catch (Throwable t) {
			}
		}

		/**
		 * The left icon is always the quick-list icon and the right one the clear icon only for a
		 * focused single-line field; the top and bottom drawables are kept as they were.
		 */
		private void updateDrawables(boolean hasFocus) {
			Drawable[] drawables = editText.getCompoundDrawables();
			if (singleLine && hasFocus) {
				drawables[2] = getContext().getResources().getDrawable(R.drawable.ic_accessory_delete);
			} else {
				drawables[2] = null;
			}
			drawables[0] = getContext().getResources().getDrawable(R.drawable.ic_accessory_quicklist);
			editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
			editText.setCompoundDrawablePadding(5);
		}

		/**
		 * Resets the text to the field definition's default value rather than the item's value;
		 * used when the photo is cleared.
		 */
		@Override
		public void refresh() {
			boolean autoCaps = TOTALMobilePreferences.getPreferences().isAllCaps();
			String text = fieldDef.getDefaultValue();
			text = (text != null && autoCaps ? text.toUpperCase() : text);
			EditText editText = (EditText)findViewById(R.id.form_cell_text);
			editText.setText(text);
		}

		/**
		 * Copies the visible text into the item; called before sharing and by refreshFields.
		 */
		@Override
		public void save() {
			EditText editText = (EditText)findViewById(R.id.form_cell_text);
			photoData.assign(fieldDef, editText.getText().toString());
		}

		public EditText getEditText() {
			return editText;
		}

		/**
		 * Reports the EditText's focus, which PhotoFieldView.clearFocus relies on to find focused
		 * fields.
		 */
		@Override
		public boolean hasFocus() {
			return (editText == null ? false : editText.hasFocus());
		}

		public boolean isSingleLine() {
			return singleLine;
		}

		public BasePhotoItem getPhotoData() {
			return photoData;
		}

		public FieldDef getFieldDef() {
			return fieldDef;
		}

		/**
		 * Reads the cached EditText and returns null when it is missing; readText looks it up by
		 * id instead.
		 */
		public String getText() {
			if (editText != null) {
				return editText.getText().toString();
			}

			return null;
		}

		public String readText() {
			EditText editText = (EditText)findViewById(R.id.form_cell_text);
			return editText.getText().toString();
		}

		/**
		 * Focuses the EditText, then moves the cursor to the end 50 ms later on a Handler of the
		 * calling thread's looper.
		 */
		public void focusAndSelect() {
			EditText textView = (EditText)findViewById(R.id.form_cell_text);
			if (!textView.hasFocus()) {
				textView.requestFocus();
			}

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					String curText = editText.getText().toString();
					if (curText != null) {
						editText.setSelection(curText.length());
					}
				}
			}, 50);
		}

		/**
		 * Moves focus to the next view downward, or keeps it on this field when there is none.
		 */
		public void focusNext() {
			EditText editText = (EditText)findViewById(R.id.form_cell_text);
			View nextView = editText.focusSearch(View.FOCUS_DOWN);
			if (nextView != null) {
				nextView.requestFocus();
			} else {
				editText.requestFocus();
			}
		}

		/**
		 * Single-line fields are replaced by the result; multi-line fields get it inserted at the
		 * cursor.
		 */
		public void setValue(String value) {
			if (singleLine) {
				setTextValue(value);
			} else {
				appendText(value);
			}
		}

		/**
		 * Upper-cases when the all-caps preference is set.
		 */
		public void setTextValue(String value) {
			boolean autoCaps = TOTALMobilePreferences.getPreferences().isAllCaps();
			String text = value;
			text = (text != null && autoCaps ? text.toUpperCase() : text);
			EditText editText = (EditText)findViewById(R.id.form_cell_text);
			editText.setText(text);
		}

		final PhotoFormView parentView() {
			return PhotoFormView.this;
		}
	}

	/**
	 * Photo slot for one item. It is a Runnable so it can be queued on the delay handler, tracks
	 * whether a load is in progress and whether a bitmap is shown, and holds the item's text
	 * fields as children, one of them as the caption field.
	 */
	private class PhotoFieldView extends FormFieldView implements Runnable {

		private BasePhotoItem photoData;
		private int photoWidth, photoHeight;
		private boolean loading;
		private boolean hasImage;
		private FormFieldView parentField;
		private List<FormFieldView> childFields;

		public PhotoFieldView(Context context, BasePhotoItem photo) {
			super(context);

			// Initialize state & data
			photoWidth = photoHeight = 0;
			loading = false;
			hasImage = false;
			childFields = new ArrayList<>();
			photoData = photo;

			// Inflate layout
			if (isXLarge || isTablet) {
				if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					RelativeLayout.inflate(getContext(), R.layout.photo_fieldphoto_large_land, this);
				} else {
					RelativeLayout.inflate(getContext(), R.layout.photo_fieldphoto, this);
				}
			} else {
				RelativeLayout.inflate(getContext(), R.layout.photo_fieldphoto, this);
			}

			// Configure photo label
			this.updateLabel();

			// Configure photo image
			ImageView photoView = (ImageView)findViewById(R.id.form_cell_photo);
			ImageView photoExpand = (ImageView)findViewById(R.id.form_cell_photoexpand);

			// Record photo layout params
			ViewGroup.LayoutParams params = photoView.getLayoutParams();
			if (params != null) {
				photoWidth = params.width;
				photoHeight = params.height;
			} else {
				photoWidth = LayoutParams.MATCH_PARENT;
				photoHeight = LayoutParams.WRAP_CONTENT;
			}

			// Set default placeholder image
			if (!photoData.isLocked()) {
				// Default
				photoView.setImageDrawable(TOTALMobilePreferences.getPreferences().getPhotoDrawable(context));

				// Invisible expand image
				photoExpand.setVisibility(View.GONE);
			} else {
				// Loading
				photoView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.photoloading));

				// Enable expand image
				photoExpand.setVisibility(View.VISIBLE);
			}

			// Taps are ignored while a load is in progress, and the same rule applies to every
			// action button below.
			photoView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (loading) {		// If waiting for image, ignore
						return;
					}

					parentView().onPhotoClicked(PhotoFieldView.this);
				}
			});

			photoExpand.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					parentView().onPhotoExpandClicked(PhotoFieldView.this);
				}
			});

			// Remove take photo UI element for devices w/o camera
			if (!DeviceUtils.hasCamera(getContext())) {
				View buttonView = findViewById(R.id.photo_action_take);
				if (buttonView != null) {
					buttonView.setVisibility(GONE);
				}
			} else {
				View buttonView = findViewById(R.id.photo_action_take);
				if (buttonView != null) {
					buttonView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (loading) {		// If waiting for image, ignore
								return;
							}

							parentView().takePhoto(PhotoFieldView.this);
						}
					});
				}
			}

			// Add choose from gallery handler
			View buttonView = findViewById(R.id.photo_action_choose);
			if (buttonView != null) {
				buttonView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (loading) {		// If waiting for image, ignore
							return;
						}

						parentView().choosePhoto(PhotoFieldView.this);
					}
				});
			}

			// Add choose from photo recovery handler
			buttonView = findViewById(R.id.photo_action_recents);
			if (buttonView != null) {
				buttonView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (loading) {		// If waiting for image, ignore
							return;
						}

						parentView().chooseRecoveredPhoto(PhotoFieldView.this);
					}
				});
			}

			buttonView = findViewById(R.id.photo_action_delete);
			if (buttonView != null) {
				buttonView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (loading) {		// If waiting for image, ignore
							return;
						}

						parentView().confirmClearPhoto(PhotoFieldView.this);
					}
				});
			}

			buttonView = findViewById(R.id.photo_action_share);
			if (buttonView != null) {
				buttonView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (loading) {		// If waiting for image, ignore
							return;
						}

						parentView().sharePhoto(PhotoFieldView.this);
					}
				});
			}
		}

		/**
		 * Some layouts have no label view; then nothing is set.
		 */
		private void updateLabel() {
			// Configure photo label
			TextView textView = (TextView)findViewById(R.id.form_cell_label);
			if (textView == null) {
				return;
			}

			textView.setText(this.getFieldLabel(false));
		}

		/**
		 * Clears the item's data, restores the recorded image size, shows the placeholder, resets
		 * each child field to its default and updates the label.
		 */
		@Override
		public void refresh() {
			// Clear item
			if (photoData != null) {
				photoData.clear();
				photoData.clearInSection();
			}

			ImageView photoView = (ImageView)findViewById(R.id.form_cell_photo);
			photoView.getLayoutParams().height = photoHeight;
			photoView.getLayoutParams().width = photoWidth;
			photoView.setImageDrawable(TOTALMobilePreferences.getPreferences().getPhotoDrawable(PhotoFormView.this.getContext()));

			ImageView photoExpand = (ImageView)findViewById(R.id.form_cell_photoexpand);
			photoExpand.setVisibility(View.GONE);

			List<FormFieldView> children = this.getChildFields();
			for (FormFieldView field : children) {
				field.refresh();
			}

			this.updateLabel();

			hasImage = false;
		}

		/**
		 * Clears focus from every focused text field of the same item before clearing its own.
		 */
		@Override
		public void clearFocus() {
			// Clear focus of all text fields of this photo
			for (FormFieldView field : fieldViews) {
				if (field instanceof TextFieldView) {
					TextFieldView textField = (TextFieldView)field;
					if (textField.getPhotoData() == this.photoData && field.hasFocus()) {
						field.clearFocus();
					}
				}
			}

			super.clearFocus();
		}

		public void addChildField(FormFieldView child) {
			childFields.add(child);
		}

		/**
		 * Label for the photo. Interior rooms use the room description, with the optional address
		 * prefix, or "Room Photo"; comparables, rentals and listings use the comp's first address
		 * line or a numbered fallback such as "Comparable #2"; other forms use the caption or
		 * "Photo N". A label with no section or form definition gives an empty string, and comp
		 * and room labels must parse as integers.
		 */
		public String getFieldLabel(boolean includePrefix) {
			// Address used as field label prefix
			String prefix = totalXml.getFieldValue("SUBPROPADDRESS");

			String fieldLabel = "";

			if (photoData != null && !LangUtils.isEmpty(photoData.getLabel())) {
				if (!LangUtils.isEmpty(photoData.getLabel()) && photoData.getSection() != null && photoData.getSection().getFormDef() != null) {
					if (photoData.getSection().getFormDef().getFormType() == FormType.SubjectInterior) {
						if (includePrefix) {
							if (LangUtils.isEmpty(prefix)) {
								fieldLabel = totalXml.getGroups().getRoomFieldValue(Integer.parseInt(photoData.getLabel()), "DESCRIPTION");
							} else {
								fieldLabel = prefix + ": " + totalXml.getGroups().getRoomFieldValue(Integer.parseInt(photoData.getLabel()), "DESCRIPTION");
							}
						} else {
							fieldLabel = "Room Photo";
						}
					} else if (photoData.getSection().getFormDef().getFormType() == FormType.Comparables) {
						fieldLabel = (totalXml.getSalesComps() != null ? totalXml.getSalesComps().getCompFieldValue(Integer.parseInt(photoData.getLabel()), "AD_ADDR1") : "");
						if (LangUtils.isEmpty(fieldLabel)) {
							fieldLabel = "Comparable #" + photoData.getLabel();
						}
					} else if (photoData.getSection().getFormDef().getFormType() == FormType.Rentals) {
						fieldLabel = (totalXml.getRentalComps() != null ? totalXml.getRentalComps().getCompFieldValue(Integer.parseInt(photoData.getLabel()), "AD_ADDR1") : "");
						if (LangUtils.isEmpty(fieldLabel)) {
							fieldLabel = "Rental #" + photoData.getLabel();
						}
					} else if (photoData.getSection().getFormDef().getFormType() == FormType.Listings) {
						fieldLabel = (totalXml.getListingComps() != null ? totalXml.getListingComps().getCompFieldValue(Integer.parseInt(photoData.getLabel()), "AD_ADDR1") : "");
						if (LangUtils.isEmpty(fieldLabel)) {
							fieldLabel = "Listing #" + photoData.getLabel();
						}
					} else {
						if (includePrefix) {
							if (LangUtils.isEmpty(prefix)) {
								fieldLabel = this.getCaption();
							} else {
								fieldLabel = prefix + ": " + this.getCaption();
							}
						} else {
							fieldLabel = "Photo " + photoData.getLabel();
						}
					}
				}
			} else {
				// Items without a label: the caption, prefixed with "prefix: " when one is set, or
				// just "Photo".
				if (includePrefix) {
					if (LangUtils.isEmpty(prefix)) {
						fieldLabel = this.getCaption();
					} else {
						fieldLabel = prefix + ": " + this.getCaption();
					}
				} else {
					fieldLabel = "Photo";
				}
			}

			return fieldLabel;
		}

		public List<FormFieldView> getChildFields() {
			return childFields;
		}

		public BasePhotoItem getPhotoData() {
			return photoData;
		}

		/**
		 * Text of the caption field, or null when no caption field was set.
		 */
		public String getCaption() {
			if (!(this.parentField instanceof TextFieldView)) {
				return null;
			}

			return ((TextFieldView)parentField).getText();
		}

		protected boolean hasImageLoaded() {
			return hasImage;
		}

		public void requestPhotoFocus() {
			requestFocus();
		}

		/**
		 * Focuses the caption field when there is one, otherwise the photo view itself.
		 */
		public void focusField() {
			if (parentField != null) {
				parentField.requestFocus();
			} else {
				this.requestPhotoFocus();
			}
		}

		protected void setLoading(boolean loading) {
			this.loading = loading;
		}

		/**
		 * The caption field is also a child, so refresh resets it along with the others.
		 */
		public void setFocusField(FormFieldView field) {
			parentField = field;
			this.addChildField(field);
		}

		/**
		 * Recycles the shown bitmap when the view leaves the window; the drawable must be a
		 * BitmapDrawable whenever an image is loaded.
		 */
		@Override
		protected void onDetachedFromWindow() {
			if (photoData.isLocked() && hasImage) {
				ImageView imageView = (ImageView)findViewById(R.id.form_cell_photo);
				BitmapDrawable bmpDrawable = (BitmapDrawable)imageView.getDrawable();

				if (bmpDrawable != null) {
					if (LOG.isLoggable(Log.DEBUG)) {
						LOG.debug("PhotoFieldView: recycle bitmap (hasImage=" + hasImage + ", desc=" + photoData.getValue() + ")");
					}

					imageView.setImageBitmap(null);

					Bitmap bitmap = bmpDrawable.getBitmap();
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
			}

			hasImage = false;

			super.onDetachedFromWindow();
		}

		/**
		 * Frees the bitmap of a photo that scrolled out of view. The image view keeps its current
		 * size first, so the layout does not move while the bitmap is gone; the bitmap is then
		 * detached and recycled and focus leaves this item's fields.
		 */
		protected void unloadPhoto() {
			if (photoData.isLocked()) {
				ImageView imageView = null;

				if (LOG.isLoggable(Log.DEBUG)) {
					LOG.debug("PhotoFieldView: unloadPhoto: recycle bitmap" + " (hasImage=" + hasImage
						+ ", desc=" + photoData.getValue() + ")");
				}

				imageView = (ImageView)findViewById(R.id.form_cell_photo);

				if (imageView.getDrawable() != null) {
					// Keep the current size while the image is unloaded
					if (imageView.getHeight() > 10 && imageView.getWidth() > 10) {
						imageView.getLayoutParams().height = imageView.getHeight();
						imageView.getLayoutParams().width = imageView.getWidth();
					}
					BitmapDrawable bmpDrawable = (BitmapDrawable) imageView.getDrawable();

					imageView.setImageBitmap(null);

					Bitmap bitmap = null;

					if (bmpDrawable.getBitmap() != null) {
						bitmap = bmpDrawable.getBitmap();
						if (bitmap != null) {
							bitmap.recycle();
						}
					}

					this.clearFocus();
				} else {
					LOG.debug("PhotoFieldView: unloadPhoto: BitmapDrawable == NULL");
				}
			}

			hasImage = false;
		}

		/**
		 * Runs on the UI thread with a decoded bitmap, fading it in over 400 ms; loading is
		 * cleared only when the fade ends, so taps stay ignored until then. In landscape the
		 * height is capped at 85% of the display, so 800 px gives 680 px.
		 */
		public void updateImage(Bitmap photo, boolean forceSize) {
			if (LOG.isLoggable(Log.DEBUG)) {
				LOG.debug("updateImage: desc=" + photoData.getValue());
			}

			ImageView photoView = (ImageView)findViewById(R.id.form_cell_photo);
			Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
			fadeIn.setDuration(400);
			photoView.setAnimation(fadeIn);
			photoView.setImageBitmap(photo);
			hasImage = true;

			// Limit image height in landscape mode
			Resources rsrc = getContext().getResources();
			if (rsrc.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				photoView.setMaxHeight((int) (rsrc.getDisplayMetrics().heightPixels * 0.85));
			}

			// Restores the recorded layout size, undoing the fixed size set by unloadPhoto.
			if (forceSize) {
				ViewGroup.LayoutParams params = photoView.getLayoutParams();
				params.width = photoWidth;
				params.height = photoHeight;
				photoView.setLayoutParams(params);
				photoView.requestLayout();
			}

			fadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					loading = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
		}

		/**
		 * Starts a background decode for items whose isLocked() is true and whose file exists. A
		 * null or missing file is only logged, with whether recovery copies exist, and the view
		 * keeps its current image.
		 */
		public void updateImageAsync(boolean forceSize) {
			File imagePath;

			if (!photoData.isLocked()) {
				return;
			}

			try {
				imagePath = totalXml.getAttachmentFile(photoData);
				if (imagePath == null) {
					LOG.errorIn("PhotoFieldView", "Missing image file for: " + photoData.getName() + ", imagePath IS NULL");
				} else if (!imagePath.exists()) {
					File[] recoveryFiles = RecoveryFiles.findRecoveryFiles(imagePath.getName());
					boolean hasRecoveryFiles = (recoveryFiles != null && recoveryFiles.length > 0);
					LOG.errorIn("PhotoFieldView", "Missing image file for: " + photoData.getName() + ", imagePath DOES NOT EXIST, hasRecoveryFiles=" + hasRecoveryFiles);
				} else {
					if (LOG.isLoggable(Log.DEBUG)) {
						LOG.debug("updateImageAsync: desc=" + photoData.getValue());
					}
					loading = true;
					new PhotoLoaderThread(this, imagePath, forceSize).start();
				}
			} catch (Exception e) {
				LOG.errorWithThrowable("PhotoFieldView", "Missing image file for: " + photoData.getName(), e);
			}
		}

		/**
		 * Run from the delay handler; within 100 ms of the last scroll it returns, and the next
		 * scroll queues it again.
		 */
		@Override
		public void run() {
			if ((System.currentTimeMillis() - lastScrollTime) < 100) {
				return;
			}

			if (LOG.isLoggable(Log.DEBUG)) {
				LOG.debug("Update from handler (desc=" + photoData.getValue() + ")");
			}

			this.updateImageAsync(false);
		}

		@Override
		public void save() {
		}

		final PhotoFormView parentView() {
			return PhotoFormView.this;
		}
	}

	/**
	 * Decodes the medium-size version of the image off the UI thread and hands the bitmap to the
	 * view through the host's runOnUiThread; when the host is gone the bitmap is not delivered.
	 */
	private class PhotoLoaderThread extends Thread {

		private boolean fullLayout = false;
		private PhotoFieldView photoField;
		private File imageFile;

		public PhotoLoaderThread(PhotoFieldView field, File imageFile, boolean fullLayout) {
			this.photoField = field;
			this.imageFile = imageFile;
			this.fullLayout = fullLayout;
		}

		@Override
		public void run() {
			try {
				// A missing medium version returns without touching the view.
				File versionFile = ImageTools.getVersionFile(imageFile, ImageTools.ALMPhotoVersion.ALMPhotoVersionMedium);
				if (versionFile == null || !versionFile.exists()) {
					LOG.warn("Loader: load bitmap: image gone");
					return;
				}

				final Bitmap bitmap = BitmapFactory.decodeFile(versionFile.getAbsolutePath());

				Runnable task = new Runnable() {
					@Override
					public void run() {
						photoField.updateImage(bitmap, fullLayout);
					}
				};

				if (activityHandlerRef != null && activityHandlerRef.get() != null) {
					activityHandlerRef.get().runOnUiThread(task);
				}
			} catch (Throwable t) {
				LOG.errorWithThrowable("LoaderThread", "load bitmap", t);
			}
		}
	}

	/**
	 * Queued 700 ms after a configuration change; queues a 125 ms delayed load for each visible
	 * photo with a file that is neither loading nor loaded.
	 */
	private class PostLoadRunnable implements Runnable {
		@Override
		public void run() {
			if (fieldViews == null) {
				return;
			}

			for (FormFieldView view : fieldViews) {
				if (view instanceof PhotoFieldView) {
					PhotoFieldView photoView = (PhotoFieldView)view;

					if (isViewVisible(photoView)) {
						if (!photoView.loading && !photoView.hasImageLoaded()) {
							if (photoView.getPhotoData().isLocked()) {
								if (LOG.isLoggable(Log.DEBUG))
									LOG.debug("Test: post load, desc=" + photoView.getPhotoData().getValue());

								photoView.setLoading(true);
								delayHandler.postDelayed(photoView, 125);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * onPhotoUpdated follows a processed new image; onPhotoDeleted follows a confirmed clear.
	 */
	public interface PhotoFormListener {
		void onPhotoUpdated(BasePhotoItem photo);

		void onPhotoDeleted(BasePhotoItem photo);
	}

	/**
	 * Host that runs work on the UI thread and starts activities for this view. The photo requests
	 * use codes 3, 4 and 6, and the quick-list requests use 1 and 2; handleActivityResult
	 * interprets codes 0 to 4.
	 */
	public interface ActivityRequestHandler {
		void runOnUiThread(Runnable runnable);

		void startPhotoRequest(PhotoFormView view, Intent intent, int callbackCode);

		void startQuickListRequest(PhotoFormView view, Intent intent, int callbackCode);
	}
}
