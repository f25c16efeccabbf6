/*
 * Finds the launcher activity's class from the package manager's launch intent and builds it with
 * that intent. Once it has settled, the test reads the toolbar title, each laid-out row's text and
 * the track bar. It then draws the decor view into an ARGB_8888 bitmap and saves it as a PNG.
 */
package com.beldanix.songs.lasthits;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does (the manifest's MAIN/LAUNCHER activity), under Robolectric
 * standing in for a phone 360dp wide, prints what the screen shows and writes target/screen.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The class comes from the launch intent's component, so whatever activity the manifest
        // marks as launcher is the one built.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        host.pump();

        View decor = activity.getWindow().getDecorView();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Idling lets the RecyclerView lay out its children; only rows laid out by then are
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + rowText(list.getChildAt(i)));
        }
        System.out.println("Track: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

        // Sized to the decor view as laid out for w360dp-h640dp; native graphics mode makes the
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target", "screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + out.getAbsolutePath());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(View row) {
        // Depth first: a TextView gives its text, a ViewGroup joins its children's non-empty texts
        // with " | ", and any other view gives an empty string.
        if (row instanceof TextView) return ((TextView) row).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (row instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                String s = rowText(group.getChildAt(i));
                if (s.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(s);
            }
        }
        return sb.toString();
    }
}
