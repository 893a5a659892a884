/*
 * Tests MainActivity's plain launch. The portal home loads in a WebView inside
 * WebContentRefreshLayout, behind a splash that leaves after about three seconds. When the page
 * loads, the test expects webPageReady to be set, the plugin and the time zone receiver to exist,
 * the microphone permission to be requested and both notification channels to have their sounds. A
 * signed-in cookie skips the splash, and Back walks the web history before it moves the task to
 * the background.
 */
package com.welnobex.tourflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void newProcess() throws ReflectiveOperationException {
        Launch.newProcess();
    }

    @Test
    public void launchOpensThePortalBehindTheAnimatedSplash() {
        MainActivity activity = Launch.start(MainActivity.class, Launch.launcher());
        View screen = activity.getWindow().getDecorView();
        // The splash shows the app name, its text and a version line.
        assertTrue(Launch.texts(screen).containsAll(Arrays.asList("TourFlow", "رحلتك تبدأ هنا", "إصدار التطبيق 1.0 (1)")));

        WebView webView = Launch.webView(activity);
        assertEquals("https://travel-portal.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getParent() instanceof WebContentRefreshLayout);
        Launch.pageLoaded(activity);
        // webPageReady is static, which is why newProcess resets it before each test.
        assertTrue(MainActivity.webPageReady);
        assertNotNull(activity.getBridge().getPlugin("PortalNavigation"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4101, request.requestCode);
        // The launch requests only the microphone, with request code 4101.
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        NotificationChannel calls = notifications.getNotificationChannel("tourflow_calls_v3");
        NotificationChannel alerts = notifications.getNotificationChannel("tourflow_alerts_v2");
        // Each channel takes its sound from a raw resource of the app package.
        assertEquals("android.resource://com.welnobex.tourflow/raw/call_long", calls.getSound().toString());
        assertEquals("android.resource://com.welnobex.tourflow/raw/haran_long", alerts.getSound().toString());

        // 3100 ms of looper time is past the splash's run, so its text is gone.
        Launch.idle(3100);
        assertFalse(Launch.texts(screen).contains("رحلتك تبدأ هنا"));
    }

    @Test
    public void launchWhenSignedInShowsNoSplash() {
        // An unexpired auth cookie for the portal makes the launch count as signed in.
        CookieManager.getInstance().setCookie("https://travel-portal.example/", ".TourFlow.Auth=session; Expires=Wed, 01 Jan 2031 00:00:00 GMT");
        MainActivity activity = Launch.start(MainActivity.class, Launch.launcher());
        assertFalse(Launch.texts(activity.getWindow().getDecorView()).contains("رحلتك تبدأ هنا"));
    }

    @Test
    public void backGoesThroughWebHistoryThenSendsTheTaskToTheBackground() {
        MainActivity activity = Launch.start(MainActivity.class, Launch.launcher());
        WebView webView = Launch.webView(activity);
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With history, Back goes back once in the WebView and keeps the task in front.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Without history, Back moves the task to the background and does not finish the activity.
        assertFalse(activity.isFinishing());
    }
}
