/*
 * Handles taps in the player's bookmark dialog, telling them apart by the id of the tapped view. A
 * tap on a row seeks the player to that bookmark's time and closes the dialog. A tap on its more
 * button opens a popup to rename or delete the bookmark. Both paths read and change the activity's
 * bookmarks list, its user data store and its list adapter, so the list must stay index-aligned
 * with the adapter positions.
 */
package sanity.podcast.freak.activities;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import sanity.itunespodcastcollector.podcast.data.Bookmark;
import sanity.podcast.freak.BookmarkDataAdapter;
import sanity.podcast.freak.R;

class BookmarkMenuClickListener implements BookmarkDataAdapter.ClickCallback {

    final PlayerActivity playerActivity;
    final Context context;
    final AlertDialog dialog;

    BookmarkMenuClickListener(PlayerActivity playerActivity, Context context, AlertDialog dialog) {
        this.playerActivity = playerActivity;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void itemClick(View view, int position) {
        switch (view.getId()) {
            case R.id.bookmarkLayout:
                Bookmark bookmark = (Bookmark) playerActivity.bookmarks.get(position);
                playerActivity.seekTo(bookmark.getTime());
                dialog.dismiss();
                break;
            case R.id.more:
                PopupMenu menu = new PopupMenu(context, view);
                menu.getMenu().add(Menu.FIRST, 1, 1, R.string.edit);
                menu.getMenu().add(Menu.FIRST, 2, 1, R.string.delete);

                // Item ids 1 and 2 match the ids given to edit and delete above; any other id
                // returns false, so the click is not consumed.
                menu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case 1:
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            // Set up the input
                            builder.setTitle(R.string.change_bookmark_name);
                            final EditText input = new EditText(context);
                            // The rename field starts with the current name, so pressing OK
                            // without editing keeps it.
                            input.setText(((Bookmark) playerActivity.bookmarks.get(position)).getName());
                            input.setLayoutParams(new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                            builder.setView(input);

                            // Set up the buttons
                            builder.setPositiveButton(R.string.ok, (dialog1, which) -> {
                                // After renaming, the whole list is reloaded from the store for
                                // the current episode rather than patched in place, so it takes
                                // whatever order the store returns.
                                playerActivity.userDataManager.changeBookmarkName((Bookmark) playerActivity.bookmarks.get(position), input.getText().toString());
                                playerActivity.bookmarks.clear();
                                playerActivity.bookmarks.addAll(playerActivity.userDataManager.getBookmarks(playerActivity.currentEpisode));
                                playerActivity.bookmarkAdapter.notifyDataSetChanged();
                            });
                            builder.show();
                            return true;
                        case 2:
                            // Deleting removes the entry from the store and then from the
                            // in-memory list at the same position, so the adapter updates without
                            // a reload.
                            playerActivity.userDataManager.deleteBookmark((Bookmark) playerActivity.bookmarks.get(position));
                            playerActivity.bookmarks.remove(position);
                            playerActivity.bookmarkAdapter.notifyDataSetChanged();
                            Toast.makeText(context, R.string.bookmark_deleted, Toast.LENGTH_SHORT).show();
                            return true;
                    }
                    return false;
                });
                menu.show();
                break;
        }
    }






}
