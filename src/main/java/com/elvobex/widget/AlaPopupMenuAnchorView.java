/*
 * A FrameLayout that inflates the popup_menu_anchor_view layout into itself when constructed and
 * exposes its icon, sub-icon and title views for callers to fill. Each getter searches the
 * children by id on every call and returns null when the layout has no view with that id.
 */
package com.elvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvobex.totalmobile.R;

public class AlaPopupMenuAnchorView extends FrameLayout {

    public AlaPopupMenuAnchorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflateLayout();
    }

    private void inflateLayout() {
        // Inflated with no parent and then added, so the layout's root becomes this frame's only
        // child.
        final View contentView = FrameLayout.inflate(this.getContext(), R.layout.popup_menu_anchor_view, null);
        this.addView(contentView);
    }

    public ImageView getAnchorIcon() {
        final ImageView p_icon = (ImageView) this.findViewById(R.id.anchor_icon);
        return p_icon;
    }

    public ImageView getAnchorSubIcon() {
        final ImageView p_subIcon = (ImageView) this.findViewById(R.id.anchor_sub_icon);
        return p_subIcon;
    }

    public TextView getAnchorTitle() {
        final TextView p_title = (TextView) this.findViewById(R.id.anchor_title);
        return p_title;
    }
}
