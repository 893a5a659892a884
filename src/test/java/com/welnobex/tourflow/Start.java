/*
 * Launches one app activity from system properties, prints what each started screen shows and
 * saves a PNG of it. Before the first activity runs, it builds the intent with its extras, grants
 * permissions, sets a GPS fix and adds known places. The first run alone plays the page's part and
 * applies taps and back. After that, an optional broadcast is sent. Then each activity started
 * within the app's package is run in turn. Nothing is asserted, so the printed text and pictures
 * are the output.
 */
package com.welnobex.tourflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric, the phone's stand-in, as the README shows; not part of the test
 * run. System properties, as the README tells: activity, extras, grant, location, places, page,
 * post, tap, back, seconds, broadcast. An activity of the app that the run starts is started in turn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi", shadows = KnownPlaces.class)
public class Start {
    @Test
    public void start() throws Exception {
        Launch.newProcess();
        String name = System.getProperty("activity", "MainActivity");
        String extras = System.getProperty("extras", "");
        // The launcher intent is used only for the default MainActivity with no extras. Any other
        // case gets an explicit intent for a class in com.welnobex.tourflow.
        Intent intent = extras.isEmpty() && name.equals("MainActivity") ? Launch.launcher()
                : new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.welnobex.tourflow." + name);
        for (String extra : extras.split(";")) {
            if (extra.isEmpty()) continue;
            // Each non-empty entry must hold an '='. The key is what comes before the first '=',
            // and the value is everything after it.
            String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
            // "true" or "false" become booleans. A signed whole number becomes the current time in
            // milliseconds plus that offset, so "-5000" gives five seconds ago. Anything else,
            // even "42" with no sign, stays a string.
            if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else if (value.matches("[+-][0-9]+")) intent.putExtra(key, System.currentTimeMillis() + Long.parseLong(value));
            else intent.putExtra(key, value);
        }
        for (String permission : System.getProperty("grant", "").split(";")) {
            // Short names get the platform prefix, so "CAMERA" grants android.permission.CAMERA.
            if (!permission.isEmpty()) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission." + permission);
        }
        String[] fix = System.getProperty("location", "").split(",");
        // Only an entry of exactly three comma-separated parts sets the fix; anything else leaves
        // location alone. The GPS provider is enabled first, and then its last known location is
        // set.
        if (fix.length == 3) {
            LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, Launch.fix(LocationManager.GPS_PROVIDER,
                    Double.parseDouble(fix[0]), Double.parseDouble(fix[1]), Long.parseLong(fix[2])));
        }
        for (String place : System.getProperty("places", "").split(";")) {
            String[] parts = place.split(",");
            // Entries with more or fewer than three parts are skipped, so a place name cannot
            // contain a comma.
            if (parts.length == 3) KnownPlaces.add(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), parts[2]);
        }
        Activity activity = run(intent, true);
        String broadcast = System.getProperty("broadcast", "");
        // The broadcast goes out only after the first activity has run, with the property as its
        // action.
        if (!broadcast.isEmpty()) Launch.broadcast(new Intent(broadcast));
        System.out.println("CapacitorStorage: " + activity.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getAll());
        // The queue is read from the latest activity, which is reassigned on each run. Activities
        // outside the app's package are printed but not run. Later runs get first=false, so taps,
        // back and page playing touch only the first one.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + next + " " + next.getExtras());
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) activity = run(next, false);
        }
    }

    private static Activity run(Intent intent, boolean first) throws Exception {
        // The intent must name a component, because its class name picks the activity to start.
        Activity activity = Launch.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        View screen = activity.getWindow().getDecorView();
        if (first && activity instanceof MainActivity) play((MainActivity) activity);
        if (first) for (String words : System.getProperty("tap", "").split(";")) if (!words.isEmpty()) Launch.tap(screen, words);
        if (first && Boolean.getBoolean("back")) activity.onBackPressed();
        // Seconds may be fractional, so "1.5" idles 1500 ms.
        Launch.idle(Math.round(Double.parseDouble(System.getProperty("seconds", "0")) * 1000));
        System.out.println(activity.getLocalClassName() + (activity.isFinishing() ? " (finishing)" : "")
                + (shadowOf(activity).isTaskMovedToBack() ? " (in the background)" : "") + " shows:");
        for (String text : Launch.texts(screen)) System.out.println("  " + text);
        if (activity instanceof MainActivity) System.out.println("  (WebView: " + shadowOf(Launch.webView((MainActivity) activity)).getLastLoadedUrl() + ")");
        // The size is held to at least 1 pixel, because a bitmap needs a positive width and height
        // and an unlaid view measures 0.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist. Two runs of the same class write to one file,
        // so the later one wins.
        try (OutputStream png = new FileOutputStream("target/" + activity.getLocalClassName() + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        return activity;
    }

    /** Plays the web page's part: loads, answers the app's scripts, posts a Capacitor message. */
    private static void play(MainActivity activity) throws InterruptedException {
        String page = System.getProperty("page", "");
        if (!page.isEmpty()) {
            Launch.pageLoaded(activity);
            // Answers are comma-separated and are handed to the WebView in order, after the page
            // counts as loaded.
            for (String answer : page.split(",")) Launch.answer(Launch.webView(activity), answer);
        }
        String post = System.getProperty("post", "");
        if (!post.isEmpty()) Launch.post(activity, post);
    }
}
