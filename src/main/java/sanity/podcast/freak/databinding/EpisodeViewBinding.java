/*
 * Gives typed access to the views of the episode_view layout, whose root is a CardView holding a
 * cover image, title, description and date texts, two icon views, a FrameLayout and a
 * LinearLayout. Callers get an instance from either inflate overload or by passing an inflated
 * view to bind, and bind is the one place where views are resolved. It looks up eight children by
 * id in a fixed order and fails on the first one it cannot find, so a constructed binding never
 * holds a null view.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.mikepenz.iconics.view.IconicsImageView;

import sanity.podcast.freak.R;

public final class EpisodeViewBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ShapeableImageView cover;

  @NonNull
  public final TextView date;

  @NonNull
  public final IconicsImageView download;

  @NonNull
  public final TextView episodeDesc;

  @NonNull
  public final TextView episodeTitle;

  @NonNull
  public final FrameLayout frameLayout;

  /**
   * Not a separate child: bind stores the root CardView here, so this field and getRoot return the
   * same object.
   */
  @NonNull
  public final CardView mainContainer;

  @NonNull
  public final IconicsImageView more;

  @NonNull
  public final LinearLayout watched;

  private EpisodeViewBinding(@NonNull CardView rootView, @NonNull ShapeableImageView cover,
      @NonNull TextView date, @NonNull IconicsImageView download, @NonNull TextView episodeDesc,
      @NonNull TextView episodeTitle, @NonNull FrameLayout frameLayout,
      @NonNull CardView mainContainer, @NonNull IconicsImageView more,
      @NonNull LinearLayout watched) {
    this.rootView = rootView;
    this.cover = cover;
    this.date = date;
    this.download = download;
    this.episodeDesc = episodeDesc;
    this.episodeTitle = episodeTitle;
    this.frameLayout = frameLayout;
    this.mainContainer = mainContainer;
    this.more = more;
    this.watched = watched;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static EpisodeViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EpisodeViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below splits layout params from attaching; parent is
    // therefore required to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.episode_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EpisodeViewBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the constructor and reaches the throw with id still set to
    // the view that failed; for example, if download is absent, cover and date were found, the
    // message names download, and nothing after it is searched.
    missingId: {
      id = R.id.cover;
      // The lookup result is cast to the declared type on assignment, so a view with this id but
      // of another class fails with ClassCastException, not with the missing-view error.
      ShapeableImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.download;
      IconicsImageView download = ViewBindings.findChildViewById(rootView, id);
      if (download == null) {
        break missingId;
      }

      id = R.id.episodeDesc;
      TextView episodeDesc = ViewBindings.findChildViewById(rootView, id);
      if (episodeDesc == null) {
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

      // The root needs no lookup or null check because it is the view passed in; the cast fails if
      // the root is not a CardView.
      CardView mainContainer = (CardView) rootView;

      id = R.id.more;
      IconicsImageView more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.watched;
      LinearLayout watched = ViewBindings.findChildViewById(rootView, id);
      if (watched == null) {
        break missingId;
      }

      return new EpisodeViewBinding((CardView) rootView, cover, date, download, episodeDesc,
          episodeTitle, frameLayout, mainContainer, more, watched);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
