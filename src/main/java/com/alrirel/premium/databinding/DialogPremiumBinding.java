/*
 * Holds typed references to the views of the dialog_premium layout. The static inflate methods
 * inflate the layout and hand the root to bind, which finds each required child by ID and builds
 * the binding, or throws when one is absent. Callers reach the views through the public fields and
 * the root through getRoot.
 */
package com.alrirel.premium.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrirel.premium.PriceView;
import com.alrirel.premium.R;

/**
 * Every field is set once and is non-null, because bind calls the constructor only after all ten
 * child lookups succeed.
 */
public final class DialogPremiumBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView infoTextView;

  @NonNull
  public final TextView moreInfoTextView;

  @NonNull
  public final PriceView price1;

  @NonNull
  public final PriceView price2;

  @NonNull
  public final PriceView price3;

  @NonNull
  public final LinearLayout priceLayout;

  @NonNull
  public final TextView textPlease;

  @NonNull
  public final TextView titleTextView;

  private DialogPremiumBinding(@NonNull LinearLayout rootView, @NonNull ImageView closeButton,
      @NonNull ImageView image, @NonNull TextView infoTextView, @NonNull TextView moreInfoTextView,
      @NonNull PriceView price1, @NonNull PriceView price2, @NonNull PriceView price3,
      @NonNull LinearLayout priceLayout, @NonNull TextView textPlease,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.image = image;
    this.infoTextView = infoTextView;
    this.moreInfoTextView = moreInfoTextView;
    this.price1 = price1;
    this.price2 = price2;
    this.price3 = price3;
    this.priceLayout = priceLayout;
    this.textPlease = textPlease;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPremiumBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and then calling addView lets the parent supply layout
    // params while this method controls attachment. Parent must be non-null when attachToParent is
    // true, or addView throws.
    View root = inflater.inflate(R.layout.dialog_premium, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPremiumBinding bind(@NonNull View rootView) {
    // id always holds the last ID looked up, so after a failed lookup it names the missing view.
    int id;
    // Labeled block: any break skips the return and reaches the exception below, so the lookups
    // stop at the first missing view.
    missingId: {
      id = R.id.closeButton;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.infoTextView;
      TextView infoTextView = ViewBindings.findChildViewById(rootView, id);
      if (infoTextView == null) {
        break missingId;
      }

      id = R.id.moreInfoTextView;
      TextView moreInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoTextView == null) {
        break missingId;
      }

      id = R.id.price1;
      PriceView price1 = ViewBindings.findChildViewById(rootView, id);
      if (price1 == null) {
        break missingId;
      }

      id = R.id.price2;
      PriceView price2 = ViewBindings.findChildViewById(rootView, id);
      if (price2 == null) {
        break missingId;
      }

      id = R.id.price3;
      PriceView price3 = ViewBindings.findChildViewById(rootView, id);
      if (price3 == null) {
        break missingId;
      }

      id = R.id.priceLayout;
      LinearLayout priceLayout = ViewBindings.findChildViewById(rootView, id);
      if (priceLayout == null) {
        break missingId;
      }

      id = R.id.text_please;
      TextView textPlease = ViewBindings.findChildViewById(rootView, id);
      if (textPlease == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout, since it is cast without a check.
      return new DialogPremiumBinding((LinearLayout) rootView, closeButton, image, infoTextView,
          moreInfoTextView, price1, price2, price3, priceLayout, textPlease, titleTextView);
    }
    // Turns the numeric ID into its resource name, such as package:id/closeButton, for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
