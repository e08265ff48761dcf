/*
 * OK-button handler for the rename dialog: it saves the typed name for the chosen bookmark, then
 * reloads that episode's bookmarks from UserDataManager into the shared list and refreshes the
 * nested adapter. Reloading instead of editing the list entry makes the display match what storage
 * returns.
 */
package sanity.podcast.freak;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Bookmark;
import sanity.itunespodcastcollector.podcast.data.Episode;

class BookmarkRenameListener implements DialogInterface.OnClickListener {
    final BookmarkItemClickListener itemClickListener;
    final List bookmarks;
    final int position;
    final EditText nameInput;
    final Episode episode;
    final BookmarkDataAdapter bookmarkAdapter;

    BookmarkRenameListener(BookmarkItemClickListener itemClickListener, List bookmarks, int position, EditText nameInput, Episode episode, BookmarkDataAdapter bookmarkAdapter) {
        this.itemClickListener = itemClickListener;
        this.bookmarks = bookmarks;
        this.position = position;
        this.nameInput = nameInput;
        this.episode = episode;
        this.bookmarkAdapter = bookmarkAdapter;
    }

    @Override
    public void onClick(DialogInterface p1, int p2) {
        // The text is saved as typed, and an empty name is not rejected here.
        UserDataManager.getInstance(itemClickListener.episodeAdapter.context).changeBookmarkName((Bookmark) bookmarks.get(position), nameInput.getText().toString());
        // The list is refilled in place because the nested adapter and the click listener hold
        // this same object; assigning a new list would leave them showing the old one.
        bookmarks.clear();
        bookmarks.addAll(UserDataManager.getInstance(itemClickListener.episodeAdapter.context).getBookmarks(episode));
        bookmarkAdapter.notifyDataSetChanged();
    }
}
