package com.elvobex.totalmobile.landing;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.landing.FileItemView.ViewMode;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.FileItemList;
import com.elvobex.util.LangUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileItemAdapter extends BaseAdapter {

	private Comparator<FileItem> comparator;
	private Context context;
	private LayoutInflater inflater; 
	private FileItemList items;
	private boolean[] selected;
	private int selectedCount;
	private FileItemView.ViewMode viewMode = ViewMode.NORMAL; 

	
	/**
	 * Class constructor
	 */
	public FileItemAdapter(Context context, FileItemList items) {
	
		//Save context to object
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 	this.items = items;
	 	
	 	//Allocate memory for selected items list
	 	this.selected = new boolean[items.size()];
	 	this.selectedCount = 0;

	}

	

	/**
	 * Clear remote info for all items
	 */
	public void clearAllRemote() {
		
		items.clearRemote();
		
	}

	

	/**
	 * Remove remote info from a single item
	 */
	public void clearRemote(FileItem item) {
		
		//Remove remote info
		items.clearRemote(item);
		
	}
	
	
	
	/**
	 * Clear selection
	 */
	public void clearSelection() {
		
		//Reinitialise array
		selected = new boolean[items.size()];
		selectedCount = 0;
		notifyDataSetChanged();
		
	}
	
	
	
	/**
	 * Get a specific item
	 */
	public FileItem itemAt(int index) {
		
		return items.get(index);
		
	}
	


	/**
	 * Get the number of items that have changed locally
	 */
	public int localChangedCount() {
		
		return items.localChangedCount();
		
	}
	
	
	
	/**
	 * Get the local changed items
	 */
	public List<FileItem> getLocalChangedItems(boolean copy) {
	
		if (!copy) {
			// This list comes straight from items, so callers share the live entries. Pass true to
			// get clones instead.
			return items.localChangedItems();
		} else {
			List<FileItem> list = new ArrayList<FileItem>();
			for(FileItem i: items.localChangedItems()) {
				list.add(i.clone());
			}
			return list;
		}
	
	}
	
	
	 
	/**
	 * Get the number of items that have changed remotely 
	 */
	public int remoteChangedCount() {
		
		return items.remoteChangedCount();
		
	}	
	

	
	/**
	 * Get item count
	 */
	@Override
	public int getCount() {
		
		return items.size();
		
	}
	

	
	/**
	 * Get specified item
	 */
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}


	
	/**
	 * Get item id
	 */
	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change whenever the list is sorted or reloaded.
		return position;
	}
	
	
	
	/**
	 * Get specific view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		//Get item view
       	View v = convertView; 

       	//If no view exists then create one
        if (v == null) { 
       		// Any convertView passed back is cast to FileItemView, so this adapter must only ever
       		// receive views it created.
       		v = new FileItemView(context, inflater);
        }
   		
        //Set item view
        ((FileItemView) v).bind(items.get(position), viewMode);
        
        //Show items multi select colors
        if (viewMode !=  ViewMode.EDIT) {
        
        	//Clear background color
        	v.setBackgroundColor(Color.TRANSPARENT);
        
        } else {
        	
        	//Check if item is selected
        	if (isSelected(position)) {
        		
        		//Change selected colour
        		int color = context.getResources().getColor(R.color.app_item_selected);
        		// Recycled views keep the colour from their last binding. Every branch therefore
        		// sets the background explicitly.
        		v.setBackgroundColor(color);
        		
        	} else {
        		
        		//Clear background color
        		v.setBackgroundColor(Color.TRANSPARENT);
        		
        	}
        	
        } 

        //Return the view now it has been reconfigured
        return v; 
        

    }
	
	
	
	/**
	 * Get the remote changed items
	 */
	public List<FileItem> getRemoteChangedItems() {
	
		return items.remoteChangedItems();
	
	}
		

	
	/**
	 * Get the selected items that have changed locally, optionally as copies
	 */
	public List<FileItem> getSelectedChangedItems(boolean copy) {

		List<FileItem> changed = items.localChangedItems();
		List<FileItem> itemList = new ArrayList<FileItem>();
		for (int i = 0; i < items.size(); i++) {
			if (selected[i] && changed.contains(items.get(i))) {
				itemList.add(copy ? items.get(i).clone() : items.get(i));
			}
		}
		return itemList;

	}



	/**
	 * Get the total number of selected items
	 */
	public int getSelectedCount() {
		
		return selectedCount;
		
	}
	
	
	
	/**
	 * Get selected items
	 */
	public List<FileItem> getSelectedItems() {
		
		//Get standard selected items
		return getSelectedItems(false);
		
	}
	
	

	/**
	 * Get selected items, optionally as copies
	 */
	public List<FileItem> getSelectedItems(boolean copy) {
		
		//Check if need to return copy
		List<FileItem> itemList = new ArrayList<FileItem>();
		for (int i = 0; i < items.size(); i++) {
			if (selected[i]) {
				if (copy) {
					itemList.add(items.get(i).clone());
				} else {
					itemList.add(items.get(i));
				}
			}
		}
		
		//Return selected items
		return itemList;
		
	}

	
	
	/**
	 * Get boolean value of the selected attribute for a specific index 
	 */
	public boolean isSelected(int index) {
		
		return selected[index];
		
	}

	

	/**
	 * Reload local items
	 */
	public void reloadLocal() {
	
		//Load local list
		items.refreshLocal();
		
		//Reinitialise array for new size 
		selected = new boolean[items.size()];
		selectedCount = 0;
		// Until setSortOrder is called the comparator is null, and Collections.sort then uses the
		// items' natural ordering.
		Collections.sort(items, comparator);
		items.flush();
		notifyDataSetChanged();
		
	}
	
	

	/**
	 * Reload local and remote items
	 */
	public void reloadRemote(List<FileItem> remote) {
	
		//Refresh with remote list
		items.refreshRemote(remote);
		
		//Reinitialise array for new size 
		selected = new boolean[items.size()];
		
		//Reset selected count
		selectedCount = 0;
				
		//Sort list
		Collections.sort(items, comparator);
		items.flush();
		notifyDataSetChanged();
		
	}
	
	

	/**
	 * Set local file progress
	 */
	synchronized void updateProgress(FileItem file, float progress) {
		
		//Check if file is null or progress negative
		if (file == null || progress < 0) {
			return;
		}
		
		//Change if this object has the same description
		for (FileItem i : items) {
			// Items are matched by description rather than identity, so a clone from
			// getSelectedItems(true) still reaches its entry in the list.
			if (LangUtils.stringsEqual(i.getDescription(), file.getDescription())) {
				i.setProgress(progress);
			}
		}
		
	}


	
	/**
	 * Set remote info
	 */
	synchronized void applyRemoteInfo(FileItem file, String remoteInfo) {
		
		//Check if file is null
		if (file == null) {
			return;
		}
		
		//Look for current file
		FileItem delete = null;
		for (FileItem i : items) {
		
			//Check for correct description
			if (!LangUtils.stringsEqual(i.getDescription(), file.getDescription())) {
				continue;
			}
			
			//Try and set remote info
			try {
				// A failure here is ignored, and the item may still be removed below if it is now
				// neither remote nor local.
				i.setRemoteInfo(remoteInfo);
			} catch (Throwable e) {
				/* Ignore failures */
			}

			//Check if need to remove
			if (!i.isRemote() && !i.isLocal()) {
				delete = i;
			}
			// Only the first entry with a matching description is updated. updateProgress, by
			// contrast, updates every match.
			break;
			
		}
		
		//Delete if nothing left to do
		if (delete != null) {
			// Removal happens after the loop because removing from items inside the for-each would
			// break the iteration.
			removeItem(delete);
		}
		
	}



	/**
	 * Set local file caching
	 */
	synchronized void applyXapFile(FileItem file, File xap) {
				
		//Look for current file
		FileItem delete = null;
		for (FileItem i : items) {
		
			//Check for correct description
			if (!LangUtils.stringsEqual(i.getDescription(), file.getDescription())) {
				continue;
			}
			
			//Set XAP file
			i.setXAP(xap);
			
			//Check if need to remove
			if (!i.isRemote() && !i.isLocal()) {
				delete = i;
			}
			break;
			
		}
		
		//Delete if nothing left to do
		if (delete != null) {
			// The selected array is resized along with this removal.
			removeItem(delete);
		}
		
	}



	/**
	 * Remove an item and its selection flag
	 */
	private void removeItem(FileItem delete) {
		int index = items.indexOf(delete);
		if (index >= 0 && index < selected.length) {
			if (selected[index]) {
				selectedCount--;
			}
			boolean[] resized = new boolean[selected.length - 1];
			System.arraycopy(selected, 0, resized, 0, index);
			System.arraycopy(selected, index + 1, resized, index, resized.length - index);
			selected = resized;
		}
		items.remove(delete);
		notifyDataSetChanged();
	}



	/**
	 * Set whether list is in normal list mode
	 */
	public void setListMode(boolean listMode) {
		
		ViewMode mode;
		if (listMode) {
			mode = ViewMode.LIST;
		} else {
			// Both mode setters fall back to NORMAL. Calling setListMode(false) while in EDIT
			// therefore also leaves edit mode.
			mode = ViewMode.NORMAL;
		}
		
		//Change view if different
		if (viewMode != mode) {
			viewMode = mode;
			notifyDataSetChanged();
		}			
		
	}
	
	
	/**
	 * Set whether list is in edit mode
	 */
	public void setEditMode(boolean editMode) {
		
		ViewMode mode;
		if (editMode) {
			mode = ViewMode.EDIT;
		} else {
			mode = ViewMode.NORMAL;
		}
		
		//Change view if different
		if (viewMode != mode) {
			viewMode = mode;
			notifyDataSetChanged();
		}			
		
	}
	
	
	/**
	 * Set sort settings
	 */
	public void setSortOrder(Comparator<FileItem> comparator) {
		
		this.comparator = comparator;
		Collections.sort(items, comparator);
		// Sorting moves items to new positions, so the old selection flags would now mark the
		// wrong entries. The selection is cleared rather than carried over.
		selected = new boolean[items.size()];
		selectedCount = 0;
		notifyDataSetChanged();
		
	}
	


	/**
	 * Toggle the selected state at a given index
	 */
	public void toggleSelection(int index) {

		//Check if item is null
		FileItem item = items.get(index);
		if (item == null) {
			return;
		}
		
		//Check for item with progress in progress
		if (item.getProgress() > 0) {
			return;
		}
		
		//Check if document exists
		if (TotalXML.documentExists(item.getDescription())) {
			return;
		}
		
		//Toggle select state
		selected[index] = !selected[index];
		
		//Change count
		if (selected[index]) {
			// The count is kept in step with the flags here. It is only decremented after a flag
			// goes from true to false, so it cannot drop below zero.
			selectedCount++;
		} else {
			selectedCount--;
		}
		
		//Notify
		notifyDataSetChanged();
		
	}

}
