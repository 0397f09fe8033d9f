/*
 * Collects a username and password and passes them on. Submitting stores them in FNCSettings,
 * hands them to the LoginResultListener inside an Intent and dismisses the fragment. onAttach
 * checks the screen size and picks a mode before onCreate runs. On normal screens the login layout
 * is inflated directly as a frameless full view in onCreateView; otherwise onCreateDialog wraps
 * the same layout in an AlertDialog with Continue and Cancel buttons. setupViews wires either
 * form, and resizeDialog sets the dialog width as a share of the screen on resume and on
 * configuration change.
 */
package com.elvobex.totalmobile.sync.submit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elvobex.totalmobile.R;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;

public class LoginDialogFragment extends DialogFragment {
    /**
     * Passed as the request argument to onLoginResult by submitCredentials for every instance.
     */
    public static int requestCode = 6767;

    private EditText usernameField, passwordField;
    private Button confirmButton;
    protected View rootView;
    /**
     * Set in onAttach from DeviceUtils; resizeDialog reads the first two, and the third decides
     * useDialogLayout.
     */
    protected boolean isLargeScreen, isMediumScreen, isNormalScreen;
    protected boolean useDialogLayout = true; // Show as a dialog, otherwise inflate the layout directly
    private String savedUsername;

    protected LoginResultListener listener;

    /**
     * Reads both fields as typed and routes them through finishWithResult with RESULT_OK; the
     * confirm button, the dialog's Continue button and the keyboard Done action all use this path.
     */
    private void submitCredentials() {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        Intent i = new Intent();
        i.putExtra("outUserName", username);
        i.putExtra("outPassword", password);
        finishWithResult(requestCode, Activity.RESULT_OK, i);
    }

    private void setupViews(View rootView) {
        usernameField = rootView.findViewById(R.id.ipUsername);
        passwordField = rootView.findViewById(R.id.ipPassword);
        confirmButton = rootView.findViewById(R.id.ipConfirmButton);

        // A remembered username is filled in and focus moves to the password. This happens before
        // the watcher is attached, so it does not enable the confirm button by itself.
        if (savedUsername != null) {
            usernameField.setText(savedUsername);
            passwordField.requestFocus();
        }

        // The cancel, confirm and toolbar back views are looked up with null checks, so the layout
        // need not contain each of them; the two text fields are used without checks and must
        // exist.
        Button cancelButton = rootView.findViewById(R.id.ipCancelButton);
        if (cancelButton != null) cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Shared by both fields: the confirm button is enabled only while both are non-empty, so
        // typing a username while the password is empty keeps it disabled.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String u = usernameField.getText().toString();
                String p = passwordField.getText().toString();
                if (confirmButton != null) {

                    if (!LangUtils.isEmpty(u) && !LangUtils.isEmpty(p)) {
                        confirmButton.setEnabled(true);
                    } else {
                        confirmButton.setEnabled(false);
                    }
                }
            }
        };
        usernameField.addTextChangedListener(watcher);
        passwordField.addTextChangedListener(watcher);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard Done action on the password field submits like the confirm button
                // and consumes the event; other actions return false and keep their default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    submitCredentials();
                    return true;
                }
                return false;
            }
        });

        if (confirmButton != null) confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCredentials();
            }
        });

        View backButton = rootView.findViewById(R.id.toolbar_nav);
        if (backButton != null) backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Runs on every stop of the fragment, including the one that follows dismiss() after a result,
     * so listeners receive onCancel after onLoginResult as well.
     */
    @Override
    public void onStop() {
        // The listener hears onCancel before super.onStop() runs.
        if (listener != null) listener.onCancel();
        super.onStop();
    }

    /**
     * Stores the credentials in FNCSettings before notifying the listener, so a listener that
     * reads FNCSettings already sees them, and then dismisses. If data lacks the outUserName or
     * outPassword extra, null is stored for it.
     */
    protected final void finishWithResult(int request, int result, Intent data) {
        String username = data.getStringExtra("outUserName");
        String password = data.getStringExtra("outPassword");

        FNCSettings.setUsername(username);
        FNCSettings.setPassword(password);

        if (listener != null) {
            listener.onLoginResult(request, result, data);
        }
        dismiss();
    }

    public void setListener(LoginResultListener listener) {
        this.listener = listener;
    }

    protected void resizeDialog(Dialog dialog) {
        // Full-layout mode keeps its own size, and there is nothing to size without getActivity().
        if (dialog == null || getActivity() == null || !useDialogLayout)
            return;

        // Extra-large screens get 80% of the width in portrait and 50% in landscape, large screens
        // 90% and 60%, and any other screen keeps the default size. For example, a 1200 px wide
        // extra-large portrait screen gives a 960 px dialog.
        int axis = getResources().getConfiguration().orientation;
        float targetPercentage;
        if(isLargeScreen) {
            targetPercentage = axis == Configuration.ORIENTATION_PORTRAIT ? 0.8f : 0.5f;
        } else {
            if (isMediumScreen) {
                targetPercentage = axis == Configuration.ORIENTATION_PORTRAIT ? 0.9f : 0.6f;
            } else {
                return;
            }
        }

        // get the screen width
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * targetPercentage);

        // set the new size
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fragment recreated from saved state dismisses itself at once, so a new login has to be
        // shown, and typed credentials are not carried over.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    public interface LoginResultListener {
        void onLoginResult(int requestCode, int resultCode, Intent data);
        void onCancel();
    }

    @Override
    public void onAttach(Activity opener) {
        super.onAttach(opener);

        // Runs before onCreate, so the mode is settled before onCreate, onCreateView and
        // onCreateDialog read useDialogLayout; only normal screens use the full layout.
        isLargeScreen = DeviceUtils.isXLargeScreen(opener);
        isMediumScreen = DeviceUtils.isLargeScreen(opener);
        isNormalScreen = DeviceUtils.isNormalScreen(opener);
        useDialogLayout = !isNormalScreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!useDialogLayout) {
            // In full-layout mode the window has no frame and uses a light theme.
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (useDialogLayout) {
            // In dialog mode the content comes from onCreateDialog, so the inherited view is
            // returned here.
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // In full-layout mode the view is built and wired here, and onCreateDialog falls back
            // to the inherited plain dialog.
            rootView = inflater.inflate(R.layout.inspectionport_login_layout, null);
            setupViews(rootView);

            return rootView;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        resizeDialog(getDialog());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        resizeDialog(getDialog());
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (useDialogLayout) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            rootView = getActivity().getLayoutInflater().inflate(R.layout.inspectionport_login_layout, null);

            setupViews(rootView);

            builder.setView(rootView);
            builder.setCancelable(false);
            // The AlertDialog's own buttons mirror the layout's confirm and cancel actions.
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitCredentials();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });


            AlertDialog dialog = builder.create();
            // The title feature is removed before the dialog is first shown, which requestFeature
            // requires.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }
}
