/*
 * Reports location permission state and returns a device location, or null. A location is first
 * sought as the newest last-known fix across enabled providers, then through a one-shot request to
 * the network and GPS providers that waits up to a timeout. best accepts a cached fix up to two
 * hours old, while recent applies a caller-given age limit to both cached and fresh fixes. Both
 * return null when permission is missing, there is no manager or no fix, or any exception occurs.
 * fresh blocks its thread on a latch, so on the main thread the pre-R path cannot receive its
 * callback and waits out the full timeout.
 */
package com.welnobex.tourflow;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class LocationHelper {
    /**
     * 120 minutes, which is 7 200 000 ms.
     */
    private static final long MAX_AGE_MS = 120 * 60_000L;
    private LocationHelper() {}

    /**
     * Either coarse or fine permission is enough.
     */
    static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Before API 29 there is no separate background permission, so a foreground grant covers it.
     */
    static boolean hasBackgroundPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return hasPermission(context);
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("MissingPermission")
    static Location best(Context context, long timeoutMs) {
        if (!hasPermission(context)) return null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) return null;
            Location cached = null;
            // Only enabled providers are checked and the newest fix by getTime wins; a provider
            // that throws SecurityException is skipped.
            for (String provider : manager.getProviders(true)) {
                try {
                    Location value = manager.getLastKnownLocation(provider);
                    if (value != null && (cached == null || value.getTime() > cached.getTime())) cached = value;
                } catch (SecurityException ignored) {}
            }
            // A fix 90 minutes old is returned as is; a fix 3 hours old leads to a fresh request.
            if (cached != null && System.currentTimeMillis() - cached.getTime() <= MAX_AGE_MS) return cached;
            return fresh(manager, timeoutMs);
        } catch (SecurityException ignored) {
            // Permission may be revoked between the check and the request.
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Unlike best, this also checks the fresh fix against the caller's age limit.
     */
    @SuppressWarnings("MissingPermission")
    static Location recent(Context context, long timeoutMs, long maxAgeMs) {
        if (!hasPermission(context)) return null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) return null;
            Location cached = null;
            for (String provider : manager.getProviders(true)) {
                try {
                    Location value = manager.getLastKnownLocation(provider);
                    if (value != null && (cached == null || value.getTime() > cached.getTime())) cached = value;
                } catch (SecurityException ignored) {}
            }
            if (cached != null && System.currentTimeMillis() - cached.getTime() <= maxAgeMs) return cached;
            Location fresh = fresh(manager, timeoutMs);
            // Fresh fixes are already at most 60 s old, so this check only bites when maxAgeMs is
            // under 60 000, for example 30 000.
            return fresh != null && System.currentTimeMillis() - fresh.getTime() <= maxAgeMs ? fresh : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    @SuppressWarnings("MissingPermission")
    private static Location fresh(LocationManager manager, long timeoutMs) throws Exception {
        List<String> providers = new ArrayList<>();
        // Only network and GPS are asked, in that order, whatever other providers served the
        // cached lookup.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            try { if (manager.isProviderEnabled(provider)) providers.add(provider); } catch (Exception ignored) {}
        }
        if (providers.isEmpty()) return null;
        // The holder keeps the first acceptable fix; compareAndSet makes later fixes from the
        // other provider be ignored, and the latch is counted down once.
        AtomicReference<Location> holder = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        List<CancellationSignal> signals = new ArrayList<>();
        List<LocationListener> listeners = new ArrayList<>();
        try {
            for (String provider : providers) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        CancellationSignal signal = new CancellationSignal(); signals.add(signal);
                        // Runnable::run runs the callback on whichever thread delivers it, so it
                        // does not need the blocked caller's looper.
                        manager.getCurrentLocation(provider, signal, Runnable::run, location -> {
                            // Fixes older than 60 s are rejected, so a stale result cannot end the
                            // wait.
                            if (location != null && System.currentTimeMillis() - location.getTime() <= 60_000 && holder.compareAndSet(null, location)) latch.countDown();
                        });
                    } else {
                        LocationListener listener = new LocationListener() {
                            @Override public void onLocationChanged(Location location) {
                                if (location != null && System.currentTimeMillis() - location.getTime() <= 60_000 && holder.compareAndSet(null, location)) latch.countDown();
                            }
                            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                            @Override public void onProviderEnabled(String provider) {}
                            @Override public void onProviderDisabled(String provider) {}
                        }; listeners.add(listener);
                        // Before API 30, updates are delivered through the main looper.
                        manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                    }
                } catch (SecurityException ignored) {}
            }
            // The await result is ignored; on timeout the holder is still null and null is
            // returned.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } finally {
            // Runs whether a fix arrived, the wait timed out or the wait was interrupted, so no
            // request stays registered.
            for (CancellationSignal signal : signals) signal.cancel();
            for (LocationListener listener : listeners) { try { manager.removeUpdates(listener); } catch (Exception ignored) {} }
        }
        return holder.get();
    }
}
