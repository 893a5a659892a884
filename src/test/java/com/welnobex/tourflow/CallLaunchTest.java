/*
 * Tests MainActivity when it is opened with a call page URL and call id. The page loads behind a
 * connecting overlay, and the overlay leaves only after the page says its call UI is ready. A load
 * timeout, a sign-in redirect or Back replaces the overlay, and CallLaunchData.parse accepts only
 * the page that matches the call.
 */
package com.welnobex.tourflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLaunchTest {
    /**
     * 32 lowercase hex digits, the only call id form that CallLaunchData.parse accepts.
     */
    private static final String CALL = "0123456789abcdef0123456789abcdef";
    /**
     * The callId parameter equals CALL, so the pair passes parse; the other query parameters show
     * that parse checks only scheme, host, path and callId.
     */
    private static final String PAGE = "https://callportal.example/Chat/Index?contactId=42&callId=" + CALL + "&callAction=answer&output=speaker";
    private static final String CONNECTING = "جاري فتح المكالمة… · Connecting…";

    @Before
    public void newProcess() throws ReflectiveOperationException {
        // Clears the once-per-process flags and webPageReady, which would otherwise carry over
        // from an earlier test in the same JVM.
        Launch.newProcess();
    }

    private static MainActivity openCall() {
        // These two extras are the ones IncomingCallActivity puts on the intent when a call is
        // answered.
        return Launch.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("tourflow_call_url", PAGE).putExtra("tourflow_call_id", CALL));
    }

    @Test
    public void anAnsweredCallOpensItsPageBehindTheLoadingOverlay() {
        MainActivity activity = openCall();
        View screen = activity.getWindow().getDecorView();
        List<String> texts = Launch.texts(screen);
        // A call launch shows the connecting overlay instead of the splash text.
        assertTrue(texts.contains(CONNECTING));
        assertFalse(texts.contains("رحلتك تبدأ هنا"));
        // Unlike the plain launch in MainActivityTest, a call launch asks for no permission at
        // start.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        WebView webView = Launch.webView(activity);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        Launch.pageLoaded(activity);
        // After the load, the activity asks the page whether its call UI is ready before it drops
        // the overlay.
        assertEquals("window.tourflowCallUiReady === true", shadowOf(webView).getLastEvaluatedJavascript());
        // evaluateJavascript reports a JavaScript boolean as the JSON text "true", and only that
        // answer removes the overlay.
        Launch.answer(webView, "true");
        assertFalse(Launch.texts(screen).contains(CONNECTING));
    }

    @Test
    public void loadingErrorPaths() {
        MainActivity activity = openCall();
        View screen = activity.getWindow().getDecorView();
        WebView webView = Launch.webView(activity);
        // No page finishes within 20 s of looper time, so the overlay switches to the load error
        // text.
        Launch.idle(20_000);
        assertTrue(Launch.texts(screen).contains("تعذر تحميل المكالمة. تحقق من الإنترنت ثم أعد المحاولة."));
        // Loading another URL first proves that Retry reloads the call page itself and does not
        // reload whatever was last shown.
        webView.loadUrl("https://travel-portal.example/");
        Launch.tap(screen, "Retry");
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(Launch.texts(screen).contains(CONNECTING));

        // A redirect to the portal's login page removes the overlay and shows a sign-in toast.
        webView.loadUrl("https://callportal.example/Account/Login?ReturnUrl=%2FChat%2FIndex");
        Launch.pageLoaded(activity);
        assertFalse(Launch.texts(screen).contains(CONNECTING));
        assertEquals("يلزم تسجيل الدخول لاستقبال المكالمة", ShadowToast.getTextOfLatestToast());

        activity = openCall();
        // Back during the connecting overlay closes the overlay and, unlike Back on the plain
        // portal, keeps the task in front.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(Launch.texts(activity.getWindow().getDecorView()).contains(CONNECTING));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void parseAcceptsOnlyThePageOfTheSameCall() {
        assertEquals(PAGE, CallLaunchData.parse(PAGE, CALL).url);
        assertEquals(CALL, CallLaunchData.parse(PAGE, CALL).callId);
        assertNull(CallLaunchData.parse(null, CALL));
        assertNull(CallLaunchData.parse(PAGE, null));
        assertNull(CallLaunchData.parse(PAGE.replace("https:", "http:"), CALL));
        assertNull(CallLaunchData.parse(PAGE.replace("callportal.example", "travel-portal.example"), CALL));
        assertNull(CallLaunchData.parse(PAGE.replace("/Chat/Index", "/Chat/Other"), CALL));
        // Replacing '0' with 'f' keeps a valid 32-hex-digit id, so the pair fails only because the
        // id differs from the page's callId.
        assertNull(CallLaunchData.parse(PAGE, CALL.replace('0', 'f')));
        // Page and id agree here, but uppercase hex fails the [a-f0-9]{32} pattern.
        assertNull(CallLaunchData.parse(PAGE.replace(CALL, CALL.toUpperCase()), CALL.toUpperCase()));
    }
}
