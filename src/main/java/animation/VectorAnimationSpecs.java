/*
 * Computes the end velocity of a vectorized spec. The other animation helpers send their velocity
 * calls here, and the alias only forwards.
 */
package animation;

import androidx.compose.animation.core.AnimationVector;
import androidx.compose.animation.core.VectorizedAnimationSpec;

/**
 * @see VectorizedAnimationSpec
 */
public abstract class VectorAnimationSpecs {

    public static AnimationVector getVectorVelocityAlias(
            VectorizedAnimationSpec vectorizedSpec,
            AnimationVector initialValue,
            AnimationVector targetValue,
            AnimationVector initialVelocity) {
        return getVectorVelocity(vectorizedSpec, initialValue, targetValue, initialVelocity);
    }

    public static AnimationVector getVectorVelocity(
            VectorizedAnimationSpec vectorizedSpec,
            AnimationVector initialValue,
            AnimationVector targetValue,
            AnimationVector initialVelocity) {
        // The duration is computed first from the same three vectors and then passed as the play
        // time, so the result is the velocity at the moment the animation finishes.
        return vectorizedSpec.getVelocityFromNanos(vectorizedSpec.getDurationNanos(initialValue, targetValue, initialVelocity), initialValue, targetValue, initialVelocity);
    }
}
