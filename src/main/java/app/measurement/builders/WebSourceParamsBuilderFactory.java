/*
 * Creates a WebSourceParams.Builder seeded with the given registration URI, passing it straight to
 * the builder's constructor.
 */
package app.measurement.builders;

import android.adservices.measurement.WebSourceParams;
import android.net.Uri;

public abstract class WebSourceParamsBuilderFactory {
    public static WebSourceParams.Builder newBuilder(Uri registrationUri) {
        return new WebSourceParams.Builder(registrationUri);
    }
}
