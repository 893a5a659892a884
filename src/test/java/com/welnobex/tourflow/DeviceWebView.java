package com.welnobex.tourflow;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone's part that Robolectric lacks and Capacitor's bridge needs: an installed
 * WebView package and a ServiceWorkerController. Registered for every run in robolectric.properties.
 */
public final class DeviceWebView {
    private DeviceWebView() {}

    @Implements(WebView.class)
    public static class Installed extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "130.0.6723.58";
            return info;
        }

        /** Nothing loads here, so each page has finished loading. */
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
