/*
 * Binds the podcast_details_activity layout to typed fields. inflate builds the tree and passes
 * its root to bind, which looks up each required child by id and throws at the first one missing.
 * Most children are stored as the views themselves, but the view under the toolbar id is handed to
 * ToolbarBinding.bind and kept as a nested binding. mainContainer is the root itself rather than a
 * looked-up child. The instance holds only these references and keeps no other state.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.imageview.ShapeableImageView;
import com.mikepenz.iconics.view.IconicsImageView;

import sanity.podcast.freak.R;

public final class PodcastDetailsActivityBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the given view to LinearLayout, so any other root class fails
   * with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final LinearLayout buttonsLayout1;

  @NonNull
  public final LinearLayout buttonsLayout2;

  @NonNull
  public final ShapeableImageView cover;

  @NonNull
  public final TextView episodeDesc;

  @NonNull
  public final FrameLayout episodeFragment;

  /**
   * IconicsImageView comes from the Iconics library, so the view under this id must be of that
   * class for bind's assignment to succeed.
   */
  @NonNull
  public final IconicsImageView info;

  @NonNull
  public final RelativeLayout layoutTop;

  @NonNull
  public final LinearLayout linearLayout;

  /**
   * The root view itself, assigned without a lookup, so it is the same object as getRoot.
   */
  @NonNull
  public final LinearLayout mainContainer;

  @NonNull
  public final Button notification;

  @NonNull
  public final RelativeLayout relativeLayout;

  @NonNull
  public final IconicsImageView search;

  @NonNull
  public final IconicsImageView sort;

  @NonNull
  public final Button sub;

  /**
   * A nested binding built from the view found under R.id.toolbar, not the view itself. The
   * toolbar's contents are reached through this object.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Private, so instances come only from bind, which supplies every argument non-null. The final
   * fields fix the references for the life of the object.
   */
  private PodcastDetailsActivityBinding(@NonNull LinearLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull LinearLayout buttonsLayout1,
      @NonNull LinearLayout buttonsLayout2, @NonNull ShapeableImageView cover,
      @NonNull TextView episodeDesc, @NonNull FrameLayout episodeFragment,
      @NonNull IconicsImageView info, @NonNull RelativeLayout layoutTop,
      @NonNull LinearLayout linearLayout, @NonNull LinearLayout mainContainer,
      @NonNull Button notification, @NonNull RelativeLayout relativeLayout,
      @NonNull IconicsImageView search, @NonNull IconicsImageView sort, @NonNull Button sub,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.buttonsLayout1 = buttonsLayout1;
    this.buttonsLayout2 = buttonsLayout2;
    this.cover = cover;
    this.episodeDesc = episodeDesc;
    this.episodeFragment = episodeFragment;
    this.info = info;
    this.layoutTop = layoutTop;
    this.linearLayout = linearLayout;
    this.mainContainer = mainContainer;
    this.notification = notification;
    this.relativeLayout = relativeLayout;
    this.search = search;
    this.sort = sort;
    this.sub = sub;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PodcastDetailsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PodcastDetailsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false, so a non-null parent only supplies layout parameters. Setting
    // attachToParent requires parent to be non-null for the addView call.
    View root = inflater.inflate(R.layout.podcast_details_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing child throws while the root is already attached to
    // parent.
    return bind(root);
  }

  @NonNull
  public static PodcastDetailsActivityBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so that after a break it names the view that was not
    // found.
    int id;
    // The first null result breaks out of this block, so later ids are skipped and only that one
    // view is reported. Falling through to the return means every lookup succeeded.
    missingId: {
      id = R.id.appbar;
      // findChildViewById searches the root's children, not the root itself. Its result is cast to
      // the declared type, so a matching id on a view of another class fails with
      // ClassCastException.
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.buttonsLayout1;
      LinearLayout buttonsLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout1 == null) {
        break missingId;
      }

      id = R.id.buttonsLayout2;
      LinearLayout buttonsLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout2 == null) {
        break missingId;
      }

      id = R.id.cover;
      ShapeableImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.episodeDesc;
      TextView episodeDesc = ViewBindings.findChildViewById(rootView, id);
      if (episodeDesc == null) {
        break missingId;
      }

      id = R.id.episodeFragment;
      FrameLayout episodeFragment = ViewBindings.findChildViewById(rootView, id);
      if (episodeFragment == null) {
        break missingId;
      }

      id = R.id.info;
      IconicsImageView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.layoutTop;
      RelativeLayout layoutTop = ViewBindings.findChildViewById(rootView, id);
      if (layoutTop == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      // There is no lookup or null check here. The root is reused, and rootView is non-null.
      LinearLayout mainContainer = (LinearLayout) rootView;

      id = R.id.notification;
      Button notification = ViewBindings.findChildViewById(rootView, id);
      if (notification == null) {
        break missingId;
      }

      id = R.id.relativeLayout;
      RelativeLayout relativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout == null) {
        break missingId;
      }

      id = R.id.search;
      IconicsImageView search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.sort;
      IconicsImageView sort = ViewBindings.findChildViewById(rootView, id);
      if (sort == null) {
        break missingId;
      }

      id = R.id.sub;
      Button sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Found as a plain View because it is not stored. It is passed to ToolbarBinding.bind next,
      // and only this null check guards it here.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Runs only once the toolbar view is known to be non-null. Whatever this call requires of
      // the toolbar's contents is decided inside ToolbarBinding, not by the checks in this method.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The root is cast again for rootView. It is the same object already stored as
      // mainContainer.
      return new PodcastDetailsActivityBinding((LinearLayout) rootView, appbar, buttonsLayout1,
          buttonsLayout2, cover, episodeDesc, episodeFragment, info, layoutTop, linearLayout,
          mainContainer, notification, relativeLayout, search, sort, sub, binding_toolbar);
    }
    // Worked example: if search is absent, every lookup through relativeLayout succeeds, id holds
    // R.id.search, and sort, sub and toolbar are never searched. The message then ends with the
    // package:id/search resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
