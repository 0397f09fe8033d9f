/*
 * Shows a no-title dialog for adding or editing one quick-list entry, with an entry text and a
 * short name, and reports the outcome to an OnQuickListResultListener. Before it is shown, the
 * caller supplies state through loadArguments, setRequestCode and setListener. onCreateDialog
 * inflates the layout and bindViews fills it from that state. Save packs both trimmed fields and
 * the echoed arguments into an Intent and reports RESULT_OK. Cancel, a tap on the header and every
 * onStop report RESULT_CANCELED with null data, so a listener can receive a cancel after a save
 * has already been reported.
 */
package com.elvobex.totalmobile.fileeditor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.view.QuickListView;
import com.elvobex.util.DeviceUtils;

public class QuickListAddEditFragment extends DialogFragment {
    private final static TaggedLogger log = TaggedLogger.forTag("QuickListAddEditFragment");

    private OnQuickListResultListener listener;

    private String fieldCaption;

    /**
     * Read from the "mode" extra. In QuickListView.MODE_FIELD the short name tracks the text as it
     * is typed, and only QuickListView.MODE_ITEM loads a position.
     */
    private int mode;

    /**
     * Set through setRequestCode and passed back unchanged to the listener; bindViews also
     * compares it against the QuickListView modes to word the header.
     */
    private int requestCode;

    private boolean multiline;

    private String shortName;

    private String quickListText;

    /**
     * Index of the edited entry. It keeps its value unless loadArguments reads a MODE_ITEM intent,
     * and it is returned in the "position" extra.
     */
    private int position = -1;


    private EditText shortNameView;

    private EditText quickListTextView;

    private View dialogView;

    /**
     * Only the field that holds focus is used, because its window token identifies the window
     * whose soft keyboard is closed; with no focus or no activity, nothing happens.
     */
    private void hideKeyboard() {
        View focus = null;
        if (quickListTextView.hasFocus()) {
            focus = quickListTextView;
        }
        else if (shortNameView.hasFocus()) {
            focus = shortNameView;
        }
        Context c = getActivity();
        if (focus != null && c != null) {
            IBinder iBinder = focus.getWindowToken();
            InputMethodManager imm = (InputMethodManager) c.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(iBinder, 0);
        }
    }

    private void bindViews(View root) {
        quickListTextView = root.findViewById(R.id.quicklist_text);
        // Multiline mode adds the multi-line flag to the existing input type rather than replacing
        // it, anchors the text to the top and sizes the box to four lines.
        if (multiline) {
            quickListTextView.setInputType(quickListTextView.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            quickListTextView.setGravity(Gravity.TOP);
            quickListTextView.setLines(4);
        }
        // The cursor is put at the end of any preset text so typing appends to it.
        quickListTextView.setText(quickListText);
        if (quickListText != null) {
            quickListTextView.setSelection(quickListText.length());
        }
        shortNameView = root.findViewById(R.id.quicklist_shortname);
        // Newlines are turned into spaces because the short name is shown as a single line.
        if (shortName == null) {
            shortName = "";
        } else {
            shortName = shortName.replaceAll("\n", " ");
        }
        shortNameView.setText(shortName);
        if (shortName != null) {
            shortNameView.setSelection(shortName.length());
        }
        quickListTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In field mode every edit overwrites the short name, so any manual edit to it is
                // lost on the next text change.
                if (mode == QuickListView.MODE_FIELD) {
                    String ss = quickListTextView.getText().toString().replaceAll("\n", " ");
                    // Replacing "\n" with " " keeps the length, so the check applies to ss. A
                    // 25-character text is copied whole, while a 30-character text gives its first
                    // 24 characters; 26 and up are cut to 24.
                    if (quickListTextView.getText().length() < 26)
                        shortNameView.setText(ss);
                    else shortNameView.setText(ss.substring(0, 24));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        TextView headerTitle = root.findViewById(R.id.quickListHeaderTitle);
        if (headerTitle != null) {
            // The branch is chosen by requestCode, not by mode: MODE_FIELD reads "Add", MODE_ITEM
            // reads "Edit", and any other code reads "QuickList".
            if (requestCode == QuickListView.MODE_FIELD)
                headerTitle.setText("Add: " + fieldCaption);
            else if (requestCode == QuickListView.MODE_ITEM)
                headerTitle.setText("Edit: " + fieldCaption);
            else headerTitle.setText("QuickList: " + fieldCaption);
            // The header doubles as a close control and reports a cancel, because the dialog
            // itself cannot be cancelled.
            headerTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishWithResult(Activity.RESULT_CANCELED, null);
                    dismiss();
                }
            });
        }
    }

    /**
     * The listener is notified first. hideKeyboard dereferences view fields that stay null until
     * onCreateDialog has bound them, so any throwable from it is dropped and the result is still
     * delivered.
     */
    private void finishWithResult(int resultCode, Intent data) {
        if(listener != null)
            listener.onResult(requestCode, resultCode, data);
        try {
            hideKeyboard();
        } catch (Throwable ignore) {
        }
    }

    private void saveResult() {
        Bundle extras = new Bundle();
        // Both values are trimmed, so entered leading and trailing whitespace and newlines are not
        // returned.
        extras.putString("quicklisttext", quickListTextView.getText().toString().trim());
        extras.putString("shortname", shortNameView.getText().toString().trim());
        // Position, mode, multiline and caption are echoed back so the receiver can tell which
        // entry and field the result belongs to.
        extras.putInt("position", position);
        extras.putInt("mode", mode);
        extras.putBoolean("multiline", multiline);
        extras.putString("fieldcaption", fieldCaption);
        Intent i = new Intent();
        i.putExtras(extras);
        finishWithResult(Activity.RESULT_OK, i);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // This runs on every stop, including after Save or Cancel has already called
        // finishWithResult.
        finishWithResult(Activity.RESULT_CANCELED, null);
        super.onStop();
    }

    public void loadArguments(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            mode = intent.getExtras().getInt("mode");
            fieldCaption = intent.getExtras().getString("fieldcaption");
            shortName = intent.getExtras().getString("shortname");
            quickListText = intent.getExtras().getString("quicklisttext");
            multiline = intent.getExtras().getBoolean("multiline");
            // For other modes position keeps its current value, which is -1 unless it was set
            // earlier.
            if(mode == QuickListView.MODE_ITEM)
                position = intent.getExtras().getInt("position");
        }
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setListener(OnQuickListResultListener listener) {
        this.listener = listener;
    }

    public QuickListAddEditFragment() {
        super();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle arg0) {
        if (log.isLoggable(Log.DEBUG)) log.debug("onActivityCreated");
        super.onActivityCreated(arg0);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        DeviceUtils.isSmallerThanDp(activity, 600);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        // fieldCaption is only assigned by loadArguments, so a dialog shown without arguments
        // closes itself at once.
        if (fieldCaption == null) {
            dismiss();
        } else if (quickListTextView != null) {
            // The keyboard is forced visible only when the text field actually gained focus.
            if (quickListTextView.requestFocus()) {
                Dialog alertDialog = getDialog();
                if (alertDialog != null && alertDialog.getWindow() != null)
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both buttons close through dismiss after reporting, so the result always reaches the
        // listener before the dialog goes.
        AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setPositiveButton(R.string.quicklist_save,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveResult();
                        dismiss();
                    }
                });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                finishWithResult(Activity.RESULT_CANCELED, null);
                dismiss();
            }
        });
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.quicklist_addedit, null);
        this.bindViews(dialogView);
        alertDialogBuilder.setView(dialogView);
        // With cancelable and outside touches both off, Back and outside taps do nothing; only the
        // two buttons or the header close the dialog.
        alertDialogBuilder.setCancelable(false);
        Dialog alertDialog = alertDialogBuilder.create();
        // The feature request is made on the freshly created dialog, before it is shown, since
        // window features must be set before content is added.
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * The call mirrors onActivityResult. data is null for RESULT_CANCELED, and for RESULT_OK it
     * carries the extras built in saveResult.
     */
    public interface OnQuickListResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }
}
