/*
 * Binds the player screen layout, whose root LinearLayout holds playback, seek, chapter and
 * episode-info views. inflate loads player_activity and passes the root to bind. bind looks up
 * every child id in a fixed order: most ids are required and end the lookup with an exception
 * naming the first missing one, while bottomControls, coverAdContainer and playerAdContainer are
 * fetched without a check and may stay null. The root itself also serves as mainContainer, so it
 * is taken by cast instead of by lookup. Callers must null-check the three optional fields before
 * use, while the rest are guaranteed non-null.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;

import sanity.podcast.freak.PlayLoadingRingView;
import sanity.podcast.freak.R;

public final class PlayerActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView bookmarks;

  /**
   * May be null because bind does not check it. Any code that uses it must test for null first.
   */
  @Nullable
  public final ConstraintLayout bottomControls;

  @NonNull
  public final LinearLayout chapterLayout;

  @NonNull
  public final TextView chapterTextView;

  @NonNull
  public final ShapeableImageView cover;

  /**
   * Not null-checked in bind, so it is null whenever the inflated layout has no view with this id.
   */
  @Nullable
  public final FrameLayout coverAdContainer;

  @NonNull
  public final LinearLayout darkBackLayout;

  @NonNull
  public final TextView episodeDesc;

  @NonNull
  public final TextView episodeTitle;

  @NonNull
  public final View layoutTop;

  /**
   * The same object as rootView, exposed as a field, because the root carries this id itself.
   */
  @NonNull
  public final LinearLayout mainContainer;

  @NonNull
  public final MediaRouteButton mediaRouteButton;

  @NonNull
  public final ImageView minusButton;

  @NonNull
  public final ImageView more;

  @NonNull
  public final ImageView next;

  @NonNull
  public final ImageView nextChapterButton;

  @NonNull
  public final ImageView playButton;

  @NonNull
  public final PlayLoadingRingView playLoadingIndicator;

  /**
   * Optional like coverAdContainer: bind stores whatever the lookup returns, including null.
   */
  @Nullable
  public final FrameLayout playerAdContainer;

  @NonNull
  public final ImageView plusButton;

  @NonNull
  public final ImageView previous;

  @NonNull
  public final ImageView previousChapterButton;

  @NonNull
  public final SeekBar progressBar;

  @NonNull
  public final RelativeLayout seekLayout;

  @NonNull
  public final ImageView share;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout topLayout;

  @NonNull
  public final TextView totalTime;

  /**
   * Private, so instances come only from bind. Arguments marked NonNull have been checked there,
   * while the three Nullable ones have not.
   */
  private PlayerActivityBinding(@NonNull LinearLayout rootView, @NonNull ImageView bookmarks,
      @Nullable ConstraintLayout bottomControls, @NonNull LinearLayout chapterLayout,
      @NonNull TextView chapterTextView, @NonNull ShapeableImageView cover,
      @Nullable FrameLayout coverAdContainer, @NonNull LinearLayout darkBackLayout,
      @NonNull TextView episodeDesc, @NonNull TextView episodeTitle, @NonNull View layoutTop,
      @NonNull LinearLayout mainContainer, @NonNull MediaRouteButton mediaRouteButton,
      @NonNull ImageView minusButton, @NonNull ImageView more, @NonNull ImageView next,
      @NonNull ImageView nextChapterButton, @NonNull ImageView playButton,
      @NonNull PlayLoadingRingView playLoadingIndicator, @Nullable FrameLayout playerAdContainer,
      @NonNull ImageView plusButton, @NonNull ImageView previous,
      @NonNull ImageView previousChapterButton, @NonNull SeekBar progressBar,
      @NonNull RelativeLayout seekLayout, @NonNull ImageView share, @NonNull TextView time,
      @NonNull TextView title, @NonNull LinearLayout topLayout, @NonNull TextView totalTime) {
    this.rootView = rootView;
    this.bookmarks = bookmarks;
    this.bottomControls = bottomControls;
    this.chapterLayout = chapterLayout;
    this.chapterTextView = chapterTextView;
    this.cover = cover;
    this.coverAdContainer = coverAdContainer;
    this.darkBackLayout = darkBackLayout;
    this.episodeDesc = episodeDesc;
    this.episodeTitle = episodeTitle;
    this.layoutTop = layoutTop;
    this.mainContainer = mainContainer;
    this.mediaRouteButton = mediaRouteButton;
    this.minusButton = minusButton;
    this.more = more;
    this.next = next;
    this.nextChapterButton = nextChapterButton;
    this.playButton = playButton;
    this.playLoadingIndicator = playLoadingIndicator;
    this.playerAdContainer = playerAdContainer;
    this.plusButton = plusButton;
    this.previous = previous;
    this.previousChapterButton = previousChapterButton;
    this.progressBar = progressBar;
    this.seekLayout = seekLayout;
    this.share = share;
    this.time = time;
    this.title = title;
    this.topLayout = topLayout;
    this.totalTime = totalTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root LinearLayout, which is also the object held in mainContainer.
    return rootView;
  }

  @NonNull
  public static PlayerActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes produce no layout params, and the view comes
    // back unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value as the layout root rather than the parent. The parent, if any,
    // only supplies layout params until the explicit addView below.
    View root = inflater.inflate(R.layout.player_activity, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException on this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerActivityBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error below;
    // optional views may stay null.
    int id;
    // The order of lookups decides which id is reported: if both chapterLayout and totalTime are
    // missing, the error names chapterLayout, because it is checked first.
    missingId: {
      id = R.id.bookmarks;
      // findChildViewById searches only the descendants of rootView. A view under this id that is
      // not an ImageView makes this assignment throw ClassCastException.
      ImageView bookmarks = ViewBindings.findChildViewById(rootView, id);
      if (bookmarks == null) {
        break missingId;
      }

      id = R.id.bottomControls;
      // Optional lookup with no break: a missing view leaves null in the binding, and the id
      // assigned here is never reported, because the next required lookup overwrites id before it
      // could be used.
      ConstraintLayout bottomControls = ViewBindings.findChildViewById(rootView, id);

      id = R.id.chapterLayout;
      LinearLayout chapterLayout = ViewBindings.findChildViewById(rootView, id);
      if (chapterLayout == null) {
        break missingId;
      }

      id = R.id.chapterTextView;
      TextView chapterTextView = ViewBindings.findChildViewById(rootView, id);
      if (chapterTextView == null) {
        break missingId;
      }

      id = R.id.cover;
      ShapeableImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.coverAdContainer;
      // Optional, like bottomControls, so its absence does not stop binding.
      FrameLayout coverAdContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.darkBackLayout;
      LinearLayout darkBackLayout = ViewBindings.findChildViewById(rootView, id);
      if (darkBackLayout == null) {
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

      id = R.id.layoutTop;
      View layoutTop = ViewBindings.findChildViewById(rootView, id);
      if (layoutTop == null) {
        break missingId;
      }

      // Cast rather than looked up, because findChildViewById never returns rootView itself. This
      // cast throws ClassCastException if the root is not a LinearLayout.
      LinearLayout mainContainer = (LinearLayout) rootView;

      id = R.id.media_route_button;
      MediaRouteButton mediaRouteButton = ViewBindings.findChildViewById(rootView, id);
      if (mediaRouteButton == null) {
        break missingId;
      }

      id = R.id.minusButton;
      ImageView minusButton = ViewBindings.findChildViewById(rootView, id);
      if (minusButton == null) {
        break missingId;
      }

      id = R.id.more;
      ImageView more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.next;
      ImageView next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.nextChapterButton;
      ImageView nextChapterButton = ViewBindings.findChildViewById(rootView, id);
      if (nextChapterButton == null) {
        break missingId;
      }

      id = R.id.playButton;
      ImageView playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.playLoadingIndicator;
      // The lookup is generic, so it returns this app's own PlayLoadingRingView type directly. A
      // different view class under this id fails the assignment.
      PlayLoadingRingView playLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (playLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.playerAdContainer;
      // Third optional view. Its null result flows straight into the constructor.
      FrameLayout playerAdContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.plusButton;
      ImageView plusButton = ViewBindings.findChildViewById(rootView, id);
      if (plusButton == null) {
        break missingId;
      }

      id = R.id.previous;
      ImageView previous = ViewBindings.findChildViewById(rootView, id);
      if (previous == null) {
        break missingId;
      }

      id = R.id.previousChapterButton;
      ImageView previousChapterButton = ViewBindings.findChildViewById(rootView, id);
      if (previousChapterButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      SeekBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.seekLayout;
      RelativeLayout seekLayout = ViewBindings.findChildViewById(rootView, id);
      if (seekLayout == null) {
        break missingId;
      }

      id = R.id.share;
      ImageView share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topLayout;
      LinearLayout topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

      id = R.id.totalTime;
      TextView totalTime = ViewBindings.findChildViewById(rootView, id);
      if (totalTime == null) {
        break missingId;
      }

      // Reached only after every required view is found. The optional views are passed exactly as
      // the lookups returned them.
      return new PlayerActivityBinding((LinearLayout) rootView, bookmarks, bottomControls,
          chapterLayout, chapterTextView, cover, coverAdContainer, darkBackLayout, episodeDesc,
          episodeTitle, layoutTop, mainContainer, mediaRouteButton, minusButton, more, next,
          nextChapterButton, playButton, playLoadingIndicator, playerAdContainer, plusButton,
          previous, previousChapterButton, progressBar, seekLayout, share, time, title, topLayout,
          totalTime);
    }
    // Only a break reaches here, so id is the required view that was missing. getResourceName
    // gives a package:type/entry name, for example one ending in ":id/totalTime".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
