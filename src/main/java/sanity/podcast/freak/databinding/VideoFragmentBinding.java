/*
 * Binds the video fragment layout: a player view and a full-screen icon inside a relative layout
 * root, which is also exposed as parentView. bind looks up the two children by id and throws,
 * naming the first one missing. The inflate overloads only create the layout and pass it to bind.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;
import com.mikepenz.iconics.view.IconicsImageView;

import sanity.podcast.freak.R;

public final class VideoFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final IconicsImageView fullScreen;

  @NonNull
  public final RelativeLayout parentView;

  @NonNull
  public final PlayerView videoView;

  private VideoFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull IconicsImageView fullScreen, @NonNull RelativeLayout parentView,
      @NonNull PlayerView videoView) {
    this.rootView = rootView;
    this.fullScreen = fullScreen;
    this.parentView = parentView;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so the result is the layout root even when a parent is
    // given.
    View root = inflater.inflate(R.layout.video_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.full_screen;
      IconicsImageView fullScreen = ViewBindings.findChildViewById(rootView, id);
      if (fullScreen == null) {
        break missingId;
      }

      // parentView is the root cast, not a lookup, so it cannot be missing and leaves id
      // unchanged. If full_screen is found but videoView is not, the thrown message names
      // videoView.
      RelativeLayout parentView = (RelativeLayout) rootView;

      id = R.id.videoView;
      PlayerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      return new VideoFragmentBinding((RelativeLayout) rootView, fullScreen, parentView, videoView);
    }
    // Reached only by a break, when id still holds the id assigned just before the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
