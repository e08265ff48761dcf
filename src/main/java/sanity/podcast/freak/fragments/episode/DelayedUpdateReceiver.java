/*
 * Turns any received broadcast into a delayed refresh of the fragment's episode list, ignoring the
 * intent's contents.
 */
package sanity.podcast.freak.fragments.episode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

class DelayedUpdateReceiver extends BroadcastReceiver {
    final EpisodeListFragment fragment;

    DelayedUpdateReceiver(EpisodeListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The refresh runs on the UI thread 200 ms later; each broadcast schedules its own
        // refresh, with no merging.
        new Handler(Looper.getMainLooper()).postDelayed(fragment::updateEpisodeList, 200);
    }
}
