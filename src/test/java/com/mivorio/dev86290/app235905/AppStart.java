/*
 * Runs one activity of the app under Robolectric, against a ContentServer that answers from
 * stubs/server/content, and reports what it shows. The class is chosen at run time from the
 * activity system property, resolved in this class's package and narrowed to Activity. After
 * setup, the host runs until no visible list lacks an adapter and no visible NetworkImageView
 * lacks a drawable. The visible texts are then printed, and the decor view is drawn into a PNG
 * under target. NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.mivorio.dev86290.app235905;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.ContentServer;

/**
 * The app's start here: the stub server, then the activity named by -Dactivity (Podcast3564 by default) under
 * Robolectric through the Host; prints the text the screen shows and writes target/screenshot-NAME.png.
 * Run by the README's start command only (surefire leaves it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // With -Dactivity=Flickr3014 the class becomes Flickr3014 in this package. An unknown name
        // makes Class.forName throw ClassNotFoundException, and a class that is not an Activity
        // makes asSubclass throw ClassCastException.
        String name = System.getProperty("activity", "Podcast3564");
        ContentServer server = ContentServer.start(new File("stubs/server/content")).useAsProxy();
        try {
            Host host = new Host();
            Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name)
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type).setup().visible().get();
            View root = activity.getWindow().getDecorView();
            host.run();
            // content fetched after the start (a feed, its thumbnails) comes a while later
            host.runUntil(() -> !loading(root));
            StringBuilder text = new StringBuilder();
            collectText(root, text);
            System.out.println("=== " + name + " shows:\n" + text);
            // The bitmap takes the decor view's laid-out size; a width or height of zero would
            // make createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screenshot-" + name + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Whether a shown list or grid still waits for its adapter, or a shown network image for its bitmap. */
    private static boolean loading(View view) {
        // A hidden subtree counts as loaded, so a list inside a GONE view never holds up the wait.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // && binds tighter than ||, so this reads as an adapter view without an adapter, or a
        // network image without a drawable.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() == null
                || view instanceof NetworkImageView && ((NetworkImageView) view).getDrawable() == null) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loading(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. Each non-empty one is followed by a newline, in depth-first
        // order of the tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
