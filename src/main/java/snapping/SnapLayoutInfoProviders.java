/*
 * Resolves a snap offset by returning the decay offset unchanged; the provider and velocity are
 * ignored.
 */
package snapping;

import androidx.compose.foundation.gestures.snapping.SnapLayoutInfoProvider;

public abstract class SnapLayoutInfoProviders {

  public static float resolveSnapOffset(SnapLayoutInfoProvider snapLayoutInfoProvider,
      float velocity, float decayOffset) {
    return decayOffset;
  }
}
