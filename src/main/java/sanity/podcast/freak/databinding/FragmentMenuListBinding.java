/*
 * Binds the fragment_menu_list_ layout: a ConstraintLayout root holding a ComposeView, a
 * NestedScrollView and four MenuHorizontalListView rows. The inflate overloads inflate the layout
 * and pass it to bind. bind looks up six children by id in a fixed order, takes the root itself as
 * one more field, and throws naming the first child it cannot find. Every field of a constructed
 * binding is therefore non-null, and two of them, the private root and parent, refer to the same
 * view.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sanity.podcast.freak.R;
import sanity.podcast.freak.views.MenuHorizontalListView;

public final class FragmentMenuListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ComposeView composeView;

  @NonNull
  public final MenuHorizontalListView continueList;

  @NonNull
  public final MenuHorizontalListView downloadedList;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final MenuHorizontalListView newList;

  /**
   * Holds the layout root, not a looked-up child; bind assigns the same ConstraintLayout that
   * getRoot returns.
   */
  @NonNull
  public final ConstraintLayout parent;

  @NonNull
  public final MenuHorizontalListView podcastsForYouList;

  private FragmentMenuListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ComposeView composeView, @NonNull MenuHorizontalListView continueList,
      @NonNull MenuHorizontalListView downloadedList, @NonNull NestedScrollView nestedScrollView,
      @NonNull MenuHorizontalListView newList, @NonNull ConstraintLayout parent,
      @NonNull MenuHorizontalListView podcastsForYouList) {
    this.rootView = rootView;
    this.composeView = composeView;
    this.continueList = continueList;
    this.downloadedList = downloadedList;
    this.nestedScrollView = nestedScrollView;
    this.newList = newList;
    this.parent = parent;
    this.podcastsForYouList = podcastsForYouList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMenuListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent parameter is the container to inflate into; it is unrelated to the parent field,
   * which is this layout's own root.
   */
  @NonNull
  public static FragmentMenuListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false means parent only contributes layout params, and attaching is done by addView
    // below; when attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_menu_list_, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMenuListBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup records its id first, so breaking out leaves id on the first absent child; if
    // newList is missing, composeView through nestedScrollView were found, podcastsForYouList is
    // never searched, and the exception names newList.
    missingId: {
      id = R.id.composeView;
      // The result is cast to the declared type on assignment, so a view with this id but of
      // another class throws ClassCastException instead of reaching the missing-view path.
      ComposeView composeView = ViewBindings.findChildViewById(rootView, id);
      if (composeView == null) {
        break missingId;
      }

      id = R.id.continueList;
      MenuHorizontalListView continueList = ViewBindings.findChildViewById(rootView, id);
      if (continueList == null) {
        break missingId;
      }

      id = R.id.downloadedList;
      MenuHorizontalListView downloadedList = ViewBindings.findChildViewById(rootView, id);
      if (downloadedList == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.newList;
      MenuHorizontalListView newList = ViewBindings.findChildViewById(rootView, id);
      if (newList == null) {
        break missingId;
      }

      // This step sits among the lookups but uses neither id nor findChildViewById; its cast
      // throws ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout parent = (ConstraintLayout) rootView;

      id = R.id.podcastsForYouList;
      MenuHorizontalListView podcastsForYouList = ViewBindings.findChildViewById(rootView, id);
      if (podcastsForYouList == null) {
        break missingId;
      }

      return new FragmentMenuListBinding((ConstraintLayout) rootView, composeView, continueList,
          downloadedList, nestedScrollView, newList, parent, podcastsForYouList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
