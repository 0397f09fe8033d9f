/*
 * Shows a data form for the active TotalXML layout and lets the user switch between the forms
 * listed in that layout's Data/Index.xml through a dropdown in the action bar. startLoading parses
 * the index on a worker thread, then on the UI thread selectInitialMapping picks a mapping.
 * selectMapping stores that mapping through setCurrentMapping and runs LoadDataFormTask to fill
 * dataFormView. The chosen mapping's position is kept in the state bundle under
 * DATAFORM_FRAGMENT_MAPPING_NUMBER so it is reopened after recreation. pendingRefresh is set false
 * when a form load starts and true only when it succeeds, and activity results arriving in that
 * gap are stored instead of handled.
 */
package com.elvobex.totalmobile.fileeditor.fragment.checklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.DataFormMapping;
import com.elvobex.model.Layout;
import com.elvobex.model.TotalXML;
import com.elvobex.model.forms.DataFormMappingParser;
import com.elvobex.totalmobile.R;
import com.elvobex.util.FilePaths;
import com.elvobex.util.PathType;
import com.elvobex.webservice.GeoCode;

import java.util.ArrayList;
import java.util.List;

public class DataFormFragment extends FormFragment {

	/**
	 * Set in onCreate when the saved bundle holds DATAFORM_FRAGMENT_FROM_SKETCHER; it hides the
	 * dropdown arrow image and makes onPause hide the soft keyboard.
	 */
	private boolean fromSketcher = false;
	
	/**
	 * Null until the first load, replaced from the worker thread in loadMappings, and an empty
	 * list when parsing failed.
	 */
	private List<DataFormMapping> mappings;
	/**
	 * Together with lastPopup, read by isDropdownShowing to decide whether a tap on the section
	 * button closes the popup or opens a new one.
	 */
	private boolean dropdownShown = false;
	private PopupWindow dropdownPopup;
	
	private static final TaggedLogger LOG = TaggedLogger.forTag("DataFormFragment");
	
	private Layout currentLayout;
	
	private PopupWindow lastPopup;
	
	/**
	 * A new popup is built on every call, half as wide as the window's decor view (a 1080 px wide
	 * window gives 540 px), shown 5 px below the anchor. It is not focusable, so the soft keyboard
	 * state of the form is left alone while it is open.
	 */
	private void showDropdownMenu(View anchor) {
		LayoutInflater inflater = getLayoutInflater();
		if (inflater == null) return;
		View popupLayout = inflater.inflate(R.layout.dropdown_menu_simple, null);
		ListView listView = (ListView) popupLayout.findViewById(R.id.list);
		List<DataFormMapping> newMappings = new ArrayList<DataFormMapping>();
        for (DataFormMapping m : mappings) {
            // Mappings with this fixed key are left out of the dropdown only; they stay in
            // mappings, so a stored index can still select them.
            if (!m.getKey().equals("8fc236d3-194b-429a-8879-b0a22a888ad9")) {
                newMappings.add(m);
            }
        }
		listView.setAdapter(new MappingAdapter(newMappings, inflater));
		dropdownPopup = new PopupWindow(getActivity());
		dropdownPopup.setContentView(popupLayout);
		int w = getActivity().getWindow().getDecorView().getWidth() / 2;
		dropdownPopup.setWidth(w);
		dropdownPopup.setHeight(LayoutParams.WRAP_CONTENT);
		dropdownPopup.setTouchable(true);
		dropdownPopup.setClippingEnabled(true);
		dropdownPopup.setFocusable(false);
		dropdownPopup.setOutsideTouchable(true);
        dropdownPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Drawable d = getActivity().getResources().getDrawable(R.drawable.popup_bg);
		dropdownPopup.setBackgroundDrawable(d);
		// On dismiss, trackPopup clears dropdownShown only after a short delay.
		dropdownPopup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				trackPopup(dropdownPopup, false);
			}
		});
		dropdownPopup.showAsDropDown(anchor, 0, 5);
		trackPopup(dropdownPopup, true);
	}
	
	private void refreshSections() {
		refreshTitle(true);
	}
	
	/**
	 * With a current mapping its text goes into the section button. Without one, loading starts
	 * unless mappings is already known to be empty, so an empty index does not start another load.
	 */
	private void refreshTitle(boolean animate) {
		if (getActivity() == null) return;
		if (TotalXML.getActiveInstance() == null) return;
		if (dataFormMapping != null) {
			styleSectionsButton(dataFormMapping.getText(), false);
		} else if (mappings == null || !mappings.isEmpty()) {
			// true when mappings is null or non-empty
			startLoading();
		}
	}
	
    /**
     * Builds the path as the layouts directory plus the layout name plus /Data/Index.xml. Any
     * exception from the parser leaves an empty list and returns false. This runs on the worker
     * thread from startLoading.
     */
    private boolean loadMappings() {
        boolean success;
	    try {
	        String filename = FilePaths.getDirectory(PathType.LayoutsDirectory) + currentLayout.getLayout() + "/Data/Index.xml";
	        DataFormMappingParser parser = new DataFormMappingParser(filename);
	        mappings = parser.parse();
	        success = true;
	    } catch (Exception e) {
	        mappings = new ArrayList<DataFormMapping>();
	        success = false;
	    }
	    return success;
	}
	
	private void hideKeyboard2() {
        View rootView = getView();
        if (rootView != null) {
	        View focusedView = rootView.findFocus();
	        Context ctx = getActivity();
	        // EditText is a TextView subclass, so any focused text field has its keyboard closed;
	        // other focused views are left as they are.
	        if (focusedView instanceof TextView && ctx != null) {
	            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
	        }
        }
	}
	
	private void selectInitialMapping() {
	    // Bundle.getInt gives 0 when the key is missing, so a fresh fragment opens the first
	    // mapping. With no mappings and no current mapping, nothing is selected.
	    int mappingNumber = state.getInt("DATAFORM_FRAGMENT_MAPPING_NUMBER");
	    // A stored index out of range, for example 3 when only 2 mappings were parsed, falls
	    // through to the current mapping or the first one.
	    if (mappingNumber > -1 && mappingNumber < mappings.size()) {
	        DataFormMapping mapping = mappings.get(mappingNumber);
	        selectMapping(mapping);
	        refreshSections();
	    } else {
	        if (dataFormMapping != null) {
	            selectMapping(dataFormMapping);
	        } else if (!mappings.isEmpty()) {
              selectMapping(mappings.get(0));
	        }
	        refreshSections();
	    }
	}
	
	/**
	 * True only while the given popup is the one last tracked and dropdownShown has not yet been
	 * cleared.
	 */
	private boolean isDropdownShowing(PopupWindow popup) {
		return lastPopup != null && lastPopup == popup && dropdownShown;
	}
	
	private void startLoading() {
	    // The layout is read on the calling thread before the worker starts, so loadMappings uses
	    // the layout active at call time even if it changes meanwhile.
	    currentLayout = TotalXML.getActiveInstance().getLayout();
	    new Thread() {
            @Override
            public void run() {
                final boolean success = loadMappings();
                // This Thread is only used as a Runnable for runOnUiThread and is never started.
                // If getActivity() returns null at that point, the result is not shown, but mappings has
                // already been replaced.
                Thread uiTask = new Thread () {
                    @Override
                    public void run() {
                        if (success) {
                            selectInitialMapping();
                        } else {
                            showLoadError();
                        }
                    }
                };
                if (getActivity() != null) getActivity().runOnUiThread(uiTask);
            }
	    }.start();
	}
	
	private void showLoadError() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.fileeditor_loaderror_title).setMessage(R.string.fileeditor_menuerror_text).setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
	}
	
	/**
	 * Loads the form for dataFormMapping into dataFormView off the UI thread; the UI steps before
	 * and after run only while the fragment is attached.
	 */
	private class LoadDataFormTask extends BaseTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean loadData = dataFormView.loadForm(TotalXML.getActiveInstance(), dataFormMapping);

			return loadData;
		}
		
		@Override
		protected void onPreExecute() {
			if (cancelIfDetached()) { return; }
			if (getView() != null) {
				View v = getView().findViewById(R.id.loading_layout);
				if (v != null) v.setVisibility(View.VISIBLE);
			}
			dataFormView.setVisibility(View.GONE);
			dataFormView.clearForm();
			// Cleared here so that onActivityResult stores results until this load succeeds.
			pendingRefresh = false;
			try {
				showLoadingMessage(getString(R.string.loading), true);
			} catch (Exception e) {
				LOG.errorWithThrowable("LoadDataFormTask", e.getLocalizedMessage(), e);
				cancel(true);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			if (isDetached()) {
				cancel(true);
				return;
			}

			// The loading message goes whichever way the load ended.
			showLoadingMessage(null, false);
			if (success) {
				dataFormView.refreshForm();
				dataFormView.setVisibility(View.VISIBLE);

				// The saved state is applied to the first form that loads and then dropped, so
				// later loads start without it; a pending geocode is likewise applied once.
				dataFormView.restoreState(savedInstanceState);
				savedInstanceState = null;
				if (pendingGeoCode != null) {
					dataFormView.setGeoCode(pendingGeoCode);
					pendingGeoCode = null;
				}

				pendingRefresh = true;
			} else {
				showLoadError();
			}
		}
		
	}
	
	@Override
	public boolean isDataLoaded() {
	    // Every query also shows the section button again.
	    setSectionsVisible(true);
	    return super.isDataLoaded();
	}
	
	// Displays form titles dropdown
	private void showActionBarMenu() {
		androidx.appcompat.app.ActionBar actionBar = getActionBar();
		if (actionBar == null) return;
		if (!actionBar.isShowing()) actionBar.show();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = getLayoutInflater();
		if (inflater == null) return;
		// A fresh custom view replaces the old one each call. setCustomView must happen before
		// refreshTitle, because styleSectionsButton finds the text view through getCustomView.
		View customView = inflater.inflate(R.layout.action_bar_dataform_menu, null);
		
		OnClickListener sectionClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDropdown(v);
			}
		};
		View v = customView.findViewById(R.id.data_menu_sections_list);
		v.setOnClickListener(sectionClickListener);
		
		actionBar.setCustomView(customView);
		refreshTitle(false);
	}
	
	private void toggleDropdown(View anchor) {
		// A tap within 100 ms of a dismissal still finds dropdownShown true, so it calls dismiss
		// on the closed popup and the menu stays closed instead of reopening at once.
		if (isDropdownShowing(dropdownPopup)) {
			dropdownPopup.dismiss();
		} else {
			showDropdownMenu(anchor);
		}
	}
	
	@Override
	public String getScreenName() { return "Forms"; }

	@Override
	public String getScreenTitle() {
		// Falls back to the same text as the screen name while no mapping is selected.
		return dataFormMapping != null ?  dataFormMapping.getText() : "Forms";
	}

	@Override
	public void onGeoCodeChanged(GeoCode newLocation) {
	    super.onGeoCodeChanged(newLocation);
	    setSectionsVisible(true);
	}
	
	@Override
	protected void onAnimationFinished(boolean opening, boolean sameAsBefore) {
        // On opening, the action bar menu is rebuilt first. If no form has finished loading,
        // onDataReady runs and any Throwable from it is printed and swallowed; otherwise the
        // section button is shown.
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onAnimationEnded: enter=" + opening + ", isLoaded=" + pendingRefresh);
		if (opening) showActionBarMenu();
		if (opening && !pendingRefresh) {
			try {
				onDataReady();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else if (opening) {
			setSectionsVisible(true);
		}
	}

	@Override
	public void onDataReset() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onLayoutChanged");
		// The current form is saved before reloadData clears the mapping and starts a new load.
		cancelPendingAnimations();
		reloadData(); 
	}

	@Override
	public void cancelPendingAnimations() {
        
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("save: dfv == null ?" + (dataFormView == null));
		// Does nothing when the form view has not been created yet.
		if (dataFormView != null) dataFormView.save();
	}
		
	/**
	 * Rows reuse convertView, but each bind sets a new click listener for that row's mapping, so a
	 * reused row never selects the mapping it showed before.
	 */
	private class MappingAdapter extends BaseAdapter {
		private List<DataFormMapping> items;
		private LayoutInflater inflater;
		
		public MappingAdapter(List<DataFormMapping> items, LayoutInflater inflater) {
			this.items = items;
			this.inflater = inflater;
		}
		
		@Override
		public DataFormMapping getItem(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.dropdown_menu_listitem_simple, parent, false); // parent is used to find out view group for LayoutParams, but we don't add
			}
			TextView textView = (TextView) v.findViewById(R.id.text);
			final DataFormMapping mapping = items.get(position);
			textView.setText(mapping.getText());
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					selectMapping(mapping);
		        	// selectMapping runs first, so the busy flag is cleared after the load task
		        	// has been started.
		        	setBusy(false);
				}
			});
			return v;
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, matching the order of the filtered list.
			return position;
		}
	}
	
	private void onDataReady() {

	}

	/**
	 * Does nothing while the fragment is not visible or there is no action bar; only the custom
	 * view's visibility changes.
	 */
	private void setSectionsVisible(boolean visible) {
	    if (!isVisible()) return;
	    getActivity();
	    if (getActionBar() == null) return;
        androidx.appcompat.app.ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View view = actionBar.getCustomView();
        if (view != null) {
            if (visible) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
	    
	}
	/**
	 * With isSolid the button gets a green background, a hidden arrow and white centered text;
	 * otherwise the normal popup look with left-aligned text. The only caller here passes false.
	 */
	private void styleSectionsButton(String text, boolean isSolid) {
		if (getActionBar() == null) return;
		View dropdown = getActionBar().getCustomView();
		if (dropdown == null) return;
		TextView viewText = (TextView) dropdown.findViewById(R.id.data_menu_sections_list_text);
		if (viewText != null) {
			ViewGroup bar = (ViewGroup) viewText.getParent(); 
			View image = dropdown.findViewById(R.id.data_menu_sections_list_image);
			if (isSolid) {
				if (bar != null) bar.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.popupfield_green_bg));
				if (image != null) image.setVisibility(View.INVISIBLE);
				viewText.setTextColor(Color.WHITE);
				viewText.setGravity(Gravity.CENTER);
			} else {
				if (bar != null) bar.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.popupfield_bg));
				if (image != null) image.setVisibility(fromSketcher ? View.INVISIBLE : View.VISIBLE);
				viewText.setTextColor(getActivity().getResources().getColor(R.color.popup_menu_text));
				viewText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			}
			
			viewText.setText(text);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A second result arriving before the load ends overwrites the first, since only one set
		// of values is kept.
		if (!pendingRefresh) {
			// The form is not loaded yet, so the result is cached and handled later
			roomNumber = requestCode;
			formIndex = resultCode;
			intent = data;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The saved bundle is merged into state so the stored mapping number survives recreation;
        // fromSketcher depends only on the key being present, not on its value.
        if (state == null) state = new Bundle();
        if (savedInstanceState != null) {
            state.putAll(savedInstanceState);
            if (savedInstanceState.containsKey("DATAFORM_FRAGMENT_FROM_SKETCHER")) fromSketcher = true;
        }
        this.setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onCreateView");
		// Once the view exists it is returned as is, keeping the loaded form across view
		// recreation.
		if (rootView != null) return rootView;
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onDestroy");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The menu is rebuilt 500 ms after the change, and an open dropdown is closed because its
		// width was taken from the old window size.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showActionBarMenu();
			}
		}, 500);
		if (dropdownPopup != null && dropdownPopup.isShowing()) {
			dropdownPopup.dismiss();
		}
	}
	
	/**
	 * Clearing dataFormMapping first means selectMapping accepts any mapping afterwards, even one
	 * with the same key as before, so the form is reloaded.
	 */
	public void reloadData() {
        if (!isAdded()) { return; }
		dataFormMapping = null;
		startLoading();
		new LoadDataFormTask().executeTask();
	}
	
	@Override
	public void onPause() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onPause");
	    // Only when opened from the sketcher is the keyboard closed before pausing.
	    if (fromSketcher) hideKeyboard2();
        super.onPause();
	}
	
	@Override
	protected void stopLoading() {
		androidx.appcompat.app.ActionBar actionBar = getActionBar();
		if (actionBar == null) return;
		if (!actionBar.isShowing()) actionBar.show();
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(null);
	}
	
	@Override public void onResume() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onResume");
		super.onResume();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The check runs after the delay, so a fragment hidden within those 500 ms does
				// not take over the action bar.
				if (isVisible()) showActionBarMenu();
			}
		}, 500);
		if (dataFormView != null) dataFormView.resume();
	}

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onSaveInstanceState");
        // The key is removed when not from the sketcher because onCreate reads only its presence.
        if (fromSketcher) {
            bundle.putBoolean("DATAFORM_FRAGMENT_FROM_SKETCHER", true);
        } else {
            bundle.remove("DATAFORM_FRAGMENT_FROM_SKETCHER");
        }
        super.onSaveInstanceState(bundle);
    }

	private void selectMapping(DataFormMapping mapping) {
		// Ignored when there is no mapping or the fragment is detached.
		if (mapping == null || getActivity() == null) return;
		refreshSections();
		// Reselecting the mapping with the same key only refreshes the title and leaves the open
		// form and the dropdown untouched.
		if (dataFormMapping != null && dataFormMapping.getKey().equals(mapping.getKey())) return;
		setCurrentMapping(mapping);
		new LoadDataFormTask().executeTask();
		if (isDropdownShowing(dropdownPopup)) dropdownPopup.dismiss();
	}
	
	private void setCurrentMapping(DataFormMapping mapping) {
		dataFormMapping = mapping;
		// indexOf compares with equals; a mapping not in the current list leaves the stored number
		// unchanged.
		if (mappings.indexOf(mapping) > -1) {
		    state.putInt("DATAFORM_FRAGMENT_MAPPING_NUMBER", mappings.indexOf(mapping));
		}
		refreshSections();
	}
	
	/**
	 * Showing sets dropdownShown at once, while dismissing clears it only after 100 ms.
	 */
	private void trackPopup(PopupWindow lastPopupTemp, boolean isShowing) {
		lastPopup = lastPopupTemp;
		if (isShowing) {
			dropdownShown = true;
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					dropdownShown = false;
				}
			}, 100);
		}
	}
}
