package com.welnobex.tourflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens the app as the phone does and plays the web page's part, for the tests and the start.
 */
final class Launch {
    private Launch() {}

    /**
     * Read when Launch first loads, before any test installs the app's crash reporter, so
     * newProcess can put it back.
     */
    private static final Thread.UncaughtExceptionHandler PROCESS_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    /** Each run is a new process: the app's once-per-process flags and the default handler start anew. */
    static void newProcess() throws ReflectiveOperationException {
        Thread.setDefaultUncaughtExceptionHandler(PROCESS_HANDLER);
        // The flags are private statics. Without a reset, later tests would skip installing or
        // registering.
        clear(MainActivity.class.getDeclaredField("crashHandlerInstalled"));
        clear(CountryReportReceiver.class.getDeclaredField("registered"));
        MainActivity.webPageReady = false;
    }

    private static void clear(Field flag) throws IllegalAccessException {
        flag.setAccessible(true);
        // null is the target because the field is static.
        flag.setBoolean(null, false);
    }

    static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        // The same intent the launcher sends when the app icon is tapped.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume. idle(0) then runs what they
        // posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(0);
        return activity;
    }

    static void idle(long millis) {
        // Moves the looper's clock forward, so delayed tasks and timeouts due within millis run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** The page reports loaded to Capacitor's WebViewClient, which tells the bridge's listeners. */
    static void pageLoaded(MainActivity activity) {
        WebView webView = webView(activity);
        // Nothing loads in these tests, so the finish is reported to the client directly.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        idle(0);
    }

    /** The page answers the script that the app evaluated last. */
    static void answer(WebView webView, String value) {
        // The value is the script's result as JSON, so true arrives as "true".
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle(0);
    }

    /** Posts a message as the page's Capacitor runtime does, then lets the plugin thread and the main looper run. */
    static void post(MainActivity activity, String message) throws InterruptedException {
        ((MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge")).postMessage(message);
        // A task queued after the message on the bridge's thread runs only once the message has
        // been handled.
        CountDownLatch pluginThread = new CountDownLatch(1);
        activity.getBridge().execute(pluginThread::countDown);
        if (!pluginThread.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("The plugin thread is stuck");
        idle(0);
    }

    /** Sends a broadcast, then waits until each receiver that went async has finished. */
    static void broadcast(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        idle(0);
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            // Waits up to 40 seconds for each receiver that called goAsync to finish.
            if (shadowOf(receiver).wentAsync()) shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().get(40, TimeUnit.SECONDS);
        }
    }

    /** A fix from the given provider, taken the given minutes ago. */
    static Location fix(String provider, double latitude, double longitude, long minutesAgo) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both clocks move back together: 3 minutes subtracts 180,000 ms and 180,000,000,000 ns.
        location.setTime(System.currentTimeMillis() - minutesAgo * 60_000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - minutesAgo * 60_000_000_000L);
        return location;
    }

    /** The texts on screen, in the order of the views. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : shownTexts(view, new ArrayList<>())) texts.add(text.getText().toString());
        return texts;
    }

    /** Taps the view on screen whose text holds the given words; the topmost one where several do. */
    static void tap(View view, String words) {
        TextView target = null;
        // The last match in view order wins, which is the one drawn on top.
        for (TextView text : shownTexts(view, new ArrayList<>())) if (text.getText().toString().contains(words)) target = text;
        if (target == null) throw new IllegalArgumentException("Nothing on screen reads " + words);
        target.performClick();
        idle(0);
    }

    private static List<TextView> shownTexts(View view, List<TextView> found) {
        // A hidden view and all its children are skipped.
        if (!view.isShown()) return found;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownTexts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
