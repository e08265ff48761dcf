/*
 * Gives typed access to a podcast card layout: its icon, date, description, subscribe icon and
 * text views. Either inflate path creates the layout and passes the root to bind, which finds
 * every child by id and throws if any is absent. bind can also be called directly on a view that
 * is already inflated, and getRoot returns the same card that was bound.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.mikepenz.iconics.view.IconicsImageView;

import sanity.podcast.freak.R;

public final class PodcastViewBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ShapeableImageView appIcon;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView episodeDesc;

  @NonNull
  public final CardView mainContainer;

  @NonNull
  public final IconicsImageView subscribe;

  @NonNull
  public final TextView textView;

  private PodcastViewBinding(@NonNull CardView rootView, @NonNull ShapeableImageView appIcon,
      @NonNull TextView date, @NonNull TextView episodeDesc, @NonNull CardView mainContainer,
      @NonNull IconicsImageView subscribe, @NonNull TextView textView) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.date = date;
    this.episodeDesc = episodeDesc;
    this.mainContainer = mainContainer;
    this.subscribe = subscribe;
    this.textView = textView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static PodcastViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent returns the root unattached, with no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PodcastViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false applies the parent's layout params but leaves
    // attaching to the step below. When attachToParent is true, parent must be non-null or addView
    // fails.
    View root = inflater.inflate(R.layout.podcast_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PodcastViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.appIcon;
      ShapeableImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.episode_desc;
      TextView episodeDesc = ViewBindings.findChildViewById(rootView, id);
      if (episodeDesc == null) {
        break missingId;
      }

      // The root itself serves as mainContainer, so it is the same object as rootView. No id is
      // recorded because this step does no lookup, though a root that is not a CardView makes the
      // cast throw.
      CardView mainContainer = (CardView) rootView;

      id = R.id.subscribe;
      IconicsImageView subscribe = ViewBindings.findChildViewById(rootView, id);
      if (subscribe == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new PodcastViewBinding((CardView) rootView, appIcon, date, episodeDesc, mainContainer,
          subscribe, textView);
    }
    // getResourceName turns the recorded id into its full name, such as
    // sanity.podcast.freak:id/date when the date view is the first one not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
