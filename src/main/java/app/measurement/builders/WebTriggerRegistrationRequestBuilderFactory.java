/*
 * Creates a WebTriggerRegistrationRequest.Builder from a raw list of web trigger params and the
 * destination URI, both passed straight to the builder constructor.
 */
package app.measurement.builders;

import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;

import java.util.List;

public abstract class WebTriggerRegistrationRequestBuilderFactory {
    public static WebTriggerRegistrationRequest.Builder newBuilder(List webTriggerParams, Uri destinationUri) {
        return new WebTriggerRegistrationRequest.Builder(webTriggerParams, destinationUri);
    }
}
