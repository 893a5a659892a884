package com.welnobex.tourflow;

import android.net.Uri;

/**
 * A call page URL and its call id, accepted only when both belong to one call: the id has the
 * form IncomingCallActivity accepts and the URL is that call's page on the call portal.
 */
final class CallLaunchData {
    final String url;
    final String callId;

    private CallLaunchData(String url, String callId) {
        this.url = url;
        this.callId = callId;
    }

    /**
     * Returns null when either value is missing or when the pair does not belong to one call.
     */
    static CallLaunchData parse(String url, String callId) {
        // The id must be exactly 32 lowercase hex characters, so an uppercase or shorter id is
        // refused.
        if (url == null || callId == null || !callId.matches("[a-f0-9]{32}")) return null;
        Uri uri = Uri.parse(url);
        // Scheme, host and path must match exactly, and the page's callId parameter must equal the
        // given id, so a URL for another call is refused.
        if (!"https".equals(uri.getScheme()) || !"callportal.example".equals(uri.getHost())
                || !"/Chat/Index".equals(uri.getPath())
                || !callId.equals(uri.getQueryParameter("callId"))) return null;
        return new CallLaunchData(url, callId);
    }
}
