// Stand-in for the SlidingMenu fork's DrawerLayout bridge: lets an ActionBarDrawerToggle drive a SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Not shown itself: the toggle's open/close requests go to the sliding menu, and the menu's
 * opened/closed events go back to the toggle's drawer listener.
 */
public class SlidingMenuDrawerLayout extends DrawerLayout {

    private final SlidingMenu menu;
    private DrawerListener listener;

    public SlidingMenuDrawerLayout(Activity activity, SlidingMenu menu) {
        super(activity);
        this.menu = menu;
        menu.addOnOpenedListener(() -> { if (listener != null) listener.onDrawerOpened(this); });
        menu.addOnClosedListener(() -> { if (listener != null) listener.onDrawerClosed(this); });
    }

    @Override
    public void setDrawerListener(DrawerListener listener) {
        // Only opened and closed ever reach this listener, as the menu's listeners call it. The
        // slide and state-change calls that DrawerLayout sends never come from here.
        this.listener = listener;
    }

    @Override
    public void openDrawer(int gravity) {
        menu.showMenu();
    }

    @Override
    public void closeDrawer(int gravity) {
        menu.showContent();
    }

    @Override
    public boolean isDrawerOpen(int gravity) {
        return menu.isMenuShowing();
    }

    @Override
    public boolean isDrawerVisible(int gravity) {
        return menu.isMenuShowing();
    }
}
