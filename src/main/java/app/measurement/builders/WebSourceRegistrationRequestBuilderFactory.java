/*
 * Creates a WebSourceRegistrationRequest.Builder from a raw list of web source params and the
 * top-origin URI, both passed straight to the builder constructor.
 */
package app.measurement.builders;

import android.adservices.measurement.WebSourceRegistrationRequest;
import android.net.Uri;

import java.util.List;

public abstract class WebSourceRegistrationRequestBuilderFactory {
    public static WebSourceRegistrationRequest.Builder newBuilder(List webSourceParams, Uri topOriginUri) {
        return new WebSourceRegistrationRequest.Builder(webSourceParams, topOriginUri);
    }
}
