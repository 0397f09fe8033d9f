package com.elvobex.widget;

import android.graphics.drawable.Drawable;

/**
 * One row of a PopupMenu: an id, a title, an optional subtitle and the icons shown when the row is
 * unchecked and checked.
 */
public class PopupMenuItem {

    private final int type;
    private final int id;
    private final String title;
    private final String subtitle;
    private final Drawable icon;
    private final Drawable checkedIcon;

    public PopupMenuItem(int type, int id, String title, String subtitle, Drawable icon, Drawable checkedIcon) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
        this.checkedIcon = checkedIcon;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Drawable getIcon(boolean checked) {
        return checked && checkedIcon != null ? checkedIcon : icon;
    }
}
