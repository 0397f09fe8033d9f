/*
 * Base for text-entry cells that splice inserted text into an EditText and grow or shrink the
 * field with a height animation. insertText places new text at the cursor with single-space
 * separation, writes the result through applyText and reports it to the subclass's onTextInserted.
 * expandAnimated records the collapsed height the first time it runs, then grows the field to a
 * height supplied by the FormCellListener or derived from the screen size. collapseAnimated
 * shrinks the field back to that recorded height. The expanded and animating flags set by these
 * methods are what isVisibleNow and isEnabledNow report. beginExpand starts editing and runs the
 * animated expand after a delay.
 */
package com.elvobex.totalmobile.fileeditor.formcell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;

import com.elvobex.totalmobile.R;
import com.elvobex.util.LangUtils;
import com.elvobex.util.UIUtils;

public abstract class TextInputFormCell
    extends BaseFormCell {

    public EditText inputField;
    /**
     * -1 means not yet recorded. expandAnimated captures the field's height here on its first run
     * and reuses it afterwards, so repeated expands always measure from the original size.
     */
    protected int collapsedHeight = -1;
    protected boolean expanded;
    /**
     * Set true for the length of an animation and during beginExpand's delay; isEnabledNow returns
     * it.
     */
    protected boolean animating = false;

    public TextInputFormCell(View cellView, FormCellListener listener) {
        super(cellView, listener);

    }

    @Override
    public void insertText (String text) {
        // null clears the field. onTextInserted still runs at the end.
        if (text == null) {
            // Clears the field with an empty string, and still falls through to onTextInserted
            // with the now-empty text.
            applyText("");
        } else if (this.inputField.getText().length() == 0) {
            // An empty field simply takes the text, and the cursor moves to its end.
            applyText(text);
            this.inputField.setSelection(text.length());
        } else {
            String eText = this.inputField.getText().toString();
            int textLength = 0;
            if (eText != null) {
                textLength = eText.length();
            }
            // getSelectionStart returns -1 when there is no cursor. That case and a position past
            // the end both collapse to appending.
            int selStart = this.inputField.getSelectionStart();
            // keep the selection within the text
            if (selStart > textLength) {
                selStart = textLength;
            }
            // without a selection the text is appended at the end
            if (selStart < 0 ) { selStart = textLength; }

            int newSelPos = selStart;

            // if the note is blank just apply the text, no spacing
            String newText = eText;
            // Appending puts one space before the new text unless the existing text ends in a
            // space or newline. For example, "note" plus "x" gives "note x", with the cursor at 6.
            if (selStart == textLength) {
                if (!LangUtils.isEmpty(newText)) {
                    char endChar = newText.charAt(newText.length()-1);
                    if (endChar != ' ' && endChar != '\n') {
                        newText += " ";
                    }
                    newText += text;
                } else {
                    newText = text;
                }
                newSelPos = newText.length();

            } else if (selStart == 0) {
                // Inserting at the very start always adds a space after the new text. For example,
                // "x" before "note" gives "x note", and the cursor sits at 1, just after the
                // inserted text.
                newText = text + " " + eText;
                newSelPos = text.length();

            } else {
                // selStart != 0 && selStart != textLength

                String frontText = newText.substring(0, selStart);
                // Middle insertion pads each side only when needed. For example, "hello world"
                // with the cursor at 5 and text "abc": "hello" gains a trailing space and selStart
                // becomes 6. " world" already starts with a space, so the result is "hello abc
                // world" with the cursor at 9.
                String backText = newText.substring(selStart);

            /*
                We actually need to make sure the note will have a space before the text.  Otherwise
                 there is no need for an extra space char.
             */
                String frontChar;
                char backChar;
                if (frontText.length() > 0) {
                    frontChar = frontText.substring(frontText.length() - 1, frontText.length());
                    backChar = frontChar.charAt(0);
                    if (backChar != ' ' && backChar != '\n' && backChar != '\r') {
                        frontText = frontText + " ";
                        selStart++;
                    }
                }

            /*
                We also need a space between the text and the back part
             */
                String backChar2 = "";
                if (backText.length() > 0) {
                    backChar2 = backText.substring(0, 1);
                    backChar = backChar2.charAt(0);
                    if (backChar != ' ' && backChar != '\n' && backChar != '\r') {
                        backText = " " + backText;
                    }
                }
                newText = frontText + text + backText;
                newSelPos = selStart + text.length();
            }

            applyText(newText);

            // A cursor position the field rejects is ignored, so the text is still kept and
            // reported.
            try {
                this.inputField.setSelection(newSelPos);
            } catch (Throwable t) {
                // don't fret - the cursor isn't usually this helpful anyway...
            }
        }

        // Reads the field back after applyText, so subclasses see the final text, including any
        // added spacing.
        onTextInserted(this.inputField.getText().toString());
    }

    protected abstract int getVerticalPadding ();
    protected abstract void onTextInserted(String text);

    /**
     * Animates or snaps the field back to collapsedHeight. The listener is asked for the height
     * with willExpand false before measuring.
     */
    public void collapseAnimated (boolean animated) {
        if (this.inputField == null) {
            return;
        }
        FormCellListener listener = getListener();
        if (listener != null) {
            listener.getExpandedHeight(this, false);
        }
        final int strt = this.inputField.getHeight();
        // The amount to shrink. For example, a field 800 px tall with collapsedHeight 200 gives a
        // delta of 600.
        final int delta = strt - this.collapsedHeight;

        if (!animated) {
            this.inputField.getLayoutParams().height = this.collapsedHeight;
            this.inputField.requestLayout();
            updateExpandIcon(false);
        } else {

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Runs from the current height at interpolatedTime 0 down to collapsedHeight
                    // at 1.
                    int newHeight = (int) (TextInputFormCell.this.collapsedHeight + delta * (1 - interpolatedTime));
                    TextInputFormCell.this.inputField.getLayoutParams().height = newHeight;
                    TextInputFormCell.this.inputField.requestLayout();

                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    TextInputFormCell.this.updateExpandIcon(false);
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // who cares
                }
            });


            // houston we have lift off
            int durationInMs = (int) (delta / this.inputField.getContext().getResources().getDisplayMetrics().density);
            // The duration is one millisecond per density-independent pixel; 600 px at density 2.0
            // gives 300 ms. A negative delta, meaning the field is already shorter than
            // collapsedHeight, skips the animation, and the icon stays as it was.
            if (durationInMs >= 0) {
                a.setDuration(durationInMs);
                this.inputField.startAnimation(a);
            }
        }

    }

    /**
     * Grows the field to a target height, either snapping there or animating with a resize
     * callback on each frame.
     */
    public void expandAnimated (boolean animated) {
        if (this.inputField == null) {
            return;
        }
        if (this.collapsedHeight == -1) {
            this.collapsedHeight = this.inputField.getHeight();
        }
        DisplayMetrics dm = this.inputField.getContext().getResources().getDisplayMetrics();
        final int delta;

        int actionSize = UIUtils.getActionBarHeight(this.inputField.getContext());
        int statusHeight = UIUtils.getStatusBarHeight(this.inputField.getContext());

        int minTarget = 0;
        FormCellListener listener = getListener();
        if (listener != null) {
            minTarget = listener.getExpandedHeight(this, true);
        }

        final int start = this.inputField.getHeight();
        // A listener target above zero wins. For example, target 800, start 200 and padding 16
        // give 800 - 200 - 40 = 560. Without a target the field fills the screen below the bars:
        // 1920 - 200 - 168 - 72 - 32 = 1448 px.
        if (minTarget > 0) {
            delta = (int)(minTarget - start - getVerticalPadding() * 2.5);
        } else {
            delta = dm.heightPixels - start - actionSize - statusHeight - getVerticalPadding() * 2;
        }

        if (!animated) {
            // The snap path changes the height without calling onCellResized; only the animated
            // path reports each step.
            this.inputField.getLayoutParams().height = start + delta;
            this.inputField.requestLayout();
            updateExpandIcon(true);
        } else {
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    int newHeight = (int) (delta * interpolatedTime) + start;
                    TextInputFormCell.this.inputField.getLayoutParams().height = newHeight;
                    TextInputFormCell.this.inputField.requestLayout();
                    // Reports every frame so the listener can adjust the surrounding list while
                    // the field grows.
                    FormCellListener listener = TextInputFormCell.this.getListener();
                    if (listener != null) {
                        listener.onCellResized(TextInputFormCell.this);
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    TextInputFormCell.this.updateExpandIcon(true);
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // who cares
                }
            });


            // houston we have lift off
            int durationInMs = (int) (delta / this.inputField.getContext().getResources().getDisplayMetrics().density);
            // Same rule as in collapse: 560 px at density 2.0 runs for 280 ms, and a negative
            // delta starts no animation.
            if (durationInMs >= 0) {
                a.setDuration(durationInMs);
                this.inputField.startAnimation(a);
            }

        }
    }

    /**
     * Records the expanded state and swaps the top compound drawable (index 1 in the left, top,
     * right, bottom order) between the collapse and expand icons, keeping the other three
     * drawables.
     */
    protected void updateExpandIcon (boolean expanded) {
        this.expanded = expanded;
        if (expanded) {
            Drawable[] drawables = this.inputField.getCompoundDrawables();
            drawables[1] = this.inputField.getContext().getResources().getDrawable(R.drawable.ic_accessory_collapse);
            this.inputField.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
            // Removes the line limit so the taller field can show all of its text; the collapse
            // branch leaves the line count unchanged.
            this.inputField.setLines(Integer.MAX_VALUE);
        } else {
            Drawable[] drawables = this.inputField.getCompoundDrawables();
            drawables[1] = this.inputField.getContext().getResources().getDrawable(R.drawable.ic_accessory_expand);
            this.inputField.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
        }
    }

    /**
     * Marks the cell as animating right away, so isEnabledNow is true during the 500 ms wait. The
     * Handler posts to the calling thread's Looper, so this must run on a Looper thread such as
     * the UI thread.
     */
    protected void beginExpand () {
        animating = true;
        onEditStart();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                expandAnimated(true);
            }
        }, 500);
    }

    @Override
    public int[] getLocationOnScreen(Context context) {
        int statusHeight = UIUtils.getStatusBarHeight(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // get the actual point based on the cursor vertical position, not just the field position
        int[] coords = UIUtils.getCursorCoordinates(this.inputField);


        // get the x and y draw rects from the first icon
        Drawable[] drawable = this.inputField.getCompoundDrawables();

        int[] location = { 0, 0 };
        this.inputField.getLocationOnScreen(location);

        // Turns the cursor point from getCursorCoordinates into a screen point by adding the
        // field's screen position and the padding around the compound drawables. It expects both a
        // left and a top compound drawable to be set, because their intrinsic sizes are added
        // here.
        coords[0] = coords[0] + location[0] + drawable[0].getIntrinsicWidth() + this.inputField.getCompoundDrawablePadding();
        coords[1] = coords[1] + location[1] + statusHeight + drawable[1].getIntrinsicHeight() + this.inputField.getCompoundDrawablePadding();

        return coords;
    }

    @Override
    public boolean isVisibleNow() {
        // True between an expand and the next collapse, as recorded by updateExpandIcon.
        return expanded;
    }

    @Override
    public boolean isEnabledNow() {
        // True while an expand or collapse animation runs, or during beginExpand's delay.
        return animating;
    }

}
