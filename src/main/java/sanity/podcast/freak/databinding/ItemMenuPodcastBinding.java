/*
 * Binds a podcast menu row whose ConstraintLayout root contains a cover image, podcast and episode
 * titles, and a LinearLayout grouping the text. Inflation funnels into bind, which resolves four
 * children by id and reuses the root itself as mainContainer. It throws on the first child it
 * cannot find. The resulting object only holds references, which are fixed at construction.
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

public final class ItemMenuPodcastBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView episodeTitle;

  /**
   * Same object as the root returned by getRoot, not a separate child view.
   */
  @NonNull
  public final ConstraintLayout mainContainer;

  @NonNull
  public final TextView podcastTitle;

  @NonNull
  public final LinearLayout textLayout;

  private ItemMenuPodcastBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView cover,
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
  public static ItemMenuPodcastBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is left detached for the caller
    // to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMenuPodcastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so the return value is the row root itself;
    // the parent, when given, only supplies layout params.
    View root = inflater.inflate(R.layout.item_menu_podcast, parent, false);
    // A true flag with a null parent fails at addView, so callers that want attachment must pass a
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMenuPodcastBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each id is assigned before its lookup, so after a break it holds the one that failed; if
    // cover and podcastTitle are both absent, cover is reported since it is checked first.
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

      // The root is taken as the container directly, with no lookup, so this entry can never be
      // the reported missing view; a root of another type throws ClassCastException here.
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

      return new ItemMenuPodcastBinding((ConstraintLayout) rootView, cover, episodeTitle,
          mainContainer, podcastTitle, textLayout);
    }
    // getResourceName gives the package:type/name form, so the message shows a readable id rather
    // than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
