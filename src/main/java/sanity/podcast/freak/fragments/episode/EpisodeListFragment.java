/*
 * Shows a list of episodes in a RecyclerView, with an optional header row that offers sort,
 * hide-completed and text-filter controls, and sticky date headers when sorted by date. Subclasses
 * supply the full list through getDefaultEpisodeList and reload it through updateEpisodeList. The
 * single synchronized episodeList is the adapter's backing list, so the code clears and refills it
 * instead of replacing it, and follows each change with an adapter notification. Row clicks go
 * through onEpisodeClicked to a per-episode popup menu, a download toggle or the player. A
 * receiver registered in onResume and unregistered in onPause refreshes the list on download,
 * completion and update broadcasts.
 */
package sanity.podcast.freak.fragments.episode;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.socks.library.KLog;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import sanity.itunespodcastcollector.podcast.MyUtils;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.itunespodcastcollector.podcast.data.PodcastDetails;
import sanity.podcast.freak.CommonConstants;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.EpisodeAdapter;
import sanity.podcast.freak.EpisodeWithHeadersAdapter;
import sanity.podcast.freak.PreCachingLayoutManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.SimpleItemTouchHelperCallback;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.activities.PlayerActivity;
import sanity.podcast.freak.activities.PodcastDetailsActivity;
import sanity.podcast.freak.fragments.MyListFragment;
import sanity.podcast.freak.services.DownloadEpisodeService;
import sanity.podcast.freak.wear.WearEpisodeTransfer;

public abstract class EpisodeListFragment extends MyListFragment implements EpisodeAdapter.EpisodeCallback,
        EpisodeAdapter.HeaderClickCallback, EpisodeAdapter.FilterTextChangedCallback {

    /**
     * Ids for the per-episode popup menu. They are used both when adding items and in the click
     * switch, and excludePopupId removes items by these values.
     */
    public static final int MENU_DELETE_ID = 1;
    public static final int DESCRIPTION_ID = 2;
    public static final int ADD_TO_MY_PLAYLIST_ID = 4;
    public static final int PLAY_SINGLE_EPISODE_ID = 5;
    public static final int COMPLETE_ID = 6;
    public static final int EPISODES_ID = 7;
    public static final int SHARE_ID = 8;
    public static final int SEND_TO_WATCH_ID = 9;

    /**
     * Ids for the header popup menu and for sort(). They share numbers with the episode menu ids
     * but belong to a different menu. SORT_PLAYLIST_ID is not added to the header menu, so it is
     * reached only by calling sort directly. HIDE_FINISHED_ID toggles hiding instead of sorting.
     */
    public static final int SORT_DATE_ID = 1;
    public static final int SORT_AZ_ID = 2;
    public static final int SORT_USED_ID = 3;
    public static final int SORT_PODCAST_ID = 4;
    public static final int SORT_PLAYLIST_ID = 5;
    public static final int HIDE_FINISHED_ID = 6;

    /**
     * Ids removed from the episode popup after all items have been added, so a host can hide any
     * entry whatever condition added it.
     */
    protected List<Integer> excludedPopupIds;

    /**
     * Tracks whether headersDecoration is attached to recyclerView, so sort() neither adds it
     * twice nor removes it when it is absent.
     */
    protected boolean decorated = false;
    protected EpisodeWithHeadersAdapter episodeAdapter;
    protected StickyRecyclerHeadersDecoration headersDecoration;

    protected UserDataManager userDataManager;
    protected ProgressBar progressBar;

    /**
     * -1 means no sort has been chosen. sort(-1, ...) matches no case, so the order is kept and
     * only the reverse flag applies.
     */
    protected int currentSortId = -1;
    private boolean reverseSort = false;

    /**
     * The adapter is built over this exact instance in onCreateView, so every refill clears it and
     * adds items rather than assigning a new list.
     */
    protected List<Episode> episodeList = Collections.synchronizedList(new ArrayList<>());
    private PreCachingLayoutManager layoutManager;

    protected RecyclerView recyclerView;
    private BroadcastReceiver broadcastReceiver;
    /**
     * -1 and -2 are "not set" markers. onCreateView passes a color to the adapter only when it
     * differs from its marker.
     */
    protected int headerBackgroundColor = -1;
    protected int headerTextColor = -2;
    protected String playlistName;

    protected boolean showHeader = true;

    /**
     * When true, episodes found on the completed playlist have been removed from episodeList. It
     * is flipped from the header menu.
     */
    private boolean hideCompleted = false;

    protected EpisodeListFragment() {
        excludedPopupIds = new ArrayList<>();
    }


    /**
     * i is the adapter position of the row. A NONE state starts a download; any other state (in
     * progress or downloaded) asks to delete. Nothing happens when the system download manager is
     * disabled.
     */
    private void toggleDownload(Episode myEpisode, int i) {
        KLog.d(myEpisode.getId());
        if (!checkDownloadManagerIsEnabled()) {
            return;
        }

        // Takes the download state from the stored user data, so the choice uses the persisted
        // state rather than a possibly stale row object.
        Episode myEpisode2 = userDataManager.getEpisodeData(myEpisode);
        if (myEpisode2 != null) {
            myEpisode.copyUserData(myEpisode2);
        }

        if (myEpisode.getDownloadState() == Episode.DOWNLOAD_STATE_NONE) {
            // Updates the row at once, before the service has reported anything.
            episodeAdapter.showDownloadStateNow(i, myEpisode.getId(), 0, 1);

            // The context is captured now, so the posted lambda does not call requireContext after
            // the fragment may have been detached.
            Context context = requireContext();
            // Posting defers the service start until the current click is handled. The record is
            // saved on a separate thread with its own UserDataManager instance, which is closed
            // after the write.
            new Handler(Looper.getMainLooper()).post(() -> {
                DownloadEpisodeService.startActionDownloadEpisode(context, myEpisode, true);
                new Thread(() -> {
                    UserDataManager dataManager = UserDataManager.getUniqueInstance(context);
                    dataManager.setOrUpdateEpisodeData(myEpisode, false);
                    dataManager.finishUniqueRealm();
                }).start();
            });
            return;
        }

        // Reached for every state other than NONE, including downloads still in progress.
        MyUtils.appendLog("deleting " + myEpisode.getTitle() + " " + myEpisode.getDownloadState());

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_delete_episode_titile)
                .setMessage(R.string.dialog_delete_episode_desc)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    episodeAdapter.showDownloadStateNow(i, myEpisode.getId(), myEpisode.getDownloadState(), 0);
                    // A running download is cancelled before its file is deleted. Then the
                    // subclass rebuilds the list.
                    if (myEpisode.getDownloadState() == Episode.DOWNLOAD_STATE_IN_PROGRESS) {
                        DownloadEpisodeService.startActionCancelDownloadEpisode(getContext(), myEpisode);
                    }
                    userDataManager.deleteEpisodeFromDisk(myEpisode);
                    updateEpisodeList();
                    notifyDataSetChanged();

                })
                .setNegativeButton(R.string.no, (dialog, which) -> {

                })
                .show();
    }

    /**
     * When turning hiding on, drops from episodeList every episode that equals one on the
     * completed playlist. When turning it off, asks the subclass to reload the full list. For
     * example, with A, B and C shown and B completed, the list becomes A and C; toggling again
     * restores all three through updateEpisodeList.
     */
    private void toggleHideCompleted() {
        hideCompleted = !hideCompleted;
        if (hideCompleted) {
            final List<Episode> myPlaylist = UserDataManager.getInstance(getActivity()).getPlaylist(CommonConstants.COMPLETE_PLAYLIST).getEpisodes();
            // Detached copies are compared with contains, so matching depends on Episode.equals.
            final List<Episode> episodes = UserDataManager.getInstance(getActivity()).copyFromRealm(myPlaylist);

            Iterator<Episode> it = episodeList.iterator();
            while (it.hasNext()) {
                if (episodes.contains(it.next())) {
                    it.remove();
                }
            }
            notifyDataSetChanged();
        } else {
            updateEpisodeList();
        }
    }

    /**
     * Builds a playlist either from the whole list or from only the clicked episode, trimmed from
     * the clicked episode's index in episodeList. It then passes the clicked episode's index
     * within that trimmed playlist to the player.
     */
    private void openPlayer(View view, Episode myEpisode, boolean single) {
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        PodcastDetails myPodcast = new PodcastDetails();
        if (single) {
            List<Episode> episodes = new ArrayList<>();
            episodes.add(myEpisode);
            myPodcast.setEpisodes(episodes);
        } else {
            myPodcast.setEpisodes(episodeList);
        }

        EpisodePlaylist myPlaylist = new EpisodePlaylist(
                myPodcast.getTrimmedEpisodes(episodeList.indexOf(myEpisode)));

        intent.putExtra("podcastgo.EPISODES_EXTRA", myPlaylist);
        intent.putExtra("podcastgo.EPISODE_NUM_EXTRA", myPlaylist.getEpisodes().indexOf(myEpisode));
        intent.setAction("podcastgo.SECTION_CHOSEN_ACTION");

        // Three cases. A download in progress asks for confirmation before starting the player. An
        // episode that is not downloaded needs a network connection and shows a toast without one.
        // A downloaded episode launches directly.
        if (myEpisode.getDownloadState() == Episode.DOWNLOAD_STATE_IN_PROGRESS) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_episod_not_yet_titiel)
                    .setMessage(R.string.dialog_episod_not_yet_desc)
                    .setPositiveButton(R.string.yes, (dialog, which) -> CommonOperations.
                            startActivity(getContext(), intent))

                    .setNegativeButton(R.string.no, (dialog, which) -> {

                    })
                    .show();
        } else if (!(myEpisode.getDownloadState() == Episode.DOWNLOAD_STATE_DOWNLOADED)) {
            if (!CommonOperations.isOnline(getActivity())) {
                Toast.makeText(getActivity(), R.string.need_internet, Toast.LENGTH_SHORT).show();
                return;
            } else if (getActivity() != null) {
                PlayerActivity.launch(getActivity(), intent);
            }
        } else if (getActivity() != null) {
            PlayerActivity.launch(getActivity(), intent);
        }
    }

    /**
     * Reuses one receiver instance so onPause unregisters the same object that was registered.
     */
    private void registerDownloadReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new DelayedUpdateReceiver(this);
        }
        IntentFilter intentFilter = new IntentFilter("podcastgo.DOWNLOADED_COMPLETE_ACTION");
        intentFilter.addAction("podcastgo.COMPLETE_ACTION");
        intentFilter.addAction("podcastgo.UPDATE_ACTION");

        Context context = getActivity();
        if (context != null) {
            // From API 33 an export flag must be given when registering. RECEIVER_EXPORTED lets
            // the receiver accept broadcasts sent from outside the app's own process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(broadcastReceiver, intentFilter);
            }
        }
    }

    /**
     * Reads the enabled setting of the system downloads provider package. Any of the three
     * disabled states shows an enable dialog and returns false; the default and enabled states
     * return true.
     */
    protected boolean checkDownloadManagerIsEnabled() {
        int dmState = getActivity().getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        CommonOperations.crashLog("DownloadManager state = " + dmState);
        if (dmState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || dmState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED ||
                dmState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            DownloadEpisodeService.showEnableDMDialog(getActivity());
            return false;
        }

        return true;
    }

    /**
     * Must be called before the popup is built for the exclusion to apply. Adding the same id
     * twice only repeats a harmless removeItem.
     */
    public void excludePopupId(int i) {
        excludedPopupIds.add(i);
    }

    public List<Episode> getEpisodes() {
        return episodeList;
    }

    @Override
    protected boolean isListEmpty() {
        return episodeList.isEmpty();
    }

    /**
     * Can be called from any thread, because the refresh is posted to the UI thread. It does
     * nothing while the fragment has no activity.
     */
    public void notifyDataSetChanged() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> episodeAdapter.notifyDataSetChanged());
    }

    /**
     * The adapter is created only once, so its settings survive when the view is recreated. The
     * layout manager, decoration and touch helper are rebuilt for each new RecyclerView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_fragment, container, false);

        progressBar = v.findViewById(R.id.progress_bar);
        recyclerView = v.findViewById(R.id.search_results_list);

        if (episodeAdapter == null) {
            episodeAdapter = new EpisodeWithHeadersAdapter(v.getContext(), episodeList);
            episodeAdapter.setEpisodeClickCallback(this);
        }

        if (headerBackgroundColor != -1) {
            episodeAdapter.setHeaderBackgroundColorId(headerBackgroundColor);
        }

        if (headerTextColor != -2) {
            episodeAdapter.setHeaderTextColorId(headerTextColor);
        }

        layoutManager = new PreCachingLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(episodeAdapter);
        headersDecoration = new StickyRecyclerHeadersDecoration(episodeAdapter);
        // The decoration is attached only if a date sort had attached it before the view was
        // recreated.
        if (decorated) {
            recyclerView.addItemDecoration(headersDecoration);
        }

        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(episodeAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        if (userDataManager == null) {
            userDataManager = UserDataManager.getUniqueInstance(getContext());
        }

        // If episodes were already loaded, as when the view is recreated, the last sort is applied
        // again to the fresh default list. Passing false keeps the current direction. On first
        // creation the list is empty, so the default order is kept.
        boolean wasEmpty = episodeList.isEmpty();
        final List<Episode> defaultEpisodeList = getDefaultEpisodeList();
        episodeList.clear();
        episodeList.addAll(defaultEpisodeList);
        if (!wasEmpty) {
            sort(currentSortId, false);
        }
        // The header row with its sort and filter controls appears only when there are at least
        // two episodes to sort or filter.
        if (showHeader && episodeList.size() > 1) {
            setHeader(true);
        }
        episodeAdapter.notifyDataSetChanged();

        return v;
    }

    public abstract List<Episode> getDefaultEpisodeList();

    /**
     * Closes the database instance that onCreateView obtained through getUniqueInstance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();


        if (userDataManager != null) {
            userDataManager.finishUniqueRealm();
        }
    }

    /**
     * An invalid episode (a managed object that is no longer valid) closes the host activity.
     * Managed episodes are copied to detached objects so the menu actions and the player work on
     * plain copies.
     */
    @Override
    public void onEpisodeClicked(final View view, Episode episode, int position) {
        if (!episode.isValid()) {
            KLog.w();
            getActivity().finish();
            return;
        }
        final Episode episodeOther;
        if (episode.isManaged()) {
            episodeOther = userDataManager.copyFromRealm(episode);
        } else {
            episodeOther = episode;
        }

        // The view that was clicked picks the action: the overflow button opens the menu, the
        // download button toggles the download, and any other view opens the player with the whole
        // list.
        if (view.getId() == R.id.more) {
            PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            // The single-play entry is added only while the prefSinglePlay preference is false.
            if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefSinglePlay", false)) {
                popupMenu.getMenu().add(1, PLAY_SINGLE_EPISODE_ID, 0, R.string.play_single_episode);
            }
            popupMenu.getMenu().add(1, SHARE_ID, 0, R.string.share);
            popupMenu.getMenu().add(1, EPISODES_ID, 0, R.string.episodes);
            popupMenu.getMenu().add(1, DESCRIPTION_ID, 1, R.string.description);
            // The labels switch between add/remove and complete/incomplete by current membership.
            // The click handlers check membership again instead of relying on the label.
            if (!userDataManager.isEpisodeOnPlaylist(episodeOther, CommonConstants.MY_PLAYLIST)) {
                popupMenu.getMenu().add(1, ADD_TO_MY_PLAYLIST_ID, 2, R.string.add_to_my_playlist);
            } else {
                popupMenu.getMenu().add(1, ADD_TO_MY_PLAYLIST_ID, 2, R.string.remove_from_my_playlist);
            }

            if (!userDataManager.isEpisodeOnPlaylist(episodeOther, CommonConstants.COMPLETE_PLAYLIST)) {
                popupMenu.getMenu().add(1, COMPLETE_ID, 2, R.string.mark_completed);
            } else {
                popupMenu.getMenu().add(1, COMPLETE_ID, 2, R.string.mark_incomplete);
            }
            popupMenu.getMenu().add(1, MENU_DELETE_ID, 3, R.string.remove_from_playlist);

            if (WearEpisodeTransfer.canSend(episodeOther)) {
                popupMenu.getMenu().add(1, SEND_TO_WATCH_ID, 3, R.string.send_to_watch);
            }

            for (Integer i : excludedPopupIds) {
                popupMenu.getMenu().removeItem(i);
            }

            final int finalPosition = position;
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case COMPLETE_ID:
                        if (!userDataManager.isEpisodeOnPlaylist(episodeOther, CommonConstants.COMPLETE_PLAYLIST)) {
                            userDataManager.addEpisodeToPlaylist(episodeOther, CommonConstants.COMPLETE_PLAYLIST);
                        } else {
                            userDataManager.removeEpisodeFromPlaylist(episodeOther, CommonConstants.COMPLETE_PLAYLIST);
                        }
                        // A completion change redraws only its row, while a playlist change below
                        // reloads the whole list through the subclass.
                        episodeAdapter.notifyItemChanged(finalPosition);
                        return true;
                    case PLAY_SINGLE_EPISODE_ID:
                        openPlayer(view, episodeOther, true);
                        return true;
                    case DESCRIPTION_ID:
                        CommonOperations.showDescriptionDialog(getActivity(), episodeOther);
                        return true;
                    case MENU_DELETE_ID:
                        // Uses the position captured when the menu opened, so the row must not
                        // have moved in the meantime.
                        removeEpisodeFromList(episodeOther, finalPosition);
                        return true;
                    case ADD_TO_MY_PLAYLIST_ID:
                        if (!userDataManager.isEpisodeOnPlaylist(episodeOther, CommonConstants.MY_PLAYLIST)) {
                            userDataManager.addEpisodeToPlaylist(episodeOther, CommonConstants.MY_PLAYLIST);

                        } else {
                            userDataManager.removeEpisodeFromPlaylist(episodeOther, CommonConstants.MY_PLAYLIST);
                        }
                        updateEpisodeList();
                        return true;
                    case EPISODES_ID:
                        Intent intent = new Intent(getContext(), PodcastDetailsActivity.class);
                        intent.putExtra("podcastgo.PODCAST_DATA_EXTRA", episodeOther.getPodcast());
                        CommonOperations.startActivity(getContext(), intent);
                        return true;
                    case SEND_TO_WATCH_ID:
                        WearEpisodeTransfer.send(getActivity(), episodeOther);
                        return true;
                    case SHARE_ID:
                        FirebaseAnalytics.getInstance(getActivity()).logEvent("share_episode", null);
                        Intent myIntent = new Intent(Intent.ACTION_SEND);
                        myIntent.setType("text/plain");

                        // The share text uses the original episode, not the detached copy.
                        final Podcast myPodcast = episode.getPodcast();
                        myIntent.putExtra(Intent.EXTRA_SUBJECT, myPodcast.getCollectionName());

                        String message = myPodcast.getCollectionName() + " - " + episode.getTitle();
                        // A collection id made only of digits, not starting with "http" or "id",
                        // gets an id-based link; for example, "12345" takes the first branch. Any
                        // other id, such as a feed URL, gets a link built from the feed URL. Both
                        // links carry the episode guid.
                        if (!myPodcast.getCollectionId().startsWith("http") && CommonOperations.onlyContainsNumbers(myPodcast.getCollectionId())
                                && !myPodcast.getCollectionId().startsWith("id")) {
                            message += " https://share.example/listen/?appleid=" + myPodcast.getCollectionId() + "&guid=" + episode.getGuid();
                        } else {
                            message += " https://share.example/listen?rss=" + myPodcast.getFeedUrl() + "&guid=" + episode.getGuid();
                        }

                        myIntent.putExtra(Intent.EXTRA_TEXT, message);

                        startActivity(Intent.createChooser(myIntent, getResources().getString(R.string.share)));
                        return true;
                }
                return false;
            });
            popupMenu.show();
        } else if (view.getId() == R.id.download) {
            toggleDownload(episodeOther, position);
        } else {
            openPlayer(view, episodeOther, false);
        }
    }

    /**
     * Lowercased text of the previous filter call. Starts empty, so the first filter always
     * narrows from the current list.
     */
    private String lastFilterText = "";

    @Override
    public void onFilterTextChanged(CharSequence s) {

        // Managed entries are swapped for detached copies, in the order shown, before filtering
        // removes items from the list.
        if (episodeList.size() > 0 && episodeList.get(0).isManaged()) {
            List<Episode> copies = UserDataManager.getInstance(getActivity()).copyFromRealm(new ArrayList<>(episodeList));
            episodeList.clear();
            episodeList.addAll(copies);
        }

        final String textToCompare = s.toString().toLowerCase();

        boolean makeCopy = false;
        // If the new text contains the old one, the filter only narrows, so it keeps working on
        // the current list. Otherwise the full default list is reloaded. For example, "ab" after
        // "a" narrows, but "a" after "ab" (a deleted character) reloads.
        if (!textToCompare.contains(lastFilterText)) {
            episodeList.clear();
            episodeList.addAll(UserDataManager.getInstance(getActivity()).copyFromRealm(getDefaultEpisodeList()));
            makeCopy = true;
        }
        lastFilterText = textToCompare;
        // pos counts only kept items, so each recorded index is the row's adapter position at the
        // moment of removal, and calling notifyItemRemoved in order stays aligned. For example,
        // with A, B and C where A and C fail: A records 1; B is kept and pos becomes 1; C records
        // 2. After row 1 is removed, C sits at row 2.
        List<Integer> removedList = new ArrayList<>();
        Iterator<Episode> it = episodeList.iterator();
        int pos = 0;
        while (it.hasNext()) {
            Episode myEpisode = it.next();
            String title = "";
            if (myEpisode.getTitle() != null) {
                title = myEpisode.getTitle().toLowerCase();
            }
            String podcastName = "";
            if (myEpisode.getPodcast().getCollectionName() != null) {
                podcastName = myEpisode.getPodcast().getCollectionName().toLowerCase();
            }
            String podcastAutor = "";
            if (myEpisode.getPodcast().getArtistName() != null) {
                podcastAutor = myEpisode.getPodcast().getArtistName().toLowerCase();
            }
            String description = "";
            if (myEpisode.getSummary() != null) {
                description = myEpisode.getSummary().toLowerCase();
            }

            // An episode stays if any of title, podcast name, artist or summary contains the text.
            // Fields that are null count as empty strings.
            if (!title.contains(textToCompare) && !podcastName.contains(textToCompare)
                    && !podcastAutor.contains(textToCompare)
                    && !description.contains(textToCompare)) {
                it.remove();
                // adapter position is offset by one for the header row
                removedList.add(pos + 1);
            } else {
                pos++;
            }
        }
        // After a reload, single removals no longer describe the change, so the whole list is
        // refreshed instead.
        if (makeCopy) {
            notifyDataSetChanged();
        } else if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                for (Integer i : removedList) {
                    episodeAdapter.notifyItemRemoved(i);
                }
            });
        }
    }

    @Override
    public void onHeaderClicked(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenu().add(1, SORT_AZ_ID, 1, R.string.az);
        popupMenu.getMenu().add(1, SORT_DATE_ID, 1, R.string.date);
        popupMenu.getMenu().add(1, SORT_USED_ID, 1, R.string.last_used);
        popupMenu.getMenu().add(1, SORT_PODCAST_ID, 1, R.string.podcast_name);

        // The only checkable item. Its check mark shows the current hide state each time the menu
        // opens.
        MenuItem it = popupMenu.getMenu().add(1, HIDE_FINISHED_ID, 1, R.string.hide_completed);
        it.setCheckable(true);
        it.setChecked(hideCompleted);

        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() != HIDE_FINISHED_ID) {
                sort(item.getItemId(), true);
            } else {
                toggleHideCompleted();
            }
            return false;
        });
        popupMenu.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes watch availability on each resume, since the send-to-watch entry depends on
        // WearEpisodeTransfer.canSend.
        WearEpisodeTransfer.refreshWatchAvailability(requireContext());
        registerDownloadReceiver();
        handleEmptyState();
    }

    /**
     * Removes by equality from the list but notifies the given adapter position i, so i must be
     * that episode's row. The subclass hook receives a detached copy.
     */
    protected final void removeEpisodeFromList(Episode myEpisode, int i) {
        episodeList.remove(myEpisode);
        episodeAdapter.notifyItemRemoved(i);
        onEpisodeRemovedFromList(userDataManager.copyFromRealm(myEpisode));
        handleEmptyState();
    }

    /**
     * Replaces the decoration with a new instance built on the same adapter. It adds the
     * decoration whatever the decorated flag says and does not change that flag.
     */
    public void resetHeader() {
        if (recyclerView != null) {
            recyclerView.removeItemDecoration(headersDecoration);
            headersDecoration = new StickyRecyclerHeadersDecoration(episodeAdapter);
            if (recyclerView != null) {
                recyclerView.addItemDecoration(headersDecoration);
            }
        }
    }

    /**
     * Refills the existing list in place, keeping the adapter bound to it.
     */
    public void setEpisodes(List<Episode> list) {
        this.episodeList.clear();
        this.episodeList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Needs the adapter, which exists only after onCreateView.
     */
    public void setForceShowEpisodeImages(boolean b) {
        episodeAdapter.setForceShowEpisodeImages(b);
    }

    /**
     * Does nothing when the state is unchanged. When showing, it registers this fragment for
     * header clicks and filter text, then scrolls to position 1 so the header row at position 0
     * starts just out of view.
     */
    protected void setHeader(boolean show) {
        if (show != episodeAdapter.hasHeader()) {
            episodeAdapter.setHasHeader(show);
            if (show) {
                episodeAdapter.setHeaderClickCallback(this);
                episodeAdapter.setFilterTextChangedCallback(this);
                layoutManager.scrollToPosition(1);
            }
        }
    }

    /**
     * Can be called before the view exists. The value is stored and applied in onCreateView.
     */
    public void setHeaderBackgroundColor(int i) {
        this.headerBackgroundColor = i;
        if (episodeAdapter != null) {
            episodeAdapter.setHeaderBackgroundColorId(i);
        }
    }

    public void setHeaderTextColor(int i) {
        this.headerTextColor = i;
        if (episodeAdapter != null) {
            episodeAdapter.setHeaderTextColorId(i);
        }
    }

    public void setReverseSort(boolean reverseSort) {
        this.reverseSort = reverseSort;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    /**
     * Does nothing without a view. Otherwise it hides the spinner and shows the connection-error
     * text and icon in the empty state.
     */
    protected void showConnectionError() {
        if (getView() == null) {
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        setEmptyText(getString(R.string.server_connection_error));
        setEmptyIcon(CommunityMaterial.Icon.cmd_cloud_off_outline.getName());
        handleEmptyState();
    }

    /**
     * With changeReverseSort, picking the current sort again flips the direction, and picking a
     * different one resets to the normal direction. For example, date then date again gives a
     * reversed list, and a following A-Z gives an ascending list. Only the date sort attaches the
     * sticky headers; every other case removes them. The reversal runs after any case, including
     * an unknown id.
     */
    public void sort(int sortType, boolean changeReverseSort) {
        if (changeReverseSort) {
            if (sortType == currentSortId) {
                reverseSort = !reverseSort;
            } else {
                reverseSort = false;
            }
        }

        if (episodeList == null) {
            return;
        }

        switch (sortType) {
            case SORT_PODCAST_ID:
                // Orders by podcast name descending, because o2 is compared with o1. Ties are
                // ordered by published date ascending, but only when both episodes have a
                // last-used date; otherwise they stay tied. A null name compares as equal to
                // anything.
                Collections.sort(episodeList, (o1, o2) -> {
                    if (o1.getPodcast().getCollectionName() == null || o2.getPodcast().getCollectionName() == null) {
                        return 0;
                    }
                    int result = o2.getPodcast().getCollectionName().compareTo(o1.getPodcast().getCollectionName());
                    if (result == 0) {
                        if (o1.getLastUsedDate() != null && o2.getLastUsedDate() != null) {
                            return o1.getOrGeneratePublishedDate().compareTo(o2.getOrGeneratePublishedDate());
                        }
                    }
                    return result;
                });
                if (decorated) {
                    recyclerView.removeItemDecoration(headersDecoration);
                }
                decorated = false;
                break;
            case SORT_PLAYLIST_ID:
                // Replaces the contents with the stored order of the playlist named by
                // playlistName instead of sorting.
                EpisodePlaylist myPlaylist = userDataManager.getPlaylist(playlistName);
                episodeList.clear();
                episodeList.addAll(myPlaylist.getEpisodes());
                if (decorated) {
                    recyclerView.removeItemDecoration(headersDecoration);
                }
                decorated = false;
                break;
            case SORT_AZ_ID:
                // Titles are compared case-sensitively, so uppercase letters come before lowercase
                // ones. Episodes without a title go to the end.
                Collections.sort(episodeList, (o1, o2) -> {
                    if (o1.getTitle() == null) {
                        KLog.w(o1);
                        return 1;
                    }
                    if (o2.getTitle() == null) {
                        KLog.w(o2);
                        return -1;
                    }
                    return o1.getTitle().compareTo(o2.getTitle());
                });
                if (decorated) {
                    recyclerView.removeItemDecoration(headersDecoration);
                }
                decorated = false;
                break;
            case SORT_USED_ID:
                // Most recently used first. An episode with no last-used date compares as equal to
                // every other.
                Collections.sort(episodeList, (o1, o2) -> {
                    if (o1.getLastUsedDate() == null || o2.getLastUsedDate() == null) {
                        return 0;
                    }
                    return o2.getLastUsedDate().compareTo(o1.getLastUsedDate());
                });
                if (decorated) {
                    recyclerView.removeItemDecoration(headersDecoration);
                }
                decorated = false;
                break;
            case SORT_DATE_ID:
                Episode.sortListByDate(episodeList);
                if (!decorated) {
                    recyclerView.addItemDecoration(headersDecoration);
                }
                decorated = true;
                break;
        }
        if (reverseSort) {
            Collections.reverse(episodeList);
        }
        notifyDataSetChanged();
        // Set after the sort, so the next call with changeReverseSort compares against the sort
        // that was applied last.
        currentSortId = sortType;
    }

    /**
     * Called after the list content changes (download deleted, playlist membership changed, hiding
     * turned off). It is expected to refill episodeList.
     */
    public abstract void updateEpisodeList();

    /**
     * Receives the detached copy of an episode just removed through the menu, after the row has
     * already left the list.
     */
    protected abstract void onEpisodeRemovedFromList(Episode myEpisode);

    @Override
    public int getFragmentNameRes() {
        return 0;
    }


}
