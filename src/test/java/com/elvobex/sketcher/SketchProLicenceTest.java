package com.elvobex.sketcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.elvobex.sketcher.sketchpro.LicenseStorage;
import com.elvobex.sketcher.sketchpro.PassportLoginDialogFragment;
import com.elvobex.stubs.LicenseStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

/**
 * Trace mode (Sketch Pro) on the sketcher screen, against the passport and licence servers' refusing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SketchProLicenceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LicenseStandIn server;
    private AppCompatActivity activity;
    private SketcherFragment fragment;
    /** Held here: the fragment keeps its host only weakly. */
    private SketchCallbacks callbacks;

    @Before
    public void setUp() throws Exception {
        server = (LicenseStandIn) new LicenseStandIn().start();
        System.setProperty("passport.url", server.url() + "passport/passportpublic.asmx");
        System.setProperty("license.url", server.url() + "aps/apswsa.asmx");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DocumentManager.getInstance().clear();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openSketcher() throws Exception {
        callbacks = SketcherFragmentTest.silentHost();
        fragment = SketcherFragmentTest.show(activity, new File(tmp.newFolder("report"), "sketch.xml"), callbacks);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The keypad's sketch type key, then trace in the mode list. */
    private void tapTrace() {
        fragment.onRelease(activity.getResources().getInteger(Dimens.keySketchType));
        idle();
        DialogFragment modes = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ChoiceDialogFragment.class.getName());
        ((AlertDialog) modes.getDialog()).getListView().performItemClick(null, 4, 4);
        idle();
    }

    /** Fills the Sketch Pro login form that trace mode opened and presses the keyboard's Done. */
    private void logIn(String userName, String password) {
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PassportLoginDialogFragment.class.getName());
        assertNotNull("trace mode asks for the Sketch Pro login", login);
        View form = login.getView() != null ? login.getView() : login.getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(ResourceIds.userNameInput)).setText(userName);
        EditText passwordField = form.findViewById(ResourceIds.passwordInput);
        passwordField.setText(password);
        assertEquals(!userName.isEmpty(), form.findViewById(ResourceIds.loginButton).isEnabled());
        passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private String shownError() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void refusedLoginLeavesTraceModeLocked() throws Exception {
        openSketcher();
        tapTrace();
        logIn("appraiser", "secret");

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
        LicenseStorage.setPassportId(activity, "1001");
        LicenseStorage.setCustomerNumber(activity, "C-77");
        openSketcher();
        tapTrace();

        assertEquals(1, server.requests().size());
        String request = server.requests().get(0);
        assertTrue(request, request.contains("AuthorizeProduct") && request.contains("1001") && request.contains("C-77"));
        assertEquals(activity.getString(com.elvobex.totalmobile.R.string.error_title_other), shownError());
        assertFalse(fragment.isInTraceMode());
        assertFalse(LicenseStorage.hasValidLicense(activity));
        assertFalse(LicenseStorage.isCachedLicenseValid(activity));
    }

    @Test
    public void offlineTraceModeStaysLockedWithoutARequest() throws Exception {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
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
