/*
 * Waits for the cover view's first layout pass and unregisters itself so it fires once. It then
 * asks the player to load the cover only when the view has a nonzero width and height.
 */
package sanity.podcast.freak.activities;

import android.view.ViewTreeObserver;

class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final PlayerActivity playerActivity;

    LayoutReadyListener(PlayerActivity activity) {
        this.playerActivity = activity;
    }

    @Override
    public void onGlobalLayout() {
        playerActivity.coverView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (playerActivity.coverView.getWidth() > 0 && playerActivity.coverView.getHeight() > 0) {
            playerActivity.loadCoverImage();
        }
    }
}
