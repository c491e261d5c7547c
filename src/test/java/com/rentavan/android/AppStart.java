/*
 * Boots the app under Robolectric the way a device launcher would and reports what appears. The
 * stub server starts first so the launcher activity's network calls get answers. The launcher
 * activity is then resolved from the package manager's launch intent and driven through setup. The
 * main looper runs a simulated second of posted work. The visible text of the window and of any
 * showing dialog is printed, and the window is rendered into target/start.png.
 */
package com.rentavan.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentavan.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the README's start command (not a test; surefire runs it only when named): starts the local
 * replacement of the web services, launches the manifest's launcher activity as Android would, prints what the
 * shown screen holds and writes target/start.png of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server must be up before the activity is created, because setup may already call out
        // to it.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving the launch intent yields the activity class declared in the manifest, so the
        // start screen is never named in this code.
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // Delayed posts queued during setup only run when the looper is advanced; one simulated
        // second lets them run before the screen is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // peek leaves the intent queued; a non-null result means the screen has already handed off
        // to another activity.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("Screen: " + activity.getClass().getName()
                + (next != null ? " (starts " + next.getComponent() + ")" : ""));
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        View root = activity.getWindow().getDecorView();
        // A view that was never laid out has width or height 0, which createBitmap rejects;
        // Math.max keeps both at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk that stops at any view not VISIBLE, skipping its whole subtree, and prints
     * every TextView with non-empty text. The indent is passed on unchanged, so the output is a
     * flat list rather than a nested tree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
