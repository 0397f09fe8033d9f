/*
 * A tappable form row that shows a FormElementRule's help text with a checked or unchecked icon at
 * its right edge. A touch listener on the whole cell flips the rule's checked state when the
 * finger lifts, redraws the icon, reports the new state to the listener and moves focus to the
 * label. Focus changes on the label drive setSelected. refresh does nothing until setModel has
 * been given a FormElementRule; it then applies the linked indent and redraws text, background and
 * icon without reporting anything.
 */
package com.elvobex.totalmobile.fileeditor.formcell;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.totalmobile.fileeditor.form.FormElementRule;

public class CheckCell extends BaseFormCell {

	private TextView label;
	private FormElementRule model;

	/**
	 * Puts btn_check_on or btn_check_off in the label's right compound slot to match the model.
	 * With focus true it only redraws. With focus false it also reports the state through
	 * onFocusChanged.
	 */
	private void updateCheckIcon(boolean focus) {
		if (model == null) {
			return;
		}
		Drawable draw;
		if (model.isChecked()) {
			draw = label.getResources().getDrawable(
					R.drawable.btn_check_on);
		} else {
			draw = label.getResources().getDrawable(
					R.drawable.btn_check_off);
		}
		label.setCompoundDrawablesWithIntrinsicBounds(null, null, draw,
				null);
		// only a user toggle reports the new state to the listener
		if (!focus) {
			FormCellListener listener = getListener();
			if (listener != null) {
				listener.onFocusChanged(this, model.isChecked());
			}
		}
	}

	public CheckCell(View layout, FormCellListener listener) {
		super(layout, listener);
	}

	public static CheckCell create(LayoutInflater inflater, ViewGroup parent,
			FormCellListener listener) {
		View cellView = inflater.inflate(R.layout.form_cell_check, parent,
				false);
		return new CheckCell(cellView, listener);
	}

	@Override
	public FormCellData getModel() {
		return model;
	}

	@Override
	protected void bindViews(View cellLayout) {
		label = (TextView) cellLayout.findViewById(R.id.form_cell_label);

		// Returns true for every event, so the cell consumes the whole gesture and toggles once
		// per tap, on ACTION_UP, not on down or move.
		cellLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (model != null)
						model.toggleChecked();
					updateCheckIcon(false);
					label.requestFocus();
				}
				return true;
			}
		});
		label.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				setSelected(hasFocus);
			}
		});
	}

	@Override
	protected void refreshContent() {
		// The highlight background is chosen from the label's focus only; the cell's own focus
		// does not count.
		label.setText(model.getHelpText());
		this.cellView
				.setBackgroundColor(label.hasFocus() ? this.cellView
						.getResources().getColor(
								R.color.davinci_formcell_focus) : Color.TRANSPARENT);

		updateCheckIcon(true);
	}

	@Override
	protected void refresh() {
		if (model == null) {
			return;
		}
		setLinkedIndent(model.getListener().hasParent());
		refreshContent();
	}

	@Override
	public void setModel(FormCellData aModel) {
		// Any other data type is ignored and leaves the previous model bound.
		if (!(aModel instanceof FormElementRule)) {
			return;
		}
		model = ((FormElementRule) aModel);
	}
}
