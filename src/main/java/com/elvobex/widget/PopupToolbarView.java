/*
 * Lays out one text button per MenuButtonDef in enum order, with a stretching spacer after Back so
 * the other buttons sit on the right. The buttons are kept in an array indexed by ordinal.
 * Visibility starts from each def's default and can be replaced by setButtonStates with a caller's
 * array in the same order. A click reads the def stored as the button's tag and calls each
 * delegate that is set: the basic ToolbarListener treats Close as Back, and the extended one
 * treats Ok as Done.
 */
package com.elvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The button row of the popup menus: Back, Close, Edit, Add, Done and Ok. Each button's visibility
 * is set from an array indexed by MenuButtonDef; a tap goes to the delegate.
 */
public class PopupToolbarView extends LinearLayout implements View.OnClickListener {

    public enum MenuButtonDef {
        /**
         * Constant order decides both the left-to-right order of the buttons and their slot in
         * every state array.
         */
        Back("Back", View.VISIBLE),
        Close("Close", View.GONE),
        Edit("Edit", View.VISIBLE),
        Add("Add", View.GONE),
        Done("Done", View.GONE),
        Ok("OK", View.GONE);

        private final String text;
        private final int defaultState;

        MenuButtonDef(String text, int defaultState) {
            this.text = text;
            this.defaultState = defaultState;
        }

        /**
         * The index is the ordinal, so reordering the constants also changes the meaning of any
         * state array built by callers.
         */
        public int getIndex() {
            return ordinal();
        }
    }

    public interface ToolbarListener {
        void onBack();

        void onEdit();

        void onAdd();

        void onDone();

        void onOk();
    }

    public interface IExtendedToolbar {
        void onBackClicked();

        void onCloseClicked();

        void onEditClicked();

        void onAddClicked();

        void onDoneClicked();
    }

    private final TextView[] buttons = new TextView[MenuButtonDef.values().length];
    private ToolbarListener listener;
    private IExtendedToolbar extendedListener;

    public PopupToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        for (MenuButtonDef def : MenuButtonDef.values()) {
            TextView button = new TextView(context);
            button.setText(def.text);
            button.setPadding(24, 12, 24, 12);
            button.setTag(def);
            button.setOnClickListener(this);
            // Back stays on the left, the others line up on the right after a spacer.
            addView(button);
            if (def == MenuButtonDef.Back) {
                // Width 0 with weight 1 makes the spacer take all the leftover width, pushing the
                // later buttons to the right edge.
                addView(new View(context), new LayoutParams(0, 1, 1f));
            }
            buttons[def.getIndex()] = button;
        }
        // By default only Back and Edit are visible; the rest are GONE.
        setButtonStates(getDefaultMenuButtonState());
    }

    public static int[] getDefaultMenuButtonState() {
        MenuButtonDef[] defs = MenuButtonDef.values();
        int[] states = new int[defs.length];
        for (MenuButtonDef def : defs) {
            states[def.getIndex()] = def.defaultState;
        }
        return states;
    }

    public View getButton(MenuButtonDef def) {
        return buttons[def.getIndex()];
    }

    public void setButtonStates(int[] states) {
        // Only the overlapping slots are applied. For example, {VISIBLE, VISIBLE} shows Back and
        // Close and leaves Edit through Ok as they were; extra entries are ignored.
        for (int i = 0; i < buttons.length && i < states.length; i++) {
            buttons[i].setVisibility(states[i]);
        }
    }

    public void setButtonText(MenuButtonDef def, String text) {
        buttons[def.getIndex()].setText(text);
    }

    public void setDelegate(ToolbarListener listener) {
        this.listener = listener;
    }

    /**
     * The two delegates are held separately, and both are called when both are set.
     */
    public void setDelegate(IExtendedToolbar listener) {
        this.extendedListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Every button this view creates carries its def as its tag.
        MenuButtonDef def = (MenuButtonDef) v.getTag();
        if (listener != null) {
            switch (def) {
                case Back: case Close: listener.onBack(); break;
                case Edit: listener.onEdit(); break;
                case Add: listener.onAdd(); break;
                case Done: listener.onDone(); break;
                case Ok: listener.onOk(); break;
            }
        }
        if (extendedListener != null) {
            switch (def) {
                case Back: extendedListener.onBackClicked(); break;
                case Close: extendedListener.onCloseClicked(); break;
                case Edit: extendedListener.onEditClicked(); break;
                case Add: extendedListener.onAddClicked(); break;
                case Done: case Ok: extendedListener.onDoneClicked(); break;
            }
        }
    }
}
