/*
 * Reacts to the outcome of a cover image load on the player screen. A failure may show a
 * placeholder and forget the last cover URL, while a success records the URL only when asked to.
 * Either way it schedules the player's transition start on its handler.
 */
package sanity.podcast.freak.activities;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import sanity.podcast.freak.R;

class ArtworkLoadCallback implements Callback {

    final PlayerActivity playerActivity;
    final boolean rememberUrl;
    final String url;
    final boolean keepCover;

    ArtworkLoadCallback(PlayerActivity activity, boolean rememberUrl, String url, boolean keepCover) {
        this.playerActivity = activity;
        this.rememberUrl = rememberUrl;
        this.url = url;
        this.keepCover = keepCover;
    }

    @Override
    public void onError(Exception e) {
        // With keepCover set, the cover already shown stays and lastCoverUrl is left as it was;
        // failure waits 100 ms against 10 ms on success.
        if (!keepCover) {
            playerActivity.lastCoverUrl = null;
            Picasso.get().load(R.drawable.placeholder).fit().centerCrop().noFade().into(playerActivity.coverView);
        }
        playerActivity.handler.postDelayed(() -> playerActivity.startTransitionWhenReady(), 100);
    }

    @Override
    public void onSuccess() {
        playerActivity.lastCoverUrl = rememberUrl ? url : null;
        playerActivity.handler.postDelayed(() -> playerActivity.startTransitionWhenReady(), 10);
    }
}
