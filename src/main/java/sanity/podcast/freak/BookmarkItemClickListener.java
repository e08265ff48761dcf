/*
 * Handles taps on the bookmark rows inside one episode card. The more button opens a popup with
 * edit and delete. Delete removes the bookmark from storage and from the shared list, refreshes
 * the nested adapter and reports the card's position through the episode adapter's updateCallback.
 * Edit opens a name dialog whose OK button is handled by BookmarkRenameListener. A tap on the row
 * itself opens PlayerActivity on a one-episode playlist, starting at the bookmark's time. The
 * bookmarks list is the same object the nested adapter shows, so changes made here appear once it
 * is notified.
 */
package sanity.podcast.freak;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

class BookmarkItemClickListener implements BookmarkDataAdapter.ClickCallback {
    final BookmarkEpisodeAdapter episodeAdapter;
    final List bookmarks;
    final Episode episode;
    final BookmarkDataAdapter bookmarkAdapter;
    final BookmarkEpisodeAdapter.BookmarkEpisodeHolder episodeHolder;

    BookmarkItemClickListener(BookmarkEpisodeAdapter episodeAdapter, List bookmarks, Episode episode, BookmarkDataAdapter bookmarkAdapter, BookmarkEpisodeAdapter.BookmarkEpisodeHolder episodeHolder) {
        this.episodeAdapter = episodeAdapter;
        this.bookmarks = bookmarks;
        this.episode = episode;
        this.bookmarkAdapter = bookmarkAdapter;
        this.episodeHolder = episodeHolder;
    }

    @Override
    public void itemClick(View v, final int position) {
        final BookmarkItemClickListener listener = this;

        // Only the more button and the row layout ids are handled; a click from any other view
        // does nothing.
        switch (v.getId()) {
            case R.id.more:
                PopupMenu popup = new PopupMenu(episodeAdapter.context, v);
                // Item ids: 1 = edit, 2 = delete
                popup.getMenu().add(1, 1, 1, R.string.edit);
                popup.getMenu().add(1, 2, 1, R.string.delete);

                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case 2:
                            // The bookmark is read from the list and deleted from storage before
                            // it is removed from the list, since after the removal that index
                            // points elsewhere.
                            UserDataManager.getInstance(listener.episodeAdapter.context).deleteBookmark((Bookmark) bookmarks.get(position));
                            // position is an int, so this removes by index, not by object.
                            bookmarks.remove(position);
                            // A full refresh rebinds every row, which also moves the hidden
                            // divider to the new last row.
                            bookmarkAdapter.notifyDataSetChanged();
                            Toast.makeText(listener.episodeAdapter.context, R.string.bookmark_deleted, Toast.LENGTH_SHORT).show();
                            if (listener.episodeAdapter.updateCallback != null)
                                listener.episodeAdapter.updateCallback.update(episodeHolder.getAdapterPosition());
                            return true;
                        case 1:
                            AlertDialog.Builder ad = new AlertDialog.Builder(listener.episodeAdapter.context);
                            ad.setTitle(R.string.change_bookmark_name);

                            final EditText et = new EditText(listener.episodeAdapter.context);
                            et.setText(((Bookmark) bookmarks.get(position)).getName());
                            et.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            ad.setView(et);

                            // The rename only happens when OK is pressed; dismissing the dialog in
                            // any other way leaves the name unchanged.
                            ad.setPositiveButton(R.string.ok, new BookmarkRenameListener(listener, bookmarks, position, et, episode, bookmarkAdapter));
                            ad.show();
                            return true;
                    }

                    // Returning false for unknown item ids leaves the menu event unhandled.
                    return false;
                });

                popup.show();
                break;

            case R.id.bookmarkLayout:

                // The playlist holds only this episode, which is why the episode index passed
                // below is 0.
                final EpisodePlaylist list = new EpisodePlaylist(episode);
                Intent intent = new Intent(episodeAdapter.context, PlayerActivity.class);
                intent.setAction("podcastgo.SECTION_CHOSEN_ACTION");
                intent.putExtra("podcastgo.EPISODES_EXTRA", list);
                intent.putExtra("podcastgo.EPISODE_NUM_EXTRA", 0);
                // Playback starts at the bookmark's stored time, in whatever unit Bookmark.getTime
                // uses.
                intent.putExtra("podcastgo.TIME_NUM_EXTRA", ((Bookmark) bookmarks.get(position)).getTime());
                // The cast requires the adapter's context to be an Activity; the card's cover view
                // is passed to the launch along with the intent.
                PlayerActivity.launch((Activity) episodeAdapter.context, intent, episodeHolder.coverImage);

                break;
        }

    }
}
