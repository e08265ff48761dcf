/*
 * Picasso callback for the player's cover image. On success the cover fades in over 200 ms; on
 * failure a placeholder is shown instead. Either way the activity's enter transition is then
 * posted through its handler.
 */
package sanity.podcast.freak.activities;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import sanity.podcast.freak.R;

class ImageLoadCallback implements Callback {
     final PlayerActivity activity;

    ImageLoadCallback(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Exception e) {
        Picasso.get().load(R.drawable.placeholder).fit().centerCrop().noFade().into(activity.coverView);
        activity.handler.postDelayed(activity::startEnterTransition, 100);
    }

    @Override
    public void onSuccess() {
        // Alpha starts at 0 so the fade begins from invisible.
        activity.coverView.setAlpha(0);
        activity.coverView.animate().setDuration(200).alpha(1).start();
        activity.handler.postDelayed(activity::startEnterTransition, 10);
    }
}
