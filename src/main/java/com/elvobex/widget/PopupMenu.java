/*
 * Builds a dropdown popup from the item list every time the anchor is tapped. show() creates a
 * fresh vertical list of icon-and-title rows, using the checked icon for the row whose id equals
 * checkedId, and drops it below the anchor with the configured offsets and gravity. Tapping a row
 * closes the popup before the listener receives the row's position, id and item. Because rows are
 * rebuilt on each show, items and settings added later take effect the next time the menu opens.
 */
package com.elvobex.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of PopupMenuItems that drops down from its anchor view when the anchor is tapped. The
 * checked item is shown with its checked icon and the anchor takes that icon.
 */
public class PopupMenu {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(PopupMenu menu, int position, int id, PopupMenuItem item);
    }

    private final Context context;
    private final AlaPopupMenuAnchorView anchor;
    private final List<PopupMenuItem> items = new ArrayList<>();
    private final PopupWindow window;
    private OnMenuItemClickListener listener;
    /**
     * -1 means nothing is checked until setCheckedItem runs; rows compare their id with this
     * value, so an item whose id is -1 would show as checked.
     */
    private int checkedId = -1;
    private int gravity = Gravity.NO_GRAVITY;
    private int xOffset;
    private int yOffset;

    public PopupMenu(Context context, int rows, int columns, AlaPopupMenuAnchorView anchor) {
        this.context = context;
        this.anchor = anchor;
        window = new PopupWindow(context);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup takes key input, including Back, while it is shown.
        window.setFocusable(true);
        // This replaces any click listener the anchor already had.
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });
    }

    public void setCancelable(boolean cancelable) {
        window.setOutsideTouchable(cancelable);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setAnimationStyle(int style) {
        window.setAnimationStyle(style);
    }

    public void setBackground(Drawable drawable) {
        window.setBackgroundDrawable(drawable);
    }

    public void setXOffset(int x) {
        xOffset = x;
    }

    public void setYOffset(int y) {
        yOffset = y;
    }

    public void addItem(PopupMenuItem item) {
        items.add(item);
    }

    public void setOnItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * An open popup keeps its icons until the next show. The anchor icon changes for every item
     * with this id (the last match wins), and only when the anchor has an icon view. An id with no
     * item updates checkedId but leaves the anchor as it was.
     */
    public void setCheckedItem(int id) {
        checkedId = id;
        for (PopupMenuItem item : items) {
            if (item.getId() == id && anchor.getAnchorIcon() != null) {
                anchor.getAnchorIcon().setImageDrawable(item.getIcon(true));
            }
        }
    }

    public void show() {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.size(); i++) {
            // Final copies for the click listener, which runs after the loop has moved on.
            final int position = i;
            final PopupMenuItem item = items.get(i);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The padding values are raw pixels, not density-independent units.
            row.setPadding(16, 12, 16, 12);
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(item.getIcon(item.getId() == checkedId));
            row.addView(icon);
            TextView title = new TextView(context);
            title.setText(item.getTitle());
            title.setPadding(16, 0, 0, 0);
            row.addView(title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is closed first, so the listener can open something else in its
                    // place.
                    window.dismiss();
                    if (listener != null) {
                        listener.onMenuItemClick(PopupMenu.this, position, item.getId(), item);
                    }
                }
            });
            list.addView(row);
        }
        window.setContentView(list);
        // The four-argument showAsDropDown with gravity needs API level 19 or later.
        window.showAsDropDown(anchor, xOffset, yOffset, gravity);
    }
}
