/*
 * Gives callers a new, empty LeaveCustomAudienceRequest.Builder each time the static newBuilder
 * method is called.
 */
package app.adservices.builders;

import android.adservices.customaudience.LeaveCustomAudienceRequest;

public abstract class LeaveAudienceRequestBuilderFactory {
    public static LeaveCustomAudienceRequest.Builder newBuilder() {
        return new LeaveCustomAudienceRequest.Builder();
    }
}
