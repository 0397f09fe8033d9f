/*
 * Lets the user pick a wall angle below 180, either by dragging an angle picker, by tapping one of
 * six preset keys, or by typing digits on on-screen keyboards, then returns the chosen value as
 * text. The angle is kept as a string in one field that every input path writes through
 * applyAngle, which also updates the text display and the picker. When mirrored is set, the picker
 * shows 180 minus the stored angle, and each conversion between the picker and the text reverses
 * that. Setters must be called before the views are built, because initViews reads direction and
 * angle once.
 */
package com.elvobex.sketcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import com.elvobex.util.LangUtils;
import java.util.Locale;

public class AngledWallDialog
        extends BaseSketchFragment
        implements View.OnKeyListener, KeyboardView.OnKeyboardActionListener {

    private AngleDirectionPicker anglePicker;

    /**
     * Parsed as a float and handed to the picker as its input wall angle, but only while the views
     * are being built.
     */
    private String direction;
    private String angle;
    /**
     * Starts true so that the first digit key replaces the initial angle text instead of appending
     * to it. Presets set it again.
     */
    private boolean startNewEntry = true;

    private boolean mirrored;

    /**
     * anglePicker must be assigned before applyAngle or setAngleFloat runs, since both write to
     * it.
     */
    private void initViews(View viewRoot) {
        anglePicker = (AngleDirectionPicker) viewRoot.findViewById(ResourceIds.resLowerJ);
        if (direction != null) {
            anglePicker.setInputWallAngle(Float.parseFloat(direction));
        }
        anglePicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float angle = anglePicker.getAngle();
                    // Turns the picker's angle back into the stored, unmirrored angle: for
                    // example, a picker at 120 becomes 60.
                    if (mirrored) {
                        angle = 180 - angle;
                    }
                    AngledWallDialog.this.angle = Float.toString(angle);
                    finishWithResult(true);

                    return true;
                }

                return false;
            }
        });

        // With no angle supplied, the picker's current angle becomes the starting text.
        if (angle == null) {
            setAngleFloat(anglePicker.getAngle());
        } else {
            applyAngle(angle);
        }


        final View btnFlip = viewRoot.findViewById(ResourceIds.resLowerR2);
        if (btnFlip != null) {
            btnFlip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Mirrors the typed angle, so 30 becomes "150.0". Null or unparseable text
                        // leaves everything unchanged.
                        float curAngle = Float.parseFloat(angle);
                        curAngle = 180 - curAngle;
                        applyAngle(Float.toString(curAngle));
                    } catch (Throwable e) {

                    }
                }
            });
        }

        setupCloseButton();
        setupKeyboards();
    }

    /**
     * Raising startNewEntry makes a digit typed after a preset start a fresh number.
     */
    private void presetAngle(float a) {
        startNewEntry = true;
        setAngleFloat(a);
    }

    private void finishWithResult(boolean accept) {
        Intent result = new Intent();
        result.putExtra("Angle", angle);

        // Sends the angle string under the extra "Angle", with request code 8 and RESULT_OK.
        sendResultAndDismiss(8, Activity.RESULT_OK, result);
    }

    private void setupCloseButton() {
        View btnClose = view.findViewById(ResourceIds.resUpperB2);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Does nothing without an activity. Each of the three keyboard views that exists gets its own
     * layout, but this object is the listener for all of them.
     */
    private void setupKeyboards() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        KeyboardView keyboardView;
        keyboardView = (KeyboardView) view.findViewById(ResourceIds.resUpperO0);
        if (keyboardView != null) {
            keyboardView.setKeyboard(new Keyboard(activity, KeyboardLayouts.a));
            keyboardView.setEnabled(true);
            keyboardView.setPreviewEnabled(true);
            keyboardView.setOnKeyListener(this);
            keyboardView.setOnKeyboardActionListener(this);
            keyboardView.setVisibility(View.VISIBLE);
            keyboardView.invalidateAllKeys();
        }

        keyboardView = (KeyboardView) view.findViewById(ResourceIds.resUpperU0);
        if (keyboardView != null) {
            keyboardView.setKeyboard(new Keyboard(activity, KeyboardLayouts.o));
            keyboardView.setEnabled(true);
            keyboardView.setPreviewEnabled(true);
            keyboardView.setOnKeyListener(this);
            keyboardView.setOnKeyboardActionListener(this);
            keyboardView.setVisibility(View.VISIBLE);
            keyboardView.invalidateAllKeys();
        }

        keyboardView = (KeyboardView) view.findViewById(ResourceIds.resUpperT0);
        if (keyboardView != null) {
            keyboardView.setKeyboard(new Keyboard(activity, KeyboardLayouts.m));
            keyboardView.setEnabled(true);
            keyboardView.setPreviewEnabled(true);
            keyboardView.setOnKeyListener(this);
            keyboardView.setOnKeyboardActionListener(this);
            keyboardView.setVisibility(View.VISIBLE);
            keyboardView.invalidateAllKeys();
        }
    }

    private void refreshDisplay() {
        // Shows the stored text as it is, never the mirrored value.
        TextView txtInput = (TextView) view.findViewById(ResourceIds.resLowerQ2);
        if (txtInput != null) {
            txtInput.setText(getAngle());
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    public String getAngle() {
        return angle;
    }

    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {
        // Preset keys are identified by integers from resources. Any other key goes on to pressKey
        // as an edit to the text.
        Resources r = getResources();
        if (r.getInteger(Dimens.g) == primaryCode) {
            presetAngle(30);
        } else if (r.getInteger(Dimens.i) == primaryCode) {
            presetAngle(45);
        } else if (r.getInteger(Dimens.l) == primaryCode) {
            presetAngle(60);
        } else if (r.getInteger(Dimens.n) == primaryCode) {
            presetAngle(75);
        } else if (r.getInteger(Dimens.q) == primaryCode) {
            presetAngle(90);
        } else if (r.getInteger(Dimens.c) == primaryCode) {
            presetAngle(105);
        } else {
            pressKey(primaryCode);
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {

    }

    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }

    public void pressKey(int keyCode) {
        String input = buildInput(keyCode);
        applyAngle(input);
    }

    /**
     * Returns the edited text without storing it; pressKey then stores it through applyAngle.
     */
    protected String buildInput(int keyCode) {
        String displayedText = new String(getAngle());

        Resources r = getResources();

        // Keys accepted here are appended as the character equal to their key code, so their
        // resource integers must be character codes.
        if (r.getInteger(Dimens.a) == keyCode
                || r.getInteger(Dimens.b) == keyCode
                || r.getInteger(Dimens.e) == keyCode
                || r.getInteger(Dimens.f) == keyCode
                || r.getInteger(Dimens.h) == keyCode
                || r.getInteger(Dimens.j) == keyCode
                || r.getInteger(Dimens.k) == keyCode
                || r.getInteger(Dimens.m) == keyCode
                || r.getInteger(Dimens.o) == keyCode
                || r.getInteger(Dimens.p) == keyCode
                || r.getInteger(Dimens.F) == keyCode
                ) {
            if (startNewEntry) {
                displayedText = new String();
                startNewEntry = false;
            }
            // A Dimens.F key on empty text gets a leading "0", so the result is "0." rather than a
            // bare ".".
            if (displayedText.length() == 0
                    && r.getInteger(Dimens.F) == keyCode) {
                displayedText = "0";
            }

            // a single decimal point and at most two decimals
            boolean floatOk = displayedText.contains(".") == false || (r.getInteger(Dimens.F) == keyCode == false && displayedText.indexOf(".") + 2 >= displayedText.length());
            // Checks the candidate text before appending: "17" plus '9' gives 179 and is accepted,
            // while "18" plus '0' gives 180 and is rejected.
            boolean isLessThan180 = floatOk && Float.valueOf(displayedText + (char) keyCode) < 180;

            if (floatOk && isLessThan180) {
                displayedText += (char) keyCode;
            }
        } else if (r.getInteger(Dimens.w) == keyCode) {
            // Deletes the last character and leaves empty text empty. startNewEntry is not
            // changed.
            int len = displayedText.length();
            if (len > 0) {
                displayedText = displayedText.substring(0, len - 1);
            }
        }

        return displayedText;
    }

    public void setAngleFloat(float angle) {
        // The inner format builds the pattern "%.2f". Locale.US keeps the separator a dot, which
        // the trimming loop and buildInput rely on.
        String text = String.format(Locale.US, String.format("%%.%df", 2), angle);

        // Trims trailing zeros, then the dot: 45.00 gives "45" and 30.50 gives "30.5". The loop
        // stops once no dot is left, so "100.00" becomes "100" and not "1".
        while (text.contains(".") && (text.endsWith("0") || text.endsWith("."))) {
            text = text.substring(0, text.length() - 1);
        }

        applyAngle(text);
    }

    /**
     * The text is stored and displayed even when it cannot be parsed. Empty text, such as after
     * deleting every digit, leaves the picker where it is.
     */
    public void applyAngle(String angle) {
        this.angle = angle;

        refreshDisplay();

        try {
            if (!LangUtils.isEmpty(this.angle)) {
                float theAngle = Float.parseFloat(this.angle);
                if (!Float.isNaN(theAngle)) {
                    if (mirrored) {
                        theAngle = 180 - theAngle;
                    }
                    anglePicker.setAngle(theAngle);
                }
            }
        } catch (Exception ex) {
            // Parse failures and picker errors are logged, so the text field and the picker can
            // show different values.
            Log.e("Sketch", "DialogAngledWall: exception: " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Read at each conversion, so it should be set before the views are built.
     */
    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * Only stores the value. The display and the picker pick it up in initViews.
     */
    public void setAngle(String angle) {
        this.angle = angle;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    @Override
    protected void updateSize(Dialog dialog) {
        // Nothing to do here
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without resizing, the fragment is frameless and builds its view in onCreateView.
        // Otherwise onCreateDialog builds an AlertDialog.
        if (!shouldResize) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }

        if (savedInstanceState != null) {
            // Restored values fill only empty fields, so values set through the setters before
            // creation win over saved state.
            if (LangUtils.isEmpty(direction)) {
                direction = savedInstanceState.getString("Direction");
            }
            if (LangUtils.isEmpty(angle)) {
                angle = savedInstanceState.getString("Angle");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (shouldResize) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        view = inflater.inflate(LayoutIds.B, null);
        initViews(view);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (shouldResize) {
            // Builds the resizing variant from layout A: it has no title and cannot be cancelled,
            // so it closes only through the close button or a result.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            view = inflater.inflate(LayoutIds.A, null);
            initViews(view);

            dialogBuilder.setView(view);
            dialogBuilder.setCancelable(false);

            AlertDialog dialog = dialogBuilder.create();

            Window window = dialog.getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);

            return dialog;
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Empty values are not saved, which matches the emptiness checks in onCreate.
        if (!LangUtils.isEmpty(direction)) {
            outState.putString("Direction", direction);
        }
        if (!LangUtils.isEmpty(angle)) {
            outState.putString("Angle", angle);
        }
        super.onSaveInstanceState(outState);
    }
}
