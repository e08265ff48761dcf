/*
 * Returns a new DeletionRequest.Builder from a static method, one fresh builder per call.
 */
package app.measurement.builders;

import android.adservices.measurement.DeletionRequest;

public abstract class DeletionRequestBuilderFactory {
    public static DeletionRequest.Builder newBuilder() {
        return new DeletionRequest.Builder();
    }
}
