/*
 * Shows a multi-line text cell for a TextCell model whose edits flow back into that model.
 * setModel must come first, because refresh does nothing while the model is null. refresh then
 * places the icons, input type and newline filter, calls refreshContent to copy the model's text,
 * help label and error state into the views, and matches the expanded state to model.isEdited. A
 * text watcher writes typed text into the model, and setTextQuietly detaches it so that
 * model-driven updates are not echoed back. A touch listener sends taps on the left icon strip to
 * onCellRemoved and taps on the top strip to expand or collapse.
 */
package com.elvobex.totalmobile.fileeditor.formcell;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.totalmobile.fileeditor.form.TextCell;
import com.elvobex.util.LangUtils;
import com.elvobex.util.UIUtils;

public class TextAreaCell extends TextInputFormCell {

    /**
     * Stays null until setModel receives a TextCell; refreshContent reads it without a null check,
     * so it runs only through refresh.
     */
    private TextCell model;
    private TextView labelView;

    public TextAreaCell(View v, FormCellListener listener) {
        super(v, listener);
    }

    /**
     * Inflates without attaching to root (attachToRoot false), so the caller adds the view itself.
     */
    public static TextAreaCell create(LayoutInflater inflater, ViewGroup root, FormCellListener listener) {
        return new TextAreaCell(inflater.inflate(R.layout.form_cell_text_area, root, false), listener);
    }

    /**
     * Pushes the whole current text into the model after every change, so the model tracks what is
     * on screen.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            if(model != null) model.applyValue(s.toString());
        }
    };

    /**
     * Removing the watcher first stops text coming from the model from being applied back into the
     * model by afterTextChanged.
     */
    private void setTextQuietly(String text) {
        inputField.removeTextChangedListener(textWatcher);
        inputField.setText(text);
        inputField.addTextChangedListener(textWatcher);
    }

    @Override
    public FormCellData getModel() {
        return model;
    }

    @Override
    public IBinder getWindowToken() {
        // Null before bindViews has assigned the field.
        return inputField == null ? null : inputField.getWindowToken();
    }

    @Override
    public boolean isFocusable() {
        // Reports whether the field holds focus right now, not whether it can take focus.
        return inputField.hasFocus();
    }

    @Override
    protected void bindViews(View v) {
        inputField = (EditText)v.findViewById(com.elvobex.totalmobile.R.id.form_cell_text);
        // On gaining focus the caret moves to the end of the text, and the focus state is mirrored
        // into the cell's selected state either way.
        inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    EditText et = ((EditText)view);
                    String text = et.getText().toString();
                    if(text != null) et.setSelection(text.length());
                }
                setSelected(hasFocus);
            }
        });
        inputField.setOnTouchListener(new View.OnTouchListener() {
            // cached compound paddings that bound the icon tap areas
            private int leftPadding = 0;
            private int topPadding = 0;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final EditText editText = (EditText) view;
                if(model != null) {
                    Drawable[] drawables = editText.getCompoundDrawables();
                    // Each padding is cached once, and only when its drawable exists; while it is
                    // still 0, only touches at the very edge fall inside that strip.
                    if (leftPadding == 0 && drawables[0] != null) {
                        leftPadding = editText.getCompoundPaddingLeft();
                    }
                    if (topPadding == 0 && drawables[1] != null) {
                        topPadding = editText.getCompoundPaddingTop();
                    }

                    // Returning true on ACTION_DOWN inside an icon strip keeps the EditText from
                    // handling the press, so the matching ACTION_UP completes the icon tap
                    // instead.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // left quicklist icon
                        if (motionEvent.getX() <= leftPadding) {
                            return true;
                        }
                        if (motionEvent.getY() <= topPadding) {
                            return true;    // cell expand
                        }
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // left quicklist icon
                        if (motionEvent.getX() <= leftPadding) {
                            final FormCellListener listener =  getListener();
                            if(listener != null) {
                                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                listener.onCellRemoved(TextAreaCell.this);
                            }
                            return true;
                        }
                        // A tap on the top strip toggles between expanded and collapsed, then
                        // falls through to return false, so the EditText still receives the up
                        // event.
                        if (motionEvent.getY() <= topPadding) {
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            if(!expanded) {
                                beginExpand();
                            } else {
                                collapseAnimated(true);
                            }
                        }
                    }
                }
                // Returning false lets ordinary touches on the text reach the EditText for caret
                // placement and the keyboard.
                return false;
            }
        });
        labelView = (TextView)v.findViewById(com.elvobex.totalmobile.R.id.form_cell_label);
    }

    @Override
    protected void refreshContent() {
        setTextQuietly(model.getSummary());
        // The help label is hidden while the model is pending or has no help text.
        if(model.isPending() || LangUtils.isEmpty(model.getHelpText())) {
            labelView.setVisibility(View.GONE);
        } else {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(model.getHelpText());
        }
        // Puts the caret after the summary text just set; it is skipped when the summary is empty.
        if(!LangUtils.isEmpty(model.getSummary())) {
            inputField.setSelection(model.getSummary().length());
        }

        Resources resources = cellView.getResources();

        // With no error, the message is GONE but the indicator is only INVISIBLE, so the indicator
        // keeps its layout space.
        if(!model.hasError()) {
            cellView.findViewById(com.elvobex.totalmobile.R.id.form_cell_error_text).setVisibility(View.GONE);
            cellView.findViewById(com.elvobex.totalmobile.R.id.form_cell_error_indicator).setVisibility(View.INVISIBLE);
        } else {
            View errorText = cellView.findViewById(com.elvobex.totalmobile.R.id.form_cell_error_text);
            if(LangUtils.isEmpty(model.getValidationMessage())) {
                errorText.setVisibility(View.GONE);
            } else {
                errorText.setVisibility(View.VISIBLE);
                ((TextView)errorText).setText(model.getValidationMessage());
            }
            // The validation label color is used as a colour string for the error text.
            // Color.parseColor throws IllegalArgumentException if it cannot parse it.
            if(!LangUtils.isEmpty(model.getValidationLabelColor())) {
                ((TextView)errorText).setTextColor(Color.parseColor(model.getValidationLabelColor()));
            } else {
                ((TextView)errorText).setTextColor(resources.getColor(R.color.eo_text));
            }

            View indicator = cellView.findViewById(com.elvobex.totalmobile.R.id.form_cell_error_indicator);
            // The validation bar color is used as the indicator colour string, with the same
            // parsing rule as the validation label color.
            if(!LangUtils.isEmpty(model.getValidationBarColor())) {
                indicator.setBackgroundColor(Color.parseColor(model.getValidationBarColor()));
            } else {
                indicator.setBackgroundColor(resources.getColor(R.color.eo_error));
            }
            indicator.setVisibility(View.VISIBLE);
        }
        // Re-applies the focus highlight, because refreshing can run while the field already has
        // focus.
        setFocusHighlight(inputField.hasFocus());
    }

    @Override
    protected void refresh() {
        if(model == null) return;

        // Indents the cell when the model's listener reports a parent.
        setLinkedIndent(model.getListener().hasParent());

        // getCompoundDrawables returns left, top, right, bottom; only left (quicklist) and top
        // (expand) are replaced, and the right and bottom drawables are kept.
        if(this.model.hasQuicklist()) {
            Drawable[] drawables = inputField.getCompoundDrawables();
            drawables[0] = inputField.getContext().getResources().getDrawable(R.drawable.ic_accessory_quicklist);
            drawables[1] = inputField.getContext().getResources().getDrawable(R.drawable.ic_accessory_expand);
            inputField.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
            inputField.setCompoundDrawablePadding(5);
        } else {
            Drawable[] drawables = inputField.getCompoundDrawables();
            drawables[0] = null;
            drawables[1] = inputField.getContext().getResources().getDrawable(R.drawable.ic_accessory_expand);
            inputField.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
            inputField.setCompoundDrawablePadding(5);
        }

        model.applyInputType(inputField);
        // When newlines are not allowed, AllowedCharFilter rewrites typed or pasted line breaks;
        // otherwise an empty filter array removes any earlier filter.
        if(model.allowsNewlines()) {
            inputField.setFilters(new InputFilter[0]);
        } else {
            inputField.setFilters(new InputFilter[] { new AllowedCharFilter() });
        }

        refreshContent();

        // Restores the expanded state saved in the model without animation, for example when a
        // recycled cell is bound to a different model.
        if(model.isEdited() && !expanded) {
            expandAnimated(false);
        } else if(!model.isEdited() && expanded) {
            collapseAnimated(false);
        }
    }

    @Override
    public void setModel(FormCellData model) {
        // A model of any other type is ignored and the previous model stays bound.
        if(!(model instanceof TextCell)) {
            return;
        }
        this.model = (TextCell)model;
    }

    @Override
    public void onEditStart() {
        inputField.requestFocus();
    }

    @Override
    public void onEditEnd() {
        // Moves focus to the next focusable view below; if there is none, focus returns to this
        // field.
        View next = inputField.focusSearch(View.FOCUS_DOWN);
        if(next != null) {
            next.requestFocus();
        } else {
            inputField.requestFocus();
        }
    }

    @Override
    public void applyText(String result) {
        // The watcher is attached here, so setText already calls applyValue; the explicit call
        // repeats it with the same text.
        inputField.setText(result);
        if(model != null) model.applyValue(result);
    }

    @Override
    protected int getVerticalPadding() {
        // The label's current height is used as the vertical padding.
        return labelView.getHeight();
    }

    @Override
    protected void updateExpandIcon(boolean isOpen) {
        super.updateExpandIcon(isOpen);
        if(model != null) {
            model.setEdited(isOpen);
        }
    }

    @Override
    protected void onTextInserted(String text) {
        if(model != null) {
            model.applyValue(inputField.getText().toString());
        }
    }

    @Override
    public boolean isCollapsible() {
        return true;
    }

    @Override
    public int getSourceHeight() {
        return UIUtils.getLineHeight(inputField);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    // replaces line breaks with "; "
    private static class AllowedCharFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder sb = new StringBuilder(end - start);
            boolean isAllAllowed = true;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isAllowedChar(c)) {
                    sb.append(c);
                } else {
                    sb.append("; ");
                    isAllAllowed = false;
                }
            }
            return isAllAllowed ? null : sb;
        }

        private boolean isAllowedChar(char c) {
            return c != '\r' && c != '\n';
        }
    }
}
