/*
 * Gives callers a new, empty JoinCustomAudienceRequest.Builder each time the static newBuilder
 * method is called.
 */
package app.adservices.builders;

import android.adservices.customaudience.JoinCustomAudienceRequest;

public abstract class JoinAudienceRequestBuilderFactory {
    public static JoinCustomAudienceRequest.Builder newBuilder() {
        return new JoinCustomAudienceRequest.Builder();
    }
}
