/*
 * Lists the episodes that UserDataManager reports as having bookmarks, in a RecyclerView driven by
 * BookmarkEpisodeAdapter. The list is read in onCreateView. updateEpisodeList reads it again each
 * time the adapter fires its update callback, and each reload builds a new adapter and layout
 * manager and registers the same callback again. The empty-state text and icon are passed to
 * MyListFragment, and isListEmpty answers its empty check from the current list.
 */
package sanity.podcast.freak.fragments.episode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.socks.library.KLog;

import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.BookmarkEpisodeAdapter;
import sanity.podcast.freak.PreCachingLayoutManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.fragments.MyListFragment;

public class BookmarkEpisodeListFragment extends MyListFragment {
    /**
     * Replaced with a new instance on every reload, so any reference held from an earlier load
     * becomes stale.
     */
    protected BookmarkEpisodeAdapter bookmarkEpisodeAdapter;
    private List<Episode> bookmarkedEpisodes;
    protected RecyclerView recyclerView;


    public static BookmarkEpisodeListFragment newInstance() {
        return new BookmarkEpisodeListFragment();
    }


    @Override
    protected boolean isListEmpty() {
        // Relies on bookmarkedEpisodes being loaded in onCreateView; before that the field is
        // null.
        return bookmarkedEpisodes.isEmpty();
    }




    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        recyclerView = view.findViewById(R.id.search_results_list);
        // Read again each time the view is created, so returning to the fragment shows current
        // bookmarks.
        bookmarkedEpisodes = UserDataManager.getInstance(getActivity()).getEpisodesWithBookmarks();
        KLog.d(bookmarkedEpisodes.size());
        bookmarkEpisodeAdapter = new BookmarkEpisodeAdapter(getActivity(), bookmarkedEpisodes);
        recyclerView.setLayoutManager(new PreCachingLayoutManager(getContext()));
        recyclerView.setAdapter(bookmarkEpisodeAdapter);
        setEmptyText(getString(R.string.emptyTextBookmark));
        setEmptyIcon(CommunityMaterial.Icon.cmd_bookmark_outline.getName());
        // The callback ignores its argument; any change reported by the adapter triggers a full
        // reload from UserDataManager.
        bookmarkEpisodeAdapter.setUpdateCallback(p -> updateEpisodeList());
        return view;
    }


    public void updateEpisodeList() {
        bookmarkedEpisodes = UserDataManager.getInstance(getActivity()).getEpisodesWithBookmarks();
        KLog.d(bookmarkedEpisodes.size());
        // A fresh adapter is built around the new list instead of updating the old one, and it
        // needs the callback registered again below.
        bookmarkEpisodeAdapter = new BookmarkEpisodeAdapter(getActivity(), bookmarkedEpisodes);
        bookmarkEpisodeAdapter.setUpdateCallback(p -> updateEpisodeList());
        recyclerView.setLayoutManager(new PreCachingLayoutManager(getContext()));
        recyclerView.setAdapter(bookmarkEpisodeAdapter);
        bookmarkEpisodeAdapter.notifyDataSetChanged();
        // Re-evaluates the empty view after the reload, since the last bookmark may have just been
        // removed.
        handleEmptyState();
    }

    @Override
    public int getFragmentNameRes() {
        return R.string.bookmarks;
    }




}
