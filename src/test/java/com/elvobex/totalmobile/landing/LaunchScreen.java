/*
 * Drives the app's launcher activity through its lifecycle under Robolectric and dumps what the
 * user would see. The activity is created first, any reports are copied in, and only then is it
 * started, resumed and made visible. The main looper is advanced in fixed steps via settle between
 * phases, so each print or screenshot reflects settled UI. Text output comes from a depth-first
 * walk of visible views in printTexts, and images come from save, which draws the decor view into
 * a bitmap.
 */
package com.elvobex.totalmobile.landing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvobex.totalmobile.R;
import com.elvobex.util.FilePaths;
import com.elvobex.util.PathType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start command (README): launches the manifest's launcher activity from its launcher intent,
 * as Android does, prints the texts on screen and writes target/landing-screen.png (and
 * target/landing-sidebar.png with the sidebar open). Reports (.XAP) in the folder named by
 * -Dreports=DIR are put into the app's Documents first, as a user would copy them there.
 * Not a test: run it with mvn -B test -Dtest=LaunchScreen -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user allows storage, as asked at first start.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is resolved by name from the intent's component; asSubclass rejects anything
        // that is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        String reports = System.getProperty("reports");
        // Only create() runs here, so the copy below happens before the activity is started.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).create();
        Activity activity = controller.get();
        if (reports != null) {
            // Upper-casing the name makes the .XAP match case-insensitive.
            File[] files = new File(reports).listFiles((dir, name) -> name.toUpperCase().endsWith(".XAP"));
            // listFiles returns null when the folder is missing or not a directory, so that case
            // copies nothing.
            for (File f : files == null ? new File[0] : files)
                Files.copy(f.toPath(), new File(FilePaths.getDirectory(PathType.DocumentsDirectory), f.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
        }
        // Each settle advances the main looper by 1 s, so waiting on the progress dialog is capped
        // at 600 rounds (600 s of looper time); one more settle follows once it is gone.
        controller.start().postCreate(null).resume().visible();
        // The first start installs the library behind a progress dialog.
        for (int i = 0; i < 600 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing(); i++)
            settle();
        settle();

        System.out.println("=== " + launcher.getSimpleName() + " ===");
        // Whatever dialog is still showing is printed, then dismissed and settled so the screen
        // dump follows it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog ---");
            printTexts(dialog.getWindow().getDecorView());
            dialog.dismiss();
            settle();
        }
        System.out.println("--- screen ---");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        save(root, "landing-screen.png");

        // The sidebar step only applies to LandingActivity; the same root is saved again with the
        // menu open.
        if (activity instanceof LandingActivity) {
            ((LandingActivity) activity).getSlidingMenu().showMenu(false);
            settle();
            System.out.println("--- sidebar ---");
            printTexts(activity.findViewById(R.id.menu_frame));
            save(root, "landing-sidebar.png");
        }
    }

    /**
     * Ten rounds of 100 ms looper time (1 s in all), each with a 10 ms real sleep that gives other
     * threads wall-clock time.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static void printTexts(View view) {
        // Views that are INVISIBLE or GONE are skipped along with their whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank or whitespace-only texts are not printed.
            if (text != null && text.toString().trim().length() > 0)
                System.out.println(text.toString().trim());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static void save(View root, String name) throws Exception {
        // The size is clamped to at least 1 pixel because createBitmap rejects a zero width or
        // height, which an unlaid-out root would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is resolved against the working directory, and mkdirs creates target if it is
        // missing.
        File out = new File(System.getProperty("user.dir"), "target/" + name);
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out);
    }
}
