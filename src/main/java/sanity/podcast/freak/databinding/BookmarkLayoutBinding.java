/*
 * Binds the bookmark editor layout: a LinearLayout root containing an add-bookmark icon, a name
 * text field and a RecyclerView of bookmarks. The inflate methods create and optionally attach the
 * view tree, then call bind to resolve the three children. bind either returns a binding holding
 * every view or throws a NullPointerException naming the first absent id.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mikepenz.iconics.view.IconicsImageView;

import sanity.podcast.freak.R;

public final class BookmarkLayoutBinding implements ViewBinding {
  /**
   * addBookmark is an icon view from the Iconics library, resolved like any other child view.
   */
  @NonNull
  public final IconicsImageView addBookmark;

  @NonNull
  public final EditText bookmarkName;

  @NonNull
  public final RecyclerView bookmarkRecyclerView;

  @NonNull
  private final LinearLayout rootView;

  private BookmarkLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull IconicsImageView addBookmark, @NonNull EditText bookmarkName,
      @NonNull RecyclerView bookmarkRecyclerView) {
    this.rootView = rootView;
    this.addBookmark = addBookmark;
    this.bookmarkName = bookmarkName;
    this.bookmarkRecyclerView = bookmarkRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookmarkLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookmarkLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and then adding the view manually keeps the parent's layout params while
    // still honouring attachToParent.
    View root = inflater.inflate(R.layout.bookmark_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookmarkLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order addBookmark, bookmarkName, bookmarkRecyclerView, and the first one
    // that is missing decides the id in the error.
    missingId: {
      id = R.id.addBookmark;
      IconicsImageView addBookmark = ViewBindings.findChildViewById(rootView, id);
      if (addBookmark == null) {
        break missingId;
      }

      id = R.id.bookmarkName;
      EditText bookmarkName = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkName == null) {
        break missingId;
      }

      id = R.id.bookmarkRecyclerView;
      RecyclerView bookmarkRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkRecyclerView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three children are found, so a missing
      // child is reported before any root-type mismatch.
      return new BookmarkLayoutBinding((LinearLayout) rootView, addBookmark, bookmarkName,
          bookmarkRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
