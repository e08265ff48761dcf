/*
 * Returns a new TrustedBiddingData.Builder from a static method, one fresh builder per call.
 */
package app.adservices.builders;

import android.adservices.customaudience.TrustedBiddingData;

public abstract class TrustedBiddingDataBuilderFactory {
    public static TrustedBiddingData.Builder newBuilder() {
        return new TrustedBiddingData.Builder();
    }
}
