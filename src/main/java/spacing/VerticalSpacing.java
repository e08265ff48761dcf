package spacing;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.ui.unit.Dp;

/**
 * Reports the spacing of a vertical arrangement, which is always zero.
 */
public abstract class VerticalSpacing {
    /**
     * The argument is never read and may be null; the result is always 0 dp.
     */
    public static float zeroSpacing(Arrangement.Vertical vertical) {
        return Dp.constructor_impl(0);
    }

    public static float getSpacing(Arrangement.Vertical vertical) {
        return VerticalSpacing.zeroSpacing(vertical);
    }
}
