/*
 * Builds the home screen: a banner episode and a three-column grid of up to nine episodes and
 * podcasts, plus a native ad for free users. onCreateView picks the layout, registers the
 * download-state receiver, measures the screen aspect and may start the ad load. onResume then
 * rebuilds the grid through setupMenu, which tops it up with podcasts fetched on a background
 * thread. Clicks go to openPlayer or openPodcastDetails, which then ask the host for an
 * interstitial. The receiver keeps the download state of episodes in menuList and the banner
 * current, and onDestroyView undoes the registration.
 */
package sanity.podcast.freak.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.socks.library.KLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sanity.itunespodcastcollector.podcast.collector.PopularPodcastCollector;
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.itunespodcastcollector.podcast.data.PodcastDetails;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.MenuEpisodeAdapter;
import sanity.podcast.freak.PodcastBannerFragment;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.activities.PlayerActivity;
import sanity.podcast.freak.activities.PodcastDetailsActivity;
import sanity.podcast.freak.services.DownloadEpisodeService;

public class HomeFragment extends MyFragment {
    public static final String ADMOB_NATIVE_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Cleared after the player is launched so the next onResume keeps the current grid; onResume
     * sets it back to true each time, so only that one resume is skipped.
     */
    private boolean shouldReloadMenu = true;
    /**
     * Mixed list of Episode and Podcast objects backing the grid adapter; setupMenu replaces it
     * with a new synchronized list on each rebuild, and populateWithPodcasts compares by identity
     * to drop inserts meant for an older list.
     */
    private List menuList;
    private PodcastBannerFragment bannerFragment;
    private ShowInterstitialCallback interstitialCallback;
    private MenuEpisodeAdapter menuAdapter;
    /**
     * Popular podcasts for the user's country, fetched by the worker in populateWithPodcasts and
     * reused on later rebuilds unless it is null or empty.
     */
    private List popularPodcasts;
    private DownloadedStateChangedReceiver downloadedStateReceiver;
    /**
     * Value stored under LAUNCHES, used modulo 10 to rotate which popular podcasts fill the grid.
     */
    private int launchCount;
    /**
     * Set by updateScreenAspect from the height/width ratio; isSemiScreen is also true whenever
     * this is.
     */
    private boolean isBigScreen;
    private boolean isSemiScreen;
    private NativeAdView nativeAdView;
    private FrameLayout adContainer;
    /**
     * Recomputed in onCreateView; true selects the premium layout with a banner episode and seven
     * cropped episodes, false selects the free layout with a native ad.
     */
    protected boolean isPremium = true;
    private FirebaseAnalytics analytics;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * While true, onCreateView treats every user as premium, so no native ad is requested.
     */
    protected boolean forceDebugPremium = true;

    /**
     * Registers the asset views of the inflated ad layout, fills them from the ad, and hands the
     * ad to the view last with setNativeAd. Either the MediaView for video or the ImageView is
     * registered, and the other one is hidden.
     */
    private void bindNativeAd(NativeAd nativeAd, NativeAdView nativeAdView) {
        VideoController vc = nativeAd.getMediaContent().getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                KLog.d("onVideoEnd");
                super.onVideoEnd();
            }
        });


        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_app_icon));
        nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_stars));

        TextView headlineView = (TextView) nativeAdView.getHeadlineView();
        headlineView.setText(nativeAd.getHeadline());
        TextView bodyView = (TextView) nativeAdView.getBodyView();
        bodyView.setText(nativeAd.getBody());

        Button button = (Button) nativeAdView.getCallToActionView();
        button.setText(nativeAd.getCallToAction());

        // Without an icon, the icon view is removed from the layout rather than left blank.
        if (nativeAd.getIcon() != null) {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        } else {
            nativeAdView.getIconView().setVisibility(View.GONE);
        }

        MediaView mediaView = nativeAdView.findViewById(R.id.ad_media);
        ImageView mainImageView = nativeAdView.findViewById(R.id.ad_image);

        // Apps can check the VideoController's hasVideoContent property to determine if the
        // NativeAd has a video asset.
        if (vc.hasVideoContent()) {
            nativeAdView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            nativeAdView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            // Only the first image of a non-video ad is shown; with no images the image view stays
            // empty.
            List<NativeAd.Image> images = nativeAd.getImages();
            if (images != null && !images.isEmpty()) {
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            }

            KLog.d("Video status: Ad does not contain a video asset.");
        }

        // Headline sizing runs in three steps, and later steps override earlier ones: no star
        // rating gives 14dip with up to three lines, a body under three lines gives the same, and
        // a body under two lines with a one-line headline raises it to 18dip. For example, a rated
        // ad with a one-line body and a one-line headline ends at 18dip.
        if (nativeAd.getStarRating() == null) {
            nativeAdView.getStarRatingView().setVisibility(View.GONE);

            headlineView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            headlineView.setMaxLines(3);
        } else {
            ((RatingBar) nativeAdView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            nativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (bodyView.getLineCount() < 3) {
            headlineView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            headlineView.setMaxLines(3);
        }
        if (bodyView.getLineCount() < 2 && headlineView.getLineCount() == 1) {
            headlineView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            headlineView.setMaxLines(3);
        }

        // Called last, once every asset view is registered and filled.
        nativeAdView.setNativeAd(nativeAd);
    }

    /**
     * Fills menuList up to newMenuSize, first synchronously with subscribed podcasts, then
     * asynchronously with popular ones. The subscribed loop starts its index into the subscription
     * list at the current menu size: with 7 menu items and 3 subscriptions nothing is added, while
     * 10 subscriptions add those at indexes 7 and 8.
     */
    private void populateWithPodcasts(int newMenuSize) {
        List<Podcast> subscribedPodcasts = UserDataManager.getInstance(getActivity()).copyFromRealm(UserDataManager.getInstance(getActivity()).getAllPodcasts());
        for (int i = menuList.size(); i < newMenuSize && subscribedPodcasts.size() > i; i++) {
            menuList.add(subscribedPodcasts.get(i));
        }
        // Returns once the grid is full, so the network fetch happens only when subscriptions
        // could not fill it.
        if (menuList.size() == newMenuSize) {
            return;
        }

        // Captures the list this call fills; a rebuild in setupMenu swaps menuList, and the
        // UI-thread check below then drops the stale inserts.
        final List targetList = menuList;
        Thread thread = new Thread(() -> {
            PopularPodcastCollector collector = new PopularPodcastCollector();
            String country = PreferenceDataManager.getCountry(getActivity()).toLowerCase();
            // Rotates through the popular list in steps of three: launchCount 13 gives offset 3
            // and correctedOffset 9, and with 6 items already in the menu the grid takes popular
            // indexes 15, 16 and 17.
            int offset = launchCount % 10;
            try {
                int correctedOffset = offset * 3;
                if (popularPodcasts == null || popularPodcasts.size() == 0) {
                    popularPodcasts = collector.getPopularPodcast(country);
                }
                for (int i = menuList.size(); i < newMenuSize; i++) {
                    int podcastIndex = i + correctedOffset;
                    // Stops early when the offset runs past the end of the popular list, which
                    // leaves the grid shorter than newMenuSize.
                    if (podcastIndex >= popularPodcasts.size()) {
                        break;
                    }
                    final Podcast podcast = (Podcast) popularPodcasts.get(podcastIndex);
                    // Colors are loaded here on the worker thread, before the podcast is handed to
                    // the UI thread.
                    podcast.loadColors();
                    CommonOperations.crashLog("MenuActivity populateWithPodcasts podcast = " + podcast);
                    // Inserts are posted to the UI thread one at a time, so each
                    // notifyItemInserted matches a single append at the end of the list.
                    getActivity().runOnUiThread(() -> {
                        if (menuList != targetList) {
                            return;
                        }
                        CommonOperations.crashLog("Inserting podcast at " + podcastIndex);
                        menuList.add(podcast);
                        CommonOperations.crashLog("menuList size = " + menuList.size());
                        menuAdapter.notifyItemInserted(menuList.size() - 1);
                    });
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
        thread.start();
    }

    /**
     * Requests one native ad and shows it in adContainer. With retry true, a failed load starts
     * one more attempt with retry false, so each call makes at most two requests. Both the entry
     * and the loaded callback return early when the fragment is detached, because inflating and
     * binding need its activity.
     */
    private void loadNativeAd(boolean retry) {
        if (getActivity() == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }

        // On semi-tall screens the container reserves at least 250dip before the ad arrives, which
        // is 750px at density 3.0.
        if (isSemiScreen) {
            analytics.logEvent("aspect_eight", null);

            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
            adContainer.setMinimumHeight(height);
        }

        AdLoader.Builder builder = new AdLoader.Builder(getActivity(), ADMOB_NATIVE_AD_UNIT_ID);
        builder.forNativeAd(nativeAd -> {
            KLog.d("native_unified_loaded");
            if (getActivity() == null) {
                return;
            }
            if (!isAdded()) {
                return;
            }
            // The small layout is used only when the screen is semi-tall and the remote config
            // flag adjust_native_size is on; a new view is inflated for each loaded ad and
            // replaces any earlier one in the container.
            nativeAdView = (NativeAdView) getLayoutInflater()
                    .inflate(isSemiScreen && remoteConfig.getBoolean("adjust_native_size") ? R.layout.ad_unified_small : R.layout.ad_unified, null);
            try {
                bindNativeAd(nativeAd, nativeAdView);
                adContainer.removeAllViews();
                adContainer.addView(nativeAdView);
            } catch (Exception e) {
            }
        });

        // Video ads start muted.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
        builder.withNativeAdOptions(adOptions);

        // The listener callbacks only log analytics events, except a load failure, which also
        // triggers the single retry.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                analytics.logEvent("native_clicked", null);

                KLog.d("native_clicked");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                KLog.w("Failed to load native ad: "
                        + loadAdError);

                Bundle params = new Bundle();
                params.putString("errorcode", loadAdError.toString());
                analytics.logEvent("native_failed", params);

                KLog.d("native_failed");
                if (retry) {
                    loadNativeAd(false);
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();

                analytics.logEvent("native_impression", null);
                KLog.d("native_impression");

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                analytics.logEvent("native_loaded", null);
                KLog.d("native_loaded");

            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                analytics.logEvent("native_opened", null);
                KLog.d("native_opened");

            }
        }).build();


        AdRequest adRequest;

        // When the user consented only to non-personalized ads, the npa extra set to 1 is sent
        // with the request through the AdMob adapter.
        if (ConsentInformation.getInstance(getActivity()).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        adLoader.loadAd(adRequest);
    }

    /**
     * Shows the episode in a PodcastBannerFragment inside episode_banner_layout, wiring a click to
     * openPlayer and a long click to showEpisodeMenu, the same as the grid cells. The margins are
     * 8dip top, 6dip bottom and 9dip on each side; at density 2.0 that is 16, 12 and 18 pixels.
     */
    private void showBannerEpisode(Episode episode) {
        bannerFragment = PodcastBannerFragment.newInstance(episode);
        bannerFragment.setOnPodcastBannerClicked(view1 -> openPlayer(view1, episode));
        bannerFragment.setOnPodcastBannerLongClick(view1 -> showEpisodeMenu(view1, episode));


        View bannerView = getActivity().findViewById(R.id.episode_banner_layout);
        try {
            // The cast needs ConstraintLayout params on the banner container; if they are anything
            // else, the margins stay unchanged and the banner is still shown.
            ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) bannerView.getLayoutParams();
            int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
            int horizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getResources().getDisplayMetrics());

            params.setMargins(horizontal, top, horizontal, bottom);
            bannerView.setLayoutParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.episode_banner_layout, bannerFragment, "result fragment");
        // replace drops any banner from an earlier rebuild; commitAllowingStateLoss does not throw
        // if the fragment's state has already been saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Rebuilds the grid from scratch into a new menuList. It takes new subscribed episodes and
     * crops them to 7 (premium) or 6, appends recommended episodes, and pads from all new
     * subscribed episodes up to 9 in total. It then moves the first item to the banner when
     * premium, cuts the list to 9, and fills any shortfall with podcasts.
     */
    private void setupMenu(View rootView) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_banner_list);
        recyclerView.setNestedScrollingEnabled(false);
        menuList = Collections.synchronizedList(new ArrayList());
        List<Episode> sortedSubscribedEpisodes = UserDataManager.getInstance(getActivity()).getNewSubscribedEpisodes(7, true);

        sortedSubscribedEpisodes = UserDataManager.getInstance(getActivity()).copyFromRealm(sortedSubscribedEpisodes);
        if (isBigScreen) {
        }

        int cropPosition = isPremium ? 7 : 6;

        // Worked example, premium, with 10 new episodes and 1 recommended: crop to 7; the total of
        // 8 is under 9, so one more unseen new episode is added, giving 9. The first moves to the
        // banner, leaving 8, and populateWithPodcasts(9) tries to add one podcast.
        if (sortedSubscribedEpisodes.size() > cropPosition) {
            sortedSubscribedEpisodes.subList(cropPosition, sortedSubscribedEpisodes.size()).clear();
        }


        List<Episode> recommendedEpisodes = UserDataManager.getInstance(getActivity()).getRecommendedEpisodes(sortedSubscribedEpisodes);

        // Padding skips episodes already in either list, using Episode equality, and stops as soon
        // as the combined count reaches 9.
        if ((sortedSubscribedEpisodes.size() + recommendedEpisodes.size()) < 9) {
            List<Episode> newSubscribedEpisodes = UserDataManager.getInstance(getActivity()).getNewSubscribedEpisodes();
            for (Episode episode : newSubscribedEpisodes) {
                if (!sortedSubscribedEpisodes.contains(episode) && !recommendedEpisodes.contains(episode)) {
                    sortedSubscribedEpisodes.add(episode);
                    if ((sortedSubscribedEpisodes.size() + recommendedEpisodes.size()) == 9) {
                        break;
                    }
                }

            }
        }
        menuList.addAll(sortedSubscribedEpisodes);
        menuList.addAll(recommendedEpisodes);

        // Premium takes the first item out of the grid for the banner; it is an Episode because
        // the list holds only episodes at this point.
        if (isPremium) {
            if (menuList.size() > 0) {
                Episode episode = (Episode) menuList.get(0);
                menuList.remove(0);
                showBannerEpisode(episode);
            }
        }

        // Keeps the grid at no more than 9 cells, three rows of three.
        if (menuList.size() > 9) {
            menuList.subList(9, menuList.size()).clear();
        }

        menuAdapter = new MenuEpisodeAdapter(getActivity(), menuList);

        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(menuAdapter);
        // Cells can be an Episode or a Podcast: episodes open the player, and podcasts load their
        // details first. A long press shows the menu only for episodes.
        menuAdapter.setClickCallback((recyclerView1, position, view) -> {
            if (menuList.get(position) instanceof Episode) {
                openPlayer(view, (Episode) menuList.get(position));
            } else if (menuList.get(position) instanceof Podcast) {
                openPodcastDetails((Podcast) menuList.get(position));
            }
        });
        menuAdapter.setLongClickCallback((view, position) -> {
            if (!(menuList.get(position) instanceof Episode)) {
                return;
            }
            showEpisodeMenu(view, (Episode) menuList.get(position));
        });

        CommonOperations.crashLog("MenuActivity menuList.size = " + menuList.size());
        if (menuList.size() < 9) {
            populateWithPodcasts(9);
        }
    }

    /**
     * Requests an ad, with one retry allowed, only for free users.
     */
    private void loadAdIfNeeded() {
        if (!isPremium) {
            loadNativeAd(true);
        }
    }

    /**
     * Item ids map to actions in the listener: 0 shows the description, 1 downloads and 2 opens
     * podcast details. The download item is offered only when the episode's download state is
     * NONE.
     */
    private void showEpisodeMenu(View view, Episode episode) {
        PopupMenu menu = new PopupMenu(getActivity(), view);

        // Add menu items
        menu.getMenu().add(Menu.FIRST, 0, Menu.FIRST, R.string.content_description);

        menu.getMenu().add(Menu.FIRST, 2, Menu.FIRST, R.string.podcast_details);

        if (episode.getDownloadState() == Episode.DOWNLOAD_STATE_NONE) { // If episode is Default
            menu.getMenu().add(Menu.FIRST, 1, Menu.FIRST, R.string.popup_menu_downlad_str);
        }

        menu.show();
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 0:
                    CommonOperations.showDescriptionDialog(getActivity(), episode);
                    return true;
                case 1:
                    downloadEpisode(episode);
                    return true;
                case 2:
                    Intent intent = new Intent(getActivity(), PodcastDetailsActivity.class);
                    intent.putExtra("podcastgo.PODCAST_DATA_EXTRA", episode.getPodcast());
                    CommonOperations.startActivity(getActivity(), intent);
                    return true;
                default:
                    return false;
            }
        });

    }

    /**
     * Prefers the episode data UserDataManager returns for this episode and falls back to the
     * passed object when that is null. The player receives a one-episode playlist that starts at
     * index 0.
     */
    private void openPlayer(View view1, Episode episode) {
        Episode newEpisode = UserDataManager.getInstance(getActivity()).getEpisodeData(episode);
        if (newEpisode != null) {
            episode = newEpisode;
        }
        Intent playerIntent = new Intent(getActivity(), PlayerActivity.class);

        PodcastDetails podcastDetails = new PodcastDetails();
        List<Episode> episodes = new ArrayList<Episode>();
        episodes.add(episode);
        podcastDetails.setEpisodes(episodes);

        EpisodePlaylist episodePlaylist = new EpisodePlaylist(podcastDetails.getTrimmedEpisodes(0));
        playerIntent.setAction("podcastgo.SECTION_CHOSEN_ACTION");
        playerIntent.putExtra("podcastgo.EPISODES_EXTRA", episodePlaylist);
        playerIntent.putExtra("podcastgo.EPISODE_NUM_EXTRA", 0);
        KLog.d(UserDataManager.getInstance(getActivity()));
        KLog.d(episode);

        // An episode that is still downloading first asks for confirmation. Confirming starts the
        // player through CommonOperations.startActivity instead of PlayerActivity.launch and does
        // not clear shouldReloadMenu, so the grid is rebuilt on return.
        if (episode.getDownloadState() == Episode.DOWNLOAD_STATE_IN_PROGRESS) { // If episode is Downloading
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.episode_downloading_title)
                    .setMessage(R.string.episode_downloading_explanation)
                    .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            CommonOperations.startActivity(getActivity(), playerIntent);
                            if (interstitialCallback != null) {
                                interstitialCallback.showInterstitial();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
            return;
        }

        PlayerActivity.launch(getActivity(), playerIntent, view1);
        // Skips the next menu rebuild, so returning from the player keeps the grid as it was.
        shouldReloadMenu = false;
        if (interstitialCallback != null) {
            interstitialCallback.showInterstitial();
        }
    }

    /**
     * Fetches full podcast data by collection id on a worker thread behind a non-cancelable
     * progress dialog, then opens PodcastDetailsActivity. The colors, subscription flag and last
     * episode id are carried over from the grid's podcast to the fetched one. A null result
     * dismisses the dialog and shows a toast instead.
     */
    private void openPodcastDetails(Podcast podcast) {
        StandardPodcastCollector collector = new StandardPodcastCollector();
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getString(R.string.loading_podcast_dialog_title));
        String message = getString(R.string.message_loading);
        dialog.setMessage(message);
        dialog.setCancelable(false);

        final Thread thread = new Thread(() -> {
            if (getActivity() == null) {
                return;
            }
            Podcast newPodcast = collector.getPodcastByID(podcast.getCollectionId(), podcast);
            if (newPodcast != null) {
                newPodcast.setDominantColor(podcast.getDominantColor());
                newPodcast.setDominantColorDark(podcast.getDominantColorDark());
                newPodcast.setSubscribed(podcast.isSubscribed());
                newPodcast.setLastEpisodeId(podcast.getLastEpisodeId());
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    Intent intent = new Intent(getActivity(), PodcastDetailsActivity.class);
                    intent.putExtra("podcastgo.PODCAST_DATA_EXTRA", newPodcast);
                    dialog.dismiss();
                    CommonOperations.startActivity(getActivity(), intent);
                    if (interstitialCallback != null) {
                        interstitialCallback.showInterstitial();
                    }

                });

            } else {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        dialog.dismiss();
                        Toast.makeText(getActivity(), R.string.error_message_loading, Toast.LENGTH_SHORT).show();
                    });
                }

            }
        });

        // The dialog is shown before the worker starts, so the dismiss the worker posts to the UI
        // thread runs after it.
        dialog.show();
        thread.start();
    }

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    /**
     * Classifies the screen by height divided by width and records the class as the screen_aspect
     * user property. For example, 2400x1080 gives 2.22, which counts as big and semi; 1920x1080
     * gives 1.78, semi only; exactly 1.75 is neither, so small.
     */
    private void updateScreenAspect() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float aspect = (float) dm.heightPixels / dm.widthPixels;
        KLog.d(aspect);
        isBigScreen = aspect > 1.81;
        isSemiScreen = aspect > 1.75;
        if (isBigScreen) {
            analytics.setUserProperty("screen_aspect", "big");

        } else if (isSemiScreen) {
            analytics.setUserProperty("screen_aspect", "semi");
        } else {
            analytics.setUserProperty("screen_aspect", "small");
        }
    }

    /**
     * Hands a detached copy of the episode from the Realm store to DownloadEpisodeService.
     */
    public void downloadEpisode(Episode episode) {
        Episode newEpisode = UserDataManager.getInstance(getActivity()).copyFromRealm(episode);
        DownloadEpisodeService.startActionDownloadEpisode(getActivity(), newEpisode, true);
    }

    @Override
    public int getFragmentNameRes() {
        return R.string.home_fragment_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        analytics = FirebaseAnalytics.getInstance(getActivity());
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // isPremium ends false only when the stored premium flag is off, forceDebugPremium is
        // false and the remote config flag show_native is on; in every other case it is true.
        isPremium = PreferenceDataManager.isPremium(getActivity());
        if (!isPremium && !forceDebugPremium && remoteConfig.getBoolean("show_native")) {
            isPremium = false;
        } else {
            isPremium = true;
        }
        int layoutId = isPremium ? R.layout.fragment_home_premium : R.layout.fragment_home_free;
        View view = inflater.inflate(layoutId, container, false);
        shouldReloadMenu = true;
        // Read once here; populateWithPodcasts uses it to choose its offset into the popular list.
        launchCount = CommonOperations.count(view.getContext(), "LAUNCHES", 0);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("sanoty.podcastgo.STATE_CHANGED_ACTION");
        downloadedStateReceiver = new DownloadedStateChangedReceiver();
        if (getActivity() != null) {
            // From API 33 the receiver is registered as not exported, so it receives broadcasts
            // only from this app.
            if (Build.VERSION.SDK_INT >= 33) {
                getActivity().registerReceiver(downloadedStateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(downloadedStateReceiver, intentFilter);
            }
        }

        updateScreenAspect();
        shouldReloadMenu = true;
        adContainer = (FrameLayout) view.findViewById(R.id.native_ad_container);
        // The ad load starts here, before the first onResume builds the grid.
        if (!isPremium && remoteConfig.getBoolean("show_native")) {
            loadAdIfNeeded();
        }

        return view;
    }

    /**
     * Undoes onCreateView: it unregisters the receiver, releases the ad view for free users and
     * finishes the UserDataManager instance.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(downloadedStateReceiver);
        if (!isPremium && nativeAdView != null) {
            nativeAdView.destroy();
        }

        UserDataManager.getInstance(getActivity()).finishInstance();
    }

    /**
     * Rebuilds the grid on each resume except the one right after openPlayer launched the player;
     * the flag resets to true either way.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (shouldReloadMenu) {
            setupMenu(getView());
        }
        shouldReloadMenu = true;
    }

    public void setShowInterstitialCallback(ShowInterstitialCallback showInterstitialCallback) {
        this.interstitialCallback = showInterstitialCallback;
    }

    /**
     * Implemented by the host to show an interstitial; it is called after the player or podcast
     * details opens, and skipped when no callback is set.
     */
    public interface ShowInterstitialCallback {
        void showInterstitial();
    }

    /**
     * Updates, in place, the download state of matching episodes in menuList and the banner when a
     * state-changed broadcast names an episode id. State 1 is ignored, and a missing state extra
     * reads as 0. After the state change, the file path is set again from its own string.
     */
    public final class DownloadedStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (menuList != null && intent.hasExtra("sanoty.podcastgo.EPISODE_ID_EXTRA")) {
                int state = intent.getIntExtra("sanoty.podcastgo.EPISODE_STATE_EXTRA", 0);
                if (state != 1) {
                    for (Object obj : menuList) {
                        if (obj instanceof Episode) {
                            Episode episode = (Episode) obj;
                            if (episode.realmGet$id().equals(intent.getStringExtra("sanoty.podcastgo.EPISODE_ID_EXTRA"))) {
                                episode.setDownloadState(state, context, false);
                                if (episode.getFilePath() != null)
                                    episode.setFilePath(new File(episode.getFilePath()));
                            }
                        }
                    }
                    if (bannerFragment != null && bannerFragment.getEpisode() != null && bannerFragment.getEpisode().realmGet$id().equals(intent.getStringExtra("sanoty.podcastgo.EPISODE_ID_EXTRA"))) {
                        bannerFragment.getEpisode().setDownloadState(state, context, false);
                        String episodeFilePath = bannerFragment.getEpisode().getFilePath();
                        if(episodeFilePath != null)
                        bannerFragment.getEpisode().setFilePath(new File(episodeFilePath));

                    }
                }
            }
        }

    }
}
