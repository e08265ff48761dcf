/*
 * Binds the grid variant of the podcast menu item: a ConstraintLayout root with a cover, two title
 * TextViews and a text LinearLayout, matching the list variant field for field. Callers either
 * inflate, which creates the tree from item_menu_podcast_grid and then calls bind, or call bind on
 * a view they already hold. bind resolves the children in a fixed order and builds the holder only
 * once all of them are found.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sanity.podcast.freak.R;

public final class ItemMenuPodcastGridBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView episodeTitle;

  /**
   * Not looked up; bind stores the root view here, so it equals getRoot().
   */
  @NonNull
  public final ConstraintLayout mainContainer;

  @NonNull
  public final TextView podcastTitle;

  @NonNull
  public final LinearLayout textLayout;

  private ItemMenuPodcastGridBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView cover,
      @NonNull TextView episodeTitle, @NonNull ConstraintLayout mainContainer,
      @NonNull TextView podcastTitle, @NonNull LinearLayout textLayout) {
    this.rootView = rootView;
    this.cover = cover;
    this.episodeTitle = episodeTitle;
    this.mainContainer = mainContainer;
    this.podcastTitle = podcastTitle;
    this.textLayout = textLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMenuPodcastGridBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the item has no parent-derived layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMenuPodcastGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false, and attaching is done separately below, so the returned view
    // stays the inflated root.
    View root = inflater.inflate(R.layout.item_menu_podcast_grid, parent, false);
    // Requires parent to be non-null when true, otherwise addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMenuPodcastGridBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The lookup order is cover, episodeTitle, podcastTitle, textLayout; id tracks the current
    // one, so the exception names the earliest missing view in that order.
    missingId: {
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

      // Cast without a lookup: a root that is not a ConstraintLayout throws ClassCastException
      // before podcastTitle is checked.
      ConstraintLayout mainContainer = (ConstraintLayout) rootView;

      id = R.id.podcastTitle;
      TextView podcastTitle = ViewBindings.findChildViewById(rootView, id);
      if (podcastTitle == null) {
        break missingId;
      }

      id = R.id.textLayout;
      LinearLayout textLayout = ViewBindings.findChildViewById(rootView, id);
      if (textLayout == null) {
        break missingId;
      }

      return new ItemMenuPodcastGridBinding((ConstraintLayout) rootView, cover, episodeTitle,
          mainContainer, podcastTitle, textLayout);
    }
    // Converts the numeric id to its resource name for a readable exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
