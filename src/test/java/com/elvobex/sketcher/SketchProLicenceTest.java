package com.elvobex.sketcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.elvobex.model.LayoutManager;
import com.elvobex.model.TotalXML;
import com.elvobex.sketcher.sketchpro.LicenseStorage;
import com.elvobex.sketcher.sketchpro.PassportLoginDialogFragment;
import com.elvobex.stubs.LicenseStandIn;
import com.elvobex.totalmobile.AppStart;
import com.elvobex.totalmobile.fileeditor.FileEditorActivity;
import com.elvobex.totalmobile.fileeditor.SketchHostTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * Trace mode (Sketch Pro) on the sketcher screen of a report opened from the launcher, chosen on the
 * mode bar, against the passport and licence servers' refusing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SketchProLicenceTest {

    private LicenseStandIn server;
    private FileEditorActivity activity;
    private SketcherFragment fragment;

    @Before
    public void setUp() throws Exception {
        // The cast is needed because start's result is not typed as LicenseStandIn.
        server = (LicenseStandIn) new LicenseStandIn().start();
        System.setProperty("passport.url", server.url() + "passport/passportpublic.asmx");
        System.setProperty("license.url", server.url() + "aps/apswsa.asmx");
        AppStart.withLibrary();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DocumentManager.getInstance().clear();
        // A report named "Trace Lane" on the first loaded layout, closed at once; openSketcher
        // later opens its sketch by that name.
        TotalXML.create("Trace Lane", LayoutManager.loadLayouts().get(0)).close();
    }

    @After
    public void tearDown() {
        server.stop();
        if (TotalXML.getCurrent() != null) {
            TotalXML.getCurrent().clear();
            TotalXML.setCurrent(null);
        }
    }

    private void openSketcher() throws Exception {
        activity = SketchHostTest.launchSketch("Trace Lane");
        // The sketcher is whatever fragment sits in the activity's content frame.
        fragment = (SketcherFragment) activity.getSupportFragmentManager().findFragmentById(com.elvobex.totalmobile.R.id.content_frame);
        // The passport and licence tasks run at once, as a device would run them between frames.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        // Advances the paused main looper by two seconds, running tasks posted with delays up to
        // then, so a tap's dialogs and results exist before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The trace button of the mode bar. */
    private void tapTrace() {
        // The trace button lives in the action bar's custom view, not in the menu.
        activity.getSupportActionBar().getCustomView().findViewById(ResourceIds.trace_button).performClick();
        idle();
    }

    /** Fills the Sketch Pro login form that trace mode opened and presses the keyboard's Done. */
    private void logIn(String userName, String password) {
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PassportLoginDialogFragment.class.getName());
        assertNotNull("trace mode asks for the Sketch Pro login", login);
        // The form may live only in the dialog window, so its decor view is searched when the
        // fragment has no view.
        View form = login.getView() != null ? login.getView() : login.getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(ResourceIds.userNameInput)).setText(userName);
        EditText passwordField = form.findViewById(ResourceIds.passwordInput);
        passwordField.setText(password);
        assertTrue("the password is hidden", passwordField.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The login button is enabled exactly when the user name is non-empty; the Done key below
        // still submits an empty name, which emptyUserNameIsRefusedBeforeAnyRequest relies on.
        assertEquals(!userName.isEmpty(), form.findViewById(ResourceIds.loginButton).isEnabled());
        passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private String shownError() {
        // Title of the newest alert dialog; String.valueOf turns a null title into "null" so the
        // comparison fails with a readable message.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void refusedLoginLeavesTraceModeLocked() throws Exception {
        openSketcher();
        tapTrace();
        logIn("appraiser", "secret");

        // Only the passport login was sent; the refusal stops before any licence request.
        assertEquals(1, server.requests().size());
        assertTrue(server.requests().get(0), server.requests().get(0).contains("<szUserName>appraiser</szUserName>"));
        assertEquals(activity.getString(com.elvobex.totalmobile.R.string.error_title_2), shownError());
        assertFalse(fragment.isInTraceMode());
        assertFalse(LicenseStorage.isSignedIn(activity));
    }

    @Test
    public void emptyUserNameIsRefusedBeforeAnyRequest() throws Exception {
        openSketcher();
        tapTrace();
        logIn("", "secret");

        assertTrue(server.requests().isEmpty());
        assertEquals(activity.getString(com.elvobex.totalmobile.R.string.error_title_2), shownError());
        assertFalse(fragment.isInTraceMode());
    }

    @Test
    public void signedInDeviceRefusedByTheLicenceServerStaysLocked() throws Exception {
        // A passport sign-in kept from an earlier session.
        LicenseStorage.setPassportId(RuntimeEnvironment.getApplication(), "1001");
        LicenseStorage.setCustomerNumber(RuntimeEnvironment.getApplication(), "C-77");
        // With a stored passport id and customer number no form is filled; the single request is
        // the product authorization carrying both values.
        openSketcher();
        tapTrace();

        assertEquals(1, server.requests().size());
        String request = server.requests().get(0);
        assertTrue(request, request.contains("AuthorizeProduct") && request.contains("1001") && request.contains("C-77"));
        assertEquals(activity.getString(com.elvobex.totalmobile.R.string.error_title_other), shownError());
        assertFalse(fragment.isInTraceMode());
        // The refusal leaves neither a valid licence nor a cached one.
        assertFalse(LicenseStorage.hasValidLicense(activity));
        assertFalse(LicenseStorage.isCachedLicenseValid(activity));
    }

    @Test
    public void offlineTraceModeStaysLockedWithoutARequest() throws Exception {
        // No active network: trace mode is refused before any login form or request, with
        // error_title_0.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openSketcher();
        tapTrace();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PassportLoginDialogFragment.class.getName()));
        assertEquals(activity.getString(com.elvobex.totalmobile.R.string.error_title_0), shownError());

        // Signed in earlier, but no licence reply on record.
        LicenseStorage.setPassportId(activity, "1001");
        LicenseStorage.setCustomerNumber(activity, "C-77");
        tapTrace();
        assertEquals(activity.getString(com.elvobex.totalmobile.R.string.error_title_1), shownError());
        assertTrue(server.requests().isEmpty());
        assertFalse(fragment.isInTraceMode());
    }
}
