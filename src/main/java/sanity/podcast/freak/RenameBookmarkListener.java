/*
 * Handles the confirm button of the bookmark name dialog. It passes the bookmark at the captured
 * position and the EditText's current text to changeBookmarkName, then rebuilds the list from
 * storage.
 */
package sanity.podcast.freak;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Bookmark;
import sanity.itunespodcastcollector.podcast.data.Episode;

class RenameBookmarkListener implements DialogInterface.OnClickListener {
    final BookmarkClickCallback listener;
    final List bookmarks;
    final int position;
    final EditText nameInput;
    final Episode episode;
    final BookmarkDataAdapter bookmarkAdapter;

    RenameBookmarkListener(BookmarkClickCallback bookmarkClickCallback, List list, int i, EditText editText, Episode episode, BookmarkDataAdapter bookmarkDataAdapter) {
        this.listener = bookmarkClickCallback;
        this.bookmarks = list;
        this.position = i;
        this.nameInput = editText;
        this.episode = episode;
        this.bookmarkAdapter = bookmarkDataAdapter;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        UserDataManager.getInstance(this.listener.episodeAdapter.context).changeBookmarkName((Bookmark) this.bookmarks.get(this.position), this.nameInput.getText().toString());
        // The list is cleared and refilled from getBookmarks for this episode rather than patched
        // at one index. Its contents and order then match storage, and notifyDataSetChanged
        // redraws every row.
        this.bookmarks.clear();
        this.bookmarks.addAll(UserDataManager.getInstance(this.listener.episodeAdapter.context).getBookmarks(this.episode));
        this.bookmarkAdapter.notifyDataSetChanged();
    }
}
