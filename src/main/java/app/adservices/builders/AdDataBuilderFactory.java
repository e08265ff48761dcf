/*
 * Hands out a fresh AdData.Builder through a static call, one per invocation.
 */
package app.adservices.builders;

import android.adservices.common.AdData;

public abstract class AdDataBuilderFactory {
    public static AdData.Builder newBuilder() {
        return new AdData.Builder();
    }
}
