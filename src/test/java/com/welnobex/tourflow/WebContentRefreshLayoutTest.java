/*
 * Checks the pull-to-refresh wrapped around the WebView, first through real touch events and then
 * on RefreshGestureGate alone. In the pull test, touch-down makes the layout evaluate a guard
 * script in the page. The page's answer to it decides whether the drag that follows reloads the
 * WebView. The gate test walks through the rules: which ticket from begin counts, how far a drag
 * must go, and which moves cancel a gesture until the next begin.
 */
package com.welnobex.tourflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class WebContentRefreshLayoutTest {
    @Before
    public void newProcess() throws ReflectiveOperationException {
        Launch.newProcess();
    }

    /** The spinner moves on drawn frames, so the phone's real drawing is on for this test. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPullFromTheTopOfThePageReloadsIt() {
        // These flags are static. The finally block turns them off so real drawing does not leak
        // into other tests.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        try {
            MainActivity activity = Launch.start(MainActivity.class, Launch.launcher());
            Launch.pageLoaded(activity);
            WebView webView = Launch.webView(activity);
            // The refresh layout is taken to be the WebView's direct parent.
            SwipeRefreshLayout layout = (SwipeRefreshLayout) webView.getParent();

            pull(layout, webView, "true");
            assertEquals(1, shadowOf(webView).getReloadInvocations());
            // After idling, the spinner must have stopped, not stayed in its refreshing state.
            assertFalse(layout.isRefreshing());

            // The page answers that the touched content is scrolled down: the same pull starts nothing.
            pull(layout, webView, "false");
            assertEquals(1, shadowOf(webView).getReloadInvocations());
        } finally {
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    /** Drags one finger down from the top, the page answering the guard; then lets the spinner settle. */
    private static void pull(SwipeRefreshLayout layout, WebView webView, String answer) {
        // The down event comes first, so the guard is the script last evaluated when it is read.
        touch(layout, MotionEvent.ACTION_DOWN, 100);
        String guard = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(guard, guard.startsWith("(function (x, y)") && guard.endsWith("*window.innerHeight)"));
        Launch.answer(webView, answer);
        // Nineteen moves go from 120 to 500 in steps of 20, dragging 400 px below the down point
        // at 100.
        for (int y = 120; y <= 500; y += 20) touch(layout, MotionEvent.ACTION_MOVE, y);
        touch(layout, MotionEvent.ACTION_UP, 500);
        // The 2000 ms idle gives the spinner time to finish its animation before the next check.
        Launch.idle(2000);
    }

    private static void touch(SwipeRefreshLayout layout, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, x stays at 100 and no meta keys are set.
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        layout.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void gateRules() {
        RefreshGestureGate gate = new RefreshGestureGate();
        // This ticket is resolved only after end() has closed its gesture.
        int ended = gate.begin(0, 0);
        gate.end();
        gate.resolve(ended, true);
        int earlier = gate.begin(0, 0);
        int current = gate.begin(0, 0);
        // The earlier ticket is resolved while a newer gesture is open, so it must not enable
        // refresh.
        gate.resolve(earlier, true);
        assertFalse("an earlier gesture's ticket is ignored", gate.canRefresh());
        gate.resolve(current, true);
        assertTrue(gate.canRefresh());
        // Interception starts once the first value reaches the second: 47 against 48 does not, 48
        // does.
        assertFalse("no intercept short of the minimum drag", gate.shouldIntercept(47, 48));
        assertTrue(gate.shouldIntercept(48, 48));

        gate.move(0, -20, 1, 10);
        gate.move(0, 100, 1, 10);
        // The downward move that follows does not undo the cancel, and neither does resolving the
        // current ticket.
        gate.resolve(current, true);
        assertFalse("an upward move cancels until the next begin", gate.canRefresh());
        gate.resolve(gate.begin(0, 0), true);
        assertTrue(gate.canRefresh());

        // A pointer count of 2 cancels the gesture even though the move is small and downward.
        gate.move(0, 5, 2, 10);
        assertFalse("a second finger cancels", gate.canRefresh());
        gate.resolve(gate.begin(0, 0), true);
        gate.move(30, 5, 1, 10);
        assertFalse("a sideways drag cancels", gate.canRefresh());
    }
}
