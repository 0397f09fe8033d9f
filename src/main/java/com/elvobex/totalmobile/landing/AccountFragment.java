/*
 * Shows an account sign-in form for the drive service and, once signed in, an account summary with
 * support membership details, either as a sized dialog or as a frameless full-screen fragment
 * chosen by screen size in onAttach. The static showAccountDialog entry point configures a new
 * instance, then onCreateDialog (dialog mode) or onCreateView (full-screen) inflates one layout
 * whose ViewAnimator holds the login form as child 0 and the details as child 1. After setupViews
 * binds the widgets, refreshAccountState switches to details when credentials are stored,
 * refreshing the token first if the session is near expiry. A login runs through attemptLogin and
 * the inner LoginTask, whose result either shows details and saves credentials or shows an error.
 * The cancelled flag stops late results from touching the views after the user closes the dialog,
 * and onDestroy notifies the optional listener.
 */
package com.elvobex.totalmobile.landing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.elvobex.analytics.Analytics;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.drive.DriveApi;
import com.elvobex.totalmobile.sync.drive.DriveSession;
import com.elvobex.totalmobile.sync.drive.GetTokenTask;
import com.elvobex.totalmobile.sync.drive.SyncException;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import com.elvobex.util.UIUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Dialog for displaying/editing user's account information.
 */
public class AccountFragment extends DialogFragment {
    /**
     * The tag is the class's toString form, so it includes the "class " prefix and the full
     * package name.
     */
    private static final TaggedLogger logger = TaggedLogger.forTag(AccountFragment.class.toString());
    private View rootView;
    private String prefilledUsername;
    /**
     * Held weakly so this fragment does not keep the listener alive; it is read only by
     * notifyListener from onDestroy, and stays null when setListener is never called.
     */
    private WeakReference<AccountDialogListener> listener;
    /**
     * Set by showAccountDialog from its own dialogMode argument and applied to the marketing text
     * in setupFields.
     */
    private boolean marketingVisible;
    private ProgressBar progressBar;
    private EditText usernameField;
    private EditText passwordField;
    private TextView confirmButton;
    private ViewAnimator viewAnimator;
    /**
     * Replaced on every login attempt, so cancelLogin can only cancel the most recently started
     * task.
     */
    private LoginTask loginTask;
    /**
     * Set once by cancelLogin and never reset; showAccountDetails and showLoginError return early
     * when it is set, so a token refresh or login that finishes after the dialog closes leaves the
     * views alone.
     */
    private boolean cancelled;
/**
     * Used to determine whether to show as a full-screen activity or a dialog.
     */
    protected boolean tablet, largeScreen, fullScreen, dialogMode = true;

/**
     * Builds the support membership text.
     *
     * @param session the account runtime cached data, can't be null
     */
private String buildMembershipText(DriveSession session) {
        // Builds either the expired-contract message or three CRLF-separated lines: contract name,
        // "Hours: " plus hours, and the phone number that showAccountDetails may later linkify.
        StringBuilder membershipText = new StringBuilder();
        if (session.isUcExpired()) {
            membershipText.append(getString(R.string.account_login_contract_expired));
        } else {
            membershipText.append(session.getSupportContractName());
            membershipText.append("\r\n");
            membershipText.append("Hours: " + session.getSupportHours());
            membershipText.append("\r\n");
            membershipText.append(session.getSupportPhoneNumber());
        }
        return membershipText.toString();
    }

/**
     * Cancel button click.
     */
private void cancelLogin() {
        Analytics.logEvent("drive_cancel_button_tap", null);
        // Set before dismiss so any token refresh or LoginTask still running sees the flag when
        // its callback reaches showAccountDetails or showLoginError.
        cancelled = true;
        if (loginTask != null) {
            // The true argument lets AsyncTask interrupt the worker thread; if doInBackground has
            // already finished, onPostExecute is skipped because the task is cancelled.
            loginTask.cancel(true);
        }
        // Dismissing removes the fragment, which leads to onDestroy and so to notifyListener.
        dismiss();
    }

/**
     * Verifies that the username and password are not empty.  Sets form error messages if either is empty.
     *
     * @return true if username and password are not empty
     */
private boolean validateCredentials(String username, String password) {
        boolean valid = !LangUtils.isEmpty(username) && !LangUtils.isEmpty(password);
        // Only sets the error; an earlier error stays visible until showLoginError overwrites it
        // or showAccountDetails hides it through hideMessages.
        if (!valid) {
            TextView errorText = (TextView) rootView.findViewById(R.id.login_error_text);
            if (errorText != null) {
                errorText.setText(R.string.account_login_empty_username_or_password);
                errorText.setVisibility(View.VISIBLE);
            }
        }
        return valid;
    }

/**
     * Close dialog.
     */
private void dismissLogin() {
        // Delegates to cancelLogin, so closing after a logout also logs the cancel analytics event
        // and sets cancelled.
        cancelLogin();
    }

/**
     * Login button click.
     */
private void attemptLogin() {
        Analytics.logEvent("drive_login_button_tap", null);
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        boolean credentialsValid = validateCredentials(username, password);
        if (!credentialsValid) {
            return;
        }
        // Remembers the typed name so showLoginError can substitute it for [USERNAME] and a
        // rebuilt form in showLoginForm refills it.
        setPrefilledUsername(username);
        hideKeyboard();
        // The Handler binds to the calling UI thread, so the task is created and started there 200
        // ms later, as AsyncTask requires; a second tap inside that window starts a second task
        // and loginTask keeps only the newer one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loginTask = new LoginTask();
                loginTask.startLogin(username, password);
            }
        }, 200);
    }

/**
     * Hide keyboard, used after confirm login button click.
     */
private void hideKeyboard() {
        // Any view attached to the dialog's window supplies the same window token, so the
        // currently focused field is used.
        View view = rootView.findFocus();
        IBinder windowToken = view.getWindowToken();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

/**
     * Hides error text and marketing text.
     *
     * @param rootView base view
     */
private void hideMessages(View rootView) {
        View marketingText = rootView.findViewById(R.id.account_marketing_text);
        View errorText = rootView.findViewById(R.id.login_error_text);
        if (marketingText != null) {
            marketingText.setVisibility(View.GONE);
        }
        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }
    }

/**
     * Show appropriate content if credentials exist.
     */
private void refreshAccountState() {
        // Back presses and outside touches cannot close the dialog; only the Cancel/Done buttons
        // (via cancelLogin) and Log Out do.
        setCancelable(false);
        // Without stored credentials nothing changes and the animator stays on the login form.
        if (DriveApi.hasCredentials()) {
            // Cached details are shown at once with the spinner visible, and the callback redraws
            // them only when the refresh reports error code 0.
            if (DriveSession.isNearExpiry()) {
                showAccountDetails(DriveSession.getInstance(), true);
                progressBar.setVisibility(View.VISIBLE);
                GetTokenTask.TokenCallback callback = new GetTokenTask.TokenCallback() {
                    @Override
                    public void onTokenResult(int errorCode, JSONObject response) {
                        if (errorCode == 0) {
                            showAccountDetails(DriveSession.getInstance(), true);
                        }
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                };
                try {
                    DriveApi.refreshToken(callback);
                } catch (SyncException e) {
                    // Code 22, which showLoginError reports as rejected credentials, clears the
                    // session with false passed to clearCredentials, keeps the dialog open and
                    // swaps back to the login form; other codes are only logged.
                    if (e.getErrorCode() == 22) {
                        progressBar.setVisibility(View.INVISIBLE);
                        logOut(false, false);
                        showLoginForm();
                    }
                    logger.error("init: " + e.getMessage());
                }
            } else {
                showAccountDetails(DriveSession.getInstance(), true);
            }
        }
    }

/**
     * Set up cancel and log in buttons.
     */
private void setupToolbar(View loginPanel) {
        // When the layout has no toolbar nothing is wired here, and setupFields still attaches
        // listeners to the bottom dialog buttons.
        RelativeLayout toolbar = (RelativeLayout) loginPanel.findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView cancelTop = (TextView) toolbar.findViewById(R.id.cancel_login_top);
            TextView confirmTop = (TextView) toolbar.findViewById(R.id.confirm_login_top);
            TextView cancelButton = (TextView) loginPanel.findViewById(R.id.dialogCancelButton);
            TextView logInButton = (TextView) loginPanel.findViewById(R.id.dialogConfirmButton);
            View.OnClickListener cancelButtonClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelLogin();
                }
            };
            View.OnClickListener logInButtonClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptLogin();
                }
            };
            // Exactly one button pair stays visible: the top toolbar pair in full-screen mode, the
            // bottom pair in dialog mode.
            if (!dialogMode) {
                cancelButton.setVisibility(View.GONE);
                logInButton.setVisibility(View.GONE);
                cancelTop.setText("Cancel");
                confirmTop.setText("Log In");
            } else {
                cancelTop.setVisibility(View.GONE);
                confirmTop.setVisibility(View.GONE);
                cancelButton.setText("Cancel");
                logInButton.setText("Log In");
            }
            // The top buttons get listeners in both modes; the bottom pair receive theirs in
            // setupFields.
            cancelTop.setOnClickListener(cancelButtonClick);
            confirmTop.setOnClickListener(logInButtonClick);
            TextView title = (TextView) loginPanel.findViewById(R.id.login_top_title);
            if (title != null) {
                title.setText("Account Login");
            }
        }
    }

/**
     * Prepare login fields.
     */
private void setupFields(View loginPanel) {
        usernameField = (EditText) loginPanel.findViewById(R.id.driveUsername);
        passwordField = (EditText) loginPanel.findViewById(R.id.drivePassword);
        // With a known username the cursor goes straight to the password field, otherwise to the
        // username field.
        if (prefilledUsername != null) {
            usernameField.setText(prefilledUsername);
            passwordField.requestFocus();
            UIUtils.showKeyboard(passwordField);
        } else {
            usernameField.requestFocus();
            UIUtils.showKeyboard(usernameField);
        }
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Pressing the keyboard's Done action on the password field submits exactly like
                // the confirm button.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        // Picks the confirm button that is visible for the mode; in full-screen mode this replaces
        // the equivalent listener setupToolbar already attached to the top button.
        confirmButton = (TextView) loginPanel.findViewById(dialogMode ?
                R.id.dialogConfirmButton : R.id.confirm_login_top);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptLogin();
                }
            });
        }
        TextView cancelButton = (TextView) loginPanel.findViewById(R.id.dialogCancelButton);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelLogin();
                }
            });
        }
        View marketingText = loginPanel.findViewById(R.id.account_marketing_text);
        if (marketingText != null) {
            marketingText.setVisibility(marketingVisible ? View.VISIBLE : View.GONE);
        }
        // Must be bound before refreshAccountState, showAccountDetails or LoginTask touch it; both
        // creation paths call setupViews first, which reaches this line.
        progressBar = (ProgressBar) loginPanel.findViewById(R.id.progressBar);
        TextView forgotPasswordButton = (TextView) loginPanel.findViewById(R.id.forgotPasswordButton);
        if (forgotPasswordButton != null) {
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the URL from string resources in whichever app handles ACTION_VIEW for
                    // it.
                    String forgotPasswordURL = getContext().getString(R.string.account_forgot_password_url);
                    Intent forgotPassword = new Intent(Intent.ACTION_VIEW);
                    forgotPassword.setData(Uri.parse(forgotPasswordURL));
                    startActivity(forgotPassword);
                }
            });
        }
    }

/**
     * Prepare login views.
     */
private void setupViews(View loginPanel) {
        // The animator is bound first because refreshAccountState, called right after setupViews,
        // may call showChild.
        bindAnimator(loginPanel);
        setupToolbar(loginPanel);
        setupFields(loginPanel);
    }

/**
     * Get reference to the view animator.
     */
private void bindAnimator(View loginPanel) {
        viewAnimator = (ViewAnimator) loginPanel.findViewById(R.id.accountViewAnimator);
    }

/**
     * Log out, clear credentials and the cached session.
     *
     * @param clearCredentials passed on to DriveApi.clearCredentials
     * @param dismissLogin     dismiss this dialog
     */
private void logOut(boolean clearCredentials, boolean dismissLogin) {
        // Stored credentials are cleared before the cached DriveSession; the dialog is closed only
        // when dismissLogin is true.
        DriveApi.clearCredentials(clearCredentials);
        DriveSession.clear();
        if (dismissLogin) {
            dismissLogin();
        }
    }

/**
     * Records a successful login in analytics.
     */
private void trackLoginSuccess() {
        Analytics.logEvent("login", null);
        Analytics.logEvent("drive_auth_success", null);
    }

/**
     * Notify listener of dialog close events.
     */
private void notifyListener() {
        // The listener is called only when LangUtils.isReferenceAlive accepts the reference.
        if (LangUtils.isReferenceAlive(listener)) {
            listener.get().onDialogClosed();
        }
    }

/**
     * Save login credentials and register the provider if Titan Drive is active.
     *
     * @see {@link DriveApi#isTitanDriveActive()}
     */
private void saveCredentials(String username, String password) {
        // Each key is written in its own synchronous commit, and registerProvider runs only after
        // both are stored and only while Titan Drive is active.
        SharedPreferences prefs = TOTALMobilePreferences.getPreferences().getSharedPreferences();
        prefs.edit().putString(DriveApi.usernameKey, username).commit();
        prefs.edit().putString(DriveApi.passwordKey, password).commit();
        if (DriveApi.isTitanDriveActive()) {
            DriveApi.registerProvider();
        }
    }

/**
     * Show account details instead of login forms.
     *
     * @param session       session holds account details, can't be null
     * @param showOverviews not used
     */
private void showAccountDetails(DriveSession session, boolean showOverviews) {
        // Returns without touching views once the user has closed the dialog.
        if (cancelled) {
            return;
        }
        // Child 1 is the details panel and child 0 the login form; the switch happens without
        // animation.
        showChild(1, false);
        // Relabels the same buttons the login form used, turning cancel into Done and confirm into
        // Log Out.
        setupOverviewButtons(rootView);
        hideMessages(rootView);
        progressBar.setVisibility(View.INVISIBLE);
        // The content size changes with the panel, so the dialog width is recomputed.
        if (dialogMode) {
            resizeDialog(getDialog());
        }
        TextView customerNumber = (TextView) rootView.findViewById(R.id.accountCustomerNumber);
        TextView userDisplayName = (TextView) rootView.findViewById(R.id.accountUserDisplayName);
        TextView email = (TextView) rootView.findViewById(R.id.accountEmail);
        TextView membershipText = (TextView) rootView.findViewById(R.id.accountSupportMembership);
        if (customerNumber != null) {
            customerNumber.setText(session.getCustomerNumber());
        }
        if (userDisplayName != null) {
            userDisplayName.setText(session.getUserDisplayName());
        }
        if (email != null) {
            email.setText(session.getEmail());
        }
        if (membershipText != null) {
            membershipText.setText(buildMembershipText(session));
            // Phone numbers in the membership text become tappable only when the device has a
            // mobile network.
            if (DeviceUtils.hasMobileNetwork(getContext())) {
                Linkify.addLinks(membershipText, Linkify.PHONE_NUMBERS);
            }
        }
    }

/**
     * Show done and log out buttons. Hide login buttons.
     */
private void setupOverviewButtons(View accountOverviewLayout) {
        // Full-screen mode reuses the top toolbar buttons and hides the bottom login button
        // container; dialog mode reuses the bottom pair.
        if (!dialogMode) {
            TextView cancelButton = (TextView) accountOverviewLayout.findViewById(R.id.cancel_login_top);
            if (cancelButton != null) {
                cancelButton.setText("Done");
                // Clearing the compound drawables leaves the Done label as plain text.
                cancelButton.setCompoundDrawables(null, null, null, null);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelLogin();
                    }
                });
            }
            TextView logOutButton = (TextView) accountOverviewLayout.findViewById(R.id.confirm_login_top);
            if (logOutButton != null) {
                logOutButton.setText("Log Out");
                logOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Log Out passes true to clearCredentials and closes the dialog, which
                        // then notifies the listener from onDestroy.
                        logOut(true, true);
                    }
                });
            }
            View loginButtons = accountOverviewLayout.findViewById(R.id.loginButtonsContainer);
            if (loginButtons != null) {
                loginButtons.setVisibility(View.GONE);
            }
        } else {
            TextView cancelButton = (TextView) accountOverviewLayout.findViewById(R.id.dialogCancelButton);
            if (cancelButton != null) {
                cancelButton.setText("Done");
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelLogin();
                    }
                });
            }
            TextView logOutButton = (TextView) accountOverviewLayout.findViewById(R.id.dialogConfirmButton);
            if (logOutButton != null) {
                logOutButton.setText("Log Out");
                // The button may still be disabled from LoginTask.onPreExecute, so it is
                // re-enabled before being used for logout.
                logOutButton.setEnabled(true);
                logOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logOut(true, true);
                    }
                });
            }
        }
        TextView title = (TextView) accountOverviewLayout.findViewById(R.id.login_top_title);
        if (title != null) {
            title.setText("Account Overview");
        }
    }

/**
     * Show login forms instead of account details.
     */
private void showLoginForm() {
        // Re-wires the toolbar and fields because setupOverviewButtons relabelled the same buttons
        // and replaced their listeners.
        setupToolbar(rootView);
        setupFields(rootView);
        showChild(0, false);
    }

/**
     * Call to show AccountFragment.
     *
     * @param listener is notified when this dialog closes, can be null
     * @param fm       fragment manager for this fragment
     * @param context  used to determine active network connection
     */
public static void showAccountDialog(final AccountDialogListener listener, final FragmentManager fm, final Context context, final boolean dialogMode) {
        // The offline alert appears only when no credentials are stored; with stored credentials
        // the dialog opens offline and shows cached details.
        if (!DriveApi.hasCredentials() && !DeviceUtils.isNetworkConnected(context)) {
            AlertDialog alert = new AlertDialog.Builder(context)
                    .setTitle("No Internet Connection")
                    .setMessage("An Internet connection is required to access your " +
                            "account.  Please check your connection and try again.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The retry passes a null listener, so the original caller's listener
                            // is never notified about a dialog opened from this alert.
                            AccountFragment.showAccountDialog(null, fm, context, dialogMode);
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
            alert.show();
        } else {
            AccountFragment dialog = new AccountFragment();
            // The marketing flag follows the caller's argument, while the fragment's own
            // dialogMode is decided later in onAttach from screen size.
            dialog.setMarketingVisible(dialogMode);
            // Prefills the last stored username so the form focuses the password field.
            dialog.setPrefilledUsername(DriveApi.getUsername());
            dialog.setListener(listener);
            dialog.show(fm, AccountFragment.class.getName());
        }
    }

/**
     * Display the login errors to the user.
     *
     * @param errorCode the SyncException error code
     */
private void showLoginError(int errorCode) {
        // Ignores results arriving after the dialog was closed.
        if (cancelled) {
            return;
        }
        TextView errorText = (TextView) rootView.findViewById(R.id.login_error_text);
        if (errorText == null) {
            return;
        }
        String errorMessage;
        // Code 22 gives the invalid-credentials message with [USERNAME] replaced by the remembered
        // name; every other code gives the no-server-connection message.
        if (errorCode == 22) {
            Analytics.logEvent("drive_auth_fail_credentials", null);
            errorMessage = getString(R.string.account_login_invalid_credentials).replace("[USERNAME]", prefilledUsername);
        } else {
            Analytics.logEvent("drive_auth_fail_server", null);
            errorMessage = getString(R.string.account_login_no_server_connection);
        }
        errorText.setText(errorMessage);
        errorText.setVisibility(View.VISIBLE);
    }

/**
     * Show the view animator child at the given index.
     */
private void showChild(int childIndex, boolean animate) {
        // Only removes animations; passing true keeps whatever in and out animations the animator
        // already has.
        if (!animate) {
            viewAnimator.setInAnimation(null);
            viewAnimator.setOutAnimation(null);
        }
        viewAnimator.setDisplayedChild(childIndex);
    }

@Override
    public void onStop() {
        super.onStop();
    }

@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A recreated instance closes itself instead of rebuilding, since listener, prefilled
        // username and marketing flag are set only through the setters by showAccountDialog.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, onCreateDialog and onCreateView, so these flags are ready
        // when they are read; only a normal-size screen gets full-screen mode.
        tablet = DeviceUtils.isXLargeScreen(activity);
        largeScreen = DeviceUtils.isLargeScreen(activity);
        fullScreen = DeviceUtils.isNormalScreen(activity);
        dialogMode = !fullScreen;
    }

@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!dialogMode) {
            // Full-screen mode uses a frameless Holo Light style so the fragment's own toolbar
            // acts as the title bar.
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
    }

/**
     * Maps AccountDialogListener to this dialog. This is used to notify the listener of dialog close events.
     *
     * @param listener
     */
public void setListener(AccountDialogListener listener) {
        // A null argument still yields a non-null WeakReference holding null.
        this.listener = new WeakReference<AccountDialogListener>(listener);
    }

/**
     * Should show marketing text on top of login fields.
     */
public void setMarketingVisible(boolean visible) {
        this.marketingVisible = visible;
    }

@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In dialog mode the content was already inflated in onCreateDialog and handed to the
        // AlertDialog, so no separate view is returned here.
        if (dialogMode) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        // Full-screen mode inflates the same layout as dialog mode and paints the window white
        // before wiring it.
        rootView = inflater.inflate(R.layout.account_overview_layout, null);
        setupViews(rootView);
        refreshAccountState();
        return rootView;
    }

/**
     * Sets the username shown in the login form.
     */
public void setPrefilledUsername(String username) {
        this.prefilledUsername = username;
    }

@Override
    public void onDestroy() {
        // The listener is notified before the fragment finishes destroying, whether it closed by
        // Cancel, Done, Log Out or self-dismissal.
        notifyListener();
        super.onDestroy();
    }

/**
     * Resize the dialog width relative to the screen width.
     */
protected void resizeDialog(Dialog d) {
        // Skips resizing when no dialog exists yet or the fragment is detached.
        if (d == null || getActivity() == null) {
            return;
        }
        if (dialogMode) {
            float percentage = 0;
            int orientation = getResources().getConfiguration().orientation;
            // Worked example: a tablet in portrait 1600 px wide gets 0.85 × 1600 = 1360 px; a
            // large screen in landscape 2000 px wide gets 0.60 × 2000 = 1200 px; any other
            // dialog-mode screen keeps the default width.
            if (tablet) {
                percentage = orientation == Configuration.ORIENTATION_PORTRAIT ? 0.85f : 0.55f;
            } else if (largeScreen) {
                percentage = orientation == Configuration.ORIENTATION_PORTRAIT ? 0.90f : 0.60f;
            } else {
                return;
            }
            int width = (int) (getActivity().getResources().getDisplayMetrics().widthPixels * percentage);
            // Only the width is fixed; the height wraps the current panel.
            d.getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
        }
    }

@Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resizing uses the new orientation from the configuration, so landscape and portrait
        // switch between the two percentages.
        Dialog dialog = getDialog();
        resizeDialog(dialog);
        super.onConfigurationChanged(newConfig);
    }

@Override
    public void onResume() {
        // Applied on every resume so the width also holds when the dialog is first shown.
        Dialog dialog = getDialog();
        resizeDialog(dialog);
        super.onResume();
    }

@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dialog mode builds an AlertDialog around the inflated layout; full-screen mode falls
        // back to the plain dialog styled in onCreate.
        if (dialogMode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            rootView = getActivity().getLayoutInflater().inflate(R.layout.account_overview_layout, null);
            setupViews(rootView);
            refreshAccountState();
            builder.setView(rootView);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            // The title feature is removed before the dialog is shown, since the layout provides
            // its own title text.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
        return super.onCreateDialog(savedInstanceState);
    }

/**
 * Implemented by callers that need to know when the account dialog has closed.
 */
public interface AccountDialogListener {
        public void onDialogClosed();
    }

/**
 * Non-static so it can use the fragment's views: onPreExecute disables the buttons on the UI
 * thread, doInBackground requests the token, and onPostExecute shows details or an error.
 */
private class LoginTask extends AsyncTask<Void, Void, Integer> {
/*
        * If login is successful, this will hold the server response.
        */
private DriveSession account;
        private String username, password;

/**
         * Set login buttons enabled state and their colors.
         *
         * @param loggingIn true enables the buttons, false disables them
         */
private void setLoginButtonsEnabled(boolean loggingIn) {
            TextView logInButtonTop = (TextView) rootView.findViewById(R.id.confirm_login_top);
            TextView logInButton = (TextView) rootView.findViewById(R.id.dialogConfirmButton);
            try {
                if (logInButton != null) {
                    logInButton.setEnabled(loggingIn);
                    if (loggingIn) {
                        logInButton.setBackground(getResources().getDrawable(R.drawable.button_blue));
                    } else {
                        logInButton.setBackground(getResources().getDrawable(R.drawable.button_normal));
                    }
                }
                if (logInButtonTop != null) {
                    logInButtonTop.setEnabled(loggingIn);
                    if (loggingIn) {
                        logInButtonTop.setTextColor(getResources().getColor(android.R.color.white));
                    } else {
                        logInButtonTop.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    }
                }
            } catch (Throwable t) {
                // ignored
            }
        }

@Override
        protected Integer doInBackground(Void... params) {
            // Zero means success; a SyncException maps to its error code, while any other
            // exception is not caught here.
            int errorCode = 0;
            try {
                account = DriveApi.getToken(username, password);
            } catch (SyncException e) {
                errorCode = e.getErrorCode();
            }
            return errorCode;
        }

@Override
        protected void onPostExecute(Integer errorCode) {
            // saveCredentials runs even when the dialog was cancelled, since only
            // showAccountDetails checks the flag.
            if (errorCode == 0) {
                trackLoginSuccess();
                showAccountDetails(account, false);
                saveCredentials(username, password);
            } else {
                showLoginError(errorCode);
            }
            // The buttons are re-enabled and the spinner hidden on both success and failure.
            setLoginButtonsEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
        }

public void startLogin(String username, String password) {
            this.username = username;
            this.password = password;
            // Runs on the shared thread pool instead of AsyncTask's default serial executor, so it
            // does not wait behind other queued tasks.
            executeOnExecutor(THREAD_POOL_EXECUTOR);
        }

@Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            progressBar.setVisibility(View.VISIBLE);
            setLoginButtonsEnabled(false);
        }

}
}
