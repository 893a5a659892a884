/*
 * Tracks one touch gesture and decides whether it may start a pull-to-refresh. begin records the
 * start point and returns a ticket, resolve later marks the gesture eligible if the content was at
 * the top, move cancels it on extra fingers, upward scrolls or mostly horizontal swipes, and end
 * closes it.
 */
package com.welnobex.tourflow;

final class RefreshGestureGate {
    private boolean active, eligible, cancelled;
    private int generation;
    private float startX, startY;

    int begin(float x, float y) {
        generation++;
        active = true;
        eligible = false;
        cancelled = false;
        startX = x;
        startY = y;
        return generation;
    }

    /**
     * A ticket from an older gesture is ignored, because each later begin or end advances the
     * generation.
     */
    void resolve(int ticket, boolean topOfContent) {
        if (active && !cancelled && ticket == generation) eligible = topOfContent;
    }

    void move(float x, float y, int pointerCount, float touchSlop) {
        float horizontal = Math.abs(x - startX);
        float vertical = y - startY;
        // Reject horizontal swipes and any gesture that becomes a scroll upward
        // or involves an additional finger. Both can otherwise masquerade as a pull.
        if (pointerCount != 1
                || vertical < -touchSlop
                || horizontal > touchSlop * 2.0f && horizontal > Math.abs(vertical)) {
            cancelled = true;
            eligible = false;
        }
    }

    boolean canRefresh() {
        return active && eligible && !cancelled;
    }

    boolean shouldIntercept(float y, float minimumDrag) {
        return canRefresh() && y - startY >= minimumDrag;
    }

    void end() {
        active = false;
        eligible = false;
        generation++;
    }
}
