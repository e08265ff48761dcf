/*
 * Binds the podcast_banner_fragment layout to typed fields. inflate builds the tree and calls
 * bind, which finds the five required children by id and fails with an exception at the first one
 * absent. parentView is the root itself, and the object holds only these references.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sanity.podcast.freak.R;

public final class PodcastBannerFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final LinearLayout coverLayout;

  /**
   * The root view itself, not a child, so it is the same object as getRoot.
   */
  @NonNull
  public final RelativeLayout parentView;

  @NonNull
  public final TextView textDesc;

  @NonNull
  public final TextView textEpisode;

  @NonNull
  public final TextView textTitle;

  private PodcastBannerFragmentBinding(@NonNull RelativeLayout rootView, @NonNull ImageView cover,
      @NonNull LinearLayout coverLayout, @NonNull RelativeLayout parentView,
      @NonNull TextView textDesc, @NonNull TextView textEpisode, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.cover = cover;
    this.coverLayout = coverLayout;
    this.parentView = parentView;
    this.textDesc = textDesc;
    this.textEpisode = textEpisode;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PodcastBannerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PodcastBannerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false, so a parent only provides layout parameters.
    // attachToParent true needs a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.podcast_banner_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PodcastBannerFragmentBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the last attempted lookup, so after a break the message names the first view not
    // found. For example, a layout without textEpisode stops there after cover, coverLayout and
    // textDesc succeed.
    missingId: {
      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.coverLayout;
      LinearLayout coverLayout = ViewBindings.findChildViewById(rootView, id);
      if (coverLayout == null) {
        break missingId;
      }

      // There is no lookup here. The root is reused, so only the cast can fail.
      RelativeLayout parentView = (RelativeLayout) rootView;

      id = R.id.textDesc;
      TextView textDesc = ViewBindings.findChildViewById(rootView, id);
      if (textDesc == null) {
        break missingId;
      }

      id = R.id.textEpisode;
      TextView textEpisode = ViewBindings.findChildViewById(rootView, id);
      if (textEpisode == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new PodcastBannerFragmentBinding((RelativeLayout) rootView, cover, coverLayout,
          parentView, textDesc, textEpisode, textTitle);
    }
    // getResourceName turns the numeric id into its package:id/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
