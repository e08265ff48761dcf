/*
 * Returns a new CustomAudience.Builder on each call to the static newBuilder method.
 */
package app.adservices.builders;

import android.adservices.customaudience.CustomAudience;

public abstract class CustomAudienceBuilderFactory {
    public static CustomAudience.Builder newBuilder() {
        return new CustomAudience.Builder();
    }
}
