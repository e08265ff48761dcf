/*
 * Binds the fragment_playback_controls layout: a LinearLayout root holding an ImageView, two
 * TextViews, an inner LinearLayout, a divider View, a ProgressBar and an ImageButton. Both inflate
 * overloads end in bind, which looks up seven children by id in the order the fields are declared
 * and stores the root itself as an eighth field. A binding is constructed only when every lookup
 * succeeds, so no field is ever null. transitionsContainer and the private root are the same view.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sanity.podcast.freak.R;

public final class FragmentPlaybackControlsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView albumArt;

  @NonNull
  public final TextView artist;

  @NonNull
  public final LinearLayout content;

  /**
   * Typed as plain View, so any kind of view with the divider id satisfies this field.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final ProgressBar floatingplayerProgress;

  @NonNull
  public final ImageButton playPause;

  @NonNull
  public final TextView title;

  /**
   * bind assigns the root itself here, so this is the same LinearLayout that getRoot returns, not
   * a nested container.
   */
  @NonNull
  public final LinearLayout transitionsContainer;

  private FragmentPlaybackControlsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView albumArt, @NonNull TextView artist, @NonNull LinearLayout content,
      @NonNull View divider, @NonNull ProgressBar floatingplayerProgress,
      @NonNull ImageButton playPause, @NonNull TextView title,
      @NonNull LinearLayout transitionsContainer) {
    this.rootView = rootView;
    this.albumArt = albumArt;
    this.artist = artist;
    this.content = content;
    this.divider = divider;
    this.floatingplayerProgress = floatingplayerProgress;
    this.playPause = playPause;
    this.title = title;
    this.transitionsContainer = transitionsContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlaybackControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root carries no container layout params and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlaybackControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach; addView below attaches on request, and then parent must
    // be non-null.
    View root = inflater.inflate(R.layout.fragment_playback_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlaybackControlsBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so on a break it names the first absent child; if
    // play_pause is missing, the six views before it were found, title is never searched, and the
    // message names play_pause.
    missingId: {
      // The lookups use the layout's snake_case ids (album_art, floatingplayer_progress,
      // play_pause), while the fields use camelCase names, so search the layout by id, not by
      // field name.
      id = R.id.album_art;
      ImageView albumArt = ViewBindings.findChildViewById(rootView, id);
      if (albumArt == null) {
        break missingId;
      }

      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.floatingplayer_progress;
      ProgressBar floatingplayerProgress = ViewBindings.findChildViewById(rootView, id);
      if (floatingplayerProgress == null) {
        break missingId;
      }

      id = R.id.play_pause;
      ImageButton playPause = ViewBindings.findChildViewById(rootView, id);
      if (playPause == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // No null check is needed because the root was passed in; the cast fails if the root is not
      // a LinearLayout.
      LinearLayout transitionsContainer = (LinearLayout) rootView;

      return new FragmentPlaybackControlsBinding((LinearLayout) rootView, albumArt, artist, content,
          divider, floatingplayerProgress, playPause, title, transitionsContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
