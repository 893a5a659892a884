package com.welnobex.tourflow;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the platform's geocoding service, for the country report's test and the start:
 * each lookup answers the nearest of the places it knows.
 */
@Implements(Geocoder.class)
public class KnownPlaces {
    /**
     * Static and shared by all tests, so each test clears it in its setup.
     */
    static final List<Address> KNOWN = new ArrayList<>();

    static void add(double latitude, double longitude, String country) {
        Address address = new Address(Locale.ROOT);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setCountryCode(country);
        KNOWN.add(address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> nearest = new ArrayList<>(KNOWN);
        // Straight-line distance in degrees. For example, (24.70, 46.70) is about 0.022 from the
        // first place in the country test.
        nearest.sort(Comparator.comparingDouble(place -> Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude)));
        // min copes with fewer known places than asked for, and gives an empty list when none are
        // known.
        return nearest.subList(0, Math.min(maxResults, nearest.size()));
    }
}
