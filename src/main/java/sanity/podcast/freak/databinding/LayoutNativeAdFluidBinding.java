/*
 * Wraps an inflated native ad card so callers can reach its button, icon and progress bar as typed
 * fields. Both inflate overloads build the view from the layout and pass it to bind, which looks
 * up each child by id in a fixed order. A binding is only created once all three views are found,
 * so its public fields are set from then on. When attachToParent is true, the view is added to the
 * parent before bind runs, so it stays attached even if bind throws.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sanity.podcast.freak.R;

/**
 * Binds R.layout.layout_native_ad_fluid, the narrow variant of the native ad slot: a CardView root
 * with an icon, a progress bar and a call-to-action button, all required.
 */
public final class LayoutNativeAdFluidBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final Button btnCta;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final ProgressBar progressBar;

  private LayoutNativeAdFluidBinding(@NonNull CardView rootView, @NonNull Button btnCta,
      @NonNull ImageView ivIcon, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.btnCta = btnCta;
    this.ivIcon = ivIcon;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNativeAdFluidBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutNativeAdFluidBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false so that inflate returns the layout root rather than the
    // parent, which is what bind needs. The root is added by hand on the next lines.
    View root = inflater.inflate(R.layout.layout_native_ad_fluid, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNativeAdFluidBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Reaching the return inside the block means every view was found. A break leaves id holding
    // the resource id of the view that was missing.
    missingId: {
      id = R.id.btnCta;
      Button btnCta = ViewBindings.findChildViewById(rootView, id);
      if (btnCta == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The cast throws if the layout root is not a CardView.
      return new LayoutNativeAdFluidBinding((CardView) rootView, btnCta, ivIcon, progressBar);
    }
    // getResourceName gives the full package:id/name form, so the exception message names the
    // lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
