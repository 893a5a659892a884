package com.welnobex.tourflow;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.location.LocationManager.PASSIVE_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CountryReportReceiverTest.Places.class)
public class CountryReportReceiverTest {
    /** Stand-in for the platform's geocoding service: answers the nearest of the places it knows. */
    @Implements(Geocoder.class)
    public static class Places {
        static final List<Address> KNOWN = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> nearest = new ArrayList<>(KNOWN);
            nearest.sort(Comparator.comparingDouble(place -> Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude)));
            return nearest.subList(0, Math.min(maxResults, nearest.size()));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager locations;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        Launch.newProcess();
        Places.KNOWN.clear();
        Places.KNOWN.add(place(24.71, 46.68, "SA"));
        Places.KNOWN.add(place(31.95, 35.93, "JO"));
        locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(GPS_PROVIDER, true);
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
    }

    private static Address place(double latitude, double longitude, String country) {
        Address address = new Address(Locale.ROOT);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setCountryCode(country);
        return address;
    }

    private static Location fix(String provider, double latitude, double longitude, long minutesAgo) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis() - minutesAgo * 60_000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - minutesAgo * 60_000_000_000L);
        return location;
    }

    @Test
    public void aTimeZoneChangeStoresTheCountryOfARecentFix() throws Exception {
        Launch.start(MainActivity.class, Launch.launcher());
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, Launch.launcher()).setup();
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(1, receivers.size());
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 24.70, 46.70, 3));
        assertNull("no location permission", report(receivers.get(0)));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("SA", report(receivers.get(0)));
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 31.90, 35.90, 1));
        second.pause();
        assertEquals("hidden, without background permission", "SA", report(receivers.get(0)));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals("JO", report(receivers.get(0)));
    }

    private String report(BroadcastReceiver receiver) throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        Launch.idle(0);
        shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().get(10, TimeUnit.SECONDS);
        return app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("tourflow.country", null);
    }

    @Test
    public void locationHelperRules() throws Exception {
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 1, 1, 5));
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 2, 2, 1));
        assertNull("no permission", LocationHelper.recent(app, 10_000, 600_000));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("the newest fix wins", 2, LocationHelper.recent(app, 10_000, 600_000).getLatitude(), 0);

        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 1, 1, 120));
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 2, 2, 120));
        FutureTask<Location> lookup = new FutureTask<>(() -> LocationHelper.recent(app, 10_000, 600_000));
        new Thread(lookup).start();
        for (long until = System.nanoTime() + 5_000_000_000L; locations.getLocationRequests(GPS_PROVIDER).isEmpty(); ) {
            assertTrue("a stale fix asks for a fresh one", System.nanoTime() < until);
            Thread.sleep(10);
        }
        locations.simulateLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 3, 3, 0));
        assertEquals(3, lookup.get(10, TimeUnit.SECONDS).getLatitude(), 0);

        for (String provider : new String[] {GPS_PROVIDER, NETWORK_PROVIDER, PASSIVE_PROVIDER}) {
            locations.setProviderEnabled(provider, false);
        }
        long start = System.nanoTime();
        assertNull(LocationHelper.recent(app, 30_000, 600_000));
        assertTrue("no enabled provider answers at once", System.nanoTime() - start < 5_000_000_000L);
    }
}
