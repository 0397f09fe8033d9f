/*
 * A form row that pairs two labelled checkboxes with a text editor, bound to DualFormCellData.
 * refresh picks the layout's single-line or multi-line EditText as the inherited inputField and
 * moves the text watcher onto it. It then sets the accessory drawables and installs focus,
 * editor-action and touch handlers, and calls refreshContent last. Edits reach the model through
 * applyValue in the watcher, and checkbox changes through setPrimaryChecked or setSecondaryChecked
 * plus a listener callback. refreshContent writes model values back with these listeners detached,
 * so a redraw never echoes into the model. setModel must supply a DualFormCellData before refresh
 * does any work.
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
import android.view.HapticFeedbackConstants;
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
import com.elvobex.totalmobile.fileeditor.form.DualFormCellData;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.util.LangUtils;
import com.elvobex.util.UIUtils;

public class DoubleCheckCell extends TextInputFormCell {

	private TextView label;
	private CheckBox checkBox1;
	private CheckBox checkBox2;
	/**
	 * Stays null until setModel receives a DualFormCellData. isEditable, isCollapsible and
	 * refreshContent dereference it without a check.
	 */
	private DualFormCellData model;
	/**
	 * Both editors come from the layout; refresh aliases one of them into inputField and hides the
	 * other.
	 */
	private EditText singleLineText;
	private EditText multiLineText;

	/**
	 * With the listener detached, setChecked does not reach the model or the cell listener. The
	 * listener is reattached right after.
	 */
	private void setCheckSilently(CheckBox aCheckBox, boolean checked) {
		aCheckBox.setOnCheckedChangeListener(null);
		aCheckBox.setChecked(checked);
		aCheckBox.setOnCheckedChangeListener(checkListener);

	}

	private void setTextSilently(String aText) {
		// Don't let empty triggered event processed againg
		inputField.removeTextChangedListener(textWatcher);
		InputFilter[] filters = inputField.getFilters();
		// Filters are emptied for the duration of setText so the model's summary is shown as
		// given, not cut or rejected by a length or character filter.
		inputField.setFilters(new InputFilter[0]);

		inputField.setText(aText);

		inputField.addTextChangedListener(textWatcher);
		inputField.setFilters(filters);
	}

	/**
	 * Tells the two boxes apart by view id. A box with any other id skips the model update but
	 * still triggers the notification.
	 */
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (model == null) {
				return;
			}

			if (buttonView.getId() == R.id.form_cell_checkbox_1) {
				model.setPrimaryChecked(isChecked);
			} else if (buttonView.getId() == R.id.form_cell_checkbox_2) {
				model.setSecondaryChecked(isChecked);
			}

			FormCellListener listener = getListener();
			if (listener != null) {
				listener.onFocusChanged(DoubleCheckCell.this, isChecked);
			}

			// don't let go of the focus
			if (!inputField.hasFocus()) {
				// The focus request is posted, so it runs after the current check-change handling
				// has finished, not inside it.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						inputField.requestFocus();
					}
				});
			}
		}
	};

	/**
	 * Only afterTextChanged does work. It passes the whole current text to applyValue on every
	 * edit. It is attached only to the editor that inputField currently points at.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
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

	public DoubleCheckCell(View layout, FormCellListener listener) {
		super(layout, listener);
	}

	public static DoubleCheckCell create(LayoutInflater inflater,
			ViewGroup parent, FormCellListener listener) {
		View cellView = inflater.inflate(R.layout.form_cell_double_check_text,
				parent, false);
		return new DoubleCheckCell(cellView, listener);
	}

	/**
	 * Multi-line fields report not editable, single-line fields editable.
	 */
	@Override
	public boolean isEditable() {
		return !model.isMultiLine();
	}

	@Override
	public FormCellData getModel() {
		return model;
	}

	@Override
	public IBinder getWindowToken() {
		if (inputField == null) {
			return null;
		}
		return inputField.getWindowToken();
	}

	/**
	 * Reports whether the editor has focus right now, not whether it could take focus.
	 */
	@Override
	public boolean isFocusable() {
		return inputField.hasFocus();
	}

	@Override
	protected void bindViews(View cellLayout) {
		singleLineText = (EditText) cellLayout.findViewById(R.id.CellText);
		multiLineText = (EditText) cellLayout.findViewById(R.id.CellTextMulti);
		checkBox1 = (CheckBox) cellLayout
				.findViewById(R.id.form_cell_checkbox_1);
		checkBox2 = (CheckBox) cellLayout
				.findViewById(R.id.form_cell_checkbox_2);
		label = (TextView) cellLayout.findViewById(R.id.form_cell_label);
	}

	/**
	 * Only multi-line fields can collapse; insertText uses this to choose its path.
	 */
	@Override
	public boolean isCollapsible() {
		return model.isMultiLine();
	}

	@Override
	protected void refreshContent() {
		setTextSilently(model.getSummary());
		setCheckSilently(checkBox1, model.isPrimaryChecked());
		setCheckSilently(checkBox2, model.isSecondaryChecked());
		checkBox1.setText(model.getPrimaryLabel());
		checkBox2.setText(model.getSecondaryLabel());
		label.setText(model.getHelpText());
		inputField.setHint(model.getHint());

		Resources res = this.cellView.getResources();
		// The message line appears only when the validation message is non-empty. Both colors are
		// model strings given to Color.parseColor, which throws IllegalArgumentException if it
		// cannot parse them. An empty string falls back to eo_text or eo_error.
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

		setFocusHighlight(inputField.hasFocus());
	}

	@Override
	protected void refresh() {
		if (model == null) {
			return;
		}

		setLinkedIndent(model.getListener().hasParent());

		// The field is collapsed without animation before the editors are swapped.
		collapseAnimated(false);
		// The watcher leaves the previous editor so a hidden editor cannot keep writing into the
		// model. inputField is null on the first refresh.
		if (inputField != null) {
			inputField.removeTextChangedListener(textWatcher);
		}

		// switch between the single-line and the multi-line editor
		if (model.isMultiLine()) {
			inputField = multiLineText;
			singleLineText.setVisibility(View.GONE);
			multiLineText.setVisibility(View.VISIBLE);
		} else {
			inputField = singleLineText;
			multiLineText.setVisibility(View.GONE);
			singleLineText.setVisibility(View.VISIBLE);
		}

		collapsedHeight = -1;
		inputField.addTextChangedListener(textWatcher);
		// Android orders compound drawables left, top, right, bottom. The right slot is cleared
		// here because the focus listener adds the delete icon.
		Drawable[] drawables = inputField.getCompoundDrawables();
		drawables[2] = null;
		if (model.hasQuicklist()) {
			drawables[0] = cellView
					.getContext()
					.getResources()
					.getDrawable(
							R.drawable.ic_accessory_quicklist);
		} else {
			drawables[0] = null;
		}
		if (model.isMultiLine()) {
			Drawable expand = inputField.getContext().getResources()
					.getDrawable(R.drawable.ic_accessory_expand);
			drawables[1] = expand;
		} else {
			drawables[1] = null;
		}
		inputField.setCompoundDrawablesWithIntrinsicBounds(drawables[0],
				drawables[1], drawables[2], drawables[3]);
		inputField.setCompoundDrawablePadding(5);
		inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Only single-line editors get the delete icon in the right slot while focused;
				// multi-line editors keep just the quicklist and expand icons.
				if (!model.isMultiLine()) {
					EditText editText = (EditText) v;
					Drawable[] drawables = editText.getCompoundDrawables();
					if (hasFocus) {
						Drawable delete = v
								.getContext()
								.getResources()
								.getDrawable(
										R.drawable.ic_accessory_delete);
						drawables[2] = delete;
					} else {
						drawables[2] = null;
					}
					editText.setCompoundDrawablesWithIntrinsicBounds(
							drawables[0], drawables[1], drawables[2],
							drawables[3]);
					editText.setCompoundDrawablePadding(5);
				}
				// Gaining focus puts the cursor after the last character.
				if (hasFocus) {
					EditText editText = (EditText) v;
					String text = editText.getText().toString();
					if (text != null) {
						editText.setSelection(text.length());
					}
				}
				setSelected(hasFocus);
			}
		});

		// Every editor action, whether an IME action or Enter, reports onCellClicked and is
		// consumed by returning true.
		inputField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView aEditTextView,
							int __, KeyEvent aEvent) {

						FormCellListener listener = DoubleCheckCell.this
								.getListener();
						if (listener != null) {
							listener.onCellClicked(DoubleCheckCell.this);
						}
						return true;
					}
				});
		// Compound paddings include each drawable's width, so they mark the tap zones. Each is
		// read on first use and re-read while it is still 0. Example: width 400 and right padding
		// 60 make x at 340 or more the delete zone.
		inputField.setOnTouchListener(new View.OnTouchListener() {
			private int rightPadding = 0;
			private int leftPadding = 0;
			private int topPadding = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				EditText editText = (EditText) v;
				// a tap on the right drawable clears the text
				if (v.hasFocus() && editText.getCompoundDrawables()[2] != null) {
					if (rightPadding == 0) {
						rightPadding = editText.getCompoundPaddingRight();
					}
					// In the delete zone, both down and up return false so the EditText still gets
					// the gesture. On up, clearing the text fires the watcher, which passes "" to
					// applyValue, and then onCellMoved is reported.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (event.getX() >= (v.getWidth() - rightPadding)) {
							return false;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (event.getX() >= (v.getWidth() - rightPadding)) {
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							if (editText.getText() != null) {
								editText.getText().clear();
							}
							FormCellListener listener = DoubleCheckCell.this
									.getListener();
							if (listener != null) {
								listener.onCellMoved(DoubleCheckCell.this);
							}
							return false;
						}
					}
				}
				// left drawable opens the quick list, top drawable expands or collapses
				if (model != null && (model.hasQuicklist() || model.isMultiLine())) {
					if (leftPadding == 0) {
						leftPadding = editText.getCompoundPaddingLeft();
					}
					if (topPadding == 0) {
						topPadding = editText.getCompoundPaddingTop();
					}
					// A down in the quicklist zone returns true so the EditText does not start its
					// own handling. The matching up reports onCellRemoved.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (model.hasQuicklist() && event.getX() <= leftPadding) {
							return true;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {

						if (model.hasQuicklist() && event.getX() <= leftPadding) {
							FormCellListener listener = DoubleCheckCell.this
									.getListener();
							if (listener != null) {
								v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
								listener.onCellRemoved(DoubleCheckCell.this);
							}
							return true;
						} else if (model != null && model.isMultiLine()
								&& event.getY() <= topPadding) {
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							if (!expanded)
								beginExpand();
							else
								collapseAnimated(true);
						}

					}
				}
				return false;
			}
		});

		// Content is written last, once the chosen editor, its watcher and its handlers are in
		// place.
		refreshContent();
	}

	@Override
	public void setModel(FormCellData aModel) {
		if (!(aModel instanceof DualFormCellData)) {
			return;
		}
		model = ((DualFormCellData) aModel);
	}

	@Override
	public void onEditStart() {
		inputField.requestFocus();
	}

	@Override
	public void onEditEnd() {
		// Focus moves to the next focusable view below. When there is none, it stays on this
		// editor.
		View next = inputField.focusSearch(View.FOCUS_DOWN);
		if (next != null) {
			next.requestFocus();
		} else {
			inputField.requestFocus();
		}
	}

	/**
	 * Collapsible fields use the base insertion. Otherwise the watcher stays attached, so setText
	 * already calls applyValue before setValue runs.
	 */
	@Override
	public void insertText(String aText) {
		if (isCollapsible()) {
			super.insertText(aText);
		} else {
			InputFilter[] filters = inputField.getFilters();
			inputField.setFilters(new InputFilter[0]);

			inputField.setText(aText);
			if (model != null) {
				model.setValue(aText);
			}
			inputField.setFilters(filters);
		}
	}

	@Override
	public void applyText(String aText) {
		// Filters stay active here. The watcher fires on setText, so applyValue runs once from it
		// and once more below.
		inputField.setText(aText);
		if (model != null) {
			model.applyValue(aText);
		}
	}

	@Override
	public int getSourceHeight() {
		return UIUtils.getLineHeight(inputField);
	}

	/**
	 * Horizontal gap in pixels from the editor's right edge to the cell's. Example: cell right 720
	 * and editor right 640 give 80.
	 */
	@Override
	public int getSize() {
		return cellView.getRight() - inputField.getRight();
	}

	@Override
	protected int getVerticalPadding() {
		return label.getHeight();

	}

	@Override
	protected void updateExpandIcon(boolean aChecked) {
		// After the base class updates the icon, the model is told the new expanded state.
		super.updateExpandIcon(aChecked);
		if (model != null) {
			model.onToggle(aChecked);
		}
	}

	@Override
	protected void onTextInserted(String aText) {
		// Reads the editor's full text back, not just aText, so the model gets the combined result
		// of the insertion.
		if (model != null) {
			model.applyValue(inputField.getText().toString());
		}
	}
}
