/*
 * Hosts the Capacitor web app in one activity and lays native overlays over its WebView: a branded
 * splash, a loading screen while a call page opens, and a full-screen in-call panel. A call intent
 * loads the call page and shows the loading overlay, and page-load callbacks then poll the page
 * until it reports readiness. The page drives the in-call panel through updateCallUi, and panel
 * taps are sent back as clicks on page elements. Each overlay is added with addContentView and
 * removed by detaching it and nulling its field, so a null field means it is not shown. Overlay
 * work runs on the main thread through runOnUiThread or the shared main-looper handler, which
 * onDestroy clears.
 */
package com.welnobex.tourflow;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {
    private FrameLayout splashOverlay;
    private AnimatorSet logoAnimation;
    private Runnable dismissSplash;
    /**
     * Main-thread handler shared by the splash dismissal, the call-load timeout and the call-page
     * polling; onDestroy drops every callback still pending on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while the in-call panel exists; while it is set, the back button does nothing.
     */
    private FrameLayout activeCallUi;

    /**
     * The last mute and speaker states pushed from the page; they only choose the button labels.
     */
    private boolean callMuted;
    private boolean callSpeaker = true;
    private TextView activeCallName;

    private TextView activeCallStatus;

    private TextView activeCallMute;

    private TextView activeCallSpeaker;
    private TextView activeCallGroup;

    /**
     * Loading overlay shown while a call page opens; once it is null, checkCallPage stops polling
     * and page errors no longer update any text.
     */
    private FrameLayout callLoading;
    private TextView callLoadingStatus;
    /**
     * The pending runnable that switches the loading text to a failure message after 20 s; each
     * showCallLoading replaces it.
     */
    private Runnable callLoadTimeout;
    /**
     * The call being opened: Retry reloads its url, and its callId is matched against the WebView
     * URL.
     */
    private CallLaunchData pendingCall;
    /**
     * Set when an intent opened a call, so onCreate skips the microphone prompt and the splash;
     * onCreate and onRestart reset it.
     */
    private boolean callLaunch;
    /**
     * Cleared when any page starts loading and set when it finishes; static and volatile so other
     * classes and threads can read it.
     */
    public static volatile boolean webPageReady;
    public static volatile boolean isVisible;
    /**
     * Static, so the default exception handler is wrapped once per process even when the activity
     * is recreated.
     */
    private static boolean crashHandlerInstalled;

    /**
     * Shows, refreshes or removes the in-call panel and may be called from any thread, because all
     * work is posted to the UI thread. With visible false it only detaches the panel; the label
     * fields keep pointing at the old views until a later show builds new ones. With visible true
     * it first removes the loading overlay and any splash, builds the panel if it is missing, then
     * applies the passed state.
     */
    public void updateCallUi(boolean visible, String name, String status, boolean muted, boolean speaker, boolean canAddParticipants) {
        runOnUiThread(() -> {
            if (!visible) {
                if (activeCallUi != null && activeCallUi.getParent() instanceof ViewGroup) {
                    ((ViewGroup) activeCallUi.getParent()).removeView(activeCallUi);
                }
                activeCallUi = null;
                return;
            }
            dismissCallLoading();
            if (splashOverlay != null) {
                // Stop the pending dismissal, the fade and the logo pulse before detaching the
                // splash at once.
                if (dismissSplash != null) handler.removeCallbacks(dismissSplash);
                splashOverlay.animate().cancel();
                if (logoAnimation != null) logoAnimation.cancel();
                if (splashOverlay.getParent() instanceof ViewGroup) {
                    ((ViewGroup) splashOverlay.getParent()).removeView(splashOverlay);
                }
                splashOverlay = null;
            }

            // The view tree is built only on first show; later calls reuse it and only change text
            // and visibility.
            if (activeCallUi == null) {
                activeCallUi = new FrameLayout(this);
                activeCallUi.setBackground(new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {Color.rgb(29, 43, 79), Color.rgb(11, 17, 32)}
                ));
                // Clickable so that taps do not fall through to the WebView underneath.
                activeCallUi.setClickable(true);
                // A ScrollView with fillViewport keeps the content centred on tall screens and
                // lets it scroll on short ones.
                ScrollView scroll = new ScrollView(this);
                scroll.setFillViewport(true);
                activeCallUi.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                LinearLayout content = new LinearLayout(this);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setGravity(Gravity.CENTER);
                content.setPadding(dp(24), dp(40), dp(24), dp(40));
                scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                TextView label = callText("TourFlow · مكالمة صوتية", 16);
                content.addView(label);
                activeCallName = callText("مكالمة صوتية", 28);
                activeCallName.setPadding(0, dp(24), 0, dp(8));
                content.addView(activeCallName);
                activeCallStatus = callText("جاري الاتصال…", 20);
                activeCallStatus.setPadding(0, dp(8), 0, dp(28));
                content.addView(activeCallStatus);

                LinearLayout controls = new LinearLayout(this);
                controls.setGravity(Gravity.CENTER);
                activeCallMute = callControl("كتم", Color.rgb(65, 81, 103), "muteBtn");
                activeCallSpeaker = callControl("مكبّر الصوت", Color.rgb(65, 81, 103), "speakerBtn");
                controls.addView(activeCallMute);
                controls.addView(activeCallSpeaker);
                content.addView(controls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView end = callControl("إنهاء المكالمة", Color.rgb(220, 38, 38), "hangBtn");
                LinearLayout.LayoutParams endParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                endParams.topMargin = dp(18);
                content.addView(end, endParams);
                activeCallGroup = callControl("إضافة مشاركين", Color.rgb(65, 81, 103), "callGroupBtn");
                LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                groupParams.topMargin = dp(12);
                content.addView(activeCallGroup, groupParams);

                addContentView(activeCallUi, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            callMuted = muted;
            callSpeaker = speaker;
            // A null or empty name keeps the previous name, and a null status keeps the previous
            // status, but an empty status clears the text.
            if (name != null && !name.isEmpty()) activeCallName.setText(name);
            if (status != null) activeCallStatus.setText(status);
            activeCallMute.setText(callMuted ? "إلغاء الكتم" : "كتم الميكروفون");
            activeCallSpeaker.setText(callSpeaker ? "مكبّر الصوت" : "سماعة الأذن");
            // GONE rather than INVISIBLE, so the hidden button takes no space in the column.
            activeCallGroup.setVisibility(canAddParticipants ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Builds a white, centred label; setTextSize without a unit takes the size in sp.
     */
    private TextView callText(String value, int size) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        return text;
    }

    /**
     * Builds a rounded button whose tap clicks the page element with the DOM id given as action.
     * That id is inserted into the script as a literal string.
     */
    private TextView callControl(String value, int color, String action) {
        TextView button = callText(value, 17);
        button.setPadding(dp(12), dp(18), dp(12), dp(18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(20));
        button.setBackground(bg);
        // Zero width with weight 1 makes the mute and speaker buttons split their row equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(5), 0, dp(5), 0);
        button.setLayoutParams(params);
        // Forward the tap to the matching button in the web call page.
        button.setOnClickListener(v -> {
            if (getBridge() != null) {
                // The script clicks the element only if getElementById finds it, so a page without
                // that id ignores the tap.
                getBridge().getWebView().evaluateJavascript(
                        "(function(){var b=document.getElementById('" + action + "');if(b)b.click();})()",
                        null
                );
            }
        });
        return button;
    }

    /**
     * Reads the cookie header stored for the portal origin and looks for the auth cookie named in
     * the pattern, either whole or as a chunk with a C and digits suffix such as C2, holding a
     * non-empty value. The name must start the string or follow a semicolon, so a name that only
     * ends with the same text does not match, and a name followed by an empty value does not match
     * either.
     */
    private boolean hasSavedSignIn() {
        String cookies = CookieManager.getInstance().getCookie("https://travel-portal.example/");
        return cookies != null && Pattern.compile("(?:^|;\\s*)\\.TourFlow\\.Auth(?:C[0-9]+)?=[^;]+").matcher(cookies).find();
    }

    /**
     * Registers two high-importance channels with custom raw sounds, vibration and public
     * lock-screen visibility. Notification channels exist only from API 26, so older versions
     * return at once. Once a channel exists, the app can no longer change its sound.
     */
    private void createSoundChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Both channels play their sound with ringtone usage attributes.
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();
        String pkg = getPackageName();
        NotificationChannel calls = new NotificationChannel("tourflow_calls_v3", "TourFlow Calls", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Incoming voice calls");
        // The android.resource URI names a raw resource in this package by file name.
        calls.setSound(Uri.parse("android.resource://" + pkg + "/raw/call_long"), audio);
        calls.enableVibration(true);
        calls.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(calls);
        NotificationChannel alerts = new NotificationChannel("tourflow_alerts_v2", "TourFlow Alerts", NotificationManager.IMPORTANCE_HIGH);
        alerts.setDescription("Alert bell from staff");
        alerts.setSound(Uri.parse("android.resource://" + pkg + "/raw/haran_long"), audio);
        alerts.enableVibration(true);
        alerts.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(alerts);
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    public void onPause() {
        isVisible = false;
        super.onPause();
    }

    /**
     * setIntent makes later getIntent calls return this intent instead of the one that first
     * started the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleCallIntent(intent);
    }

    /**
     * Acts only when CallLaunchData.parse returns a call for the URL and id extras, and otherwise
     * ignores the intent. It cancels the notification whose id is the hash of the call id, removes
     * the URL extra so that reading this intent again yields no URL, removes the splash, shows the
     * loading overlay and loads the call URL.
     */
    private void handleCallIntent(Intent intent) {
        String url = intent.getStringExtra("tourflow_call_url");
        String callId = intent.getStringExtra("tourflow_call_id");
        CallLaunchData call = CallLaunchData.parse(url, callId);
        if (call == null) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(callId.hashCode());
        intent.removeExtra("tourflow_call_url");
        // Tells onCreate to skip the microphone prompt and the splash for this launch.
        callLaunch = true;
        if (splashOverlay != null) {
            if (splashOverlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) splashOverlay.getParent()).removeView(splashOverlay);
            }
            splashOverlay = null;
            if (logoAnimation != null) logoAnimation.cancel();
        }
        pendingCall = call;
        showCallLoading();
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        // Posted to the WebView's queue. Cookies are flushed to storage before the call URL loads.
        if (webView != null) webView.post(() -> {
            CookieManager.getInstance().flush();
            webView.loadUrl(call.url);
        });
    }

    /**
     * Builds the loading overlay once. Every call then resets the status text and restarts the 20
     * s failure timer. Each new call, including one from Retry, removes the old timer first, so
     * only one is ever pending.
     */
    private void showCallLoading() {
        if (callLoadTimeout != null) handler.removeCallbacks(callLoadTimeout);
        if (callLoading == null) {
            callLoading = new FrameLayout(this);
            callLoading.setBackgroundColor(Color.rgb(11, 17, 32));
            callLoading.setClickable(true);
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            content.setPadding(dp(24), dp(48), dp(24), dp(48));
            callLoading.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView title = new TextView(this);
            title.setText("TourFlow · مكالمة صوتية");
            title.setTextSize(26);
            title.setTextColor(Color.WHITE);
            title.setGravity(Gravity.CENTER);
            content.addView(title);
            callLoadingStatus = new TextView(this);
            callLoadingStatus.setTextColor(Color.rgb(190, 201, 216));
            callLoadingStatus.setTextSize(18);
            callLoadingStatus.setGravity(Gravity.CENTER);
            callLoadingStatus.setPadding(0, dp(24), 0, dp(24));
            content.addView(callLoadingStatus);
            TextView retry = new TextView(this);
            retry.setText("إعادة المحاولة · Retry");
            retry.setTextColor(Color.rgb(241, 193, 90));
            retry.setPadding(dp(20), dp(16), dp(20), dp(16));
            content.addView(retry);
            // Retry restarts the timer and reloads the saved call URL; once pendingCall is
            // cleared, it does nothing.
            retry.setOnClickListener(v -> {
                if (pendingCall != null && getBridge() != null) {
                    showCallLoading();
                    getBridge().getWebView().loadUrl(pendingCall.url);
                }
            });
            TextView close = new TextView(this);
            close.setText("العودة إلى التطبيق · Back");
            close.setTextColor(Color.WHITE);
            close.setPadding(dp(20), dp(16), dp(20), dp(16));
            content.addView(close);
            // Back only closes the overlay; the WebView keeps whatever page it has loaded.
            close.setOnClickListener(v -> dismissCallLoading());
            addContentView(callLoading, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        callLoadingStatus.setText("جاري فتح المكالمة… · Connecting…");
        callLoadTimeout = () -> {
            if (callLoadingStatus != null) callLoadingStatus.setText("تعذر تحميل المكالمة. تحقق من الإنترنت ثم أعد المحاولة.");
        };
        handler.postDelayed(callLoadTimeout, 20000);
    }

    /**
     * Cancels the timer, detaches the overlay and clears pendingCall, which also stops
     * checkCallPage and disables Retry. When no overlay is shown it only resets the fields.
     */
    private void dismissCallLoading() {
        if (callLoadTimeout != null) handler.removeCallbacks(callLoadTimeout);
        if (callLoading != null && callLoading.getParent() instanceof ViewGroup) {
            ((ViewGroup) callLoading.getParent()).removeView(callLoading);
        }
        callLoading = null;
        callLoadingStatus = null;
        pendingCall = null;
    }

    /**
     * Runs after each page load while a call is loading. A login URL means there is no session, so
     * it closes the overlay and shows a message. A URL without the pending call id is ignored and
     * the overlay waits for a later load. Otherwise it asks the page for its ready flag, retrying
     * every 300 ms up to attempt 30, about 9 s after the first check. If the attempts run out, the
     * overlay stays until the timeout text appears.
     */
    private void checkCallPage(WebView webView, int attempt) {
        if (callLoading == null || pendingCall == null || isFinishing()) return;
        String current = webView.getUrl();
        if (current != null && current.contains("/Account/Login")) {
            dismissCallLoading();
            Toast.makeText(this, "يلزم تسجيل الدخول لاستقبال المكالمة", Toast.LENGTH_LONG).show();
            return;
        }
        // Example: with pending id 42, a URL containing callId=42 goes on to the ready check,
        // while a page with no callId returns here and waits.
        if (current == null || !current.contains("callId=" + pendingCall.callId)) return;
        // Poll until the web call page reports its UI is ready.
        webView.evaluateJavascript("window.tourflowCallUiReady === true", value -> {
            // evaluateJavascript passes back the result JSON-encoded, so a boolean true arrives as
            // the string true.
            if ("true".equals(value)) dismissCallLoading();
            else if (attempt < 30 && callLoading != null) {
                handler.postDelayed(() -> checkCallPage(webView, attempt + 1), 300);
            }
        });
    }

    /**
     * Wraps the process-wide default exception handler once. On a crash it stores the exception
     * class and up to 12 frames, one class.method:line per line, in the CapacitorStorage
     * preferences under a fixed key. It then hands the crash to the previous handler, or kills the
     * process if there was none. Errors while writing are swallowed, so the crash still reaches
     * that last step.
     */
    private void installCrashReporter() {
        if (crashHandlerInstalled) return;
        crashHandlerInstalled = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The application context is captured instead of the activity, so the handler keeps
        // working after this activity is destroyed.
        Context appContext = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                StringBuilder report = new StringBuilder(error.getClass().getName());
                StackTraceElement[] stack = error.getStackTrace();
                for (int i = 0; i < Math.min(12, stack.length); i++) {
                    report.append("\n").append(stack[i].getClassName()).append(".")
                        .append(stack[i].getMethodName()).append(":").append(stack[i].getLineNumber());
                }
                // commit writes synchronously, so the report is on disk before the process ends;
                // apply would write in the background.
                appContext.getSharedPreferences("CapacitorStorage", MODE_PRIVATE)
                    .edit().putString("tourflow.crash", report.toString()).commit();
            } catch (Throwable ignored) {}
            if (previous != null) previous.uncaughtException(thread, error);
            else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Install the crash reporter before Capacitor starts.
        installCrashReporter();
        // The androidx splash must be installed before super.onCreate, and Capacitor plugins must
        // be registered before super.onCreate creates the bridge.
        SplashScreen.installSplashScreen(this);
        registerPlugin(PortalNavigationPlugin.class);
        super.onCreate(savedInstanceState);
        createSoundChannels();
        CountryReportReceiver.register(getApplicationContext());
        // Runs after super.onCreate so that the bridge WebView exists to load the call URL.
        handleCallIntent(getIntent());
        // Ask for microphone access, except when launched to open a call.
        if (!callLaunch
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 4101);
        }

        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView != null) {
            // Allow audio playback without a user gesture.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            CookieManager.getInstance().setAcceptCookie(true);
            // Page start clears the ready flag. Page load sets it, flushes cookies and starts
            // call-page polling from attempt 0. Errors change the text only while the loading
            // overlay is shown.
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public void onPageStarted(WebView view) {
                    webPageReady = false;
                }

                @Override
                public void onPageLoaded(WebView view) {
                    webPageReady = true;
                    CookieManager.getInstance().flush();
                    checkCallPage(view, 0);
                }

                @Override
                public void onReceivedError(WebView view) {
                    if (callLoadingStatus != null) {
                        callLoadingStatus.setText("تعذر تحميل المكالمة. تحقق من اتصال الإنترنت.");
                    }
                }
            });
        }
        // Moves the WebView into a pull-to-refresh layout at the same index with the same layout
        // params, so the surrounding layout is unchanged. The WebView's own insets listener is
        // removed, so insets are handled only on the wrapper.
        if (webView != null && webView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            int index = parent.indexOfChild(webView);
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            ViewCompat.setOnApplyWindowInsetsListener(webView, null);
            parent.removeView(webView);

            SwipeRefreshLayout layout = new WebContentRefreshLayout(this, webView);
            parent.addView(layout, index, params);
            layout.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

            // Pad the content clear of the system bars and cutout, and above
            // the keyboard when it is taller than the navigation bar.
            ViewCompat.setOnApplyWindowInsetsListener(layout, (view, windowInsets) -> {
                Insets bars = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
                // Example: with a 48 px navigation bar and an 800 px keyboard the bottom padding
                // is 800; with the keyboard closed, ime.bottom is 0 and the padding is 48.
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
                // CONSUMED stops the insets from reaching the WebView, so the padding is not
                // applied twice.
                return WindowInsetsCompat.CONSUMED;
            });
            // Asks for an inset pass now, so the padding is applied without waiting for the next
            // inset change.
            ViewCompat.requestApplyInsets(layout);
            layout.setOnRefreshListener(() -> {
                webView.reload();
                // The spinner is hidden after a fixed 1.2 s, whether or not the reload has
                // finished.
                layout.postDelayed(() -> layout.setRefreshing(false), 1200);
            });
        }
        // Back is ignored during a call. Otherwise it first closes the loading overlay, then steps
        // back in WebView history, and finally moves the task to the background instead of
        // finishing the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (activeCallUi != null) return;
                if (callLoading != null) {
                    dismissCallLoading();
                    return;
                }
                WebView target = getBridge() == null ? null : getBridge().getWebView();
                if (target != null && target.canGoBack()) target.goBack();
                else moveTaskToBack(true);
            }
        });

        // The splash appears only on a plain launch without a saved sign-in; callLaunch is then
        // reset so later launches are judged afresh.
        if (!callLaunch && callLoading == null && !hasSavedSignIn()) showAnimatedSplash();
        callLaunch = false;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Clears the call-launch mark when the activity comes back from being stopped.
        callLaunch = false;
    }

    /**
     * Converts dp to whole pixels; at density 2.75, dp(24) = round(66.0) = 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Adds the splash overlay at most once, pulses the logo, and after 2.6 s fades the overlay out
     * over 400 ms and detaches it. If updateCallUi or handleCallIntent has already removed the
     * splash, dismissSplash finds the field null and returns.
     */
    private void showAnimatedSplash() {
        if (splashOverlay != null || isFinishing()) return;

        splashOverlay = new FrameLayout(this);
        splashOverlay.setBackgroundColor(Color.rgb(11, 17, 32)); // Navy #0b1120
        splashOverlay.setClickable(true);
        splashOverlay.setFocusable(true);
        splashOverlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        splashOverlay.setContentDescription("TourFlow — جاري فتح التطبيق");

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        splashOverlay.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(logo, new LinearLayout.LayoutParams(dp(120), dp(120)));

        TextView name = new TextView(this);
        name.setText("TourFlow");
        name.setTextColor(Color.WHITE);
        name.setTextSize(28);
        name.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp(20);
        content.addView(name, nameParams);

        TextView caption = new TextView(this);
        caption.setText("رحلتك تبدأ هنا");
        caption.setTextColor(Color.rgb(217, 154, 25)); // Amber #D99A19
        caption.setTextSize(16);
        caption.setGravity(Gravity.CENTER);
        content.addView(caption);

        TextView version = new TextView(this);
        String versionLabel = "TourFlow";
        try {
            // The label shows the version name followed by the long version code in parentheses;
            // if the package lookup fails, only the app name is shown.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionLabel = "إصدار التطبيق " + packageInfo.versionName + " ("
                + PackageInfoCompat.getLongVersionCode(packageInfo) + ")";
        } catch (PackageManager.NameNotFoundException ignored) {
            // Fall back to the plain app name.
        }
        version.setText(versionLabel);
        version.setTextColor(Color.rgb(190, 201, 216));
        version.setTextSize(13);
        version.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        versionParams.topMargin = dp(14);
        content.addView(version, versionParams);

        ProgressBar progress = new ProgressBar(this);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        progressParams.topMargin = dp(28);
        content.addView(progress, progressParams);

        addContentView(splashOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Each pulse scales the logo 0.9 → 1.05 → 0.9 over 1000 ms and repeats until the set is
        // cancelled.
        ObjectAnimator logoX = ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.9f, 1.05f, 0.9f);
        ObjectAnimator logoY = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.9f, 1.05f, 0.9f);
        logoX.setRepeatCount(ObjectAnimator.INFINITE);
        logoY.setRepeatCount(ObjectAnimator.INFINITE);
        logoAnimation = new AnimatorSet();
        logoAnimation.playTogether(logoX, logoY);
        logoAnimation.setDuration(1000);
        logoAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        logoAnimation.start();

        dismissSplash = () -> {
            // Checks again when it runs, because the splash may have been removed or the activity
            // may be finishing by then.
            if (splashOverlay == null || isFinishing()) return;
            logoAnimation.cancel();
            splashOverlay.animate().alpha(0f).setDuration(400).withEndAction(() -> {
                if (splashOverlay != null) {
                    ((ViewGroup) splashOverlay.getParent()).removeView(splashOverlay);
                    splashOverlay = null;
                }
            }).start();
        };
        handler.postDelayed(dismissSplash, 2600);
    }

    @Override
    public void onStop() {
        // Persist session cookies when the activity stops.
        CookieManager.getInstance().flush();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The static flags outlive the activity, so they are reset here. Clearing the handler
        // stops any later splash dismissal, timeout or poll, and the animations are cancelled.
        webPageReady = false;
        isVisible = false;
        handler.removeCallbacksAndMessages(null);
        if (logoAnimation != null) logoAnimation.cancel();
        if (splashOverlay != null) splashOverlay.animate().cancel();
        super.onDestroy();
    }
}
