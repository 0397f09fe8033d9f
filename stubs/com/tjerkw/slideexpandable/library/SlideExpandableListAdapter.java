// Stand-in for the slideexpandable library's SlideExpandableListAdapter: each row has a toggle that shows its hidden panel.
package com.tjerkw.slideexpandable.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.elvobex.totalmobile.R;

/**
 * Rows hold a view R.id.expandable_toggle_button and a panel R.id.expandable. A click on the
 * toggle opens that row's panel and closes the one open before; one row is open at most.
 */
public class SlideExpandableListAdapter extends WrapperListAdapterImpl {

    private int openPosition = -1;
    private View openPanel;

    public SlideExpandableListAdapter(ListAdapter wrapped) {
        super(wrapped);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = wrapped.getView(position, convertView, parent);
        final View panel = row.findViewById(R.id.expandable);
        View toggle = getExpandToggleButton(row);
        if (panel == null || toggle == null)
            return row;
        panel.setVisibility(position == openPosition ? View.VISIBLE : View.GONE);
        if (position == openPosition)
            openPanel = panel;
        toggle.setOnClickListener(v -> {
            boolean open = panel.getVisibility() != View.VISIBLE;
            collapseLastOpen();
            if (open) {
                // The panel appears and hides at once here, where the library slides it open and
                // shut with an animation.
                panel.setVisibility(View.VISIBLE);
                openPanel = panel;
                openPosition = position;
            }
        });
        return row;
    }

    public View getExpandToggleButton(View row) {
        return row.findViewById(R.id.expandable_toggle_button);
    }

    /** Closes the open row's panel; false when none was open. */
    public boolean collapseLastOpen() {
        if (openPosition == -1)
            return false;
        if (openPanel != null)
            openPanel.setVisibility(View.GONE);
        openPanel = null;
        openPosition = -1;
        return true;
    }
}
