/*
 * Wraps a WebView so that pull-to-refresh starts only when the page is at its top,
 * MainActivity.webPageReady is set, and a script read from assets approves the touch point. Each
 * down event opens a gate token, runs that script with the touch position, and hands its boolean
 * answer back to the gate under the token. Move events update the gate, which decides whether to
 * intercept. After an interception, onTouchEvent re-checks the same conditions on every event and
 * cancels the drag if any of them fails.
 */
package com.welnobex.tourflow;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class WebContentRefreshLayout extends SwipeRefreshLayout {
    private final RefreshGestureGate gate = new RefreshGestureGate();
    private final WebView webView;
    private final String guard;
    /**
     * Movement tolerance passed to gate.move: 12dp, so 24px at density 2.0.
     */
    private final float slop;
    /**
     * Minimum vertical drag, 48dp, that gate.shouldIntercept receives before a move may be
     * intercepted.
     */
    private final float minimumInterceptDrag;
    /**
     * Set only after the superclass intercepts; until then onTouchEvent refuses every event.
     */
    private boolean ownsDrag;
    private boolean primingDown;

    WebContentRefreshLayout(Context context, WebView webView) {
        super(context);
        this.webView = webView;
        float density = getResources().getDisplayMetrics().density;
        slop = 12.0f * density;
        minimumInterceptDrag = 48.0f * density;
        // The pull needs 110dp to trigger a refresh, so Math.round gives 220px at density 2.0.
        setDistanceToTriggerSync(Math.round(110.0f * density));
        guard = readGuard(context);
        // Report the child as scrollable (blocking refresh) unless the gate allows it, except while priming the down event.
        setOnChildScrollUpCallback((parent, child) ->
                !primingDown && (!gate.canRefresh() || webView.canScrollVertically(-1)
                        || !MainActivity.webPageReady));
    }

    private static String readGuard(Context context) {
        try (InputStream input = context.getAssets().open("pull-refresh-guard.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            for (int length; (length = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, length);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // This fallback script returns false, so the gate is resolved false and never approves
            // a refresh.
            return "(function(){return false;})";
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            ownsDrag = false;
            int token = gate.begin(event.getX(), event.getY());
            if (event.getPointerCount() == 1 && !webView.canScrollVertically(-1)
                    && MainActivity.webPageReady) {
                // Converts the touch to a fraction of the WebView, e.g. x=270 with left 0 and
                // width 1080 gives 0.25. Math.max avoids dividing by a zero size.
                double x = (event.getX() - webView.getLeft()) / Math.max(1.0, webView.getWidth());
                double y = (event.getY() - webView.getTop()) / Math.max(1.0, webView.getHeight());
                // The fraction is scaled by the page viewport. The result arrives asynchronously
                // as a JSON string, so the token ties the answer to this down event.
                webView.evaluateJavascript(guard + "(" + x + "*window.innerWidth," + y + "*window.innerHeight)",
                        result -> gate.resolve(token, "true".equals(result)));
            }
            // Makes the child-scroll callback report no scrolling, so the superclass records this
            // down as its starting point before the gate has an answer.
            primingDown = true;
            try {
                return super.onInterceptTouchEvent(event);
            } finally {
                primingDown = false;
            }
        }
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_DOWN) {
            gate.move(event.getX(), event.getY(), event.getPointerCount(), slop);
            // Returning false leaves the move with the WebView until the gate allows interception.
            if (!gate.shouldIntercept(event.getY(), minimumInterceptDrag)) {
                return false;
            }
        }
        boolean intercepted = super.onInterceptTouchEvent(event);
        if (intercepted) {
            ownsDrag = true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Closes the gate at gesture end so the next down starts fresh.
            gate.end();
        }
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (!ownsDrag) {
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_DOWN) {
            gate.move(event.getX(), event.getY(), event.getPointerCount(), slop);
        }
        if (!gate.canRefresh() || webView.canScrollVertically(-1) || !MainActivity.webPageReady) {
            // Disabling and re-enabling resets the superclass's half-finished pull indicator.
            setEnabled(false);
            setEnabled(true);
            gate.end();
            ownsDrag = false;
            return false;
        }
        boolean handled = super.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            gate.end();
            ownsDrag = false;
        }
        return handled;
    }
}
