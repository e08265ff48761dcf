/*
 * Adapts a single-float animation spec to vectorized forms and answers velocity queries. The two
 * vectorize paths differ: vectorizeFloat wraps the spec directly and ignores the converter, while
 * vectorize lets the spec build its own vectorized form from the converter. Velocity is read at
 * the spec's own end time.
 */
package animation;

import androidx.compose.animation.core.FloatAnimationSpec;
import androidx.compose.animation.core.TwoWayConverter;
import androidx.compose.animation.core.VectorizedAnimationSpec;
import androidx.compose.animation.core.VectorizedFloatAnimationSpec;

/**
 * @see FloatAnimationSpec
 */
public abstract class FloatAnimationSpecs {

    public static VectorizedFloatAnimationSpec vectorizeFloatSpec(
            FloatAnimationSpec floatAnimationSpec,
            TwoWayConverter typeConverter) {
        return vectorizeFloat(floatAnimationSpec, typeConverter);
    }

    public static VectorizedFloatAnimationSpec vectorizeFloat(
            FloatAnimationSpec floatAnimationSpec,
            TwoWayConverter typeConverter) {
        // The converter is not passed on, so the result depends only on the float spec.
        return new VectorizedFloatAnimationSpec<>(floatAnimationSpec);
    }

    public static VectorizedAnimationSpec vectorize(
            FloatAnimationSpec floatAnimationSpec,
            TwoWayConverter converter) {
        return floatAnimationSpec.vectorize(converter);
    }

    public static float getFloatVelocityAlias(FloatAnimationSpec spec, float initialValue, float targetValue, float initialVelocity) {
        return getFloatVelocity(spec, initialValue, targetValue, initialVelocity);
    }

    public static float getFloatVelocity(FloatAnimationSpec spec, float initialValue, float targetValue, float initialVelocity) {
        // Asks the spec for its duration with these inputs, then asks for the velocity at that
        // moment, which is the velocity at the end of the animation.
        return spec.getVelocityFromNanos(spec.getDurationNanos(initialValue, targetValue, initialVelocity), initialValue, targetValue, initialVelocity);
    }
}
