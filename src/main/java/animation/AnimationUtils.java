/*
 * Checks whether an elapsed time in nanoseconds has reached an animation's duration; the Compat
 * variant only forwards to the main check.
 */
package animation;

import androidx.compose.animation.core.Animation;

public abstract class AnimationUtils {

    public static boolean isDurationReachedCompat(Animation animation, long childTime) {
        return isDurationReached(animation, childTime);
    }

    public static boolean isDurationReached(Animation animation, long childTime) {
        // The check is inclusive, so a time exactly equal to the duration counts as reached.
        return childTime >= animation.getDurationNanos();
    }
}
