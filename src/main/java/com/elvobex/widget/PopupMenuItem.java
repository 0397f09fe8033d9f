/*
 * Holds one menu row's id, title and two icons; the row type and subtitle passed in are not kept.
 */
package com.elvobex.widget;

import android.graphics.drawable.Drawable;

/**
 * One row of a PopupMenu: an id, a title and the icons shown when the row is unchecked and checked
 * (the row type and subtitle its callers give are not shown).
 */
public class PopupMenuItem {

    private final int id;
    private final String title;
    private final Drawable icon;
    private final Drawable checkedIcon;

    public PopupMenuItem(int type, int id, String title, String subtitle, Drawable icon, Drawable checkedIcon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.checkedIcon = checkedIcon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * With no checked icon, getIcon(true) returns the plain icon. If that is null too, the row's
     * ImageView stays empty.
     */
    public Drawable getIcon(boolean checked) {
        return checked && checkedIcon != null ? checkedIcon : icon;
    }
}
