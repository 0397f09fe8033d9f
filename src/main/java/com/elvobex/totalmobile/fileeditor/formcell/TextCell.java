/*
 * A form row that combines a checkbox with one EditText, bound to BooleanFormCellData, and keeps
 * the checked state in step with the text. Each edit runs syncFromText, which derives checked from
 * the text and sets the box without callbacks, and then passes the text to applyValue. Ticking the
 * box updates only the model's checked flag, notifies the listener and posts focus back to the
 * editor. refresh applies the model's input type and the quicklist icon, then calls
 * refreshContent, which writes summary and state with listeners detached. Taps on the right and
 * left drawable zones clear the text or report the quicklist.
 */
package com.elvobex.totalmobile.fileeditor.formcell;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.form.BooleanFormCellData;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.util.LangUtils;

public class TextCell extends BaseFormCell {

	/**
	 * Stays null until bindViews runs. Every method here that touches the editor assumes bindViews
	 * has already been called.
	 */
	public EditText editText;
	private BooleanFormCellData model;
	private CheckBox checkBox;
	private TextView label;

	/**
	 * Order matters: the checked state is derived first, then the raw text goes to applyValue.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			syncFromText(s.toString(), false);

			if (model != null) {
				model.applyValue(s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Detaching the listener keeps a redraw from reaching setChecked on the model, the cell
	 * listener and the focus post.
	 */
	private void setCheckedSilently(boolean aChecked) {

		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(aChecked);
		checkBox.setOnCheckedChangeListener(checkListener);

	}

	/**
	 * Changes only the model's checked flag and leaves the text as it is. The focus request is
	 * posted every time, even when the editor already has focus.
	 */
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			if (model != null) {
				model.setChecked(isChecked);
			}

			FormCellListener listener = getListener();
			if (listener != null) {
				listener.onFocusChanged(TextCell.this, isChecked);
			}

			// don't let go of the focus
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					editText.requestFocus();
				}
			});
		}
	};

	private void setTextSilently(String aText) {
		// Don't let empty triggered event processed againg
		editText.removeTextChangedListener(textWatcher);
		InputFilter[] filters = editText.getFilters();
		editText.setFilters(new InputFilter[0]);

		editText.setText(aText);
		if (aText != null) {
			// The cursor goes after the last character; a null text leaves the selection alone.
			editText.setSelection(aText.length());
		}

		editText.addTextChangedListener(textWatcher);
		editText.setFilters(filters);
	}

	/**
	 * Derives checked from the text: "none" in any case, "0", "" or null give false, and anything
	 * else gives true. So "NONE" gives false, but "00" and " " give true. With updateText true,
	 * the box would be set with its listener attached and checkListener would fire. Both calls
	 * shown pass false.
	 */
	private void syncFromText(String aText, boolean updateText) {
		if (model == null) {
			return;
		}

		if (aText != null) {
			if (aText.equalsIgnoreCase("none") || aText.equals("0")) {
				model.setChecked(false);
			} else {
				model.setChecked(aText.length() > 0 ? true : false);
			}

		} else {
			model.setChecked(false);
		}

		if (updateText && checkBox != null) {
			checkBox.setChecked(model.isChecked());
		} else {
			setCheckedSilently(model.isChecked());
		}

	}

	public TextCell(View layout, FormCellListener listener) {
		super(layout, listener);
	}

	public static TextCell create(LayoutInflater inflater, ViewGroup parent,
			FormCellListener listener) {
		View cellView = inflater.inflate(R.layout.form_cell_check_text, parent,
				false);
		return new TextCell(cellView, listener);
	}

	@Override
	public FormCellData getModel() {
		return model;
	}

	@Override
	public IBinder getWindowToken() {
		if (editText == null) {
			return null;
		}
		return editText.getWindowToken();
	}

	@Override
	public boolean isFocusable() {
		return editText.hasFocus();
	}

	@Override
	protected void bindViews(View cellLayout) {

		editText = (EditText) cellLayout.findViewById(R.id.form_cell_text);
		// While focused, the delete icon fills the right slot, and the cursor moves to the end.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;
				Drawable[] drawables = editText.getCompoundDrawables();
				if (hasFocus) {
					Drawable delete = v.getContext().getResources()
							.getDrawable(R.drawable.ic_accessory_delete);
					drawables[2] = delete;
				} else {
					drawables[2] = null;
				}
				editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0],
						drawables[1], drawables[2], drawables[3]);
				editText.setCompoundDrawablePadding(5);
				if (hasFocus) {
					String text = editText.getText().toString();
					if (text != null) {
						editText.setSelection(text.length());
					}
				}
				setSelected(hasFocus);
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView aEditTextView, int __,
					KeyEvent aEvent) {

				FormCellListener listener = TextCell.this.getListener();
				if (listener != null) {
					listener.onCellClicked(TextCell.this);
				}
				return true;
			}
		});

		editText.setOnTouchListener(new View.OnTouchListener() {
			private int leftPadding = 0;
			private int rightPadding = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				EditText editText = (EditText) v;
				// a tap on the right drawable clears the text
				if (v.hasFocus()) {
					if (rightPadding == 0) {
						rightPadding = editText.getCompoundPaddingRight();
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (event.getX() >= (v.getWidth() - rightPadding)) {
							return false;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (event.getX() >= (v.getWidth() - rightPadding)) {
							if (editText.getText() != null) {
								editText.getText().clear();
							}
							FormCellListener listener = TextCell.this
									.getListener();
							if (listener != null) {
								listener.onCellMoved(TextCell.this);
							}
							return false;
						}
					}
				}
				// a tap on the left drawable opens the quick list
				if (model != null && model.hasQuicklist()) {
					if (leftPadding == 0) {
						leftPadding = editText.getCompoundPaddingLeft();
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Consuming the down keeps the EditText from handling a tap on the
						// quicklist icon. The up reports onCellRemoved.
						if (event.getX() <= leftPadding) {
							return true;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (event.getX() <= leftPadding) {
							FormCellListener listener = TextCell.this
									.getListener();
							if (listener != null) {
								listener.onCellRemoved(TextCell.this);
							}
							return true;
						}
					}
				}

				return false;
			}
		});

		// The checkbox is bound after the editor, and its listener is active from here on.
		checkBox = (CheckBox) cellLayout
				.findViewById(R.id.form_cell_checkbox);
		checkBox.setOnCheckedChangeListener(checkListener);

		label = (TextView) cellLayout.findViewById(R.id.form_cell_label);
	}

	@Override
	protected void refreshContent() {
		setTextSilently(model.getSummary());
		setCheckedSilently(model.isChecked());

		label.setText(model.getHelpText());
		editText.setHint(model.getHint());

		Resources res = this.cellView.getResources();
		// Validation colors are parsed from model strings with Color.parseColor, which throws
		// IllegalArgumentException on a string it cannot read. An empty string falls back to the
		// eo_text or eo_error resources.
		if (model.hasError()) {

			View error = cellView.findViewById(R.id.form_cell_error_text);
			if (LangUtils.isEmpty(model.getValidationMessage())) {
				error.setVisibility(View.GONE);
			} else {
				error.setVisibility(View.VISIBLE);
				((TextView) error).setText(model.getValidationMessage());
			}
			if (!LangUtils.isEmpty(model.getValidationLabelColor())) {
				((TextView) error).setTextColor(Color.parseColor(model.getValidationLabelColor()));
			} else {
				((TextView) error).setTextColor(res
						.getColor(R.color.eo_text));
			}

			View errorIndicator = cellView
					.findViewById(R.id.form_cell_error_indicator);
			if (!LangUtils.isEmpty(model.getValidationBarColor())) {
				errorIndicator.setBackgroundColor(Color.parseColor(model.getValidationBarColor()));
			} else {
				errorIndicator.setBackgroundColor(res
						.getColor(R.color.eo_error));
			}
			errorIndicator.setVisibility(View.VISIBLE);

		} else {
			// With no error, the text is GONE and frees its space, while the indicator is
			// INVISIBLE and keeps its space.
			cellView.findViewById(R.id.form_cell_error_text).setVisibility(
					View.GONE);
			cellView.findViewById(R.id.form_cell_error_indicator)
					.setVisibility(View.INVISIBLE);

		}

		setFocusHighlight(editText.hasFocus());
	}

	@Override
	protected void refresh() {
		if (model == null) {
			return;
		}

		setLinkedIndent(model.getListener().hasParent());

		// The model configures the editor's input type before any text is written into it.
		model.applyInputType(editText);

		// The left drawable is set only when the model has a quicklist; this branch leaves
		// existing drawables otherwise untouched.
		if (model.hasQuicklist()) {
			Drawable[] drawables = editText.getCompoundDrawables();
			Drawable quickList = cellView.getContext().getResources()
					.getDrawable(R.drawable.ic_accessory_quicklist);
			drawables[0] = quickList;
			editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0],
					drawables[1], drawables[2], drawables[3]);
			editText.setCompoundDrawablePadding(5);
		}

		refreshContent();
	}

	@Override
	public void setModel(FormCellData aModel) {
		if (!(aModel instanceof BooleanFormCellData)) {
			return;
		}
		model = ((BooleanFormCellData) aModel);
	}

	@Override
	public void onEditStart() {
		editText.requestFocus();
	}

	@Override
	public void onEditEnd() {
		View next = editText.focusSearch(View.FOCUS_DOWN);
		if (next != null) {
			next.requestFocus();
		} else {
			editText.requestFocus();
		}
	}

	@Override
	public void insertText(String aText) {
		InputFilter[] filters = editText.getFilters();
		editText.setFilters(new InputFilter[0]);

		// setTextSilently detaches the watcher, so syncFromText is called directly to keep the box
		// in step. The model then gets setValue, not applyValue.
		setTextSilently(aText);
		syncFromText(aText, false);

		if (model != null) {
			model.setValue(aText);
		}
		editText.setFilters(filters);
	}

	@Override
	public int getSize() {
		// Horizontal gap in pixels from the editor's right edge to the cell's. Example: cell right
		// 720 and editor right 600 give 120.
		return cellView.getRight() - editText.getRight();
	}
}
