/*
 * Runs the full sliding menu of text buttons and keeps the companion icon bar in step with it.
 * onCreateView inflates one of two layouts, tags the TextView buttons and highlights the starting
 * item. SlidingMenu open, close, drag and visibility callbacks forward the current selection to
 * the bar's updateItemHighlight. Scroll events are mirrored in both directions. A click highlights
 * the item here and in the bar, then reports it to the host activity through MenuListener. The bar
 * reference is supplied by MenuBarFragment through setBar once the bar's view exists.
 */
package com.elvobex.totalmobile.fileeditor.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Layout;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends Fragment implements
		MenuScrollView.ScrollListener,
		SlidingMenu.OnCloseListener,
		SlidingMenu.OnOpenListener,
		SlidingMenu.OnOpenedListener,
		SlidingMenu.OnDrawerDragListener,
		SlidingMenu.OnClosedListener,
		SlidingMenu.CustomViewBehindListener {

	/** ID to use for logging messages. */
	private final static TaggedLogger LOG = TaggedLogger
			.forTag("MenuFragment");
    /**
     * Set by selectItem for tab items only and passed unchanged to the bar on every highlight
     * callback; it stays null if no tab item has been selected.
     */
    private MenuDef.MenuItem selectedItem;
	/**
	 * Null unless the host activity implements MenuListener. onItemSelected calls it without a
	 * check, so a host that offers menu clicks must implement the interface.
	 */
	private MenuListener listener;

	/**
	 * Weak, like the bar's reference back to this fragment; it stays null until
	 * MenuBarFragment.setBar is called from the bar's onCreateView.
	 */
	private WeakReference<MenuBarFragment> barRef;
	private MenuScrollView scrollView;
	private View menuView;
	/**
	 * Its height is what getContentHeight reports, and the bar uses that value to size its spacer.
	 */
	private View scrollingContent;

	private List<View> menuButtons = new ArrayList<View>();
	private List<View> tabbedButtons = new ArrayList<View>();

	/**
	 * Mirrors the bar's setup with TextView children and false as the tagging flag. Tabbed buttons
	 * come first in menuButtons, so item.getPosition() - 1 indexes them the same way as in the
	 * bar.
	 */
	private void setupViews(View menuView) {

		ViewGroup tabContent = (ViewGroup) menuView
				.findViewById(R.id.menu_tabbed_content);

		for (int i = 0; i < tabContent.getChildCount(); i++) {
			View v = tabContent.getChildAt(i);
			if (v instanceof TextView) {
				MenuDef.tagViewWithMenuItem(v, false);

				menuButtons.add(v);
				tabbedButtons.add(v);

				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onItemSelected((MenuDef.MenuItem) v.getTag());
					}

				};

				v.setOnClickListener(listener);
			}
        }

		ViewGroup otherContent = (ViewGroup) menuView
				.findViewById(R.id.menu_other_content);

		for (int i = 0; i < otherContent.getChildCount(); i++) {
			View v = otherContent.getChildAt(i);
			if (v instanceof TextView) {

				MenuDef.tagViewWithMenuItem(v, false);

				menuButtons.add(v);
				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onItemSelected((MenuDef.MenuItem) v.getTag());
					}

				};

				v.setOnClickListener(listener);
			}

		}

    }

	public void setSelectedItem(MenuDef.MenuItem item) {
		this.selectedItem = item;
	}

	@Override
	public void onOpened() {
		// Once fully open, the menu jumps to the bar's current scroll offset so both panels show
		// the same rows.
		if (LOG.isLoggable(android.util.Log.DEBUG))
			LOG.debug("onOpen");
		if (barRef != null && barRef.get() != null) {
			scrollMenuTo(0, barRef.get().getScrollPosition());
		}
	}

	@Override
	public void onScroll(int l, int t, int oldl, int oldt) {
		// Sends this menu's new scroll offset to the bar.
		if (barRef != null && barRef.get() != null)
			barRef.get().scrollMenuTo(l, t);

	}

	@Override
	public void onStartDrag() {
		if (LOG.isLoggable(android.util.Log.DEBUG))
			LOG.debug("onStartDrag");
		if (barRef != null && barRef.get() != null) {
			barRef.get().updateItemHighlight(false, selectedItem);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener is taken from the host activity only when that activity implements
		// MenuListener.
		if (getActivity() instanceof MenuListener) {
			listener = (MenuListener) getActivity();

        }

	}

	@Override
	public void onOpen() {
		if (LOG.isLoggable(android.util.Log.DEBUG))
			LOG.debug("onOpen");

		if (barRef != null && barRef.get() != null)
			barRef.get().updateItemHighlight(false, selectedItem);

	}

	@Override
	public void onClose() {
		if (LOG.isLoggable(android.util.Log.DEBUG))
			LOG.debug("onClose");

		if (barRef != null && barRef.get() != null) {
			barRef.get().updateItemHighlight(true, selectedItem);
		}

	}

	@Override
	public void onBehindVisibilityChanged(int state) {
		// State 0 passes false to the bar and every other state passes true.
		if (state == 0) {
			if (barRef != null && barRef.get() != null) {
				barRef.get().updateItemHighlight(false, selectedItem);
			}
		} else {
			if (barRef != null && barRef.get() != null) {
				barRef.get().updateItemHighlight(true, selectedItem);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState) {

        // An item set through setSelectedItem wins; otherwise the current item from MenuDef is
        // used.
        MenuDef.MenuItem currSelected = this.selectedItem;
		if (currSelected == null) {
            currSelected = MenuDef.getCurrentMenuItem();
		}

		if (!TOTALMobilePreferences.getPreferences()
				.useStandardMenuLayout()) {
			menuView = inflater.inflate(R.layout.menu_layout_alt, null);

		} else {

			menuView = inflater.inflate(R.layout.menu_layout, null);

        }

		scrollingContent = menuView.findViewById(R.id.menu_scrolling_content);
		scrollView = (MenuScrollView) menuView.findViewById(R.id.menu_scroller);
		scrollView.setScrollListener(this);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setVerticalFadingEdgeEnabled(true);
		scrollView.setFadeColor(0xff202020);
		scrollView.setFadingEdgeLength(15);
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		setupViews(menuView);

		// Unlike in the bar, this call is not guarded, so a failure here propagates out of
		// onCreateView.
		selectItem(currSelected);

		return menuView;
	}

	@Override
	public void onClosed() {
		if (LOG.isLoggable(android.util.Log.DEBUG))
			LOG.debug("onClosed");

		if (barRef != null && barRef.get() != null) {
			barRef.get().updateItemHighlight(true, selectedItem);
		}

		// The bar is updated before the host is told the menu has closed.
		if (listener != null) {
			listener.onMenuClosed();
		}

	}

	@Override
	public void onEndDrag(boolean aboutToOpen) {
		if (LOG.isLoggable(android.util.Log.DEBUG))
			LOG.debug("onEndDrag");

	}

	/**
	 * Applies the given layout
	 * 
	 * @param layout
	 *            the layout to apply
	 */
	public void applyLayout(Layout layout) {

		if (!layout.isInspection()) {

			return;
		}

		// update per item visibilty
		MenuDef.MenuItem.Assignment.setVisible(false);
		MenuDef.MenuItem.Form.setVisible(false);
		MenuDef.MenuItem.Comps.setVisible(false);
		MenuDef.MenuItem.Directions.setVisible(false);
		MenuDef.MenuItem.Photos
				.setVisible(false);
		MenuDef.MenuItem.Workfile.setVisible(false);
		MenuDef.MenuItem.Notes.setVisible(false);
		MenuDef.MenuItem.VoiceNote.setVisible(false);
		MenuDef.MenuItem.TextNote.setVisible(true);
		MenuDef.MenuItem.Save.setVisible(false);
		MenuDef.MenuItem.FileOptions.setVisible(false);

		MenuDef.MenuItem.SaveAs.setVisible(false);
		MenuDef.MenuItem.ShareReport.setVisible(false);


		for (MenuDef.MenuItem cItem : MenuDef.MenuItem.values()) {

			// Every MenuItem's getId() must exist in the menu layout, because v is used without a
			// null check.
			View v = menuView.findViewById(cItem.getId());

			v.setVisibility(cItem.isVisible() ? View.VISIBLE : View.GONE);

            MenuDef.SeparatorPair pair = cItem.getSeparatorPair();
			if (pair != null) {
				if (pair.endId != 0) {
					View sep = menuView.findViewById(pair.endId);

					if (sep != null) {
						sep.setVisibility(cItem.isVisible() ? View.VISIBLE
								: View.GONE);
                    }
				}

            }

        }



        if (barRef != null && barRef.get() != null) {
			barRef.get().applyLayout(layout);
	}

	}

	protected void setBar(MenuBarFragment menubarFragment) {
		this.barRef = new WeakReference<MenuBarFragment>(menubarFragment);
	}

	/**
	 * Returns 0 until the content has been laid out.
	 */
	public int getContentHeight() {
		return scrollingContent.getHeight();
	}

	/**
	 * For a tab item, every tabbed button is reset to the tablerow background with white text, and
	 * then the chosen button gets the app background text colour and the tab-square background.
	 * Non-tab items change nothing.
	 */
	public void selectItem(MenuDef.MenuItem item) {
		if (item.isTabItem()) {

			// tabbedButtons must hold at least 8 entries, or get(i) throws.
			int per = 8;

			for (int i = 0; i < per; i++) {

				MenuDef.MenuItem menuItem = (MenuDef.MenuItem) tabbedButtons
						.get(i).getTag();
				menuItem.isVisible();
			}

			for (View v : tabbedButtons) {

				v.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tablerow));
				// Padding is set after each background change because setting a background
				// drawable can replace the view's padding with the drawable's own.
				v.setPadding(10, 10, 10, 10);
				((TextView) v).setTextColor(0xffffffff);

			}

			// Example: an item at position 2 highlights menuButtons index 1.
			TextView v = (TextView) menuButtons.get(item.getPosition() - 1);
			v.setTextColor(getResources().getColor(R.color.app_background));
			v.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.sidebar_tab_square));
			v.setPadding(10, 10, 10, 10);

            this.selectedItem = item;
        }

	}

	/**
	 * Called by the bar's onScroll and by onOpened.
	 */
	protected void scrollMenuTo(int x, int y) {
		scrollView.scrollTo(x, y);
	}

	/**
	 * Both fragments' clicks end here. It highlights the item in this menu, then in the bar if it
	 * is still linked, then reports it to the host.
	 */
	public void onItemSelected(MenuDef.MenuItem item) {
		selectItem(item);

		if (barRef != null && barRef.get() != null) {
			barRef.get().selectItem(item);

        }

		listener.onMenuItemSelected(item);

	}


	/**
	 * Implemented by the host activity and picked up in onAttach.
	 */
	public interface MenuListener {
		void onMenuClosed();

		void onMenuItemSelected(MenuDef.MenuItem item);

    }

}
