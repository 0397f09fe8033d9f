/*
 * Runs the narrow icon bar that sits beside the sliding menu and mirrors its buttons. onCreateView
 * inflates one of two layouts and collects the ImageView buttons from the tabbed and other
 * containers into ordered lists. It then links to the MenuFragment registered under the tag "MENU"
 * and registers itself with that fragment through setBar. Clicks and scrolls are forwarded to that
 * fragment. The fragment calls back into selectItem, updateItemHighlight, scrollMenuTo and
 * applyLayout. A global-layout listener sizes a spacer so the bar's content height follows the
 * menu's content height.
 */
package com.elvobex.totalmobile.fileeditor.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Layout;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the Menu Bar in the Fragment Sliding menu
 */
public class MenuBarFragment extends Fragment implements
		 MenuScrollView.ScrollListener {

    /**
     * Read only when a view is created; if it is still null then, onCreateView falls back to
     * MenuDef.getCurrentMenuItem().
     */
    private MenuDef.MenuItem selectedItem;
	/** ID to use for logging messages. */
	private final static TaggedLogger LOG = TaggedLogger
			.forTag("MenuBarFragment");

	/**
	 * Weak so the bar does not keep the menu fragment alive; it stays null until onCreateView
	 * finds the "MENU" fragment, and every use checks both the reference and its referent.
	 */
	private WeakReference<MenuFragment> menuRef;
	private MenuScrollView scrollView;
	private View menuView;
	/**
	 * Starts false, so clicks are ignored until setMenuEnabled(true) is called.
	 */
	private boolean enabled = false;
	private View tabbedContent, otherContent;
	/**
	 * Holds tabbed buttons first and then the others, each in child order; selectItem and
	 * updateItemHighlight index it with item.getPosition() - 1, so position 1 maps to the first
	 * tabbed button.
	 */
	private List<View> menuButtons = new ArrayList<View>();
	private List<View> tabbedButtons = new ArrayList<View>();

	private void setupViews(View menuView) {

		// Emptied first so a re-created view does not add its buttons after those of an earlier
		// view.
		menuButtons.clear();
		tabbedButtons.clear();

		ViewGroup tabContent = (ViewGroup) menuView
				.findViewById(R.id.menubutton_tabbed_content);

		for (int i = 0; i < tabContent.getChildCount(); i++) {
			View v = tabContent.getChildAt(i);
			if (v instanceof ImageView) {
				// The click listener below casts the view's tag to MenuDef.MenuItem, so this
				// tagging must run before the listener can fire.
				MenuDef.tagViewWithMenuItem(v, true);

				menuButtons.add(v);
				tabbedButtons.add(v);

				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onMenuItemClicked((MenuDef.MenuItem) v.getTag());
					}

				};

				v.setOnClickListener(listener);
			}
        }

		ViewGroup otherContent2 = (ViewGroup) menuView
				.findViewById(R.id.menubutton_other_content);

		for (int i = 0; i < otherContent2.getChildCount(); i++) {
			View v = otherContent2.getChildAt(i);
			if (v instanceof ImageView) {

				MenuDef.tagViewWithMenuItem(v, true);

				menuButtons.add(v);
				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onMenuItemClicked((MenuDef.MenuItem) v.getTag());
					}

				};

				v.setOnClickListener(listener);
			}

		}

		// This listener is never removed, so it runs on every layout pass of the bar and tracks
		// later changes in the menu's content height.
		ViewTreeObserver vto = menuView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				
				View v = MenuBarFragment.this.menuView
						.findViewById(R.id.menubutton_spacer_content);
				if (v != null && menuRef != null && menuRef.get() != null) {
					ViewGroup.LayoutParams params = v.getLayoutParams();

					// spacer fills the rest of the sliding menu's content height
					int h = tabbedContent.getHeight() + otherContent.getHeight();
					// Example: menu content 1200 px, tabbed block 500 px and other block 300 px
					// give a spacer of 1200 - 800 = 400 px.
					int height = menuRef.get().getContentHeight() - h;

					// Only a changed height is set: each set asks for another layout pass.
					if (params.height != height) {
						params.height = height;
						v.setLayoutParams(params);
					}
				}

			}
		});

	}

	/**
	 * Only tab items change the bar. Every tabbed button is first reset to the tablerow background
	 * and its normal icon, and then the chosen button gets the tab-square background, a zero right
	 * margin and its selected icon.
	 */
	public void selectItem(MenuDef.MenuItem item) {

		if (item.isTabItem()) {

			for (int i = 0; i < tabbedButtons.size(); i++) {
				ImageView v = (ImageView) tabbedButtons.get(i);

				v.setBackgroundDrawable(getActivity().getResources().getDrawable(
						R.drawable.tablerow));

				MenuDef.MenuItem menuItem = (MenuDef.MenuItem) v.getTag();
				v.setImageDrawable(getActivity().getResources().getDrawable(
						menuItem.getIcon()));
			}

			// countTabItems() must not exceed tabbedButtons' size, or get(i) throws.
			int per = MenuDef.countTabItems();
			for (int i = 0; i < per; i++) {

				MenuDef.MenuItem menuItem = (MenuDef.MenuItem) tabbedButtons
						.get(i).getTag();
				menuItem.isVisible();
			}

			// Example: an item at position 3 selects menuButtons index 2; this button must sit in
			// a RelativeLayout for the cast below to hold.
			ImageView v = (ImageView) menuButtons.get(item.getPosition() - 1);
			v.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.sidebar_tab_square));

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v
                    .getLayoutParams();
			params.rightMargin = 0;
			v.setLayoutParams(params);

			v.setImageDrawable(getResources().getDrawable(item.getSelectedIcon()));

		}

	}

	/**
	 * Called from MenuFragment.onScroll so the bar follows the menu's scroll offset.
	 */
	protected void scrollMenuTo(int x, int y) {
		scrollView.scrollTo(x, y);
	}

	protected void onMenuItemClicked(MenuDef.MenuItem item) {

		// A click does nothing while the bar is disabled or the menu fragment is gone.
		if (menuRef != null && menuRef.get() != null && enabled) {

			menuRef.get().onItemSelected(item);

		}

	}

	public void setSelectedItem(MenuDef.MenuItem item) {
		this.selectedItem = item;
	}

	/**
	 * Before onCreateView the scroll view does not exist yet, so only the flag is stored;
	 * onCreateView applies it to the new scroll view.
	 */
	public void setMenuEnabled(boolean b) {
		this.enabled = b;
		if (scrollView != null) {
			scrollView.setEnabled(b);
		}
	}

	/**
	 * Non-tab items leave the bar untouched; for a tab item, the button at position - 1 gets the
	 * tab-square background.
	 */
	public void updateItemHighlight(boolean drawerActive, MenuDef.MenuItem item) {
		if (item.isTabItem()) {
			ImageView v = (ImageView) menuButtons.get(item.getPosition() - 1);
			if (!drawerActive) {
				v.setBackgroundDrawable(getActivity().getResources().getDrawable(
						R.drawable.sidebar_tab_square));

			} else {
				v.setBackgroundDrawable(getActivity().getResources().getDrawable(
						R.drawable.sidebar_tab_square));

            }
		}

	}

	@Override
	public void onScroll(int l, int t, int oldl, int oldt) {
		// Passes the bar's new scroll offset to the menu so both panels stay aligned.
		if (menuRef != null && menuRef.get() != null)
			menuRef.get().scrollMenuTo(l, t);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState) {

        MenuDef.MenuItem currSelected = this.selectedItem;
		if (currSelected == null) {
            currSelected = MenuDef.getCurrentMenuItem();
		}

		// Both layouts must contain every ID looked up below, because none of those lookups is
		// checked for null.
		if (!TOTALMobilePreferences.getPreferences()
				.useStandardMenuLayout()) {
			menuView = inflater.inflate(R.layout.menubar_layout_alt, null);

		} else {

			menuView = inflater.inflate(R.layout.menubar_layout, null);

        }

		tabbedContent = menuView.findViewById(R.id.menubutton_tabbed_content);
		otherContent = menuView.findViewById(R.id.menubutton_other_content);

		scrollView = (MenuScrollView) menuView
				.findViewById(R.id.menubar_scroller);

		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setScrollListener(this);
		scrollView.setVerticalFadingEdgeEnabled(true);
		scrollView.setFadeColor(0xff202020);
		scrollView.setFadingEdgeLength(15);
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		scrollView.setEnabled(this.enabled);

		// The button lists must be filled before selectItem runs, because selectItem indexes into
		// them.
		setupViews(menuView);

		// The menu fragment must already be added under "MENU" when this view is built; otherwise
		// the bar stays unlinked and ignores clicks and scrolls.
		MenuFragment fragment = (MenuFragment) getActivity()
				.getSupportFragmentManager().findFragmentByTag("MENU");

		if (fragment != null) {

			this.menuRef = new WeakReference<MenuFragment>(fragment);

			fragment.setBar(this);
		}

		// Any failure while highlighting is caught, so the view is still returned.
		try {
            selectItem(currSelected);
		} catch (Throwable t) {
		}

		return menuView;
	}

	/**
	 * @param layout
	 *            the layout to apply
	 */
	public void applyLayout(Layout layout) {

		if (!layout.isInspection()) {

			return;
		}

		// update per item visibilty
		for (MenuDef.MenuItem cItem : MenuDef.MenuItem.values()) {

			View v = menuView.findViewById(cItem.getBarId());
			if (v != null)
				v.setVisibility(cItem.isVisible() ? View.VISIBLE : View.GONE);
			// A button's word follows it in menubar_layout, laid over it, and shows only with it.
			ViewGroup bar = v == null ? null : (ViewGroup) v.getParent();
			if (bar != null)
				bar.getChildAt(bar.indexOfChild(v) + 1).setVisibility(v.getVisibility());

            MenuDef.SeparatorPair pair = cItem.getSeparatorPair();
			if (pair != null) {
				// An endId of 0 means the item has no trailing separator to toggle.
				if (pair.endId != 0) {
					View sep = menuView.findViewById(pair.endId);

					if (sep != null) {
						sep.setVisibility(cItem.isVisible() ? View.VISIBLE
								: View.GONE);
                    }
				}
            }
        }

    }

	/**
	 * Read by MenuFragment.onOpened to line the menu up with the bar; valid only after
	 * onCreateView has created the scroll view.
	 */
	public int getScrollPosition() {
		return scrollView.getScrollY();
	}

}
