package com.welnobex.tourflow;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the phone's part that Robolectric lacks and Capacitor's bridge needs: an installed
 * WebView package and a ServiceWorkerController. Registered for every run in robolectric.properties.
 */
public final class DeviceWebView {
    /**
     * Holds only the shadows below.
     */
    private DeviceWebView() {}

    @Implements(WebView.class)
    public static class Installed extends ShadowWebView {
        @RealObject private WebView webView;

        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            // Gives Capacitor's bridge an installed WebView package to read as it starts.
            info.packageName = "com.google.android.webview";
            info.versionName = "130.0.6723.58";
            return info;
        }

        /** A device's WebView takes the frame that its parent lays out. */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Runs View's own setFrame and skips ShadowWebView's, so the WebView takes the bounds
            // its parent lays out.
            return reflector(Frame.class, webView).setFrame(left, top, right, bottom);
        }

        /** A device's WebView takes the touches on its page. */
        @Implementation(methodName = "onTouchEvent")
        protected boolean takeTouch(MotionEvent event) {
            // Returning true consumes the touch, as a loaded page does.
            return true;
        }

        /** Nothing loads here, so each page has finished loading. */
        @Implementation
        protected int getProgress() {
            // 100 is full progress, so every page counts as loaded.
            return 100;
        }
    }

    @ForType(View.class)
    interface Frame {
        /**
         * Direct calls the real View method instead of the shadow, so setFrame above does not call
         * itself.
         */
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                // Capacitor's setup can call both without failing. Nothing is configured or kept.
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
