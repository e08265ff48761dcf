/*
 * Binds a bookmarked-episode card: a CardView root with a cover image, episode and podcast titles,
 * a frame layout and a RecyclerView for bookmarks. bind looks up the five child views in a fixed
 * order and stops at the first one not found. In that case it throws an exception naming that id;
 * otherwise it builds a binding that holds every view.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sanity.podcast.freak.R;

public final class BookmarkEpisodeViewBinding implements ViewBinding {
  @NonNull
  public final RecyclerView bookmarkRecyclerView;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView episodeTitle;

  @NonNull
  public final FrameLayout frameLayout;

  /**
   * mainContainer is the root card itself, so it is the same object that getRoot returns.
   */
  @NonNull
  public final CardView mainContainer;

  @NonNull
  public final TextView podcastTitle;

  @NonNull
  private final CardView rootView;

  private BookmarkEpisodeViewBinding(@NonNull CardView rootView,
      @NonNull RecyclerView bookmarkRecyclerView, @NonNull ImageView cover,
      @NonNull TextView episodeTitle, @NonNull FrameLayout frameLayout,
      @NonNull CardView mainContainer, @NonNull TextView podcastTitle) {
    this.rootView = rootView;
    this.bookmarkRecyclerView = bookmarkRecyclerView;
    this.cover = cover;
    this.episodeTitle = episodeTitle;
    this.frameLayout = frameLayout;
    this.mainContainer = mainContainer;
    this.podcastTitle = podcastTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static BookmarkEpisodeViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookmarkEpisodeViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached. It is added to the parent only when attachToParent is true,
    // and a null parent in that case would fail.
    View root = inflater.inflate(R.layout.bookmark_episode_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookmarkEpisodeViewBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block gives every lookup one shared failure path. A break skips the constructor
    // and reaches the exception code with id naming the culprit.
    missingId: {
      id = R.id.bookmarkRecyclerView;
      RecyclerView bookmarkRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkRecyclerView == null) {
        break missingId;
      }

      // If the cover is absent, id now holds R.id.cover, and the thrown message ends with that
      // resource's name.
      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.episodeTitle;
      TextView episodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (episodeTitle == null) {
        break missingId;
      }

      id = R.id.frameLayout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      // The root needs no lookup, unlike the other views. Casting it to CardView means a layout
      // with a different root type fails here.
      CardView mainContainer = (CardView) rootView;

      id = R.id.podcastTitle;
      TextView podcastTitle = ViewBindings.findChildViewById(rootView, id);
      if (podcastTitle == null) {
        break missingId;
      }

      return new BookmarkEpisodeViewBinding((CardView) rootView, bookmarkRecyclerView, cover,
          episodeTitle, frameLayout, mainContainer, podcastTitle);
    }
    // The message combines a fixed prefix with the resource name of the first required view not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
