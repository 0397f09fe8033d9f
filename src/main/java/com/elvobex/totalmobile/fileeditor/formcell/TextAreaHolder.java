/*
 * Provides the multi-line text cell. createTextAreaCell inflates the text-area layout without
 * attaching it to the parent and hands it, with the listener, to TextAreaCell, since this class
 * adds no behavior of its own.
 */
package com.elvobex.totalmobile.fileeditor.formcell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvobex.totalmobile.R;

public class TextAreaHolder extends TextAreaCell {

    public TextAreaHolder(View view, FormCellListener listener) {
        super(view, listener);
    }

    // STATIC FACTORY
    public static TextAreaHolder createTextAreaCell(LayoutInflater inflater, ViewGroup parent, FormCellListener listener) {
        View v = inflater.inflate(R.layout.form_cell_text_area, parent, false);
        return new TextAreaHolder(v, listener);
    }

}
