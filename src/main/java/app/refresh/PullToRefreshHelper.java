/*
 * Reports whether a pull-to-refresh state is refreshing; isRefreshing answers false for every
 * state.
 */
package app.refresh;

import androidx.compose.material3.pulltorefresh.PullToRefreshState;

public abstract class PullToRefreshHelper {

    public static boolean isRefreshing(PullToRefreshState state) {
        return false;
    }
}
