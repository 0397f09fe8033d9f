/*
 * Shows a single-line text cell for a ScriptedCell model and reports each edit to an optional,
 * weakly held EditListener. refresh picks read-only or editable mode, swapping the key listener
 * and the focus listener that shows a right-hand delete icon while focused, then sets the left
 * quicklist icon and calls refreshContent to copy text, hint, label and error state from the
 * model. One touch listener handles three areas in order: the delete icon (clears the text and
 * calls onCellMoved), the quicklist icon (calls onCellRemoved), and everything else, which goes to
 * a gesture detector that also calls onCellRemoved on a single tap in calendar cells. Model-driven
 * text goes through setTextQuietly so that it does not trigger the watcher.
 */
package com.elvobex.totalmobile.fileeditor.formcell;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.totalmobile.fileeditor.form.ScriptedCell;
import com.elvobex.util.LangUtils;

import java.lang.ref.WeakReference;

/**
 * Standard single-line text field, with clear cancel button which is displayed only when the widget is focused.
 * It also has additional listener interface for value changes.
 */
public class TextFieldCell extends BaseFormCell {

    /**
     * Null until setModel receives a ScriptedCell; isEditable, refreshContent and refresh's later
     * steps rely on it being set.
     */
    private ScriptedCell model;
    public EditText editText;
    private TextView labelView;
    /**
     * A weak reference, so the cell does not keep the listener alive; once it is collected,
     * notifications stop silently.
     */
    private WeakReference<EditListener> editListenerRef;

    /**
     * when set, a read-only cell keeps its previous focus listener
     * */
    private boolean suppressFocusIcon = false;

    /**
     * key listener held while editing is disabled, so it can be put back
     * */
    private KeyListener savedKeyListener;

    public TextFieldCell(View v, FormCellListener listener) {
        super(v, listener);
    }

    /**
     * The edit listener is attached after construction, so it is already in place before the first
     * refresh.
     */
    public static TextFieldCell create(LayoutInflater inflater, ViewGroup root, FormCellListener listener, EditListener editListener) {
        TextFieldCell cell = new TextFieldCell(inflater.inflate(com.elvobex.totalmobile.R.layout.form_cell_text, root, false), listener);
        cell.setListener(editListener);
        return cell;
    }

    /**
     * Removing the key listener makes typing do nothing, and the cell-level click handlers are
     * cleared. enableEditing restores cursor visibility and the key listener.
     */
    private void disableEditing() {
        // Saves the key listener only when one is present, so a second call, with the listener
        // already removed, does not overwrite the saved one with null.
        if(editText != null) {
            editText.setCursorVisible(false);
            if(editText.getKeyListener() != null) {
                savedKeyListener = editText.getKeyListener();
            }
            editText.setKeyListener(null);
            editText.setLongClickable(false);
        }
        // Clears the cell-level click handlers; enableEditing does not restore them.
        if(cellView != null) {
            cellView.setOnClickListener(null);
            cellView.setOnLongClickListener(null);
        }
    }

    private void enableEditing() {
        if(editText != null) {
            editText.setCursorVisible(true);
            // Restores the saved listener only when none is set, leaving any listener set in
            // between in place.
            if(editText.getKeyListener() == null && savedKeyListener != null) {
                editText.setKeyListener(savedKeyListener);
            }
        }
    }

    /**
     * Writes the text into the model, then notifies the edit listener. This also runs when the
     * delete icon clears the field, with the empty string.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            if(model != null) {
                model.applyValue(s.toString());
            }
            if(editListenerRef != null && editListenerRef.get() != null) {
                editListenerRef.get().onFieldEdited(model);
            }
        }
    };

    private void setTextQuietly(String text) {
        // Filters are removed during the set so that model text is shown unaltered; the watcher is
        // detached so that neither applyValue nor onFieldEdited fires. Both are restored
        // afterwards.
        InputFilter[] inFilters= editText.getFilters();
        editText.setFilters(new InputFilter[0]);
        editText.removeTextChangedListener(textWatcher);
        editText.setText(text);
        // Puts the caret at the end of the new text.
        if(text != null) editText.setSelection(text.length());
        editText.addTextChangedListener(textWatcher);
        editText.setFilters(inFilters);
    }

    @Override
    public boolean isEditable() {
        // Follows the model's enabled flag, so it needs a model to be set.
        return model.isEnabled();
    }

    @Override
    public FormCellData getModel() {
        return model;
    }

    @Override
    public IBinder getWindowToken() {
        return editText == null ? null : editText.getWindowToken();
    }

    @Override
    public boolean isFocusable() {
        return editText.hasFocus();
    }

    @Override
    protected void bindViews(View v) {
        editText = (EditText)v.findViewById(com.elvobex.totalmobile.R.id.form_cell_text);
        labelView = (TextView)v.findViewById(com.elvobex.totalmobile.R.id.form_cell_label);

        // Fed every touch not consumed earlier in the touch listener; only onSingleTapUp acts, and
        // every callback returns false.
        final GestureDetector detector = new GestureDetector(editText.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // In calendar cells a single tap reports onCellRemoved, and normal EditText
                // handling still continues.
                if(model != null && model.isCalendar()) {
                    FormCellListener formCellListener = getListener();
                    if(formCellListener != null) {
                        formCellListener.onCellRemoved(TextFieldCell.this);
                    }
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            // cached compound paddings that bound the icon tap areas
            private int leftPadding = 0;
            private int rightPadding = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final EditText editText = (EditText) view;
                // The delete zone is active only while focused, matching when the editable focus
                // listener shows the delete icon. rightPadding is measured on the first touch
                // while focused.
                if(view.hasFocus()) {
                    // right delete icon
                    if(rightPadding == 0) {
                        rightPadding = editText.getCompoundPaddingRight();
                    }
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // Example: width 400 and rightPadding 60 give a delete zone of x ≥ 340.
                        // The down event there returns false, so the EditText still receives it.
                        if(motionEvent.getX() >= view.getWidth() - rightPadding) {
                            return false;
                        }
                    } else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if(motionEvent.getX() >= view.getWidth() - rightPadding) {
                            if(editText.getText() != null) {
                                // Clearing goes through the watcher, so the model receives an
                                // empty value and the edit listener is notified before onCellMoved
                                // is called.
                                editText.getText().clear();
                            }

                            FormCellListener listener = getListener();
                            if(listener != null) {
                                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                listener.onCellMoved(TextFieldCell.this);
                            }
                            return false;
                        }
                    }
                }

                // The left zone counts only when the model has a quicklist; both down and up there
                // are consumed, and the gesture detector does not see them.
                if(model != null) {
                    if (model.hasQuicklist()) {
                        if (leftPadding == 0) {
                            leftPadding = editText.getCompoundPaddingLeft();
                        }
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            // left quicklist icon
                            if (motionEvent.getX() <= leftPadding) {
                                return true;
                            }
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            // left quicklist icon
                            if (motionEvent.getX() <= leftPadding) {
                                FormCellListener listener = getListener();
                                if(listener != null) {
                                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                    listener.onCellRemoved(TextFieldCell.this);
                                }
                                return true;
                            }
                        }
                    }
                }
                // Touches outside both icon zones reach the detector, and returning false leaves
                // normal editing intact.
                detector.onTouchEvent(motionEvent);
                return false;
            }
        });



    }

    @Override
    protected void refreshContent() {
        setTextQuietly(model.getSummary());
        labelView.setText(model.getHelpText());
        // The model's default value appears as the hint while the field is empty.
        editText.setHint(model.getDefaultValue());

        Resources resources = cellView.getResources();
        if(!model.hasError()) {
            cellView.findViewById(com.elvobex.totalmobile.R.id.form_cell_error_text).setVisibility(View.GONE);
            cellView.findViewById(com.elvobex.totalmobile.R.id.form_cell_error_indicator).setVisibility(View.INVISIBLE);
        } else {
            View errorText = cellView.findViewById(com.elvobex.totalmobile.R.id.form_cell_error_text) ;
            // Unlike the area cell, the message is also hidden when the summary is empty, so an
            // empty field with an error shows only the indicator.
            if(LangUtils.isEmpty(model.getValidationMessage()) || LangUtils.isEmpty(model.getSummary())) {
                errorText.setVisibility(View.GONE);
            } else {
                errorText.setVisibility(View.VISIBLE);
                ((TextView)errorText).setText(model.getValidationMessage());
            }
            // The validation label color is parsed as the error text colour. Color.parseColor
            // throws on an unparseable value.
            if(!LangUtils.isEmpty(model.getValidationLabelColor())) {
                ((TextView)errorText).setTextColor(Color.parseColor(model.getValidationLabelColor()));
            } else {
                ((TextView)errorText).setTextColor(resources.getColor(R.color.eo_text));
            }

            View indicator = cellView.findViewById(com.elvobex.totalmobile.R.id.form_cell_error_indicator);
            // The validation bar color is parsed as the indicator colour, under the same rule.
            if(!LangUtils.isEmpty(model.getValidationBarColor())) {
                indicator.setBackgroundColor(Color.parseColor(model.getValidationBarColor()));
            } else {
                indicator.setBackgroundColor(resources.getColor(R.color.eo_error));
            }
            indicator.setVisibility(View.VISIBLE);
        }
        // Re-applies the focus highlight, because refreshing can run while the field already has
        // focus.
        setFocusHighlight(editText.hasFocus());

    }

    @Override
    public void refresh() {
        if (model == null ) return;

        // Indents the cell when the model's listener reports a parent.
        setLinkedIndent(model.getListener().hasParent());

        // Read-only mode: typing is disabled, and the focus listener only removes the right icon
        // and mirrors focus into the selected state.
        if(model.isReadOnly()) {
            disableEditing();
            if(!suppressFocusIcon) {
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        EditText editText = ((EditText) view);
                        Drawable[] drawables = editText.getCompoundDrawables();
                        drawables[2] = null;
                        editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
                        editText.setCompoundDrawablePadding(5);
                        setSelected(hasFocus);
                    }
                });
            }
        } else {
            enableEditing();
            // Editable mode: the delete icon is shown only while focused, and on focus the caret
            // moves to the end.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    EditText editText = ((EditText) view);
                    Drawable[] drawables = editText.getCompoundDrawables();

                    // hide delete button when not focused
                    if (hasFocus) {
                        drawables[2] = view.getContext().getResources().getDrawable(R.drawable.ic_accessory_delete);
                    } else {
                        drawables[2] = null;
                    }
                    editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
                    editText.setCompoundDrawablePadding(5);
                    // move the cursor to the end when focused
                    if (hasFocus) {
                        String text = editText.getText().toString();
                        if (text != null) editText.setSelection(text.length());
                    }
                    setSelected(hasFocus);
                }
            });

            // Any IME action, such as Done or Next, reports onCellClicked and is consumed by
            // returning true.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    FormCellListener listener = getListener();
                    if(listener != null) {
                        listener.onCellClicked(TextFieldCell.this);
                    }
                    return true;
                }
            });

            // The input type is applied only in editable mode.
            model.applyInputType(editText);
        }
        // Only the left drawable changes, and the right delete icon is kept. With no quicklist the
        // drawable padding drops to 0 until the next focus change sets it to 5 again.
        if(this.model.hasQuicklist()) {
            Drawable[] drawables = editText.getCompoundDrawables();
            drawables[0] = cellView.getContext().getResources().getDrawable(R.drawable.ic_accessory_quicklist);
            editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
            editText.setCompoundDrawablePadding(5);
        } else {
            Drawable[] drawables = editText.getCompoundDrawables();
            drawables[0] = null;
            editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
            editText.setCompoundDrawablePadding(0);
        }

        refreshContent();
    }

    @Override
    public void setModel(FormCellData model) {
        // A model of any other type is ignored and the previous model stays bound.
        if(!(model instanceof ScriptedCell)) {
            return;
        }
        this.model = (ScriptedCell)model;
    }

    @Override
    public void onEditStart() {
        editText.requestFocus();
    }

    @Override
    public void onEditEnd() {
        // Moves focus to the next focusable view below; if there is none, focus returns to this
        // field.
        View next = editText.focusSearch(View.FOCUS_DOWN);
        if(next != null) {
            next.requestFocus();
        } else {
            editText.requestFocus();
        }
    }

    /**
     * Sets the text bypassing the input filters and stores it in the model
     * @param result text to insert
     * */
    @Override
    public void insertText(String result) {
        InputFilter[] inFilters = editText.getFilters();
        editText.setFilters(new InputFilter[0]);

        // The watcher stays attached, so applyValue and onFieldEdited run here before setValue
        // stores the result.
        editText.setText(result);

        editText.setFilters(inFilters);

        if(model != null) {
            model.setValue(result);
        }
    }

    /**
     * Blurring disables editing and drops the delete icon; focusing re-enables editing and shows
     * it. The compound drawables are rebuilt each time.
     */
    public void onFocusChanged(boolean mIsFocusOpen) {
        if( !mIsFocusOpen ){
            //Blur
            disableEditing();
            if(editText != null) {
                Drawable[] drawables = editText.getCompoundDrawables();
                drawables[2] = null;
                editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
            }
        } else {
            //Focus
            enableEditing();
            // show the delete button
            if(editText != null){
                Drawable[] drawables = editText.getCompoundDrawables();
                drawables[2] = editText.getContext().getResources().getDrawable(R.drawable.ic_accessory_delete);
                editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
                editText.setCompoundDrawablePadding(5);
            }

        }
    }

    public void setListener(EditListener listener) {
        // A null listener still gives a reference, whose get() returns null, so the watcher skips
        // notifying.
        this.editListenerRef = new WeakReference<EditListener>(listener);
    }

    @Override
    public int getSize() {
        // Example: if cellView.getRight() is 1080 and editText.getRight() is 1000, the result is
        // 80. Each value comes from getRight, which is measured relative to that view's own
        // parent.
        return cellView.getRight() - editText.getRight();
    }

    /**
     * Interface for listening to field values changes
     * */
    public interface EditListener {
        /**
         * Called after the model has received the new value, with the bound model, which may be
         * null.
         */
        void onFieldEdited(ScriptedCell cell);
    }
}
