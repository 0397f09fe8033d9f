/*
 * Shows a drop-down popup whose ViewAnimator holds three pages: index 0 lists the document's photo
 * forms in a drag-sort list, index 1 lists sections, and index 2 lists form definitions, with an
 * optional search box. Picking a definition on page 2 adds a form to the FormManager model,
 * flushes the active TotalXML, and reports back through PopupCallback. Rows on page 0 can be
 * selected, deleted or, while editing, dragged to reorder. refreshList recomputes formCount and
 * adapterCount after every model change, and updateEditButton and page switching depend on those
 * counts. showAt sizes the window, shows it, and then picks the starting page.
 */
package com.elvobex.totalmobile.fileeditor.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Comps;
import com.elvobex.model.BasePhotoItem;
import com.elvobex.model.FormManager;
import com.elvobex.model.FormModel;
import com.elvobex.model.PhotoFormDefinitions;
import com.elvobex.model.PhotoFormDefinitions.FormDef;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import com.elvobex.util.UIUtils;
import com.mobeta.android.dslv.DragSortListView;
import com.elvobex.widget.SelectableAdapter;
import com.elvobex.totalmobile.fileeditor.view.VoiceNoteDragSortItemView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements DropListener, but setEditing registers it with the list only while editing, so drops
 * reorder forms only in edit mode.
 */
public class PhotosMenuPopupWindow extends MenuPopupWindow implements DragSortListView.DropListener
{
	private static final TaggedLogger log = TaggedLogger.forTag("PhotosMenuPopupWindow");

	/**
	 * The window holds the callback through a WeakReference, and every call site checks that the
	 * reference is still set before calling.
	 */
	public interface PopupCallback
	{
		/**
		 * showPlus receives the deletingLast flag, which deleteForm computes before the form is
		 * removed.
		 */
		void onFormDeleted(boolean showPlus, FormModel form);
		void onFormAdded(FormModel form);
		void onFormsReordered();
		void onFormSelected(int formNumber);
	}
	
	/**
	 * Row view for page 0; form is re-read from the adapter on every setDeleteState call, so a
	 * recycled view always binds to its current position.
	 */
	private class FormDragItemView extends VoiceNoteDragSortItemView
	{
        private FormModel form;
        /**
         * A value of -1 means no width has been set; getView passes the width measured by the
         * adapter, so the count column has the same width in every row.
         */
        private int countWidth = -1;
        
		public FormDragItemView(Context context, LayoutInflater layoutInflater, SelectableAdapter adapter)
		{
			super(context, layoutInflater, adapter, R.layout.photos_menu_drag_sort_listitem);
		}
		
		@Override
		public void setDeleteState(int position, boolean showDragHandle)
		{
			super.setDeleteState(position, showDragHandle);
			
			// With no adapter, form keeps whatever value it had from the previous binding.
			if (getFormAdapter() != null)
				form = (FormModel) getFormAdapter().getItem(position);
			
			setTag(form);
			
			if (form != null)
			{
				// if we're the selected form, change bg color here
				if (form.equals(PhotosMenuPopupWindow.this.selectedForm))
				{
			    	int color = PhotosMenuPopupWindow.this.context.getResources().getColor(R.color.photos_dropdown_itemselected);
			    	setBackgroundColor(color);
				}
				else
				{
					setBackgroundColor(Color.WHITE);
				}
				
                final TextView tv = (TextView) findViewById(R.id.photocount);
                // The drag handle is shown while editing, so the count badge is hidden then.
                tv.setVisibility(showDragHandle ? View.GONE : View.VISIBLE);
                
                // gotta preserve the width here
                if (countWidth > -1)
                {
                	ViewGroup.LayoutParams p = tv.getLayoutParams();
                	p.width = countWidth;
                	tv.setLayoutParams(p);
                	tv.requestLayout();
                }
                
                // Example: 5 items with 3 locked gives "3/5" in bold on the gray badge, while 5 of
                // 5 gives a normal face on a transparent badge.
                int totalCount = form != null && form.getItems() != null ? form.getItems().size() : 0;
                int tempCount = countSelectedPhotos(form);
                
                // adjust bg for incomplete forms
                
                if (tempCount < totalCount)
                {
                	tv.setBackgroundResource(R.drawable.photos_indicator_bg_gray);
                    tv.setTypeface(null, Typeface.BOLD);
                }
                else
                {
                	tv.setBackgroundResource(R.drawable.photos_indicator_bg_transparent);
                    tv.setTypeface(null, Typeface.NORMAL);
                }
                
                tv.setText(tempCount + "/" + totalCount);
                setText(shortenFormName(form.getDescription(), true));
				
				// In delete mode, the row at the pending delete position hides its delete control,
				// leaving only the confirmation.
				if (deleteMode)
				{
					View root = findViewById(R.id.item_delete);
					
					// hide the delete view on the item marked for deletion
					if (getDeleteItem() == position)
						root.setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * deletes this item's form
		 */
		@Override
		protected void onConfirmDeleteClick(View v)
		{
			super.onConfirmDeleteClick(v);
			// The removal is posted to the handler, so it runs after this click has finished.
			deleteForm(form);
		}
		
		@Override
		protected void onNameClick(View v)
		{
			super.onNameClick(v);
			
			// Clicks on the name are ignored in delete mode, and the callback receives the form's
			// number rather than its list position.
			if (!deleteMode && form != null &&
					listener != null && listener.get() != null)
			{
				listener.get().onFormSelected(form.getNumber());
			}
		}
		
		public void setCountWidth(int w)
		{
			countWidth = w;
		}
	}
	
	/**
	 * Adapter over the model's form list; itemCount is cached by updateCount and is 0 when the
	 * list is null.
	 */
	private class FormListAdapter extends SelectableAdapter
	{
		private List<FormModel> items;
		private LayoutInflater inflater;
		private int handleId = -1;
		private int itemCount;
		
		public FormListAdapter(Context context, List<FormModel>items)
		{
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			updateCount();
			
			// handleId receives the maximum item width measured here, once, from the list given at
			// construction; setItems does not measure again.
			handleId = UIUtils.measureMaxItemWidth(context, this);
		}
		
		private void updateCount()
		{
			this.itemCount = 0;
			
			if (items != null) itemCount = items.size();
		}
		
		public int getItemCount()
		{
			return itemCount;
		}

		public void setItems(List<FormModel> items)
		{
			this.items = items;
			
			updateCount();
			
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are list positions, so they change whenever forms are reordered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = new FormDragItemView(context, inflater, this);
			
			FormDragItemView iv = (FormDragItemView) convertView;
			iv.setCountWidth(handleId);
			
			// The editing flag is passed as showDragHandle, so every row switches between the
			// count badge and the drag handle.
			iv.setDeleteState(position, editing);
			
			ViewGroup.LayoutParams params = convertView.getLayoutParams();
			
			// A view without layout params gets full width and the fixed popup row height.
			if (params == null)
				params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int)convertView.getContext().getResources().getDimension(R.dimen.popup_menu_listitem_height));
			
			convertView.setLayoutParams(params);

			return convertView;
		}
	}
	
	/**
	 * Keeps the full definition list and a filtered copy; the copy means filtering never changes
	 * the list passed in.
	 */
	private class FormSearchAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private List<PhotoFormDefinitions.FormDef> allForms;
		private List<PhotoFormDefinitions.FormDef> visibleForms;
		private boolean compact;
		
		public FormSearchAdapter(Context context,List<PhotoFormDefinitions.FormDef> forms, boolean compactLabel)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.allForms = forms;
			visibleForms = new ArrayList<PhotoFormDefinitions.FormDef>(forms);
			this.compact = compactLabel;
		}
		
		/**
		 * An empty query restores every definition. Otherwise it does a case-insensitive substring
		 * match against the full name or the compact short name. Example: "Digital Comparable
		 * Photograph Addendum" shortens to "Comp Photo Adden.", so the query "photo adden" matches
		 * only through the short name.
		 */
		public void filterForms(String query)
		{
			if (LangUtils.isEmpty(query))
			{
				visibleForms = new ArrayList<PhotoFormDefinitions.FormDef>(allForms);
			}
			else
			{
				query = query.toLowerCase();
				visibleForms = new ArrayList<PhotoFormDefinitions.FormDef>();
				
				for (PhotoFormDefinitions.FormDef f : allForms)
				{
					// match either the full name or the short name
					String fullName = f.getFormName();
		        	String name = shortenFormName(fullName, true);
					
					if (fullName.toLowerCase().contains(query) || name.toLowerCase().contains(query))
						visibleForms.add(f);
				}
			}
			
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{			
			return visibleForms.size();
		}

		@Override
		public Object getItem(int position)
		{
			return visibleForms.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = inflater.inflate(R.layout.photo_formlistitem, parent, false);
			
			FormDef form = visibleForms.get(position);
			
			TextView tv = (TextView) convertView.findViewById(R.id.form_name);
			String name = form.getFormName();
        	name = shortenFormName(name, compact);
			tv.setText(name);
			// The position is kept as a tag so that the click handler can look up the definition
			// in the visible list when it is clicked.
			tv.setTag(position);
			
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					createForm((FormDef) getItem((Integer) v.getTag()));
				}			
			});
			
            return convertView;
		}	
	}
	
	/**
	 * Section labels come from a string array; the code writes index 2, so the array needs at
	 * least three entries.
	 */
	private class SectionAdapter extends BaseAdapter
	{
		private String[] sections;
		private LayoutInflater inflater;
		private Context context;
		
		public SectionAdapter(Context context)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			this.context = context;
			
			sections = context.getResources().getStringArray(R.array.photo_form_sections);
			
			// hide add more if none to add more
			
			if (model.getPhotoForms() == null || model.getPhotoForms().size() < 1)
				sections[2] = null;
		}
		
		@Override
		public int getCount()
		{
			return sections.length;
		}

		@Override
		public Object getItem(int position)
		{
			return sections[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = inflater.inflate(R.layout.dropdown_menu_listitem_simple, parent, false);
			
			TextView tv = (TextView) convertView.findViewById(R.id.text);
			tv.setText(sections[position]);
			// The tag carries the position, which onSectionClicked uses as the section id.
			tv.setTag(position);
			
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSectionClicked(v);
				}			
			});
			
            return convertView;
		}	
	}
	
	/**
	 * Root view of the popup; initViews inflates it, and later lookups such as the search field
	 * and window token go through it.
	 */
	private View popupView;
	/**
	 * Its child index equals the page id used by showPage and animatePage.
	 */
	private ViewAnimator animator;
	private WeakReference<PopupCallback> listener;
	private Context context;
	private DragSortListView listView;
	private FormManager model;
	private boolean editing = false;
	private FormModel selectedForm;
	/**
	 * adapterCount and formCount are reset and recomputed by every refreshList call, and both stay
	 * 0 when the list has no adapter.
	 */
	private int adapterCount = 0;
	private int formCount = 0;
	/**
	 * A Handler created without arguments posts to the looper of the thread that built the popup.
	 */
	private Handler handler = new Handler();
	
	public PhotosMenuPopupWindow(Context context, PopupCallback listener)
	{
		super(context);
		this.context = context;
		this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_title_bg));
		
		// initViews must run first, because it sets listView and model, which refreshList reads.
		initViews();
		
		refreshList();
		this.listener = new WeakReference<PopupCallback>(listener);
	}

	/**
	 * refresh listview with current model
	 */
	private void refreshList()
	{
		adapterCount = 0;
		formCount = 0;
		
		List<FormModel> items = model.getPhotoForms();
		FormListAdapter adapter = (FormListAdapter)listView.getInputAdapter();
		
        if (adapter != null)
		{
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
		else
		{
			if (items != null && items.size() > 0)
			{
				adapter = new FormListAdapter(context, items);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id)
					{
						// Row taps are ignored while editing, so dragging cannot also change the
						// selection.
						if (!editing) // disable selection while editing
						{
							FormModel form = (FormModel) parent.getAdapter().getItem(position);
							selectedForm = form;
							
							if (listener != null && listener.get() != null)
								listener.get().onFormSelected(form.getNumber());
						}
					}
				});
			}
		}
		
		if (adapter != null)
		{
			formCount += items.size();
			adapterCount = adapter.getItemCount();
		}
		
		updateEditButton();
		
		getContentView().findViewById(R.id.drag_sort_list).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Example: with formCount 1, deletingLast is true. The flag is captured before the posted
	 * removal runs, because refreshList changes formCount.
	 */
	private void deleteForm(final FormModel formToDelete)
	{
		if (formToDelete == null)
		{
			log.debug("deleteForm: form is NULL");
			return;
		}
		
		final boolean deletingLast = (formCount - 1) <= 0;
		
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				model.removeForm(formToDelete);
				// Persists the removal before the list is rebuilt from the model.
				TotalXML.getActiveInstance().flush();
				
				refreshList();
				
				// An empty list ends edit mode, so the done button does not remain visible on an
				// empty page.
				if (adapterCount == 0) // no more items, force editing off
				{
					setEditing(false, true);
				}

				// show page 1 if no pages
				
				if (formCount == 0)
					showPage(1);
		
				if (listener != null && listener.get() != null)
					listener.get().onFormDeleted(deletingLast, formToDelete);
			}
		});
	}
	
	/**
	 * Returns at once if the state is unchanged. Entering edit mode shows the done button and
	 * installs the drop listener. Leaving it hides the button, clears the selected position and
	 * removes the listener.
	 */
	private void setEditing(boolean editing, boolean animateFade)
	{		
		if (this.editing == editing) return;
		
		this.editing = editing;

		if (editing)
		{
			View left = getContentView().findViewById(R.id.photos_menu_left);
			
			if (left != null)
			{
				left.findViewById(R.id.done_button).setVisibility(View.VISIBLE);
			}	
			
			listView.setDropListener(this);
		}
		else
		{
			View left = getContentView().findViewById(R.id.photos_menu_left);
			
			if (left != null)
			{
				left.findViewById(R.id.done_button).setVisibility(View.GONE);
			}
			
			if (getFormAdapter() != null)
				getFormAdapter().setSelectedPosition(-1);
			
			listView.setDropListener(null);
		}
		
		((FormListAdapter)listView.getInputAdapter()).notifyDataSetChanged();
		updateEditButton();
	}
	
	private FormListAdapter getFormAdapter()
	{
		return (FormListAdapter) listView.getInputAdapter();
	}
	
	/**
	 * Inflates the three-page layout and fetches the model. The popup is focusable so the search
	 * field can take input, while the soft keyboard starts hidden.
	 */
	private void initViews()
	{
		LayoutInflater inflater = (LayoutInflater) 
	    		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    popupView = inflater.inflate(R.layout.photos_menu_popup_va, null);

	    animator = (ViewAnimator) popupView.findViewById(R.id.view_animator);    
		View left = popupView.findViewById(R.id.photos_menu_left);
		View right = popupView.findViewById(R.id.photos_menu_right);
		View right2 = popupView.findViewById(R.id.photos_menu_right_2);
		model = TotalXML.getActiveInstance().getForms();
		
		listView = (DragSortListView) popupView.findViewById(R.id.drag_sort_list);
	    
        this.setContentView(popupView);
        this.setTouchable(true);
        this.setClippingEnabled(true);
        this.setFocusable(true);
        this.setOutsideTouchable(false);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
		TextView tv=(TextView)left.findViewById(R.id.add_button);
		// Add leaves edit mode and goes to the section page without fading.
		tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setEditing(false, false);
				showPage(1);
			}			
		});
		
		tv=(TextView)left.findViewById(R.id.edit_button);
		tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setEditing(true, true);
			}			
		});		
		
		tv=(TextView)left.findViewById(R.id.done_button);
		tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// fade
				setEditing(false, true);
			}			
		});
		
		// The done button stays hidden until setEditing(true) shows it.
		tv.setVisibility(View.GONE);
		
		tv=(TextView)right.findViewById(R.id.cancel_button);
		tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPage(0);
			}			
		});		
		
		tv=(TextView)right2.findViewById(R.id.back_button);
		tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPage(1);
			}			
		});
		
		// Only logs the back key; returning false lets the event continue to normal handling.
		this.getContentView().setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					if (log.isLoggable(Log.DEBUG))
						log.debug("BACK PRESSED");
				}
				
				return false;
			}
		});
		
		// Installs the initial section list; showPage(1) rebuilds it each time so the row at index
		// 2 reflects the current forms.
		ListView tempList = (ListView) right.findViewById(R.id.list_right);
		
		if (tempList != null)
			tempList.setAdapter(new SectionAdapter(context));
				
		// Dismissing the popup always ends edit mode.
		this.addDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				setEditing(false, false);
			}
		});
		
		EditText editText = (EditText)right2.findViewById(R.id.header_search);
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// nothing to do here
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// nothing to do here
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Filters the adapter that showFormList installed on page 2; the search field is
				// only visible after that adapter is set.
				final ListView tempList = (ListView) getContentView().findViewById(R.id.list_right_2);
				FormSearchAdapter adapter = (FormSearchAdapter) tempList.getAdapter();
				adapter.filterForms(s.toString());
			}			
		});
	}

	/**
	 * create a new form from the given definition and return to the form list
	 */
	private void createForm(final FormDef def)
	{
		final FormModel newForm = model.addForm(def);
		
		// Computed after addForm, so it is true only if the model still has no forms after the
		// add.
		final boolean noForms = (model.getPhotoForms() == null || model.getPhotoForms().size() < 1);
		
		// create a comp for the selected form

		final TotalXML totalXml = TotalXML.getActiveInstance();
		
		if (totalXml != null && PhotoFormDefinitions.FormDef.FormType.isComparableLike(def.getFormType()))
		{
			Comps comps = totalXml.getComps(Comps.CompFormType.fromPhotoFormType(def.getFormType()));
			
			if (comps != null)
				comps.addMissingComps();
		}
		
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (totalXml != null)
					totalXml.flush();

				if (listener != null && listener.get() != null)
					listener.get().onFormAdded(newForm);
			}
		});
		
		if (noForms)
			setEditing(false, true);
		
		showPage(0);
	}	
	
	/**
	 * Counts locked items as selected photos; a null form or item list gives 0.
	 */
	private int countSelectedPhotos(FormModel form)
	{
		int tempCount = 0;
		
        if (form != null && form.getItems() != null)
        {
	        for (BasePhotoItem item : form.getItems())
	        {
	        	if (item.isLocked()) tempCount++;
	        }
        }
        
        return tempCount;
	}
	
	/**
	 * Does nothing for a null or empty list, so the popup stays on its current page. Each call
	 * installs a fresh adapter with compact labels and then moves to page 2.
	 */
	private void showFormList(List<PhotoFormDefinitions.FormDef> forms, String title, boolean enableSearch)
	{
		if (forms != null && forms.size() > 0)
		{
			final ListView tempList = (ListView) getContentView().findViewById(R.id.list_right_2);
			tempList.setAdapter(new FormSearchAdapter(context, forms, true));
			TextView tv = (TextView)getContentView().findViewById(R.id.header_text_right);
			EditText editText = (EditText)getContentView().findViewById(R.id.header_search);
			// show the search field instead of the title header for searchable lists
			
			if (enableSearch == false)
			{
				tv.setVisibility(View.VISIBLE);
				editText.setVisibility(View.GONE);
				
				if (tv != null)
					tv.setText(title);	
			}
			else
			{
				tv.setVisibility(View.GONE);
				editText.setVisibility(View.VISIBLE);
				editText.setHint(title);
				// Clearing the text fires the watcher, which resets the filter to every
				// definition.
				editText.setText(null);
			}
			
			showPage(2);
		}
	}
	
	/**
	 * show current page
	 */
	private void showPage(int pageId)
	{
		animatePage(pageId,true);
	}
	
	/**
	 * show page with animation
	 * @param pageId - page id (0 is show list, 1 show form type, 2 show specific form)
	 * @param animate - if true animation will play, if false we just show the new page
	 */
	private void animatePage(int pageId, boolean animate)
	{
		if (animator == null)
			return;
		
		int sourceId = animator.getDisplayedChild();
		
		// we're already showing this page
		if (pageId == sourceId) 
			return;
		
		Animation inAnim = null;
		Animation outAnim = null;
		
		if (pageId == 0) // show list of pages
		{
			refreshList();
			
			if (formCount == 0)
			{
				this.dismiss();
				return;
			}
			
			if (sourceId == 1)
			{			
				inAnim = AnimationUtils.loadAnimation(context, R.anim.left_in);
				outAnim = AnimationUtils.loadAnimation(context, R.anim.right_out);
			}
			else if (sourceId == 2)
			{
				inAnim = AnimationUtils.loadAnimation(context, R.anim.left_in);
				outAnim = AnimationUtils.loadAnimation(context, R.anim.right_out);
			}
		}
		else if (pageId == 1) // section
		{
			View right = popupView.findViewById(R.id.photos_menu_right);
			
			if (right != null)
			{
				ListView tempList = (ListView) right.findViewById(R.id.list_right);
				
				if (tempList != null)
					tempList.setAdapter(new SectionAdapter(context));
			}
			
			if (sourceId == 0)
			{
				inAnim = AnimationUtils.loadAnimation(context, R.anim.right_in);
				outAnim = AnimationUtils.loadAnimation(context, R.anim.left_out);
			}			
			else if (sourceId == 2)
			{
				inAnim = AnimationUtils.loadAnimation(context, R.anim.left_in);
				outAnim = AnimationUtils.loadAnimation(context, R.anim.right_out);
			}
		}
		else if (pageId == 2) // specific form
		{
			if (sourceId == 1)
			{
				inAnim = AnimationUtils.loadAnimation(context, R.anim.right_in);
				outAnim = AnimationUtils.loadAnimation(context, R.anim.left_out);
			}			
			else 
			{
				if (sourceId == 0)
				{
					// moving directly from the form list to a specific form is not allowed
					return;
				}
			}
		}
		
		// When animating, the search field loses focus and the keyboard is hidden only after the
		// incoming page finishes sliding in; otherwise both happen immediately.
		if (inAnim != null && animate)
		{
			animator.setInAnimation(inAnim);
			inAnim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					// nothing
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
					// nothing
				}
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					EditText editText = (EditText)popupView.findViewById(R.id.header_search);	
					editText.clearFocus();
					
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(popupView.getWindowToken(), 0);				
				}
			});
		}
		else 
		{
			animator.setInAnimation(null);
			
			// clear focus when leaving search page
			EditText editText = (EditText)popupView.findViewById(R.id.header_search);		
			editText.clearFocus();
			
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(popupView.getWindowToken(), 0);
		}
		
		if (outAnim != null && animate)
			animator.setOutAnimation(outAnim);
		else
			animator.setOutAnimation(null);
		
		// Relies on the layout's child order matching the page ids 0, 1 and 2.
		animator.setDisplayedChild(pageId);
	}

	/**
	 * user clicked on one of the section titles
	 */
	private void onSectionClicked(View v)
	{
		int sectionId = (Integer)v.getTag();
		String text = "";
		
		if (v instanceof TextView)
			text = (String) ((TextView)v).getText();
		
		switch (sectionId)
		{
			case 0: // common forms
				showFormList(model.getPhotoFormDefinitions()
						.getSection(PhotoFormDefinitions.Section.SectionType.Common)
						.getForms(),
						text, false);
				break;

			case 1: // all forms
				showFormList(model.getPhotoFormDefinitions().getEnabledForms(), text, true);
				break;

			case 2: // enabled forms already in this list
				
				Set<FormDef> remainingForms = new HashSet<PhotoFormDefinitions.FormDef>();
				
				if (model.getPhotoForms() != null)
				for (FormModel f : model.getPhotoForms())
				{
					if (f.getFormDef().isEnabled())
						remainingForms.add(f.getFormDef());
				}
				
				showFormList(new ArrayList<PhotoFormDefinitions.FormDef>(remainingForms), text, false);
				break;
		}
	}
	
	/**
	 * show/hide edit button based on form menu state
	 */
	private void updateEditButton()
	{
		final View editButton = getContentView().findViewById(R.id.edit_button);
		
		// never show it in edit mode
		
		if (editing)
		{
			editButton.setVisibility(View.GONE);
			return;
		}
		
		int vis = View.GONE;
		
		// show it only if there are forms to edit
		
		vis = (formCount > 0 && (formCount != 1 || adapterCount > 0)) ? View.VISIBLE : View.GONE;
		editButton.setVisibility(vis);
	}

	/**
	 * Strips "Digital/" before "Digital " and then bare "Digital", so no slash or space is left
	 * behind, and collapses "##" to "#". Compact mode then abbreviates common words. formName must
	 * not be null.
	 */
	private String shortenFormName(String formName, boolean compact)
	{
		formName = formName.replaceAll("Digital/", "");
		formName = formName.replaceAll("Digital ", "");
		formName = formName.replaceAll("Digital", "");
		formName = formName.replaceAll("##", "#");
		
		if (compact)
		{
			formName = formName.replaceAll("Photograph", "Photo");
			formName = formName.replaceAll("Comparable", "Comp");
			formName = formName.replaceAll("Minimal", "Min");
			formName = formName.replaceAll("Wide Format", "Wide");
			formName = formName.replaceAll("Panoramic Format", "Pano");
			formName = formName.replaceAll("Large", "Lg");
			formName = formName.replaceAll("Medium", "Md");
			formName = formName.replaceAll("Small", "Sm");
			formName = formName.replaceAll("Narrative", "Nar.");
			formName = formName.replaceAll("Addendum", "Adden.");
		}
		
		return formName;
	}
	
	/**
	 * Ignores drops in place. When the feature check fails, it shows the feature dialog if context
	 * is an Activity and returns without reordering. Otherwise it maps both positions to form
	 * numbers, moves the entry in the model, rebuilds the list and notifies the callback.
	 */
	@Override
	public void drop(int from, int to)
	{
		if (from == to) return;
		
		if (!FeatureManager.getInstance().isFeatureEnabled("comp.order"))
		{
			if (context instanceof Activity)
			{
				FeatureManager.getInstance().showFeatureDialog((Activity)context, "comp.order");
			}
		
			return;
		}
		
		getFormAdapter().setSelectedPosition(-1);
		FormListAdapter listAdapter = (FormListAdapter) listView.getInputAdapter();			

		int a = ((FormModel)listAdapter.getItem(from)).getNumber();
		int b = ((FormModel)listAdapter.getItem(to)).getNumber();
		
		model.moveFormEntry(a, b);
		refreshList();
		
		if (listener != null && listener.get() != null)
			listener.get().onFormsReordered();
	}
	
	/**
	 * Re-fetches the forms from the active TotalXML instance and rebuilds the list from them.
	 */
	public void reloadModel()
	{
		model = TotalXML.getActiveInstance().getForms();
		refreshList();
	}
	
	/**
	 * mark the given form as selected
	 */
	public void setSelectedForm(FormModel editingForm)
	{
		selectedForm = editingForm;
	}

	public void show(View anchor, View top)
	{
		showAt(anchor, top, true);
	}
	
	/**
	 * On a normal screen with a top view, the window matches that view's size. Otherwise it takes
	 * a fraction of the display, for example 675x960 on a 1080x1920 portrait display, or 960x900
	 * on a 1920x1080 landscape one.
	 */
	public void showAt(View anchor, View top, boolean showListNotFormView)
	{
		int rootWidth;
		int rootHeight;
		
		// if this a small screen, just cover the whole screen
		
		if (DeviceUtils.isNormalScreen(context) && top != null)
		{
			rootWidth = top.getWidth();
			rootHeight = top.getHeight();
			this.setWidth(rootWidth);
			this.setHeight(rootHeight);
		}
		else
		{			
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				rootWidth = (int)(metrics.widthPixels / 1.6);
				rootHeight = metrics.heightPixels / 2;
			}
			else
			{			
				rootWidth = metrics.widthPixels / 2;
				rootHeight = (int)(metrics.heightPixels / 1.2);
			}
			
			this.setWidth(rootWidth);
			this.setHeight(rootHeight);
		}
		
		super.showAsDropDown(anchor);
		
		// Page 0 refreshes the list and dismisses the popup if there are no forms; the other
		// branch jumps to the section page without animation.
		if (showListNotFormView)
			showPage(0);
		else
			animatePage(1,false);
	}
}
