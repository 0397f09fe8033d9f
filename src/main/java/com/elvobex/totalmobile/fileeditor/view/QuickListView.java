/*
 * Shows a multi-level pick list of stored text items for one form field and hands the user's
 * choices to a QuickListHandler as Intent extras. loadField copies the field settings from an
 * Intent and loads the QuickList model. Then, through the handler's runOnUiThread, it refreshes
 * the list, updates the buttons and tries to preselect items that match the field's seed text. Row
 * clicks store a single item and move down a level, or add the item to a per-level composite in
 * multi mode, or send the final result when no deeper level exists. Typed filter text arrives
 * through afterTextChanged and narrows the current level into filteredItems, which the adapter,
 * the drop handler and the delete handler all read. selectedItems keeps one slot per model level
 * and is rebuilt by resetSelections whenever the level count may have changed.
 */
package com.elvobex.totalmobile.fileeditor.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.QuickList;
import com.elvobex.model.QuickListItem;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import com.mobeta.android.dslv.DragSortListView;
import com.elvobex.widget.SelectableAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * The view is its own row-click listener, its own drop listener for drag reordering in edit mode,
 * and its own text watcher for the filter text.
 */
public class QuickListView extends RelativeLayout
	implements AdapterView.OnItemClickListener, DragSortListView.DropListener, TextWatcher {
	/**
	 * Sent as the "mode" extra. showDuplicateDialog reads it back to decide whether a rename goes
	 * to onFieldResult or to onEditItem.
	 */
	public static int MODE_FIELD = 1; // adding an item for the field
	public static int MODE_ITEM = 2;  // editing an existing item
	
	private static final TaggedLogger LOG = TaggedLogger.forTag("QuickListView");
	
	/**
	 * Receives results, edit requests and close requests, and runs the post-load UI work through
	 * runOnUiThread. The load paths only log when it is null.
	 */
	private QuickListHandler handler;
	
	/**
	 * The inflated or supplied layout. It is a child of this view, so lookups through either
	 * rootView or this view reach the same widgets.
	 */
	private View rootView;
	private DragSortListView listView;
	
	private View addButton;
	private View listEditButton; // enables edit mode
	private View backButton;
	private View multiSelectButton; // enables multi mode
	/**
	 * Row that shows the joined selections of every level. Some layouts lack it, so each use
	 * checks it for null first.
	 */
	private View selectionRow;
	/**
	 * Optional sort control. Its visibility follows the edit button's state in updateEditButton.
	 */
	private View sortButton;
	
	/**
	 * Passed with fieldName to QuickList.open to locate the list that gets loaded.
	 */
	private String fieldForm;
	private String formCaption;
	private String fieldName;
	private String fieldCaption;
	/**
	 * The field's current text. It is matched against list items by autoSelectMatches and prefills
	 * the add request in sendFieldResult.
	 */
	private String fieldSeed;
	/**
	 * Level count used by addBlankItem when the model has no lists. It is -1 after clearState, and
	 * addBlankItem raises any value below 1 to 1.
	 */
	private int level = -1;
	/**
	 * When true, filtering looks only at the text after the last space, and sendFinalResult trims
	 * that last word from the filter text.
	 */
	private boolean multiline = false;
	private boolean readOnly = false; 
	/**
	 * Only takes effect together with readOnly. A "none selected" entry is then inserted at
	 * position 0 of level 0, and tapping it sends the final result at once.
	 */
	private boolean addNoneSelected = false;
	/**
	 * When true, every selection that does not finish the pick also sends a RESULTMODE_INTERIM
	 * result.
	 */
	private boolean realtimeResults = false;
	private boolean allowMultiSelect = true;
	/**
	 * The editable last passed to afterTextChanged. removeLastWord edits it in place.
	 */
	private Editable filterText;
	/**
	 * Default to "/" and "," in loadField. autoSelectMatches joins them as a regular-expression
	 * alternation for String.split, so characters with regex meaning keep that meaning.
	 */
	private String levelDelim;
	private String multiDelim;
	/**
	 * When true, the list gets no item-click listener, and QuickListItemView.onNameClick handles
	 * selection instead.
	 */
	private boolean compactMode;
	private boolean forceCompactMode = false;
	/**
	 * Stops repeated onFieldResult and onEditItem requests. Only onAddItemResult and
	 * onEditItemResult clear it again.
	 */
	private boolean resultSent = false;
	
	private boolean editMode; // indicates if the list is current sorting/deleting items
	private boolean multiMode; // indicates if the list should return multiple selections
	
	/**
	 * Starts true and is cleared only by resetModes. While it is set, the add, edit and multi
	 * buttons ignore taps, updateAddButton hides the add button, and saveQuickList does nothing.
	 */
	private boolean inputLocked = true; // if true, no other commands may change state
	
	private QuickList quickList = null;
	private int currentLevel = 0;
	/**
	 * Slot i holds the item chosen at level i, or null. In multi mode the slot holds a
	 * CompositeQuickListItem.
	 */
	private ArrayList<QuickListItem> selectedItems = null;
	private List<QuickListItem> filteredItems = null; // the items a filter leaves shown, null for the whole level
	
	private Animation listAnimation = null;
	/**
	 * Passed to each new CompositeQuickListItem, where it adds a space after every multi
	 * delimiter.
	 */
	public boolean multiDelimSpace = false;
	
	/**
	 * Inflates the full layout into this view. The handler stays null until setQuickListHandler is
	 * called.
	 */
	public QuickListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.quicklist_full, this);
		initViews();
	}
	
	/**
	 * forceCompactMode must be set before initViews, because initViews reads it to choose compact
	 * mode.
	 */
	public QuickListView(Context context, QuickListHandler qlHandler, View quicklistView, boolean forcedCompactMode) {
		super(context); 
		this.handler = qlHandler;
		this.rootView = quicklistView;
		this.addView(quicklistView);
		this.forceCompactMode = forcedCompactMode;
		this.initViews();
	}
	
	/**
	 * Compact mode is not forced here, so initViews decides it from screen size and the user
	 * preference.
	 */
	public QuickListView(Context context, QuickListHandler qlHandler, View quicklistView) {
		super(context); 
		this.handler = qlHandler;
		this.rootView = quicklistView;
		this.addView(quicklistView);
		this.initViews();
	}
	
	/**
	 * Asks the host to open the add-item editor in MODE_FIELD. The seed prefills both the text and
	 * the short name. Only one request goes out until resultSent is cleared by onAddItemResult or
	 * onEditItemResult.
	 */
	private void sendFieldResult() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("fieldcaption", this.fieldCaption);
		resultIntent.putExtra("mode", MODE_FIELD);
		resultIntent.putExtra("multiline", this.multiline);
		// quicklisttext carries the field seed
		if (this.fieldSeed != null) {
			resultIntent.putExtra("quicklisttext", this.fieldSeed);
			resultIntent.putExtra("shortname", this.fieldSeed);
		}
		if (handler != null && !resultSent) {
			handler.onFieldResult(resultIntent);
			resultSent = true;
		}
	}
	
	/**
	 * Makes sure the quick list has at least one level
	 * @return true if the list already had levels, false if a level was added or there is no list
	 */
	private boolean addBlankItem() {
		// Example: on a model with no lists and level 0, level becomes 1 and one empty list is
		// created. resetSelections then gives selectedItems a slot for that list.
		if (quickList == null) {
			return false;
		}

		if (quickList.getListCount() > 0) {
			return true;
		}

		if (this.level < 1) {
			this.level = 1;
		}
		
		this.quickList.createEmptyLists(this.level);
		
		resetSelections();

		return false;
	}

	/**
	 * Shown when an append or update reports a duplicate. Rename sends the same extras back to the
	 * editor named by the "mode" extra. Replace writes the entry into the model and saves it.
	 * Cancel does nothing.
	 */
	private void showDuplicateDialog(final Intent sourceIntent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.quicklist_duplicate_title);
		builder.setMessage(R.string.quicklist_duplicate_text);
		
		builder.setPositiveButton(R.string.quicklist_duplicate_rename, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent resultIntent = new Intent();
				// Copying the original extras reopens the editor with the same text, short name
				// and position.
				resultIntent.putExtras(sourceIntent.getExtras());
				if (sourceIntent.getExtras().getInt("mode") == MODE_FIELD) {
					if (handler != null) handler.onFieldResult(resultIntent);
				} else {
					if (handler != null) handler.onEditItem(resultIntent);
				}
			}
		});
		builder.setNeutralButton(R.string.quicklist_duplicate_replace, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// In item mode the old entry is removed by its position before the upsert. The
				// model is then saved and the list rebuilt, which also drops any active filter.
				String value = sourceIntent.getExtras().getString("quicklisttext");
				String shortName = sourceIntent.getExtras().getString("shortname");
				
				if (sourceIntent.getExtras().getInt("mode") == MODE_FIELD) {
					// insert new item
					quickList.upsertItem(currentLevel, shortName, value);
				} else {
					int position = sourceIntent.getExtras().getInt("position");
					quickList.removeItem(currentLevel, position); // delete old item
					quickList.upsertItem(currentLevel, shortName, value); // insert new item
				}
				saveQuickList();
				
				refreshList();
			}
		});
		
		builder.setNegativeButton(R.string.standard_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Asks the host to open the editor for an existing item in MODE_ITEM. position is the model
	 * index, because callers look it up by short name rather than using the row index of a
	 * filtered list. The text is the display value with variables left unresolved.
	 */
	private void sendInterimResultForItem(QuickListItem item, int position) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("mode", MODE_ITEM);
		resultIntent.putExtra("position", position);
		resultIntent.putExtra("quicklisttext", item.getDisplayValue(false));
		resultIntent.putExtra("shortname", item.getShortName());
		resultIntent.putExtra("multiline", this.multiline);
		resultIntent.putExtra("fieldcaption", this.fieldCaption);
		if (handler != null && !resultSent) {
			handler.onEditItem(resultIntent);
			resultSent = true;
		}
	}
	
	/**
	 * Switches between the normal toolbar and the list-edit toolbar and turns drag reordering on
	 * or off. With animation, the main toolbar is hidden only when the fade-in ends, so the two
	 * toolbars overlap while it runs.
	 */
	private void setEditMode(boolean mode, final boolean animate) {
		if (this.editMode == mode) return; // already in this mode

		 this.editMode = mode;

		 ((QuickListAdapter)listView.getInputAdapter()).notifyDataSetChanged();

		if (mode) {
			final View _toolbar = this.findViewById(R.id.listedit_toolbar);
			// Without animation the main toolbar is hidden at once.
			if (!animate) {
				findViewById(R.id.toolbar).setVisibility(View.GONE);
			} else {
				Animation animation = AnimationUtils.loadAnimation(
					this.getContext(), 
					android.R.anim.fade_in);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						findViewById(R.id.toolbar).setVisibility(View.GONE);
					}
				});
				
				_toolbar.setAnimation(animation);
			}
			_toolbar.setVisibility(View.VISIBLE);

		 	// enable drag-drop for reordering
			listView.setDropListener(this);
			listView.setDragEnabled(true);
		} else {
			findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
			final View _toolbar = findViewById(R.id.listedit_toolbar);
			if (animate) {
				_toolbar.setAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out));
			}
			_toolbar.setVisibility(View.GONE);

			// Clearing the selected position leaves no row waiting for a delete confirmation.
			if (getAdapter() != null) {
				getAdapter().setSelectedPosition(-1);
			}

		 	listView.setDropListener(null);
		 	listView.setDragEnabled(false);
		 }

		// update the view with current edit mode
		QuickListAdapter adapter = (QuickListAdapter)listView.getInputAdapter();
		// Redrawing sends the new editMode to every row through setDeleteState.
		if (adapter != null) {
			adapter.notifyDataSetChanged(); 
		}
	}
	
	/**
	 * Entering multi mode requires the "quicklist.multi" feature. When it is disabled, the feature
	 * dialog is shown if the context is an Activity, and the mode stays unchanged.
	 */
	private void setMultiMode(boolean mode, boolean animate) {
		if (multiMode == mode) return; // already in this mode

		if (mode && !FeatureManager.getInstance().isFeatureEnabled("quicklist.multi")) {
			if (getContext() instanceof Activity) {
				FeatureManager.getInstance().showFeatureDialog((Activity)getContext(), "quicklist.multi");
			}
			return;
		}

		multiMode = mode;

		if (multiMode) {
			final View multiToolbar = this.findViewById(R.id.multi_toolbar);

			if (!animate) {
				findViewById(R.id.toolbar).setVisibility(View.GONE);
			} else {
				Animation animation = AnimationUtils.loadAnimation(
					this.getContext(), 
					android.R.anim.fade_in);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						findViewById(R.id.toolbar).setVisibility(View.GONE);
					}
				});
				
				multiToolbar.setAnimation(animation);
			}
			
			
			TextView nextButton = ((TextView)multiToolbar.findViewById(R.id.quicklist_multi_next));
			// hide at top level
			if (currentLevel == 0) {
				nextButton.setText("Done");
				nextButton.setVisibility(View.GONE);
			} else {
				nextButton.setText("Next");
				nextButton.setVisibility(View.VISIBLE);
			}
			multiToolbar.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
			final View multiToolbar = this.findViewById(R.id.multi_toolbar);
			if (animate) {
				multiToolbar.setAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out));
			}
			multiToolbar.setVisibility(View.GONE);
		}

		// show a hidden selection row in multi mode, except on xlarge screens
		if (selectionRow != null && selectionRow.getVisibility() != View.VISIBLE) {
			selectionRow.setVisibility((mode && !DeviceUtils.isXLargeScreen(getContext())) ? View.VISIBLE : View.GONE);
		}

		// update the view with current mode
		QuickListAdapter adapter = (QuickListAdapter)listView.getInputAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged(); 
		}
	}

	/**
	 * Filters the list based on the passed in text
	 */
	private void filterItems(String text) {
		// Matching ignores case, because item names and values are lowercased before the
		// comparison too.
		text = text.toLowerCase();
		if (allowMultiSelect && multiMode) return; // don't filter in multiMode
		
		// clear filter
		if (LangUtils.isEmpty(text)) {
			refreshList();
			return;
		}
		
		// Below the top level, the typed text must start with the previous level's chosen value,
		// and only the remainder is matched. Example: previous value "Left" and text "leftar"
		// leave "ar".
		if (currentLevel > 0) {
			String prefix = (selectedItems.get(currentLevel - 1) != null) ? 
				selectedItems.get(currentLevel - 1).getValue().toLowerCase() : "";
			
			// clear filter if the text does not start with the previous level's selection
			if (LangUtils.isEmpty(prefix) || !text.startsWith(prefix)) {
				refreshList();
				return;
			}
			
			text = text.substring(prefix.length()); // subsequent checks use tail
		}

		List<QuickListItem> sourceList, filteredList;
		sourceList = (quickList == null) ? null : quickList.getList(currentLevel);
		filteredList = new ArrayList<QuickListItem>();
		
		// Without a loaded list the shown rows are left as they are.
		if (sourceList == null) return;
		
		if (multiline) {
			// filter on the text after the last space (like autocomplete)
			int lastPos = text.lastIndexOf(" ");
			text = text.substring(lastPos + 1);
		}
		
		// An item is kept when its short name or its value contains the text. An empty remainder
		// keeps every item.
		for (QuickListItem item: sourceList) {
			if (item.getShortName().toLowerCase().contains(text) ||
				item.getValue().toLowerCase().contains(text)) {
				filteredList.add(item);
			}
		}
		updateListContents(filteredList);
	}
	
	/**
	 * Returns how many items the composite at that level holds. A single item or an empty slot
	 * counts as 0, so advanceLevelWithMode enters multi mode only for two or more items.
	 */
	private int countSelected(int level) {
		if (level < selectedItems.size()) {
			QuickListItem item = selectedItems.get(level);
			if (item instanceof CompositeQuickListItem) {
				return ((CompositeQuickListItem)item).getItems().size();
			}
		}
		return 0;
	}
	
	/**
	 * Chooses compact mode, finds the widgets and attaches every button handler. Most handlers
	 * ignore taps while inputLocked is set.
	 */
	private void initViews() {
		// if we are forcing to compact mode, just set it but don't attempt to get the preference
		if( forceCompactMode ) {
			compactMode = true;
		} else {
			// set compactMode based on device type and user's preference for list behavior on large screens
			compactMode = DeviceUtils.isLargeScreen(getContext()) && TOTALMobilePreferences.getPreferences().isCompactQuickListEnabled();
		}
		// local references
		listView = (DragSortListView)rootView.findViewById(R.id.quicklistitems);

		// set click listener for normal mode
		if (!compactMode) {
			listView.setOnItemClickListener(this);
			// in compact mode the item views handle clicks
		}
			
		addButton = rootView.findViewById(R.id.quicklist_additem);
		addButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (inputLocked) return;
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Makes sure the model has at least one level before the add request is sent.
				addBlankItem();
				sendFieldResult();
			}
		});
		
		backButton = rootView.findViewById(R.id.quicklist_back);
		if (backButton != null) {
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					goBack();
				}
			});
		}
		
		listEditButton = rootView.findViewById(R.id.quicklist_listedit);
		listEditButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (inputLocked) return;
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Edit mode is entered only when the list is showing at least one row.
				if (listView.getChildCount() > 0) {
					setEditMode(true, true);
				}
			}
		});
		findViewById(R.id.quicklist_listedit_done).setOnClickListener(new OnClickListener() {
			public void onClick(View view) { 
				setEditMode(false, true);
				// Leaving edit mode saves the reorderings and deletions made in it.
				saveQuickList();
			}
		});
		
		initSortButton();
		
		multiSelectButton = rootView.findViewById(R.id.quicklist_multi);
		multiSelectButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (inputLocked) return;
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				setMultiMode(true, true);
				// Re-checks the items already held in this level's composite, for example ones
				// preselected by autoSelectMatches.
				setMultiSelected(currentLevel);
				updateSelectionText();
				updateMultiNext();
			}
		});
		findViewById(R.id.quicklist_multi_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// cache the mode.. the following calls may use this value
				boolean cachedMode = multiMode;
				// With something selected, or below the top level, Next moves down a level, or
				// sends the final result when there is no deeper level. At the top level with
				// nothing selected it leaves multi mode.
				if (listView.getInputAdapter() != null && ((QuickListAdapter)listView.getInputAdapter()).getSelectedCount() > 0) {
					if (!advanceLevelWithMode(cachedMode)) {
						sendFinalResult();
					}
				} else {
					if (currentLevel > 0) {
						if (!advanceLevelWithMode(cachedMode)) {
							sendFinalResult();
						}
					} else {
						setMultiMode(false, true);
					}
				}
			}
		});
		
		View multiCancel = findViewById(R.id.quicklist_multi_cancel);
		if (multiCancel != null) {
			multiCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Cancel leaves multi mode, empties this level's composite and clears the
					// adapter's checks for this level.
					setMultiMode(false, true);
					if (selectedItems.size() > currentLevel) {
						CompositeQuickListItem item = (CompositeQuickListItem)selectedItems.get(currentLevel);
						if (item != null) {
							item.clearItems();
						}
					}
					((QuickListAdapter)listView.getInputAdapter()).clearSelections();
					updateSelectionText();
				}
			});
		}
		
		// tapping the selection row returns the current selections
		selectionRow = rootView.findViewById(R.id.quicklist_selectionrow);
		if (selectionRow != null) {
			View currentSelection = selectionRow.findViewById(R.id.quicklist_currentselection);
			currentSelection.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (inputLocked) return;
					
					// any selections ?
					int selCount = 0;
					for (QuickListItem qli : selectedItems) {
						if (qli != null && !LangUtils.isEmpty(qli.getValue())) selCount++;
					}
					
					if (selCount > 0) {
						sendFinalResult();
					}
				}
			});
		}
	}
	
	/**
	 * Detaches the adapter first so no row reads the old model during the load. On failure the
	 * dialog offers to reopen the field through onOpenField.
	 */
	private void loadData() {
		listView.setAdapter(null);
		boolean loadSuccess = loadQuickList();
		if (!loadSuccess) {
			Runnable runnable = new Runnable() {
				public void run() {
					new AlertDialog.Builder(getContext())
						.setTitle(R.string.quicklist_load_failed_title)
						.setMessage(R.string.quicklist_load_failed_text)
						.setPositiveButton(R.string.quicklist_load_failed_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									if (handler != null) {
										handler.onOpenField(fieldName, fieldCaption);
									}
								}
							})
						.create()
						.show();
				}
			};
			// let the handler run it
			if (handler != null) {
				// Both the failure dialog and the success updates go through the handler's
				// runOnUiThread. Without a handler they are only logged.
				handler.runOnUiThread(runnable);
			} else {
				LOG.debug("loadData: FAILED LOAD NO HANDLER");
			}
		} else {
			onLoadSuccess();
		}
	}
	
	/**
	 * Any Throwable from opening or preparing the list is logged and reported as false.
	 */
	private boolean loadQuickList() {
		try {
			if (LOG.isLoggable(Log.DEBUG)) LOG.debug("loadQuickList: " + this.fieldName);
			quickList = QuickList.open(fieldForm, fieldName);
			// add <None Selected> item as needed
			if (addNoneSelected && readOnly) {
				// Level 0 is created first when the list has no levels, so the "none selected"
				// entry has a place at position 0.
				if (quickList.getListCount() == 0) quickList.createEmptyLists(1);
				quickList.addItem(0, 0, getContext().getString(R.string.quicklist_noneselected), null, true);
			}
			// Sizes selectedItems to the newly opened model.
			resetSelections();
			return true;
		} catch (Throwable e) {
			LOG.errorWithThrowable("loadQuickList", "", e);
			return false;
		}
	}
	
	/**
	 * Splits the seed on both delimiters and tries to match its parts to items on levels 0 and 1.
	 * Each match is toggled into that level's composite and its parts are removed. If any part
	 * remains unmatched, all selections are reset and false is returned.
	 */
	private boolean autoSelectMatches(String seed, int maxLevel) {
		if (!allowMultiSelect) return false;
		if (listView.getInputAdapter() == null) return false;
		if (LangUtils.isEmpty(seed)) return false;
		
		// Example: "a,b" with items "a" and "b" at level 0. Parts [a,b] do not match as a whole;
		// [a] matches and leaves [b]; [b] matches and leaves nothing. selectedCount[0] becomes 2.
		String manyDelim = levelDelim + "|" + multiDelim;
		ArrayList<String> itemTree = new ArrayList(Arrays.asList(seed.split(manyDelim)));
		// Holds the match counts of levels 0 and 1 only, which is why the outer loop stops at
		// level 2.
		int selectedCount[] = new int[2];
		
		// This local counter shadows the field, so the levels are walked here without moving the
		// displayed level.
		int currentLevel = 0;
		do {
			// match the longest leading runs of seed parts
			int i = itemTree.size();
			do {
				QuickListItem qli = quickList.findItemByFields(currentLevel, itemTree.subList(0, i), manyDelim);
				if (qli != null) {
					selectedCount[currentLevel]++;
					CompositeQuickListItem compList = (CompositeQuickListItem)selectedItems.get(currentLevel);
					if (compList == null) {
						compList = new CompositeQuickListItem(multiDelim, multiDelimSpace);
						selectedItems.set(currentLevel, compList);
					}
					compList.toggleItem(qli);
					for (int j = 0; j < i; j++) {
						itemTree.remove(0);	
					}
					i = itemTree.size();
				} else {
					i--;
				}
			} while (i > 0);
			if (itemTree.size() > 0) {
				// then the longest trailing run
				int end = itemTree.size();
				int start = 0;
				do {
					QuickListItem qli = quickList.findItemByFields(currentLevel, itemTree.subList(start, end), manyDelim);
					if (qli != null) {
						selectedCount[currentLevel]++;
						CompositeQuickListItem compList = (CompositeQuickListItem)selectedItems.get(currentLevel);
						if (compList == null) {
							compList = new CompositeQuickListItem(multiDelim, multiDelimSpace);
							selectedItems.set(currentLevel, compList);
						}
						compList.toggleItem(qli);
						
						for (int j = start; j < end; j++) {
							itemTree.remove(itemTree.size() - 1);
						}
						end = itemTree.size();
					} else {
						start++;
					}
				} while (start < end);
			}
		} while (++currentLevel < 2 && currentLevel < quickList.getListCount());
		
		if (itemTree.size() > 0) {
			resetSelections();
			return false;
		}
		
		// maxLevel is compared with the number of level-0 matches. onLoadSuccess passes 2, so
		// multi mode opens only for two or more matches, while a single match stays in its
		// composite without opening multi mode.
		if (selectedCount[0] >= maxLevel) {
			setMultiMode(true, false);
			setMultiSelected(0);
			updateMultiNext();
			updateSelectionText();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Drops any filter and shows the whole current level. A new adapter is built only when none is
	 * attached, and its selection bits are sized from the model at that moment.
	 */
	private void refreshList() {
		filteredItems = null;
		if (currentLevel == 0 && !multiMode) {
			// no selection row at the top level outside multi mode
			if (selectionRow != null) {
				selectionRow.setVisibility(View.GONE);
			}
		} else {
			updateSelectionText(); 
		}

		List<QuickListItem> currentList = (quickList == null) ? null : quickList.getList(currentLevel);

		if (currentList == null || currentList.size() == 0) {
			listView.setAdapter(null);
			// INVISIBLE keeps the list's space in the layout while it is empty.
			listView.setVisibility(View.INVISIBLE);
		} else {
			if (listView.getInputAdapter() == null) {
				QuickListAdapter adapter = new QuickListAdapter(
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				listView.setAdapter(adapter);
			} else {
				((QuickListAdapter)listView.getInputAdapter()).notifyDataSetChanged();
			}

			if (listAnimation != null) {
				listView.setAnimation(listAnimation);
			}

			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns null while no adapter is attached, for example during a load or when the level is
	 * empty.
	 */
	private QuickListAdapter getAdapter() {
		return (QuickListAdapter)listView.getInputAdapter();
	}
	
	private String getItemBasedOnFieldSeed() {
		if( null == filterText ) {
			return null;
		}	
		String text = filterText.toString();
		// make sure that filter text does not contain the initial field text
		String searchForThis = fieldSeed;
		if( null != searchForThis ) {
			if( text.contains( searchForThis ) ) {
				// search_for_this should be cut out of the text since we only want
				// to know about the remaining text
				text = text.substring( text.indexOf(searchForThis) + searchForThis.length() );
				text = text.trim();
			}
		}
		
		// text is now just what has been added after the field seed
		return text;
	}
	
	/**
	 * The copied list holds the same item objects, so later slot changes do not alter the sent
	 * list, but composites inside it stay shared. The items travel as a Serializable extra.
	 */
	private void sendInterimResult() {
		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("realTimeResult: field=" + fieldName);
		
		ArrayList<QuickListItem> resultItems = new ArrayList<QuickListItem>(selectedItems);
		Intent resultIntent = new Intent();
		resultIntent.putExtra("resultvalue", resultItems);
		resultIntent.putExtra("resultmode", ResultMode.RESULTMODE_INTERIM.toString());
		handler.onResult(resultIntent);
	}
	
	/**
	 * In multiline mode the last typed word is removed from the filter text before the host
	 * receives the result.
	 */
	private void sendFinalResult() {
		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("returnResult: field=" + fieldName);
		
		ArrayList<QuickListItem> resultItems = new ArrayList<QuickListItem>(selectedItems);
		Intent resultIntent = new Intent();
		resultIntent.putExtra("resultvalue", resultItems);
		resultIntent.putExtra("resultmode", ResultMode.RESULTMODE_FINAL.toString());
		if (multiline) removeLastWord();
		handler.onResult(resultIntent);
	}
	
	/**
	 * The add button shows only for a loaded, writable and unlocked list.
	 */
	private void updateAddButton() {
		int newState = (quickList != null && !readOnly && !inputLocked) ? View.VISIBLE : View.INVISIBLE;
		if (addButton.getVisibility() != newState) {
			addButton.setVisibility(newState);
		}
	}
	
	/**
	 * The edit and sort buttons share one state, which also requires at least one item at the
	 * current level.
	 */
	private void updateEditButton() {
		int newState = (quickList != null && !readOnly && !inputLocked && quickList.getItemCount(currentLevel) > 0) ? View.VISIBLE : View.INVISIBLE;
		if (listEditButton.getVisibility() != newState) {
			listEditButton.setVisibility(newState);
		}
		if (sortButton != null && sortButton.getVisibility() != newState) {
			sortButton.setVisibility(newState);
		}
	}
	
	/**
	 * Unlike the add and edit buttons, this one does not depend on readOnly, but it does need
	 * allowMultiSelect.
	 */
	private void updateMultiButton() {
		int newState = (quickList != null && !inputLocked && quickList.getItemCount(currentLevel) > 0 && allowMultiSelect) ? 
			View.VISIBLE : View.INVISIBLE;
		if (multiSelectButton.getVisibility() != newState) {
			multiSelectButton.setVisibility(newState);
		}
	}
	
	/**
	 * refreshList comes before autoSelectMatches, which returns false without an adapter.
	 * refreshList attaches one only when the level has items.
	 */
	private void onLoadSuccess() {
		Runnable runnable = new Runnable() {
			public void run()  {
				refreshList();
				updateAddButton();
				updateEditButton();
				updateMultiButton();
				addBlankItem();
				updateSortButton();
				// check against the seed text
				autoSelectMatches(fieldSeed, 2);
			}
		};
		
		// let the handler run it
		if (handler != null) {
			handler.runOnUiThread(runnable);
		} else {
			LOG.debug("loadData: LOADED BUT NO HANDLER");
		}
	}
	
	/**
	 * fieldCaption goes to the toolbar title and to the field-name label, whichever the layout
	 * contains.
	 */
	private void setTitles(String formCaption, String fieldCaption) {
		TextView title;
		title = (TextView)rootView.findViewById(R.id.toolbar_titlebar_title);
		if (title != null) {
			title.setText(fieldCaption);
		}
		
		title = (TextView)rootView.findViewById(R.id.quicklist_fieldname);
		if (title != null) {
			title.setText(fieldCaption);
		}
	}
	
	/**
	 * Each tap changes the model's sort order and then the button's icon and background.
	 */
	private void initSortButton() {
		sortButton = this.findViewById(R.id.quicklist_listedit_sort_container);
		if (sortButton != null) {
			sortButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					sortItems();
					updateSortButton();
				}
			});
		}
	}
	
	/**
	 * quickList must be loaded. Every level starts with a null slot.
	 */
	private void resetSelections() {
		selectedItems = new ArrayList<QuickListItem>();
		for (int i = 0; i < quickList.getListCount(); i++) {
			selectedItems.add(null);
		}
	}
	
	/**
	 * Requires an attached adapter, which is redrawn after the model changes its order.
	 */
	private void sortItems() {
		quickList.toggleSort();
		((QuickListAdapter)listView.getInputAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * removes the last word from the filter text
	 */
	private void removeLastWord() {
		// Example: "red gre" has its last space at 3, leaving "red". Text with no space, or with a
		// space only at index 0, is cleared entirely.
		if (filterText == null) return;
		String text = filterText.toString();
		int lastSpace = text.lastIndexOf(' ');
		if (lastSpace > 0 && lastSpace < text.length()) {
			filterText.delete(lastSpace, text.length());
		} else {
			filterText.delete(0, text.length());
		}
	}

	/**
	 * Reselects items in a composite quick list item
	 */
	private void setMultiSelected(int level) {
		// Checks each composite member by its index in the model list of that level. Single
		// selections are skipped.
		if (level >= selectedItems.size()) return;

		QuickListItem listItem = selectedItems.get(level);
		if (listItem instanceof CompositeQuickListItem) {
			List<QuickListItem> subItems = ((CompositeQuickListItem)listItem).getItems();

			for (QuickListItem item : subItems) {
				((QuickListAdapter)listView.getInputAdapter()).setItemCheckedByValue(level, item, true);
			}
		}
	}

	/**
	 * Does nothing when the layout has no selection row.
	 */
	private void setSelectionText(String text) {
		if (selectionRow == null) return;
		TextView currentSelection = (TextView)selectionRow.findViewById(R.id.quicklist_currentselection);
		if (currentSelection != null) {
			currentSelection.setText(text);
		}
	}
	
	/**
	 * With any selection, the button shows "Next". With none at level 0 it hides. With none at a
	 * deeper level it keeps its current state.
	 */
	private void updateMultiNext() {
		final View multiToolbar = this.findViewById(R.id.multi_toolbar);
		TextView nextButton = ((TextView)multiToolbar.findViewById(R.id.quicklist_multi_next));
		int selectedCount = ((QuickListAdapter)listView.getInputAdapter()).getSelectedCount();
		if (selectedCount > 0) {
			nextButton.setText("Next");
			nextButton.setVisibility(View.VISIBLE);
		} else {
			// hide at top level if nothing is selected
			if (currentLevel == 0 && selectedCount == 0) {
				nextButton.setText("Done");
				nextButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Joins the slots' toString values with "/", skipping empty slots. Example: composites "a,b"
	 * and "c" give "a,b/c".
	 */
	private void updateSelectionText() {
		if (selectionRow != null) {
			String currentSel = "";
			for (int i = 0; i < selectedItems.size(); i++) {
				if (i > 0 && !LangUtils.isEmpty(currentSel)) {
					currentSel += "/";
				}
				if (selectedItems.size() > i && selectedItems.get(i) != null) currentSel += selectedItems.get(i);
			}
			setSelectionText(currentSel);
		}
	}
	
	/**
	 * The icon is grey when unsorted and highlighted otherwise. Only ascending order gets the
	 * selected background.
	 */
	private void updateSortButton() {
		if (quickList == null) return;
		QuickList.SortMode sort = quickList.getSortMode();
		Drawable d;
		if (sort == QuickList.SortMode.SORT_NONE) {
			d = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_btn_sort_grey, null);
		} else {
			d = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_btn_sort_selected_white, null);
		}
		// setCompoundDrawables draws nothing without bounds, so the icon's minimum size is applied
		// here.
		if (d != null) d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		if ((sortButton != null) && (sortButton instanceof TextView)) {
			if (sort == QuickList.SortMode.SORT_ASC) {
				((TextView)sortButton).setCompoundDrawables(d, null, null, null);
				sortButton.setBackgroundColor(ResourcesCompat.getColor(
						getResources(), R.color.btn_background_selected, null));
			} else if (sort == QuickList.SortMode.SORT_DESC || sort == QuickList.SortMode.SORT_NONE ) {
				((TextView)sortButton).setCompoundDrawables(d, null, null, null);
				sortButton.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	
	/**
	 * Recomputes the edit, multi and add buttons after the item count or lock state changes.
	 */
	private void updateButtons() {
		updateEditButton();
		updateMultiButton();
		updateAddButton();
	}
	
	/**
	 * Works like refreshList but shows the given filtered list and keeps it in filteredItems. An
	 * empty result detaches the adapter, so the next adapter starts with fresh selection bits.
	 */
	private void updateListContents(List<QuickListItem> filteredList) {
		filteredItems = filteredList;
		if (currentLevel == 0 && !multiMode) {
			// no selection row at the top level outside multi mode
			if (selectionRow != null) {
				selectionRow.setVisibility(View.GONE);
			}
		} else {
			updateSelectionText(); 
		}
		if (filteredList == null || filteredList.size() == 0) {
			listView.setAdapter(null);
			listView.setVisibility(View.INVISIBLE);
		} else {
			if (listView.getInputAdapter() == null) {
				QuickListAdapter adapter = new QuickListAdapter(
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				listView.setAdapter(adapter);
			} else {
				((QuickListAdapter)listView.getInputAdapter()).notifyDataSetChanged();
			}

			if (listAnimation != null) {
				listView.setAnimation(listAnimation);
			}

			listView.setVisibility(View.VISIBLE);
		}
	}

	///////////////////////
	//  public methods   //
	///////////////////////

    @Override
    public void drop(int from, int to) { 
		// Drag positions refer to the rows shown on screen. When a filter is active they are
		// mapped to model indexes by short name, and the filtered list is reordered too. Example:
		// model [a,b,c,d] filtered to [b,d]; dropping 1 onto 0 moves model index 3 to 1 and the
		// filtered list becomes [d,b].
		QuickListAdapter adapter = getAdapter();  
		if (filteredItems != null) {
			int fromIndex = quickList.indexOfItemIn(currentLevel, filteredItems.get(from).getShortName());
			int toIndex = quickList.indexOfItemIn(currentLevel, filteredItems.get(to).getShortName());
			filteredItems.add(to, filteredItems.remove(from));
			quickList.moveItem(currentLevel, fromIndex, toIndex);
		} else {
			quickList.moveItem(currentLevel, from, to);
		}
		if (adapter != null) {
			adapter.setSelectedPosition(-1);
			adapter.notifyDataSetChanged();
		}
 	}
    
    /**
     * Below the top level, the partial selection so far is sent as the final result. At the top
     * level the handler is asked to close.
     */
    public void goBack() {
		if (currentLevel > 0 && selectedItems.size() > 0) {
			sendFinalResult();
		} else {
			handler.onCloseRequested();
		}
	}
	
	public void clear() {
		clearState(true);
	}
	
	/**
	 * Edit mode is left and saved while the model is still loaded, because quickList is set to
	 * null afterwards. The field settings return to their initial defaults. clearButtons hides the
	 * toolbar buttons with GONE.
	 */
	public void clearState(boolean clearButtons) {
		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("clear(" + Boolean.toString(clearButtons) + ")");
		if (editMode) {
			setEditMode(false, true);
			saveQuickList();
		}
		if (multiMode) {
			setMultiMode(false, true);
		}
		currentLevel = 0;
		quickList = null;
		fieldName = null;
		formCaption = null;
		fieldCaption = null;
		fieldSeed = null;
		level = -1;
		multiline = false;
		readOnly = false;
		addNoneSelected = false;
		realtimeResults = false;
		allowMultiSelect = true;
		setSelectionText("");
		if (selectionRow != null) {
			selectionRow.setVisibility(View.GONE);
		}
		if (clearButtons) {
			if (addButton.getVisibility() == View.VISIBLE) {
				addButton.setVisibility(View.GONE);
			}
			if (listEditButton.getVisibility() == View.VISIBLE) {
				listEditButton.setVisibility(View.GONE);
			}
			if (sortButton != null && sortButton.getVisibility() == View.VISIBLE) {
				sortButton.setVisibility(View.GONE);
			}
			if (multiSelectButton.getVisibility() == View.VISIBLE) {
				multiSelectButton.setVisibility(View.GONE);
			}
		}
		listView.setAdapter(null);
		listView.setVisibility(View.INVISIBLE);
		setTitles(null,  getContext().getString(R.string.quicklist_nofieldloaded));
	}

	/** unlocks input and leaves edit and multi modes */
	public void resetModes() {
		// Called on every loadField, which is what unlocks input for a newly loaded field.
		inputLocked = false;
		setEditMode(false, true);
		setMultiMode(false, true);
	}
	
	/**
	 * Called from activity in order to load the field
	 */
	public void loadField(final Intent intent) {
		// A missing field name leaves the current state untouched.
		String fieldNameToLoad = intent.getExtras().getString("fieldname");
		if (LangUtils.isEmpty(fieldNameToLoad)) {
			if (LOG.isLoggable(Log.DEBUG)) LOG.debug("load: fieldName is empty");
			return;
		}
		// Compared before fieldName is overwritten. After clearState has nulled fieldName, the
		// same field is loaded again.
		boolean alreadyLoaded = (fieldNameToLoad.equals(fieldName));
		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("load: " + fieldNameToLoad);
		
		// load button configuration and field name/caption
		this.fieldForm = intent.getExtras().getString("fieldform");
		this.formCaption = intent.getExtras().getString("formcaption");
		this.fieldName = fieldNameToLoad;
		this.fieldCaption = intent.getExtras().getString("fieldcaption");
		this.fieldSeed = intent.getExtras().getString("fieldseed");
		// Defaults to 0 when absent, and addBlankItem then raises it to 1 if a level is needed.
		this.level = intent.getExtras().getInt("level");
		this.readOnly = intent.getExtras().getBoolean("readonly", false);
		this.addNoneSelected = intent.getExtras().getBoolean("addnoneselected", false);
		this.multiline = intent.getExtras().getBoolean("multiline");
		intent.getExtras().getString("title");
		this.realtimeResults = intent.getExtras().getBoolean("realtimeresults", false);
		this.allowMultiSelect = intent.getExtras().getBoolean("allowmultiselect", true);
		this.levelDelim = intent.getExtras().getString("leveldelimiter", "/");
		this.multiDelim = intent.getExtras().getString("multidelim", ",");
		this.multiDelimSpace = intent.getExtras().getBoolean("multidelimspace", false);

		setTitles(this.formCaption, this.fieldCaption);

		// reset edit modes
		resetModes();

		currentLevel = 0;
		
		if (alreadyLoaded) {
			if (LOG.isLoggable(Log.DEBUG)) LOG.debug("load: " + this.fieldName + " already loaded");
			// skip load
			listView.setAdapter(null);
			resetSelections();
			onLoadSuccess();
		} else {
			updateSortButton();
			new Thread() { 
				public void run() {
					try {
						loadData();
					} catch (Throwable th) {
						LOG.errorWithThrowable("load", "Error while loading QuickList", th);
					}
				}
			}.run();
		}
	}

	/////////////////////////
	//  implied methods    //
	/////////////////////////

	@Override
	public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
	
	@Override
	public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

	/**
	 * Stores the editable for removeLastWord and strips one leading space before filtering.
	 * Deleting from the editable makes Android call the watcher again with the shortened text.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		this.filterText = s;
		if( s.length() > 0 ) {
			try {
				char char_zero = s.charAt(0);
				if( ' ' == char_zero ) {
					s.delete(0, 1);
				}
			} catch( IndexOutOfBoundsException e ) {
				LOG.warn("afterTextChanged: caught exception: " + e.getMessage() );
				return;
			}
		}
		String filterFragment = s.toString();
		this.filterItems(filterFragment);
	}

	/////////////////////////////////
	//  public interface  methods  //
	/////////////////////////////////
	
	public boolean advanceLevel() {
		// Advances with multi mode off for single selections. The result is false when there is no
		// deeper level, and callers then send the final result.
		return advanceLevelWithMode(false);
	}
	
	/**
	 * Needs the multi-level preference. Example: with two levels, level 0 moves to 1 and returns
	 * true, while level 1 returns false because 1 + 1 equals the list count.
	 */
	public boolean advanceLevelWithMode(boolean cachedMultiMode) {
		if (!TOTALMobilePreferences.getPreferences().isQlMultilevel()) return false;
		if (currentLevel + 1 == quickList.getListCount()) return false; // no levels down to go
		
		currentLevel++;
		refreshList();
		updateEditButton();
		updateMultiButton();
		// Opens multi mode on the new level only when its slot already holds two or more items,
		// for example from autoSelectMatches.
		if (countSelected(currentLevel) > 1) {
			setMultiMode(true, false);
			setMultiSelected(currentLevel);
			updateMultiNext();
		} else {
			setMultiMode(false, false);
		}
		return true;
	}
	
	/**
	 * handles the call back for adding an item to the quick list
	 */
	public void onAddItemResult(Intent intent) {
		// Cleared first so a new add or edit request can be sent even after an early return.
		resultSent = false;
		if (intent == null || intent.getExtras() == null) return;
		
		Bundle args = intent.getExtras();
		String qlistText = args.getString("quicklisttext");
		String shortName = args.getString("shortname");
		
		if (shortName == null || shortName.length() == 0) return;
		
		if (quickList == null) {
			if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onAddItemResult: _quickList is NULL");
			return;
		}
		
		QuickList.SortMode origSortMode = quickList.getSortMode();
		
		// When the list is sorted, sortItems runs before the append and again afterwards if the
		// sort mode changed, so the list ends in its original mode.
		if (origSortMode != QuickList.SortMode.SORT_NONE) {
			sortItems();
		}
		if (quickList.appendItem(currentLevel, shortName, qlistText)) {
			// update and refresh
			saveQuickList();
			if (origSortMode != quickList.getSortMode()) {
				sortItems();
			}
			refreshList();			
			// menu validation
			updateAddButton();
			updateEditButton();
			updateMultiButton();
		} else {
			// list item already exists
			showDuplicateDialog(intent);
		}
	}
	
	/**
	 * handles the call back after editing a quick list item
	 */
	public void onEditItemResult(Intent intent) {
		// Cleared first so the next edit or add request can be sent.
		resultSent = false;
		if (quickList == null) {
			if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onEditItemResult: _quickList is NULL");
			return;
		}
		
		if (intent != null && intent.getExtras() != null) {
			Bundle args = intent.getExtras();
			String qlistText = args.getString("quicklisttext");
			String shortName = args.getString("shortname");
			int position = args.getInt("position");
			String filtertext = args.getString("filtertext");
		
			// position is the model index sent by sendInterimResultForItem.
			if (!quickList.updateItem(currentLevel, position, shortName, qlistText)) {
				// list item already exists for the same position
				showDuplicateDialog(intent);
			} else {
				refreshList();			
			}
		}
		
		// update and refresh
		saveQuickList();
	}
	
	/**
	 * saves the changes to the quicklist model
	 */
	public void saveQuickList() {
		// Does nothing while input is locked, the list is read-only or no list is loaded.
		if (inputLocked || readOnly || quickList == null) return; 
		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("save");		
		quickList.saveAll();
	}

	/**
	 * handles selection from the list based on current state 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// In edit mode a tap opens the editor with the model index found by short name. Otherwise
		// the tap selects an item. The "none selected" check compares object identity with the
		// first item of level 0.
		if (editMode) {
			QuickListItem item = (QuickListItem)listView.getAdapter().getItem(position);
			int itemIndex = quickList.indexOfItemIn(currentLevel, item.getShortName());
			sendInterimResultForItem(item, itemIndex);
		} else {
			if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onItemClick:");

			if (addNoneSelected && readOnly && currentLevel == 0
					&& listView.getAdapter().getItem(position) == quickList.getList(0).get(0)) {
				sendFinalResult(); // always return immediately on a <none selected> click
				return;
			}
			
			QuickListItem item = (QuickListItem)listView.getAdapter().getItem(position);
			// In multi mode the tap toggles the item in this level's composite and checks or
			// unchecks its shown row.
			if (allowMultiSelect && multiMode) {
				QuickListItem listItem = selectedItems.get(currentLevel);
				CompositeQuickListItem compList = (listItem instanceof CompositeQuickListItem) ? (CompositeQuickListItem)listItem : null;
				if (compList == null) {
					compList = new CompositeQuickListItem(multiDelim, multiDelimSpace);
					selectedItems.set(currentLevel, compList);
				}
				boolean checked = compList.toggleItem(item);
				((QuickListAdapter)listView.getInputAdapter()).setCurrentItemChecked(position, checked);
				updateSelectionText();
				if (realtimeResults) sendInterimResult();
				updateMultiNext();
			} else { 
				// In single mode the item fills this level's slot. The final result is sent when
				// no deeper level exists, and an interim result otherwise if realtimeResults is
				// set.
				selectedItems.set(currentLevel, item);
				if (!advanceLevel()) {
					sendFinalResult();
				} else if (realtimeResults) {
					sendInterimResult();
				}
			}	
		}
	}
	
	////////////////////////////
	//  itemview class   //
	////////////////////////////

	private class QuickListItemView extends VoiceNoteDragSortItemView {
		/**
		 * The item bound by the last setDeleteState. The delete and name-click handlers act on it.
		 */
		private QuickListItem currentItem;

		public QuickListItemView(Context context, LayoutInflater inflater, SelectableAdapter adapter, boolean hasTitle) {
			super(context, inflater, adapter, hasTitle);
		}
		
		/**
		 * Binds the row to the item at its position in the adapter's current list, which may be
		 * the filtered one, and shows its short name.
		 */
		@Override
		public void setDeleteState(int itemNumber, boolean editMode) {
			super.setDeleteState(itemNumber, editMode);
			currentItem = (QuickListItem)QuickListView.this.getAdapter().getItem(itemNumber); 
			if (currentItem != null) {
				setText(currentItem.getShortName());
			}
		}

		/**
		 * When the level becomes empty, edit mode ends. The buttons are then recomputed, which
		 * hides edit and multi for the empty level.
		 */
		@Override
		protected void onConfirmDeleteClick(final View view) {
			super.onConfirmDeleteClick(view);
			QuickListAdapter adapter = QuickListView.this.getAdapter();
			// The model index is found by short name before anything is removed. When the
			// adapter's list is not equal to the model's, the entry at index adapter.getSelectedPosition() is also
			// removed from it.
			int itemIndex = quickList.indexOfItemIn(currentLevel, currentItem.getShortName());
			List<QuickListItem> items = adapter.getCurrentList();
			if (quickList.getList(currentLevel).equals(items)) {
				quickList.getList(currentLevel);
			} else {
				items.remove(adapter.getSelectedPosition());
			}
			quickList.removeItem(currentLevel, itemIndex);
			
			adapter.notifyDataSetChanged();
			
			if (quickList.getItemCount(currentLevel) == 0) {
				QuickListView.this.setEditMode(false, true);
			}
			updateButtons();
		}

		@Override
		protected void onDeleteClick(View view) {
			super.onDeleteClick(view); 
		}

		@Override
		protected void onImageClick(View view) {
			super.onImageClick(view);
		}

		/**
		 * The selected position is read before super.onNameClick runs. In delete mode a value
		 * below 0 means no row is waiting for deletion, so the tap opens the editor. Outside
		 * delete mode the tap selects the item, as onItemClick does.
		 */
		@Override
		protected void onNameClick(View view) {
			QuickListAdapter adapter = QuickListView.this.getAdapter();
			int deleteItem = adapter.getSelectedPosition();
			
			super.onNameClick(view);
			
			if (deleteMode) {
				if (LOG.isLoggable(Log.DEBUG)) LOG.debug("QuickListViewItem: onNameClicked: itemNumber=" + getItemNumber() + ", deleteItem=" + deleteItem);
				if (deleteItem < 0) { // when click-deleting, the delete item will be >0, so exclude this case
					int itemIndex = quickList.indexOfItemIn(currentLevel, currentItem.getShortName());
					sendInterimResultForItem(currentItem, itemIndex);
				}
			} else {
				if (addNoneSelected && readOnly && currentLevel == 0 && currentItem == quickList.getList(0).get(0)) {
					sendFinalResult(); // always return immediately on a <none selected> click
					return;
				}
				
				if (allowMultiSelect && multiMode) {
					QuickListItem listItem = selectedItems.get(currentLevel);
					CompositeQuickListItem compList;

					if (listItem != null && listItem instanceof CompositeQuickListItem) {
						compList = (CompositeQuickListItem)listItem;
					} else {
						compList = new CompositeQuickListItem(multiDelim, multiDelimSpace);
						selectedItems.set(currentLevel, compList);
					}
					boolean checked = compList.toggleItem(currentItem);
					adapter.setCurrentItemChecked(getItemNumber(), checked);
					updateSelectionText();
					if (realtimeResults) sendInterimResult();
					updateMultiNext();
				} else { 
					selectedItems.set(currentLevel, currentItem);
					if (!advanceLevel()) {
						sendFinalResult();
					} else if (realtimeResults) {
						sendInterimResult();
					}
				}	
			}
	    }
	}


	/////////////////////////////////
	//  adapter                    //
	/////////////////////////////////
	
	private class QuickListAdapter extends SelectableAdapter
	{
		/**
		 * One BitSet per model level, sized when the adapter is built. A bit marks a checked row
		 * position at that level, and quickList must be loaded before construction.
		 */
		BitSet[] selectionBits;
		LayoutInflater inflater;
		
		public QuickListAdapter(LayoutInflater inflater) {
			this.selectionBits = new BitSet[quickList.getListCount()];
			for (int i = 0; i < quickList.getListCount(); i++) {
				selectionBits[i] = new BitSet(quickList.getList(i).size());
			}
			this.inflater = inflater;
		}
		
		/**
		 * Clears the checks of the current level only.
		 */
		public void clearSelections() {
			selectionBits[currentLevel].clear();
		}
		
		/**
		 * The filtered list while a filter is active, otherwise the whole current level.
		 */
		public List<QuickListItem> getCurrentList() {
			return filteredItems != null ? filteredItems : quickList.getList(currentLevel);
		}
		
		public int getSelectedCount() {
			return getSelectedCountAt(currentLevel);
		}
		
		/**
		 * Counts the set bits within the BitSet's size.
		 */
		public int getSelectedCountAt(int level) {
			int selectedCount = 0;
			for (int i = 0; i < selectionBits[level].size(); i++) {
				if (selectionBits[level].get(i)) selectedCount++;
			}
			return selectedCount;
		}
		
		/**
		 * Redraws the rows so the new check is shown at once.
		 */
		public void setItemChecked(int level, int position, boolean checked) {
			if (checked) {
				selectionBits[level].set(position);
			} else {
				selectionBits[level].clear(position);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Returns 0 when no list is loaded or the current level is beyond the model.
		 */
		@Override
		public int getCount() {
			if (quickList == null) return 0;
			return (quickList.getListCount() > currentLevel && getCurrentList() != null) ? 
					getCurrentList().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			if (currentLevel >= quickList.getListCount()) {
				return null;
			}
			List<QuickListItem> list = getCurrentList();
			if (list == null || position >= list.size()) {
				return null;
			} else {
				return list.get(position);
			}
		}

		/**
		 * The position serves as the id, so ids change when rows move.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Reused rows are rebound with setDeleteState, and their background is set in both
		 * branches so a recycled row does not keep an old highlight.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new QuickListItemView(QuickListView.this.getContext(), inflater, this, false);
			}
			
			((QuickListItemView)convertView).setDeleteState(position, editMode);
			
			if (position < selectionBits[currentLevel].size() && selectionBits[currentLevel].get(position)) {
				convertView.setBackgroundDrawable(QuickListView.this.getResources().getDrawable(R.drawable.list_selected_alablue));
			} else {
				convertView.setBackgroundDrawable(null);
			}
			
			return convertView;
		}
		
		/**
		 * Finds the position by equality in the model list of that level. Items not found are
		 * ignored.
		 */
		public void setItemCheckedByValue(int level, QuickListItem item, boolean checked) {
			List<QuickListItem> list = quickList.getList(level);
			int position = list.indexOf(item);
			if (position >= 0) setItemChecked(level, position, checked);
		}
		
		public void setCurrentItemChecked(int position, boolean checked) {
			setItemChecked(currentLevel, position, checked);
		}
	}

	/**
	 * Describes the screen element a quick list is opened from, with its location, size and state.
	 */
	public interface QuickListSource {
		public int[] getLocationOnScreen(Context context);
		public View getView();
		public int getSourceHeight();
		public int getSize();
		public boolean isVisibleNow();
		public boolean isEnabledNow();
	}
	
	/**
	 * Required before loading, because load results and UI updates are routed through the handler.
	 */
	public void setQuickListHandler(QuickListHandler qlHandler) {
		this.handler = qlHandler;
	}

	/**
	 * Callbacks the host implements. This view calls onFieldResult, onEditItem, onResult,
	 * onOpenField, runOnUiThread and onCloseRequested.
	 */
	public interface QuickListHandler {
		public void onOpenSelection(QuickListSource source, Intent intent, boolean showQuickList);
		public void onFieldResult(Intent resultIntent);
		public void onResult(Intent resultIntent);
		public void onEditItem(Intent resultIntent);
		public void setBusy(boolean complete);
		public void onOpenField(String fieldName, String fieldCaption);
		public void onRefresh();
		public void runOnUiThread(Runnable runnable);
		public void onCloseRequested();
	}
	
	// sent with each result as "resultmode"
	enum ResultMode {
		/**
		 * Each constant's name is sent as the "resultmode" string.
		 */
		RESULTMODE_FINAL,
		RESULTMODE_INTERIM
	}

	/**
	 * Several items selected at one level, joined by the multi delimiter
	 */
	static private class CompositeQuickListItem extends QuickListItem implements Serializable {
		/**
		 * Member items in selection order. The item's fields are kept in step with them through
		 * addFields and removeFields.
		 */
		List<QuickListItem> _items = new ArrayList<QuickListItem>();
		String _delim = ",";
		boolean _delimSpace;
		
		public CompositeQuickListItem(String delim, boolean delimSpace) {
			super(0, "CompositeItem", null);
			_delim = delim;
			_delimSpace = delimSpace;
		}
		
		/**
		 * Example: values "a" and "b" with delimiter "," and a space give "a, b". An empty leading
		 * value is skipped without adding a delimiter.
		 */
		@Override
		public String getValue() {
			String value = "";
			for (QuickListItem qli : _items) {
				if (LangUtils.isEmpty(value)) {
					value = qli.getValue();
				} else {
					value = value + _delim + (_delimSpace ? " " : "") + qli.getValue();
				}
			}
			return value;
		}

		/**
		 * Without variable resolution, the joined value is passed through
		 * QuickList.extractRtfText.
		 */
		@Override
		public String getDisplayValue(boolean resolveVars) {
			return resolveVars ? getValue() : QuickList.extractRtfText(getValue());
		}
		
		/**
		 * Returns the new checked state. Membership uses the items' equals method.
		 */
		public boolean toggleItem(QuickListItem item) {
			if (_items.contains(item)) {
				_items.remove(item);
				removeFields(item.getFields());
				return false;
			} else {
				_items.add(item);
				addFields(item.getFields());
				return true;
			}
		}
		
		public void clearItems() {
			_items.clear();
			clearFields();
		}
		
		/**
		 * Returns the live member list, so callers see later toggles and clears.
		 */
		public List<QuickListItem> getItems() {
			return _items;
		}
		
		@Override
		public String toString() {
			return getValue();
		}
	}

}
