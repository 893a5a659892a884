/*
 * Drives the PortalNavigation plugin's updateCallUi method with three posted messages and checks
 * the native call screen after each one. The state carries from one post to the next. Each reply
 * is checked in the script last evaluated in the WebView. Each button tap must send script to the
 * page that looks up a matching element id. While the call screen shows, back presses are
 * consumed. A post with visible false hides the screen again.
 */
package com.welnobex.tourflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PortalNavigationPluginTest {
    @Before
    public void newProcess() throws ReflectiveOperationException {
        Launch.newProcess();
    }

    @Test
    public void theCallPageDrivesTheNativeCallScreen() throws InterruptedException {
        MainActivity activity = Launch.start(MainActivity.class, Launch.launcher());
        View screen = activity.getWindow().getDecorView();
        WebView webView = Launch.webView(activity);

        post(activity, "11", "{\"visible\":true,\"name\":\"Ali Veli\",\"status\":\"Ringing\",\"muted\":true,\"speaker\":false,\"canAddParticipants\":true}");
        // The regex needs callbackId 11 to come before success true in the reply.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().matches(".*\"callbackId\":\"11\".*\"success\":true.*"));
        assertTrue(Launch.texts(screen).containsAll(List.of("Ali Veli", "Ringing", "إلغاء الكتم", "سماعة الأذن", "إضافة مشاركين")));
        // Each pair holds a shown label and the page element id that tapping it must reach.
        String[][] buttons = {{"إلغاء الكتم", "muteBtn"}, {"سماعة الأذن", "speakerBtn"}, {"إنهاء المكالمة", "hangBtn"}, {"إضافة مشاركين", "callGroupBtn"}};
        for (String[] button : buttons) {
            Launch.tap(screen, button[0]);
            // Only the last evaluated script can be read, so it is checked right after each tap.
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("getElementById('" + button[1] + "')"));
        }

        // An empty name keeps the earlier name. With muted and speaker left out, both labels
        // switch to their other wording. With canAddParticipants left out, the add button goes
        // away.
        post(activity, "12", "{\"visible\":true,\"name\":\"\",\"status\":\"00:05\"}");
        List<String> texts = Launch.texts(screen);
        assertTrue(texts.containsAll(List.of("Ali Veli", "00:05", "كتم الميكروفون", "مكبّر الصوت")));
        assertFalse(texts.contains("إضافة مشاركين"));
        // While the call screen shows, back neither goes back in the WebView nor moves the task to
        // the background.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        post(activity, "13", "{\"visible\":false}");
        assertFalse(Launch.texts(screen).contains("Ali Veli"));
    }

    /**
     * The options are pasted in raw, so they must already be JSON object text.
     */
    private static void post(MainActivity activity, String callbackId, String options) throws InterruptedException {
        Launch.post(activity, "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"PortalNavigation\","
                + "\"methodName\":\"updateCallUi\",\"options\":" + options + "}");
    }
}
