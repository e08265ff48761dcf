/*
 * Handles clicks on the rows of one episode's bookmark list. The more button opens a two-item
 * popup menu. Item 1 shows a text dialog whose confirm button is handled by
 * RenameBookmarkListener. Item 2 deletes the bookmark from storage and from the list. A click on
 * the row itself starts PlayerActivity on this episode at the bookmark's time. The bookmarks list
 * is shared with RenameBookmarkListener, and both change it in place.
 */
package sanity.podcast.freak;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Bookmark;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist;
import sanity.podcast.freak.activities.PlayerActivity;

class BookmarkClickCallback implements BookmarkDataAdapter.ClickCallback {
    final BookmarkEpisodeAdapter episodeAdapter;
    /**
     * Raw list indexed by the position that itemClick receives. Because it is changed in place,
     * bookmarkAdapter must be notified after every change.
     */
    final List bookmarks;
    final Episode episode;
    final BookmarkDataAdapter bookmarkAdapter;
    /**
     * Holder of the enclosing episode row. Its adapter position goes to the episode adapter's
     * update callback after a delete, and its cover image goes to PlayerActivity.launch.
     */
    final BookmarkEpisodeAdapter.BookmarkEpisodeHolder episodeHolder;

    BookmarkClickCallback(final BookmarkEpisodeAdapter bookmarkEpisodeAdapter, List list, Episode episode, BookmarkDataAdapter bookmarkDataAdapter, BookmarkEpisodeAdapter.BookmarkEpisodeHolder bookmarkEpisodeHolder) {
        this.episodeAdapter = bookmarkEpisodeAdapter;
        this.bookmarks = list;
        this.episode = episode;
        this.bookmarkAdapter = bookmarkDataAdapter;
        this.episodeHolder = bookmarkEpisodeHolder;
    }

    /**
     * The view id picks the action, and i is the bookmark's index in bookmarks. Ids matching
     * neither case do nothing.
     */
    public void itemClick(View view, int i) {
        switch (view.getId()) {
            case R.id.more_button:
                PopupMenu popupMenu = new PopupMenu(episodeAdapter.context, view);
                // Item ids 1 and 2 are what the listener's switch dispatches on. Any other id
                // returns false, so the click is not consumed.
                popupMenu.getMenu().add(1, 1, 1, 2131951872);
                popupMenu.getMenu().add(1, 2, 1, 2131951852);
                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    AlertDialog.Builder alert;
                    switch (menuItem.getItemId()) {
                        case 1:
                            alert = new AlertDialog.Builder(episodeAdapter.context);
                            alert.setTitle(2131951788);
                            EditText editText = new EditText(episodeAdapter.context);
                            editText.setText(((Bookmark) this.bookmarks.get(i)).getName());
                            // -1 is MATCH_PARENT for both width and height.
                            editText.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                            alert.setView(editText);
                            alert.setPositiveButton(2131952297, new RenameBookmarkListener(this, this.bookmarks, i, editText, this.episode, this.bookmarkAdapter));
                            alert.show();
                            return true;
                        case 2:
                            // Storage is changed first, then the same index is removed from the
                            // list and the adapter redrawn. Finally the episode adapter's
                            // callback, if set, gets the parent row's position.
                            UserDataManager.getInstance(this.episodeAdapter.context).deleteBookmark((Bookmark) this.bookmarks.get(i));
                            this.bookmarks.remove(i);
                            this.bookmarkAdapter.notifyDataSetChanged();
                            Toast.makeText(this.episodeAdapter.context, 2131951719, 0).show();
                            if (this.episodeAdapter.updateCallback != null) {
                                this.episodeAdapter.updateCallback.update(this.episodeHolder.getAdapterPosition());
                            }
                            return true;
                        default:
                            return false;
                    }
                });
                popupMenu.show();
                return;
            case 2131362003: // the bookmark row itself
                // The playlist holds only this episode, so episode index 0 selects it, and the
                // time extra gives the bookmark's playback position.
                EpisodePlaylist episodePlaylist = new EpisodePlaylist(this.episode);
                Intent intent = new Intent(episodeAdapter.context, PlayerActivity.class);
                intent.setAction("podcastgo.SECTION_CHOSEN_ACTION");
                intent.putExtra("podcastgo.EPISODES_EXTRA", episodePlaylist);
                intent.putExtra("podcastgo.EPISODE_NUM_EXTRA", 0);
                intent.putExtra("podcastgo.TIME_NUM_EXTRA", ((Bookmark) this.bookmarks.get(i)).getTime());
                PlayerActivity.launch((Activity) this.episodeAdapter.context, intent, this.episodeHolder.coverImage);
        }
    }
}
