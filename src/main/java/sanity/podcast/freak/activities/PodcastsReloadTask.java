package sanity.podcast.freak.activities;

import android.app.ProgressDialog;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.R;
import sanity.podcast.freak.workers.UpdateNewSubscribedEpisodesWorker;

/**
 * Runs on its own thread after "delete all episodes": loads the episodes of each subscribed
 * podcast again, one podcast after another, while a dialog on the settings screen counts them.
 */
public class PodcastsReloadTask implements Runnable {

    private final PrefsActivity.PrefsFragment fragment;
    private final List<Podcast> podcastList;
    private final FragmentActivity activity;
    private ProgressDialog progressDialog;

    public PodcastsReloadTask(PrefsActivity.PrefsFragment fragment, List<Podcast> podcastList, FragmentActivity activity) {
        this.fragment = fragment;
        this.podcastList = podcastList;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(activity.getString(R.string.please_wait));
            progressDialog.setMessage(activity.getString(R.string.collecting_data));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(podcastList.size());
            // Closes only when every podcast has been reloaded.
            progressDialog.setCancelable(false);
            progressDialog.show();
        });

        for (Podcast podcast : podcastList) {
            // No notification and no downloads: the episodes are old ones loaded again, not new.
            UpdateNewSubscribedEpisodesWorker.startActionUpdate(activity, podcast, false, false, false);
            activity.runOnUiThread(() -> progressDialog.incrementProgressBy(1));
        }

        activity.runOnUiThread(() -> {
            // The settings screen may have been left meanwhile; its dialog went with it.
            if (fragment.isAdded()) {
                progressDialog.dismiss();
            }
        });
    }
}
