/*
 * Shows the active document's field notes in an editable text box. On a normal screen it is a
 * frameless fragment; otherwise it is an AlertDialog sized to 80% by 60% of the display. onAttach
 * picks the mode before onCreate, onCreateView, onCreateDialog and onActivityCreated read it.
 * Whichever of onCreateView or onCreateDialog builds the view calls setupViews, which loads the
 * text, wires the done controls and applies the font-size preference. The text is written back
 * through saveNotesFromView on done clicks and in onDismiss, and onPause dismisses, so leaving the
 * screen also saves and tells an attached TabChangeListener to show tab 1.
 */
package com.elvobex.totalmobile.fileeditor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.util.DeviceUtils;

public class FieldNotesFragment extends DialogFragment {
    private static final TaggedLogger LOG = TaggedLogger.forTag("FieldNotesFragment");

    /**
     * Decides which of the two view paths runs. False uses the frameless layout from onCreateView;
     * true uses the AlertDialog layout from onCreateDialog.
     */
    private boolean isDialogMode = false;

    /**
     * Set only when the host activity implements the interface, so it can stay null, which
     * onDismiss checks.
     */
    private NotesFragment.TabChangeListener listener;

    /**
     * Assigned in onCreateView or onCreateDialog before setupViews runs, so the font step and
     * saveNotesFromView depend on one of those having run first.
     */
    private View rootView;

    @Override
    public void onAttach(Activity activity) {

        if(activity instanceof NotesFragment.TabChangeListener) {
            this.listener = (NotesFragment.TabChangeListener)activity;
        }

        // check if we're running on a phone, in which case we
        // want to use dialog mode.
        isDialogMode = !DeviceUtils.isNormalScreen(activity);

        // The mode is set before the superclass callback, so every later lifecycle step sees it.
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Only fragment mode gets the frameless style. It has to be set here, before the dialog is
        // built after onCreate.
        if(!isDialogMode) {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // In dialog mode the content comes from onCreateDialog, so nothing is inflated here.
        if(isDialogMode) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(R.layout.field_notes_fragment_layout, null);

        setupViews(rootView);

        return rootView;
    }

    private void setupViews(View view) {

        // The content view isn't focused by default, so if there
        // is some text entry request going on, while we're not
        // visible, then it starts going somewhere else. This
        // fixes it.
        focusContainer(view);

        EditText fieldNoteTextView = (EditText)view.findViewById(R.id.fieldnote_text);
        String text = loadFieldNotes();
        // loadFieldNotes may return null, which leaves the box empty.
        fieldNoteTextView.setText(text);

        // Puts the cursor at the end of the loaded text. For example, "abc" comes back as
        // "abc\r\n", length 5, so the cursor lands on the empty last line.
        if(text != null && text.length() > 0) {
            fieldNoteTextView.setSelection(text.length());
        }

        // The header title and the done button both save and close. Either may be absent from a
        // layout, hence the null checks.
        View headerView = view.findViewById(R.id.fieldNotesHeaderTitle);
        if(headerView != null) {
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveNotesFromView();
                    dismiss();
                }
            });
        }

        View headerButton = view.findViewById(R.id.toolbar_done);
        if (headerButton != null) {
            headerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveNotesFromView();
                    dismiss();
                }
            });
        }


        // Dimension resources are already in pixels, so COMPLEX_UNIT_PX keeps them from being
        // scaled a second time. Any size other than small or large gets medium.
        EditText editText = (EditText) rootView.findViewById(R.id.fieldnote_text);
        TOTALMobilePreferences.TextNoteFontSize size = TOTALMobilePreferences.getPreferences().getTextNoteFontSize();
        if (size == TOTALMobilePreferences.TextNoteFontSize.FONTSIZE_SMALL) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.textnote_fontsize_small));
        } else if (size == TOTALMobilePreferences.TextNoteFontSize.FONTSIZE_LARGE) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.textnote_fontsize_large));
        } else {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.textnote_fontsize_medium));
        }
    }

    private String loadFieldNotes() {
        String text = com.elvobex.model.TotalXML.getActiveInstance().getFieldNotes().readText();

        // Null is passed through unchanged. For example, "  notes \n" becomes "notes\r\n", and
        // whitespace-only text becomes "".
        if(text != null) {
            text = text.trim();

            if (text.length() > 0) {
                // Only do this if there is something to work with.
                // Always make sure we have a trailing empty line.
                text += "\r\n";
            }
        }

        return text;
    }

    private void saveFieldNotes(Editable editText) {
        try {
            // The text is saved into the active model and then flushed. Any exception is logged
            // and dropped, so the editor still closes when writing fails.
            com.elvobex.model.TotalXML.getActiveInstance().getFieldNotes().saveText(editText.toString());

            com.elvobex.model.TotalXML.getActiveInstance().flush();
        } catch (Exception e) {
            LOG.error("saveFieldNotes: exception=" + e.getMessage());
        }
    }

    /**
     * Sometimes focus is retained by some editable text field as this fragment
     * is displayed. So we want to glom that focus onto our base container so
     * that focus goes no where.
     */
    private void focusContainer(View view) {

        View container = view.findViewById(R.id.field_notes_container);
        if(container != null) {
            container.requestFocus();
        }
    }

    private void sizeDialog(Dialog dialog) {
        // Resizes only in dialog mode. For example, a 1080x1920 display gives an 864x1152 window.
        if(dialog == null || isDetached()) {
            return;
        }

        if(!isDialogMode)
            return;

        if(isDialogMode) {

            float percentW = 0.8f;
            float percentH = 0.6f;

            DisplayMetrics displaymetrics = getActivity().getResources().getDisplayMetrics();
            int screenWidth = displaymetrics.widthPixels;
            int screenHeight = displaymetrics.heightPixels;

            int x = (int) (screenWidth * percentW);
            int y = (int) (screenHeight * percentH);

            dialog.getWindow().setLayout(x, y);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rotation swaps the display's pixel sizes, so the window is resized again.
        sizeDialog(getDialog());

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onDismiss: ");
        }

        // The notes are saved before the listener switches tabs, so the tab it shows sees the
        // saved text.
        saveNotesFromView();

        if(listener != null) {
            listener.onTabChanged(1);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        if(LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onPause: ");
        }

        // Dismissing here runs onDismiss, so pausing the activity saves the notes and closes the
        // editor.
        dismiss();

        super.onPause();
    }

    @Override
    public void onResume() {
        // Resized on every resume, so the size also follows changes made while paused.
        sizeDialog(getDialog());

        // Give the view time to settle before requesting focus and the keyboard.
        new Handler().postDelayed(new Runnable() { public void run() {

            // The runnable runs 500 ms later, so rootView, the EditText and getActivity() are checked again
            // at that time instead of being assumed.
            if(rootView != null) {
                EditText view = (EditText)rootView.findViewById(R.id.fieldnote_text);
                if(view != null) {
                    view.requestFocus();

                    if(getActivity() != null) {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(view, 0);
                    }
                }
            }
        }}, 500);

        super.onResume();
    }

    public void saveNotesFromView() {
        // Needs rootView, so it must not be called before the view has been built.
        EditText fieldNoteTextView = (EditText)rootView.findViewById(R.id.fieldnote_text);
        Editable text = fieldNoteTextView.getText();
        saveFieldNotes(text);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // In fragment mode the keyboard is shown with the window, and the layout shrinks to fit
        // above it.
        if (!isDialogMode) {
            Window window = getDialog().getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        super.onActivityCreated(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fragment mode uses the default dialog, whose content comes from onCreateView.
        if (!isDialogMode) {
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        rootView = getActivity().getLayoutInflater().inflate(R.layout.field_notes_dialog_fragment_layout, null);

        setupViews(rootView);

        builder.setView(rootView);

        // Create the AlertDialog object and return it
        AlertDialog alertDialog = builder.create();

        // Outside touches do not close the dialog, but back can still cancel it, which also
        // reaches onDismiss.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }
}
