/*
 * Holds references to the views of a medium native ad card. The CardView root contains a
 * NativeAdView from the Google Mobile Ads library, together with its media, icon, headline, body,
 * call-to-action button, ad choices view, info text, progress bar and a layout guideline. inflate
 * builds the tree from layout_native_ad_medium and delegates to bind. bind looks up all ten
 * children by id in declaration order and constructs the binding only when every one exists. The
 * views are exposed as final public fields, fixed at construction.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

import sanity.podcast.freak.R;

public final class LayoutNativeAdMediumBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final AdChoicesView adChoice;

  @NonNull
  public final TextView adInfoText;

  @NonNull
  public final Button btnCta;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageView ivAppIcon;

  @NonNull
  public final MediaView mvContent;

  /**
   * The NativeAdView is a descendant of the CardView root, not the root itself, so getRoot and
   * this field are different views.
   */
  @NonNull
  public final NativeAdView nativeAdView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvBody;

  @NonNull
  public final TextView tvHeadline;

  private LayoutNativeAdMediumBinding(@NonNull CardView rootView, @NonNull AdChoicesView adChoice,
      @NonNull TextView adInfoText, @NonNull Button btnCta, @NonNull Guideline guideline,
      @NonNull ImageView ivAppIcon, @NonNull MediaView mvContent, @NonNull NativeAdView nativeAdView,
      @NonNull ProgressBar progressBar, @NonNull TextView tvBody, @NonNull TextView tvHeadline) {
    this.rootView = rootView;
    this.adChoice = adChoice;
    this.adInfoText = adInfoText;
    this.btnCta = btnCta;
    this.guideline = guideline;
    this.ivAppIcon = ivAppIcon;
    this.mvContent = mvContent;
    this.nativeAdView = nativeAdView;
    this.progressBar = progressBar;
    this.tvBody = tvBody;
    this.tvHeadline = tvHeadline;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNativeAdMediumBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no container layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutNativeAdMediumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so it returns the card itself; a supplied parent is used
    // only for layout params.
    View root = inflater.inflate(R.layout.layout_native_ad_medium, parent, false);
    // When true, parent must not be null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNativeAdMediumBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // id changes before every lookup, so a break reports the view being searched at that moment.
    // For example, if both btnCta and tvBody are absent, btnCta is reported because it is searched
    // third and tvBody ninth.
    missingId: {
      id = R.id.adChoice;
      AdChoicesView adChoice = ViewBindings.findChildViewById(rootView, id);
      if (adChoice == null) {
        break missingId;
      }

      id = R.id.adInfoText;
      TextView adInfoText = ViewBindings.findChildViewById(rootView, id);
      if (adInfoText == null) {
        break missingId;
      }

      id = R.id.btnCta;
      Button btnCta = ViewBindings.findChildViewById(rootView, id);
      if (btnCta == null) {
        break missingId;
      }

      id = R.id.guideline;
      // The Guideline is required like the visible views, so a layout without it fails to bind
      // even though a guideline draws nothing.
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.ivAppIcon;
      ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAppIcon == null) {
        break missingId;
      }

      id = R.id.mvContent;
      MediaView mvContent = ViewBindings.findChildViewById(rootView, id);
      if (mvContent == null) {
        break missingId;
      }

      // The resource id is native_ad_view while the field is nativeAdView; renaming either side
      // must keep the two paired.
      id = R.id.native_ad_view;
      NativeAdView nativeAdView = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvBody;
      TextView tvBody = ViewBindings.findChildViewById(rootView, id);
      if (tvBody == null) {
        break missingId;
      }

      id = R.id.tvHeadline;
      TextView tvHeadline = ViewBindings.findChildViewById(rootView, id);
      if (tvHeadline == null) {
        break missingId;
      }

      // The root is cast to CardView; any other root type throws ClassCastException here, after
      // all lookups have succeeded.
      return new LayoutNativeAdMediumBinding((CardView) rootView, adChoice, adInfoText, btnCta,
          guideline, ivAppIcon, mvContent, nativeAdView, progressBar, tvBody, tvHeadline);
    }
    // The id becomes its resource name, so the exception message identifies the missing view by
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
