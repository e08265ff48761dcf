/*
 * Gives typed, non-null access to the views of the player_activity_modern layout, so callers do
 * not have to look each one up. Both inflate overloads build the view tree and pass its root to
 * bind. bind finds each required child by id, stops at the first one that is absent, and otherwise
 * hands them all to the private constructor. The resulting object only holds these references and
 * does nothing with the views itself. Callers reach the root through getRoot and the children
 * through the public final fields.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public final class PlayerActivityModernBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it receives to LinearLayout, so a root of any other
   * class fails with ClassCastException before an instance exists.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView bookmarks;

  @NonNull
  public final LinearLayout chapterLayout;

  @NonNull
  public final TextView chapterTextView;

  @NonNull
  public final ShapeableImageView cover;

  @NonNull
  public final FrameLayout coverAdContainer;

  @NonNull
  public final TextView episodeDesc;

  @NonNull
  public final TextView episodeTitle;

  @NonNull
  public final ConstraintLayout layoutTop;

  /**
   * This is not looked up by id. bind stores the root view itself here, so this field and getRoot
   * return the same object.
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

  @NonNull
  public final FrameLayout playerAdContainer;

  @NonNull
  public final ImageView plusButton;

  @NonNull
  public final ImageView pmBackdrop;

  @NonNull
  public final ImageView pmCollapse;

  @NonNull
  public final LinearLayout pmContent;

  @NonNull
  public final ImageView pmEpisodes;

  @NonNull
  public final TextView pmMinusLabel;

  @NonNull
  public final TextView pmPlusLabel;

  /**
   * Typed as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View pmScrim;

  @NonNull
  public final TextView pmSpeed;

  @NonNull
  public final ImageView pmTimer;

  @NonNull
  public final ImageView previous;

  @NonNull
  public final ImageView previousChapterButton;

  @NonNull
  public final SeekBar progressBar;

  @NonNull
  public final ImageView share;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView totalTime;

  /**
   * Private, so the only way to get an instance is through bind, which passes a non-null view for
   * every parameter. The fields are final, so these references never change after construction.
   */
  private PlayerActivityModernBinding(@NonNull LinearLayout rootView, @NonNull ImageView bookmarks,
      @NonNull LinearLayout chapterLayout, @NonNull TextView chapterTextView,
      @NonNull ShapeableImageView cover, @NonNull FrameLayout coverAdContainer,
      @NonNull TextView episodeDesc, @NonNull TextView episodeTitle,
      @NonNull ConstraintLayout layoutTop, @NonNull LinearLayout mainContainer,
      @NonNull MediaRouteButton mediaRouteButton, @NonNull ImageView minusButton,
      @NonNull ImageView more, @NonNull ImageView next, @NonNull ImageView nextChapterButton,
      @NonNull ImageView playButton, @NonNull PlayLoadingRingView playLoadingIndicator,
      @NonNull FrameLayout playerAdContainer, @NonNull ImageView plusButton,
      @NonNull ImageView pmBackdrop, @NonNull ImageView pmCollapse, @NonNull LinearLayout pmContent,
      @NonNull ImageView pmEpisodes, @NonNull TextView pmMinusLabel, @NonNull TextView pmPlusLabel,
      @NonNull View pmScrim, @NonNull TextView pmSpeed, @NonNull ImageView pmTimer,
      @NonNull ImageView previous, @NonNull ImageView previousChapterButton,
      @NonNull SeekBar progressBar, @NonNull ImageView share, @NonNull TextView time,
      @NonNull TextView title, @NonNull TextView totalTime) {
    this.rootView = rootView;
    this.bookmarks = bookmarks;
    this.chapterLayout = chapterLayout;
    this.chapterTextView = chapterTextView;
    this.cover = cover;
    this.coverAdContainer = coverAdContainer;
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
    this.pmBackdrop = pmBackdrop;
    this.pmCollapse = pmCollapse;
    this.pmContent = pmContent;
    this.pmEpisodes = pmEpisodes;
    this.pmMinusLabel = pmMinusLabel;
    this.pmPlusLabel = pmPlusLabel;
    this.pmScrim = pmScrim;
    this.pmSpeed = pmSpeed;
    this.pmTimer = pmTimer;
    this.previous = previous;
    this.previousChapterButton = previousChapterButton;
    this.progressBar = progressBar;
    this.share = share;
    this.time = time;
    this.title = title;
    this.totalTime = totalTime;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers get the concrete class without
   * casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerActivityModernBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout is inflated detached, and the caller must add getRoot to a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, because addView is called on it directly.
   */
  @NonNull
  public static PlayerActivityModernBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false means the inflater never attaches the root. A non-null parent still supplies
    // the root's layout parameters, and attaching is left to the explicit addView below.
    View root = inflater.inflate(R.layout.player_activity_modern, parent, false);
    if (attachToParent) {
      // addView without an index appends the root as the parent's last child.
      parent.addView(root);
    }
    // bind runs after any addView, so if a child is missing the exception is thrown while the root
    // is already attached to parent.
    return bind(root);
  }

  @NonNull
  public static PlayerActivityModernBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. After a break it still names the view that was not
    // found, and the message below reports it.
    int id;
    // Each lookup breaks out of this labeled block as soon as its result is null, so later ids are
    // never searched and only the first missing view is reported. Reaching the return means every
    // lookup succeeded.
    missingId: {
      id = R.id.bookmarks;
      // ViewBindings.findChildViewById searches the root's children, not the root itself. Its
      // result is cast to the declared type, so a view with this id but another class fails with
      // ClassCastException at this assignment.
      ImageView bookmarks = ViewBindings.findChildViewById(rootView, id);
      if (bookmarks == null) {
        break missingId;
      }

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
      FrameLayout coverAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (coverAdContainer == null) {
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
      ConstraintLayout layoutTop = ViewBindings.findChildViewById(rootView, id);
      if (layoutTop == null) {
        break missingId;
      }

      // There is no lookup or null check here. The root is reused, and rootView is non-null, so
      // only the cast can fail.
      LinearLayout mainContainer = (LinearLayout) rootView;

      // The resource id is media_route_button while the field is mediaRouteButton, so searching
      // for the field name will not find the id.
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
      // The view under this id must be the app's own PlayLoadingRingView class, or the assignment
      // fails with a cast error.
      PlayLoadingRingView playLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (playLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.playerAdContainer;
      FrameLayout playerAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerAdContainer == null) {
        break missingId;
      }

      id = R.id.plusButton;
      ImageView plusButton = ViewBindings.findChildViewById(rootView, id);
      if (plusButton == null) {
        break missingId;
      }

      id = R.id.pmBackdrop;
      ImageView pmBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (pmBackdrop == null) {
        break missingId;
      }

      id = R.id.pmCollapse;
      ImageView pmCollapse = ViewBindings.findChildViewById(rootView, id);
      if (pmCollapse == null) {
        break missingId;
      }

      id = R.id.pmContent;
      LinearLayout pmContent = ViewBindings.findChildViewById(rootView, id);
      if (pmContent == null) {
        break missingId;
      }

      id = R.id.pmEpisodes;
      ImageView pmEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (pmEpisodes == null) {
        break missingId;
      }

      id = R.id.pmMinusLabel;
      TextView pmMinusLabel = ViewBindings.findChildViewById(rootView, id);
      if (pmMinusLabel == null) {
        break missingId;
      }

      id = R.id.pmPlusLabel;
      TextView pmPlusLabel = ViewBindings.findChildViewById(rootView, id);
      if (pmPlusLabel == null) {
        break missingId;
      }

      id = R.id.pmScrim;
      View pmScrim = ViewBindings.findChildViewById(rootView, id);
      if (pmScrim == null) {
        break missingId;
      }

      id = R.id.pmSpeed;
      TextView pmSpeed = ViewBindings.findChildViewById(rootView, id);
      if (pmSpeed == null) {
        break missingId;
      }

      id = R.id.pmTimer;
      ImageView pmTimer = ViewBindings.findChildViewById(rootView, id);
      if (pmTimer == null) {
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

      id = R.id.totalTime;
      TextView totalTime = ViewBindings.findChildViewById(rootView, id);
      if (totalTime == null) {
        break missingId;
      }

      // The root is cast again for the private rootView field. It is the same object that was
      // stored as mainContainer.
      return new PlayerActivityModernBinding((LinearLayout) rootView, bookmarks, chapterLayout,
          chapterTextView, cover, coverAdContainer, episodeDesc, episodeTitle, layoutTop,
          mainContainer, mediaRouteButton, minusButton, more, next, nextChapterButton, playButton,
          playLoadingIndicator, playerAdContainer, plusButton, pmBackdrop, pmCollapse, pmContent,
          pmEpisodes, pmMinusLabel, pmPlusLabel, pmScrim, pmSpeed, pmTimer, previous,
          previousChapterButton, progressBar, share, time, title, totalTime);
    }
    // Worked example: if the layout lacks the more view, every lookup through minusButton succeeds
    // and id is left at R.id.more. getResourceName then turns it into a full name of the form
    // package:id/more, which ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers are not forced to handle it. It signals that the inflated layout does
    // not match the fields this class expects.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
