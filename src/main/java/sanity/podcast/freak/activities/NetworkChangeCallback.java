/*
 * Reloads the player's cover image when a network becomes available, but only while an episode and
 * a cover view exist. It first moves to the UI thread, since the callback arrives on another
 * thread.
 */
package sanity.podcast.freak.activities;

import android.net.ConnectivityManager;
import android.net.Network;

class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    final PlayerActivity playerActivity;

    NetworkChangeCallback(PlayerActivity activity) {
        this.playerActivity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        playerActivity.runOnUiThread(() -> {
            if (playerActivity.currentEpisode != null && playerActivity.coverView != null) {
                playerActivity.loadCoverImage();
            }
        });
    }
}
