/*
 * Resolves a screen class in this package from a system property and starts both services in
 * AndroidHost. It then builds the activity with Robolectric from the launcher intent and pumps so
 * queued work runs. Next it reads views by id to print the toolbar title, the now-playing and time
 * fields, and the visible texts of each laid-out list row. Last, it draws the decor view into an
 * ARGB bitmap.
 */
package com.callador.kicaumania;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): opens the screen named by -Dscreen the way Android's launcher
 * does, lets its playlist load and its first track start, prints what the screen shows and writes
 * a PNG of its window to target/SCREEN.png. Not a test; surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Without -Dscreen, Audio206195 is used. asSubclass throws ClassCastException if the class
        // is not an Activity.
        String name = System.getProperty("screen", "Audio206195");
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        AndroidHost.start("com.callador.kicaumania.AudioService", "com.callador.kicaumania.AudioCacheService");
        // setup() takes the activity through create, start and resume before the pump runs queued
        // work.
        Activity activity = Robolectric.buildActivity(screen, AndroidHost.launcherIntent(screen)).setup().get();
        AndroidHost.pump();

        System.out.println("Screen:      " + name);
        System.out.println("Toolbar:     " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("Now playing: " + text(activity, R.id.track_title));
        System.out.println("Time:        " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Prints only the rows the RecyclerView has laid out as children, not every item of its
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            System.out.println("Row " + (i + 1) + ":       " + String.join(" | ", texts));
        }

        View window = activity.getWindow().getDecorView();
        // With NATIVE graphics mode on the class, draw paints real pixels into a bitmap the size
        // of the laid-out decor view.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative, so the target directory must exist under the working directory or
        // FileOutputStream throws.
        String png = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window:      " + png);
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns an empty string when the screen has no such view.
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Walks the tree depth-first in child order. A TextView that is not VISIBLE is skipped along
     * with its text, while hidden groups are still searched.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
