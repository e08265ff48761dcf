/*
 * Handles clicks inside the player's bookmark list. Tapping a bookmark's name seeks playback to
 * that bookmark's time and closes the dialog. The more button opens a rename/delete menu. Both
 * menu actions write through UserDataManager and then update the activity's bookmarks list and
 * adapter. The list has to stay index-aligned with the adapter, because pos indexes
 * activity.bookmarks directly.
 */
package sanity.podcast.freak.activities;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import sanity.itunespodcastcollector.podcast.data.Bookmark;
import sanity.podcast.freak.BookmarkDataAdapter;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;

class BookmarkItemClickListener implements BookmarkDataAdapter.ClickCallback {

    final Context context;
    final PlayerActivity activity;
    /**
     * Dialog holding the list, dismissed once a bookmark has been chosen for seeking.
     */
    final AlertDialog dialog;

    BookmarkItemClickListener(Context context1, PlayerActivity activity, AlertDialog dialog1) {
        this.activity = activity;
        this.context = context1;
        this.dialog = dialog1;
    }

    @Override
    public void itemClick(View view, int pos) {
        switch (view.getId()) {
            case R.id.bookmarkNameTextView:
                Bookmark bookmark = activity.bookmarks.get(pos);
                activity.seekTo(bookmark.getTime());
                dialog.dismiss();
                break;
            case R.id.moreButton:
                PopupMenu popupMenu = new PopupMenu(context, view);
                // Item ids 1 and 2 are the values the menu listener below switches on, so they
                // must change together.
                popupMenu.getMenu().add(1, 1, 1, R.string.rename);
                popupMenu.getMenu().add(1, 2, 1, R.string.delete);
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case 1:
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.edit_name);
                            final EditText input = new EditText(context);
                            input.setText(activity.bookmarks.get(pos).getName());
                            input.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT));
                            builder.setView(input);

                            // After the rename is stored, the whole list is reloaded from
                            // UserDataManager for the current episode rather than edited in place,
                            // so the displayed names and order follow the stored data.
                            builder.setPositiveButton(R.string.save, (dialog1, which) -> {
                                UserDataManager.getInstance(activity).changeBookmarkName(activity.bookmarks.get(pos), input.getText().toString());
                                activity.bookmarks.clear();
                                activity.bookmarks.addAll(UserDataManager.getInstance(activity).getBookmarks(activity.episode));
                                activity.bookmarkAdapter.notifyDataSetChanged();
                            });

                            builder.show();
                            return true;
                        case 2:
                            // The stored bookmark is deleted first, then the in-memory entry at
                            // the same index is removed, which keeps the list aligned with the
                            // adapter positions.
                            UserDataManager.getInstance(activity).deleteBookmark(activity.bookmarks.get(pos));
                            activity.bookmarks.remove(pos);
                            activity.bookmarkAdapter.notifyDataSetChanged();
                            Toast.makeText(context, R.string.bookmark_deleted, Toast.LENGTH_SHORT).show();
                            return true;
                    }
                    // Any other item id is reported as not handled.
                    return false;
                });
                popupMenu.show();
                break;
        }
    }
}
