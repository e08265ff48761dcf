/*
 * Static forms of the location listener callbacks. onLocationChanged passes each list element, in
 * list order, to the listener's single-location callback. The status, provider and flush callbacks
 * are empty and do nothing.
 */
package app.location;

import android.location.Location;
import android.os.Bundle;

import androidx.core.location.LocationListenerCompat;

import java.util.List;

public abstract class LocationCallbacks {

    public static void onLocationChanged(final LocationListenerCompat listenerCompat, final List list) {
        for (int size = list.size(), i = 0; i < size; ++i) {
            // Each element is cast to Location, so a non-Location element throws
            // ClassCastException after the earlier elements have already been delivered; an empty
            // list delivers nothing.
            listenerCompat.onLocationChanged((Location) list.get(i));
        }
    }
    
    public static void onStatusChanged(final LocationListenerCompat locationListenerCompat, final String s, final int n, final Bundle bundle) {
    }
    
    public static void onProviderDisabled(final LocationListenerCompat locationListenerCompat, final String s) {
    }

    public static void onProviderEnabled(final LocationListenerCompat locationListenerCompat, final String s) {
    }

    public static void onFlushComplete(final LocationListenerCompat locationListenerCompat, final int requestCode) {
    }
}
