/*
 * Static helpers for finite vectorized specs: an infinite check with a forwarding alias, and a
 * velocity lookup that defers to the general vector-spec helper.
 */
package animation;

import androidx.compose.animation.core.AnimationVector;
import androidx.compose.animation.core.VectorizedFiniteAnimationSpec;

public abstract class FiniteAnimationSpecs {

    public static boolean isInfiniteCheck(VectorizedFiniteAnimationSpec spec) {
        return isInfinite(spec);
    }

    public static boolean isInfinite(VectorizedFiniteAnimationSpec spec) {
        // Returns false whatever the spec, so every caller gets false, including
        // DurationBasedSpecs.isInfinite.
        return false;
    }

    /**
     * @see VectorizedFiniteAnimationSpec
     */
    public static AnimationVector getFiniteVectorVelocity(VectorizedFiniteAnimationSpec spec, AnimationVector initialValue, AnimationVector targetValue, AnimationVector initialVelocity) {
        return VectorAnimationSpecs.getVectorVelocity(spec, initialValue, targetValue, initialVelocity);
    }
}
