/*
 * Tests that a time zone change makes CountryReportReceiver store the country of a recent fix. The
 * foreground location permission is enough while the app is visible, and the background permission
 * is needed once it is hidden. It also tests LocationHelper.recent: it needs permission, prefers
 * the newest fix, waits for a fresh fix when the known ones are stale, and returns at once when no
 * provider is enabled. KnownPlaces maps each coordinate to the nearer of two seeded countries.
 */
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
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KnownPlaces.class)
public class CountryReportReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager locations;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        Launch.newProcess();
        // KNOWN is static and outlives each test, so it is emptied before seeding; the two places
        // lie far apart, so each fix used here resolves to one of them.
        KnownPlaces.KNOWN.clear();
        KnownPlaces.add(24.71, 46.68, "SA");
        KnownPlaces.add(31.95, 35.93, "JO");
        locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(GPS_PROVIDER, true);
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
    }

    @Test
    public void aTimeZoneChangeStoresTheCountryOfARecentFix() throws Exception {
        Launch.start(MainActivity.class, Launch.launcher());
        // A second MainActivity in the same process; a count of one shows that register's static
        // flag blocked a second receiver.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, Launch.launcher()).setup();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)).size());
        // Three minutes old, within the ten minutes the receiver allows, so no fresh fix is
        // requested.
        locations.setLastKnownLocation(GPS_PROVIDER, Launch.fix(GPS_PROVIDER, 24.70, 46.70, 3));
        assertNull("no location permission", report());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("SA", report());
        // A newer fix near the second place; it gets stored only when the receiver is allowed to
        // read location.
        locations.setLastKnownLocation(GPS_PROVIDER, Launch.fix(GPS_PROVIDER, 31.90, 35.90, 1));
        // With this instance paused the app counts as hidden, so the fine permission alone no
        // longer suffices and the stored value stays SA.
        second.pause();
        assertEquals("hidden, without background permission", "SA", report());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals("JO", report());
    }

    private String report() throws Exception {
        // Launch.broadcast waits for the receiver's pending result, so the preference is read only
        // after the lookup thread has finished.
        Launch.broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        return app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("tourflow.country", null);
    }

    @Test
    public void locationHelperRules() throws Exception {
        locations.setLastKnownLocation(GPS_PROVIDER, Launch.fix(GPS_PROVIDER, 1, 1, 5));
        locations.setLastKnownLocation(NETWORK_PROVIDER, Launch.fix(NETWORK_PROVIDER, 2, 2, 1));
        assertNull("no permission", LocationHelper.recent(app, 10_000, 600_000));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The network fix is 1 minute old and the GPS fix 5 minutes old, so the newer network fix
        // wins whatever its provider; coarse permission suffices.
        assertEquals("the newest fix wins", 2, LocationHelper.recent(app, 10_000, 600_000).getLatitude(), 0);

        // Two hours old, past the 600_000 ms age limit, so recent must request a fresh fix.
        locations.setLastKnownLocation(GPS_PROVIDER, Launch.fix(GPS_PROVIDER, 1, 1, 120));
        locations.setLastKnownLocation(NETWORK_PROVIDER, Launch.fix(NETWORK_PROVIDER, 2, 2, 120));
        // recent blocks while it waits for that fix, so it runs on its own thread while this
        // thread supplies the fix.
        FutureTask<Location> lookup = new FutureTask<>(() -> LocationHelper.recent(app, 10_000, 600_000));
        new Thread(lookup).start();
        // Waits up to 5 s of real time for the GPS request; a fix simulated before the request
        // exists would reach no listener.
        for (long until = System.nanoTime() + 5_000_000_000L; locations.getLocationRequests(GPS_PROVIDER).isEmpty(); ) {
            assertTrue("a stale fix asks for a fresh one", System.nanoTime() < until);
            Thread.sleep(10);
        }
        locations.simulateLocation(GPS_PROVIDER, Launch.fix(GPS_PROVIDER, 3, 3, 0));
        assertEquals(3, lookup.get(10, TimeUnit.SECONDS).getLatitude(), 0);

        for (String provider : new String[] {GPS_PROVIDER, NETWORK_PROVIDER, PASSIVE_PROVIDER}) {
            locations.setProviderEnabled(provider, false);
        }
        long start = System.nanoTime();
        assertNull(LocationHelper.recent(app, 30_000, 600_000));
        // With every provider off, recent returns null well before its 30 s wait could run out.
        assertTrue("no enabled provider answers at once", System.nanoTime() - start < 5_000_000_000L);
    }
}
