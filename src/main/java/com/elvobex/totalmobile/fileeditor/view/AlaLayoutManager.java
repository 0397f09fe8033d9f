/*
 * Linear layout manager that records each orientation it is given and declines child focus
 * requests unless that orientation is horizontal.
 */
package com.elvobex.totalmobile.fileeditor.view;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AlaLayoutManager extends LinearLayoutManager {
    private int orientation;

    public AlaLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        // Swallow focus requests unless the list is horizontal
        if (orientation != HORIZONTAL) {
            // Returning true marks the request as handled, so RecyclerView does not scroll the
            // focused child into view.
            return true;
        }

        return super.onRequestChildFocus(parent, state, child, focused);
    }

    @Override
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        super.setOrientation(orientation);
    }
}
