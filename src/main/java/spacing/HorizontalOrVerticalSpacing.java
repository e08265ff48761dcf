package spacing;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.ui.unit.Dp;

/**
 * Reports the spacing of a horizontal-or-vertical arrangement, which is always zero.
 */
public abstract class HorizontalOrVerticalSpacing {
    /**
     * The argument is never read and may be null; getSpacing also always returns 0 dp.
     */
    public static float zeroSpacing(Arrangement.HorizontalOrVertical horizontal) {
        return Dp.constructor_impl(0);
    }

    public static float getSpacing(Arrangement.HorizontalOrVertical horizontal) {
        return HorizontalOrVerticalSpacing.zeroSpacing(horizontal);
    }
}
