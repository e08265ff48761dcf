/*
 * Casts any object to an inset animation control listener; null passes through, and other types
 * throw ClassCastException.
 */
package windowinsets;

import android.view.WindowInsetsAnimationControlListener;

public abstract class WindowInsetsAnimationControlCaster {
    public static WindowInsetsAnimationControlListener asWindowInsetsAnimationControlListener(Object jobject) {
        return jobject == null ? null : (WindowInsetsAnimationControlListener) jobject;
    }
}
