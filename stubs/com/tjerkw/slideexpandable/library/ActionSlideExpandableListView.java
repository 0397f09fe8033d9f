// Stand-in for the slideexpandable library's ActionSlideExpandableListView: a ListView of expandable rows with action buttons.
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * setAdapter wraps the adapter twice: an action wrapper that hooks the row buttons, inside a
 * {@link SlideExpandableListAdapter}.
 */
public class ActionSlideExpandableListView extends ListView {

    public interface OnActionClickListener {
        void onClick(View itemView, View clickedView, int position);
    }

    private OnActionClickListener listener;
    private int[] buttonIds;

    public ActionSlideExpandableListView(Context context) {
        super(context);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
        this.listener = listener;
        this.buttonIds = buttonIds;
    }

    /** A click on a row works its expand toggle. */
    public void enableExpandOnItemClick() {
        // The library class inherits this method from SlideExpandableListView, its superclass.
        // This stub extends ListView directly, so that class's other methods, such as collapse(),
        // are not on it.
        setOnItemClickListener((parent, view, position, id) ->
                ((SlideExpandableListAdapter) getAdapter()).getExpandToggleButton(view).performClick());
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new SlideExpandableListAdapter(new WrapperListAdapterImpl(adapter) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final View row = wrapped.getView(position, convertView, parent);
                if (buttonIds != null) {
                    for (int id : buttonIds) {
                        View button = row.findViewById(id);
                        if (button != null)
                            button.setOnClickListener(v -> {
                                if (listener != null)
                                    listener.onClick(row, v, position);
                            });
                    }
                }
                return row;
            }
        }));
    }
}
