package com.elvobex.totalmobile.fileeditor.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Comps;
import com.elvobex.model.BasePhotoItem;
import com.elvobex.model.PhotoFormDefinitions;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.ImageTools;
import com.elvobex.util.LangUtils;
import com.elvobex.widget.SelectableAdapter;
import com.elvobex.totalmobile.fileeditor.view.VoiceNoteDragSortItemView;
import com.mobeta.android.dslv.DragSortListView;

import com.elvobex.analytics.Analytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A popup window with a list of comps. 
 */
public class CompsMenuPopupWindow extends MenuPopupWindow implements DragSortListView.DropListener {
	/**
	 * Supplied by the caller so background loader threads can hand results back to the UI thread.
	 * ThumbnailLoader calls runOnUiThread once after each decode.
	 */
	public interface UiPoster { 
		void runOnUiThread(Runnable r);
	}
	// delivers work to the UI thread
	private UiPoster uiPoster;
	
	public interface CompsMenuListener {
		/**
		 * This is invoked when the user selects a comp from the list.  
		 */
		public void onCompSelected(int compNo);
		/**
		 * This is invoked after a new comp is added. 
		 */
		public void onCompAdd(int compNo);
		/**
		 * This is invoked before the specified comp is deleted. 
		 */
		public void onCompDelete(int compNo);
		/**
		 * This is invoked after a comp is moved. 
		 */
		public void onCompsMoved(int oldCompNo, int destCompNo);
		/**
		 * This is invoked when the first comp of the file is being created. 
		 */
		public void onFirstCompAdd();
		/**
		 * This is invoked after a comp is deleted, if this comp was the last one in the file. 
		 */
		public void onCompsEmptied();
	}
	/**
	 * Held weakly so this popup does not keep the listener alive. Every notification checks get()
	 * and is skipped once the listener has been collected.
	 */
	private WeakReference<CompsMenuListener> listener;
	private View popupView;
	private boolean editing = false;
	
	/**
	 * Decodes one comp's photo into cache slot position (0-based), then posts onThumbnailLoaded to
	 * the UI thread. thumbnailLoaders records the running loader so bind starts at most one per
	 * slot.
	 */
	private class ThumbnailLoader extends Thread {
		private int position;
		private BasePhotoItem formItem;
		public ThumbnailLoader(int position, BasePhotoItem item) {
			this.position = position;
			this.formItem = item;
		}
		public void run() {
			Runnable r = new Runnable() {
				public void run() {
					onThumbnailLoaded(position);
				}
			};
			// stagger the loads by position
			try {
				// For example, slot 0 waits 50 ms and slot 5 waits 100 ms, so rows bound together
				// do not all decode at once. An interrupted sleep is ignored and the load goes
				// ahead.
				Thread.sleep(50 + position * 10);
			} catch (Throwable t) {}
			
			// Scale to the list row height so the bitmap is no larger than the row shows.
			int maxHeight = (int)context.getResources().getDimension(R.dimen.davinci_listitem_height); 
			Bitmap thumbnail = ImageTools.decodeScaledBitmap(formItem.getFile(), true, maxHeight, 0, Bitmap.Config.ARGB_8888);
			synchronized(CompsMenuPopupWindow.this) {
				// A loader no longer registered for its slot has a stale index; drop its result.
				if (thumbnailLoaders.get(position) != this) {
					if (thumbnail != null) thumbnail.recycle();
					return;
				}
				// set requires the cache to still hold at least position + 1 entries.
				thumbnails.set(position, thumbnail);
			}
			uiPoster.runOnUiThread(r);
		}
	}
	/**
	 * Runs on the UI thread. Putting null in the loader slot lets a later bind start a new load if
	 * the cached bitmap is still null.
	 */
	private synchronized void onThumbnailLoaded(int position) {
		// TODO: just refresh the one thumbnail at position, not the whole list
		((BaseAdapter)listView.getInputAdapter()).notifyDataSetChanged();
		thumbnailLoaders.put(position, null);
	}
	/**
	 * One entry per comp, in the same order as the comp list, with null meaning not loaded.
	 * addComp, drop and deleteComp each change this list alongside the comps.
	 */
	private List<Bitmap> thumbnails = new ArrayList<Bitmap>(); // index = position # - 1
	private SparseArray<ThumbnailLoader> thumbnailLoaders = new SparseArray<ThumbnailLoader>(); // key = position # - 1, value = thread

	private static final TaggedLogger log = TaggedLogger.forTag("CompsMenuPopupWindow"); 
	/**
	 * Rows carry no item objects. Each row binds by its 1-based comp number and reads the comp
	 * data directly. count is a snapshot of the comp count and is refreshed only in
	 * notifyDataSetChanged.
	 */
	private class CompsAdapter extends SelectableAdapter {

		private int count;
		private LayoutInflater inflater;

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int index) {
			return null ;
		}

		@Override
		public long getItemId(int index) {
			// Ids are the 1-based comp numbers, the same numbers the rows bind to.
			return (long) index + 1 ;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			int position = index + 1;
			if (convertView == null) {
				convertView = new CompItemView(context, inflater, this, true) ;
			}
			CompItemView itemView = (CompItemView)convertView ;
			itemView.setDeleteState(position, editing);
			return itemView ;
		}
		
		public void notifyDataSetChanged() {
			// Re-read the count before notifying so the list sees added or deleted comps.
			count = getComps().countCompNodes();
			super.notifyDataSetChanged();
		}

		/**
		 * Building an adapter resets the cache. Old bitmaps are recycled and one null slot is
		 * added per comp, so thumbnails.get(position - 1) in bind stays in range.
		 */
		public CompsAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			count = getComps().countCompNodes();
			clearThumbnailCache();
			for (int x = 0; x < count; x++) {
				thumbnails.add(null);
			}
		}
	}

	private Comps.CompFormType formType;

	private DragSortListView listView ;
	private Context context;
	/**
	 * Where context is the current Activity, uiPoster is a class that delivers work to the UI thread,
	 * and listener is the object to be notified of comp events. 
	 */
	public CompsMenuPopupWindow(Context context, UiPoster uiPoster, CompsMenuListener listener) {
		super(context);
		this.context = context;
		this.uiPoster = uiPoster;
		this.listener = new WeakReference<CompsMenuListener>(listener);
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_title_bg));
		
		setupViews();
	}	
	
	private void setupViews() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;

		this.popupView = inflater.inflate(R.layout.comps_menu_popup, null);
		listView = (DragSortListView) popupView.findViewById(R.id.drag_sort_list);
		
		this.setContentView(popupView);
		this.setTouchable(true);
		this.setClippingEnabled(true);
		this.setFocusable(false);
		this.setOutsideTouchable(false);
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		TextView addButton= (TextView) popupView.findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Adding a comp always leaves edit mode first.
				setEditMode(false, false);
				addComp();
			}
		});
		TextView editButton = (TextView) popupView.findViewById(R.id.edit_button);
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setEditMode(true, true);
			}
		});
		final TextView doneButton = (TextView) popupView.findViewById(R.id.done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// leave edit mode
				setEditMode(false, true);
			}
		});
		// Done is visible only while editing; setEditMode swaps it with the edit button.
		doneButton.setVisibility(View.GONE);

		addDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// make sure edit mode ends when the popup closes
				setEditMode(false, false); 
			}			
		});
	}
	/**
	 * index is the 1-based comp number. The popup closes after every pick, even when no listener
	 * is left.
	 */
	private void onCompChosen(int index) {
		if (listener != null && listener.get() != null) {
			listener.get().onCompSelected(index);
		}
		dismiss();
	}
	
	private void refreshAdapter() {
		// a new adapter also clears the thumbnail cache
		CompsAdapter adapter = new CompsAdapter(context);
		listView.setAdapter(adapter);
		updateEditButton();
	}
	/**
	 * Edit is offered only while the list has rows. If the last row goes while editing, edit mode
	 * ends and the button is hidden.
	 */
	private void updateEditButton() {
		View mainView = this.getContentView();
		if (mainView == null) return;

		View editButton = mainView.findViewById(R.id.edit_button);
		ListAdapter adapter = listView.getAdapter(); 
		boolean hasComps = (adapter != null && adapter.getCount() > 0); 
		if (editing) {
			// exit edit mode if there are no items left.
			if (!hasComps) {
				setEditMode(false, true);
				editButton.setVisibility(View.GONE);
			}
		} else if (!hasComps) {
			editButton.setVisibility(View.GONE);
		} else {
			editButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Order matters here. onFirstCompAdd fires before the comp exists and onCompAdd after it. The
	 * cache gets its slot before the adapter recounts, so bind finds an entry for the new row.
	 */
	private void addComp() {
		if (getComps().countCompNodes() <= 0) {
			if (listener != null && listener.get() != null) {
				listener.get().onFirstCompAdd();
			}
		}
		// add the comp to TotalXML
		int compNo = getComps().addComp();
		// add the thumbnail to the cache
		thumbnails.add(null);
		// tell the listener about the new comp
		if (listener != null && listener.get() != null) {
			listener.get().onCompAdd(compNo);
		}
		// create a photo form for it.
		BasePhotoItem photoItem = TotalXML.getInstance().getPhotoForms().getPhoto(compNo, formType.getPhotoFormType());
		// A photo form is created only when the comp has none yet. It uses the preferred form for
		// this form type; for any other type no form is added.
		if (photoItem == null) {
			// add a first (main) photo to it
			String[] formNameAndEdition = null; 
			if (formType == Comps.CompFormType.Sales) {
				formNameAndEdition = TOTALMobilePreferences.getPreferences().getCompForm() ;
			} else if (formType == Comps.CompFormType.Rentals) {
				formNameAndEdition = TOTALMobilePreferences.getPreferences().getRentalForm() ;
			} else if (formType == Comps.CompFormType.Listings) {
				formNameAndEdition = TOTALMobilePreferences.getPreferences().getListingForm();
			}
			if (formNameAndEdition != null) {
				PhotoFormDefinitions.FormDef firstPhotoFormDef =
					TotalXML.getInstance().getPhotoForms().getPhotoFormDefinitions().findFormByCodes(formNameAndEdition[0], formNameAndEdition[1]);
				TotalXML.getInstance().getPhotoForms().addInteriorForm(firstPhotoFormDef, compNo);
			}
		}
		// update the listview
		CompsAdapter adapter = (CompsAdapter)listView.getInputAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
		updateEditButton();
		// refresh on a later pass of the message loop
		handler4.post
			(new Runnable() { public void run() { TotalXML.getInstance().refresh(); } }
		);

		Analytics.logEvent("comps_add_comp", null);
	}
	private Handler handler4 = new Handler(); 
	
	/**
	 * Each cached bitmap is recycled before it is dropped, which frees its pixel memory without
	 * waiting for collection. Running loaders are unregistered, so none writes into the rebuilt
	 * cache.
	 */
	private synchronized void clearThumbnailCache() {
		thumbnailLoaders.clear();
		// clean up bitmap resources
		if (thumbnails.size() > 0) {
			if (log.isLoggable(Log.DEBUG)) { log.debug("clearThumnailCache");}
			for (Bitmap bitmap : thumbnails) {
				if (bitmap != null) bitmap.recycle();
			}
			thumbnails.clear();
		}
	}

	private class CompItemView extends VoiceNoteDragSortItemView {
		/**
		 * The 1-based comp number set by bind. Selection and delete both use it.
		 */
		private int position;
		public CompItemView(Context context, LayoutInflater inflater,
				SelectableAdapter adapter, boolean editable) {
			super(context, inflater, adapter, editable);
		}

		@Override
		protected void onConfirmDeleteClick(View v) {
			super.onConfirmDeleteClick(v);
			deleteComp(position);
		}
		@Override
		protected void onNameClick(View v) {
			super.onNameClick(v);
			// A row is chosen only when it is not editable.
			if (!deleteMode && position > -1) {
				CompsMenuPopupWindow.this.onCompChosen(position);
			}
		}

		@Override
		protected void onImageClick(View v) {
			super.onImageClick(v);
			if (!deleteMode && position > -1) {
				CompsMenuPopupWindow.this.onCompChosen(position);
			}
		}

		public void setDeleteState(int position, boolean editing) {
			super.setDeleteState(position, editing);
			this.position = position;
			this.setTag(position);
			// A comp is named by its street address. Without one, it gets the type's default name
			// plus its number (" #3" for comp 3). A unit number, if present, is appended as
			// another " #" part.
			String name = getComps().getCompFieldValue(this.position, "AD_ADDR1");
			if (LangUtils.isEmpty(name)) {
				String compName = "";
				if (formType == Comps.CompFormType.Sales) {
					compName = getContext().getString(R.string.comp_defaultname);
				} else if (formType == Comps.CompFormType.Rentals) {
					compName = getContext().getString(R.string.rental_defaultname);
				} else if (formType == Comps.CompFormType.Listings) {
					compName = getContext().getString(R.string.listing_defaultname);
				}
				name = compName + " #" + this.position;
			}
			String unitNo = getComps().getCompFieldValue(this.position, "DB_UNITNO");
			if (!LangUtils.isEmpty(unitNo)) {
				name += " #" + unitNo;
			}
			setText(name);
			
			BasePhotoItem item = TotalXML.getInstance().getPhotoForms().getPhoto(this.position, formType.getPhotoFormType()); 
			if (item == null) {
				((ImageView)findViewById(R.id.item_image)).setImageDrawable
					(context.getResources().getDrawable(R.drawable.blankphoto_camera)); 
			} else {
				ImageView thumbnailView = (ImageView)findViewById(R.id.item_image);
				if (!item.isLocked()) {
					thumbnailView.setImageDrawable(context.getResources().getDrawable(R.drawable.blankphoto_camera));
				} else {
					thumbnailView.setImageDrawable(context.getResources().getDrawable(R.drawable.photoloading));
					// start loading the thumbnail if it is neither cached nor already loading
					Bitmap loadedThumbnail = null;
					// Check and register under the lock so two binds of the same row start at most
					// one loader.
					synchronized(CompsMenuPopupWindow.this) {
						int thumbnailIndex = this.position - 1; // positions are 1-based
						loadedThumbnail = thumbnails.get(thumbnailIndex);
						if (loadedThumbnail == null && thumbnailLoaders.get(thumbnailIndex) == null) {
							// load the thumbnail
							ThumbnailLoader loader = new ThumbnailLoader(thumbnailIndex, item);
							thumbnailLoaders.put(thumbnailIndex, loader);
							loader.start();
						}
					}
					// Until the loader finishes, the placeholder stays. onThumbnailLoaded then
					// refreshes the list, and the next bind shows the cached bitmap.
					if (loadedThumbnail != null) {
						thumbnailView.setImageBitmap(loadedThumbnail);
					}
				}
			}
		}
	}
	
	private CompsAdapter getCompsAdapter() {
		if (listView != null && listView.getInputAdapter() instanceof CompsAdapter) {
			return (CompsAdapter) listView.getInputAdapter();
		} else {
			return null;
		}
	}

	/**
	 * With no form type set yet, the sales comps are used. Returns null when there is no TotalXML
	 * instance.
	 */
	private Comps getComps() {
		if (TotalXML.getInstance() == null) return null;
		if (formType == null) {
			return TotalXML.getInstance().getComps(Comps.CompFormType.Sales);
			
		}
		return TotalXML.getInstance().getComps(formType);
	}

	

	@Override
	public void drop(int position, int newPosition) {
		// Reordering needs the photos.order feature. Without it the drop is refused, with the
		// feature dialog shown when the context is an Activity, and nothing moves.
		if (!FeatureManager.getInstance().isFeatureEnabled("photos.order")) {
			if (context instanceof Activity) {
				FeatureManager.getInstance().showFeatureDialog((Activity)context, "photos.order");
			}
			return;
		}
		CompsAdapter adapter = getCompsAdapter();
		if (adapter != null) adapter.setSelectedPosition(-1);
		// reposition the comp info and thumbnails
		getComps().moveComp(position + 1, newPosition + 1);
		synchronized(this) {
			thumbnailLoaders.clear();
			Bitmap thumbnail = thumbnails.remove(position);
			thumbnails.add(newPosition, thumbnail);
		}
		// tell the listener a comp was moved
		if (listener != null && listener.get() != null) {
			listener.get().onCompsMoved(position + 1, newPosition + 1);
		}
		if (adapter != null) adapter.notifyDataSetChanged();
	}
	
	/**
	 * position is the 1-based comp number. onCompDelete fires before removal; onCompsEmptied fires
	 * afterwards, and only if no comps remain.
	 */
	private void deleteComp(final int position) {
		// notify that a comp is being removed
		if (listener != null && listener.get() != null) {
			listener.get().onCompDelete(position);
		}
		// delete the comp info
		getComps().deleteComp(position);
		CompsAdapter adapter = (CompsAdapter)listView.getInputAdapter();
		adapter.notifyDataSetChanged();
		// if it was the last comp...
		if (editing && getComps().countCompNodes() == 0) {
			setEditMode(false, true);
		}
		// delete the thumbnail
		try {
			// The cache index is position - 1. A failure here is logged and the deletion still
			// completes.
			synchronized(this) {
				thumbnailLoaders.clear();
				thumbnails.remove(position - 1);
			}
		} catch (Throwable t) {
			log.error("deleteComp: error removing thumbnail: " + t.getMessage());
		}
		
		updateEditButton();
		
		// check if all comps deleted
		if (getComps().countCompNodes() < 1) {
			if (listener != null && listener.get() != null) {
				listener.get().onCompsEmptied();
			}				
		}

		Analytics.logEvent("comps_delete_comp", null);
		TotalXML.getInstance().refresh();
	}
	public void setFormType(Comps.CompFormType type, String addbuttonFormName) {
		this.formType = type;
		TextView addButton = (TextView) popupView.findViewById(R.id.add_button); 
		if (addButton != null) {
			addButton.setText(addbuttonFormName);
		}
	}
	
	/**
	 * Portrait uses width / 1.6 and half the height. Landscape uses half the width and height /
	 * 1.2. For example, a 1080x1920 portrait display gives 675x960.
	 */
	public void showAsDropDownSized(View destinationView) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setWidth((int) (dm.widthPixels / 1.6));
			setHeight(dm.heightPixels / 2);
		} else {
			setWidth(dm.widthPixels / 2); 
			setHeight((int)(dm.heightPixels / 1.2)); 
		}		
		// A fresh adapter on each show recounts the comps and rebuilds the thumbnail cache.
		refreshAdapter();
		
		this.showAsDropDown(destinationView);
	}
	public void showAnchoredTo(View v, View sizeView) {
		// not a normal screen: size from the display
		if (!DeviceUtils.isNormalScreen(context)) {
			showAsDropDownSized(v);
			return;
		}
		
		// With no sizeView the popup keeps its current size.
		if (sizeView != null) {
			// take the size of sizeView
			int width = sizeView.getWidth();
			int height = sizeView.getHeight();
			setWidth(width);
			setHeight(height);
		}
		refreshAdapter();
		super.showAsDropDown(v);
	}

	/**
	 * The mode changes only when it differs. Entering edit mode swaps edit for done and enables
	 * drop callbacks. Leaving clears the active row and disables them. Rows are rebound either way
	 * so they show the new mode.
	 */
	private void setEditMode(boolean editMode, boolean force) {
		// nothing to do if the mode is unchanged
		if (editing == editMode) return;
		editing = editMode;
		// adjust button's visibility
		if (editMode) {
			if (CompsMenuPopupWindow.this.getContentView() != null) {
				View mainView = CompsMenuPopupWindow.this.getContentView();
				View editButton = mainView.findViewById(R.id.edit_button);
				View doneButton = mainView.findViewById(R.id.done_button);
				editButton.setVisibility(View.GONE);
				doneButton.setVisibility(View.VISIBLE);
			}
			listView.setDropListener(this); // turn on the 'moved' callback
		} else {
			if (CompsMenuPopupWindow.this.getContentView() != null) {
				View mainView = CompsMenuPopupWindow.this.getContentView();
				View editButton = mainView.findViewById(R.id.edit_button);
				View doneButton = mainView.findViewById(R.id.done_button);
				editButton.setVisibility(View.VISIBLE);
				doneButton.setVisibility(View.GONE);
			}
			if (getCompsAdapter() != null) {
				getCompsAdapter().setSelectedPosition(-1);
			}
			listView.setDropListener(null); // turn off the 'moved' callback
		}
		
		((CompsAdapter)listView.getInputAdapter()).notifyDataSetChanged();
	}

}
