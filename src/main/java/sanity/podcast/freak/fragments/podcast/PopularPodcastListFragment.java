/*
 * Lists popular podcasts for the user's country, and optionally for one category, fetched by
 * PopularPodcastCollector on a worker thread. Results are appended to the shared podcastList.
 * updatePodcasts then marks entries that match stored subscriptions by collection name and copies
 * their feed URL and colours. Subscribing and opening details both first fetch the full podcast
 * record by collection id through StandardPodcastCollector off the UI thread. UI work from those
 * threads is posted back to the UI thread, and only while the fragment is attached.
 */
package sanity.podcast.freak.fragments.podcast;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import sanity.itunespodcastcollector.podcast.collector.PopularPodcastCollector;
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.activities.PodcastDetailsActivity;

public class PopularPodcastListFragment extends PodcastListFragment {


    /**
     * categoryId may be null; collect then requests the country-wide popular list instead of a
     * category list.
     */
    public static PodcastListFragment newInstance(String categoryId) {

        Bundle args = new Bundle();
        args.putString("categoryId", categoryId);

        PopularPodcastListFragment fragment = new PopularPodcastListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private String categoryId;
    private PopularPodcastCollector popularCollector;

    /**
     * Subscribing updates the row at once and finishes in the background. Unsubscribing happens
     * immediately on the calling thread.
     */
    private void toggleSubscription(Podcast podcast) {
        StandardPodcastCollector standardPodcastCollector = new StandardPodcastCollector();
        if (!UserDataManager.getInstance(getActivity()).isPodcastSubscribed(podcast)) {
            // The row is marked subscribed right away, with a feed URL built from the collection
            // id (id 42 gives "placeholder42"), before the full record is fetched.
            podcast.setFeedUrl("placeholder" + podcast.getCollectionId());
            podcast.setSubscribed(true);
            // Fetches by id off the UI thread. A null result reverts the flag, lets updatePodcasts
            // re-apply flags from the stored subscriptions, and posts a failure toast if still
            // attached.
            new Thread(()->{
                Podcast dbPodcast = standardPodcastCollector.getPodcastByID(podcast.getCollectionId(),podcast);
                if(dbPodcast==null) {
                    podcast.setSubscribed(false);
                    updatePodcasts();
                    if(getActivity()!=null)
                        getActivity().runOnUiThread(()->Toast.makeText(getActivity(), getString(R.string.failed_subscribe) + " " + podcast.getCollectionName(), Toast.LENGTH_SHORT).show());
                }
                else {
                    // Copies the list item's colours, description, subscription flag and last
                    // episode id onto the fetched record, so the stored subscription keeps them;
                    // storing is posted to the UI thread.
                    dbPodcast.setDominantColor(podcast.getDominantColor());
                    dbPodcast.setDescription(podcast.getDescription());
                    dbPodcast.setDominantColorDark(podcast.getDominantColorDark());
                    dbPodcast.setSubscribed(podcast.isSubscribed());
                    dbPodcast.setLastEpisodeId(podcast.getLastEpisodeId());
                    if(getActivity()!=null)
                        getActivity().runOnUiThread(()->UserDataManager.getInstance(getActivity()).subscribePodcast(getActivity(), dbPodcast));
                }
            }).start();

            // Shown as soon as the fetch starts, before it is known whether it succeeded.
            Toast.makeText(getActivity(), podcast.getCollectionName() + getString(R.string.subscribed_b), Toast.LENGTH_SHORT).show();

        } else {
            podcast.setSubscribed(false);
            UserDataManager.getInstance(getActivity()).unsubscribePodcast(podcast);
            Toast.makeText(getActivity(), podcast.getCollectionName() + getString(R.string.unsubscribed), Toast.LENGTH_SHORT).show();

        }
    }


    @Override
    public void collect() {
        // Needs getView() to be non-null, which holds when called from onActivityCreated after
        // onCreateView. The bar is hidden again through post on both success and failure.
        ProgressBar progressBar = getView().findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        popularCollector = new PopularPodcastCollector();
        // The country preference is lowercased, e.g. "US" becomes "us".
        final String country = PreferenceDataManager.getCountry(getActivity()).toLowerCase();

        thread = new Thread(() -> {

            try {
                List<Podcast> podcasts;

                if (categoryId != null) {
                    podcasts = popularCollector.getPopularPodcast(country, categoryId);
                } else {
                    podcasts = popularCollector.getPopularPodcast(country);
                }

                // Appends from the worker. updatePodcasts then marks entries that are already
                // subscribed, and notifyDataSetChanged posts the redraw.
                podcastList.addAll(podcasts);
                updatePodcasts();
                notifyDataSetChanged();
                progressBar.post(() -> progressBar.setVisibility(View.GONE));
            } catch (Throwable e) {
                e.printStackTrace();
                progressBar.post(() -> {
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.retrieving_data_failed, Toast.LENGTH_SHORT).show();
                });
            }
        });
        thread.start();
    }



    @Override
    public void itemClick(View view, final int position) {
        if (position < 0) return;
        Podcast p = (Podcast) podcastList.get(position);
        StandardPodcastCollector standardPodcastCollector = new StandardPodcastCollector();

        if (view.getId() == R.id.subscribe) {
            toggleSubscription(p);
            podcastDataAdapter.notifyItemChanged(position);

        } else {

            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle(getString(R.string.downloading));
            dialog.setMessage(getString(R.string.collecting_data));
            dialog.setCancelable(false);
            Thread thread = new Thread(() -> {
                Podcast podcast = standardPodcastCollector.getPodcastByID(p.getCollectionId(),p);

                // On null, a failure toast is shown instead of navigating, and the dialog is
                // dismissed if it is still showing.
                if (podcast == null) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(()-> {
                            Toast.makeText(getActivity(), R.string.retrieving_data_failed, Toast.LENGTH_SHORT).show();
                            if (dialog.isShowing())
                                dialog.dismiss();
                        });
                } else {
                    // Keeps the list item's colours, subscription flag and last episode id on the
                    // fetched record passed to PodcastDetailsActivity.
                    podcast.setDominantColor(p.getDominantColor());
                    podcast.setDominantColorDark(p.getDominantColorDark());
                    podcast.setSubscribed(p.isSubscribed());
                    podcast.setLastEpisodeId(p.getLastEpisodeId());

                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> {
                            final Intent intent = new Intent(getContext(), PodcastDetailsActivity.class);
                            intent.putExtra("podcastgo.PODCAST_DATA_EXTRA", podcast);
                            if (dialog.isShowing() && getActivity() != null)
                                dialog.dismiss();
                            CommonOperations.startActivity(getActivity(),intent);
                        });
                }
            });
            dialog.show();
            thread.start();

        }


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; the stored id can be null.
        categoryId = getArguments().getString("categoryId");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void updatePodcasts() {

        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            //update subscriptions
            List<Podcast> subscribedPodcasts = new ArrayList<>();
            subscribedPodcasts.addAll(UserDataManager.getInstance(getActivity()).getSubscribedPodcasts());

            for (int i = 0; i < podcastList.size(); i++) {
                for (int i2 = 0; i2 < subscribedPodcasts.size(); i2++) {
                    if (podcastList.get(i) instanceof Podcast) {
                        Podcast p1 = (Podcast) podcastList.get(i);
                        Podcast p2 = subscribedPodcasts.get(i2);
                        if (p1.getCollectionName().equals(p2.getCollectionName())) {
                            p1.setFeedUrl(p2.getFeedUrl());
                            p1.setSubscribed(true);
                            p1.setDominantColor(p2.getDominantColor());
                            p1.setDominantColorDark(p2.getDominantColorDark());
                        }

                    }

                }
            }
            // One list-wide refresh after all matches are applied.
            podcastDataAdapter.notifyDataSetChanged();
        });

    }

    @Override
    public int getFragmentNameRes() {
        return R.string.podcasts;
    }
}
