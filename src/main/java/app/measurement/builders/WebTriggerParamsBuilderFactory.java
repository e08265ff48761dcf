/*
 * Creates a WebTriggerParams.Builder seeded with the given registration URI, passing it straight
 * to the builder's constructor.
 */
package app.measurement.builders;

import android.adservices.measurement.WebTriggerParams;
import android.net.Uri;

public abstract class WebTriggerParamsBuilderFactory {
    public static WebTriggerParams.Builder newBuilder(Uri registrationUri) {
        return new WebTriggerParams.Builder(registrationUri);
    }
}
