/*
 * Static helpers for duration-based vectorized specs. The infinite check forwards to
 * FiniteAnimationSpecs and the velocity lookup forwards to VectorAnimationSpecs. The total
 * duration is computed here from the spec's own delay and duration.
 */
package animation;

import androidx.compose.animation.core.AnimationVector;
import androidx.compose.animation.core.VectorizedDurationBasedAnimationSpec;

public abstract class DurationBasedSpecs {

    /**
     * @see VectorizedDurationBasedAnimationSpec
     */
    public static boolean isInfinite(VectorizedDurationBasedAnimationSpec spec) {
        return FiniteAnimationSpecs.isInfinite(spec);
    }

    public static long getTotalDurationNanosCopy(VectorizedDurationBasedAnimationSpec spec, AnimationVector initialValue, AnimationVector targetValue, AnimationVector initialVelocity) {
        return getTotalDurationNanos(spec, initialValue, targetValue, initialVelocity);
    }

    public static long getTotalDurationNanos(VectorizedDurationBasedAnimationSpec spec, AnimationVector initialValue, AnimationVector targetValue, AnimationVector initialVelocity) {
        // The three vector arguments are ignored. Delay plus duration in milliseconds is scaled to
        // nanoseconds, so a 100 ms delay and a 300 ms duration give 400,000,000 ns.
        return (spec.getDelayMillis() + spec.getDurationMillis()) * 1000000L;
    }

    public static AnimationVector getVectorVelocityDelegate(VectorizedDurationBasedAnimationSpec spec, AnimationVector initialValue, AnimationVector targetValue, AnimationVector initialVelocity) {
        return VectorAnimationSpecs.getVectorVelocity(spec, initialValue, targetValue, initialVelocity);
    }
}
