package com.solbemex.fleetpro.common;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;

/**
 * Test shadow, set for every test in robolectric.properties: a device without a platform geocoder.
 * Under Robolectric the SDK 35 one waits 60 s for a location service that never answers, so the
 * place search goes on to the geocoding stand-in at once.
 */
@Implements(Geocoder.class)
public class NoPlatformGeocoder {
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        throw new IOException("Service not Available");
    }
}
