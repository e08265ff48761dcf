/*
 * Binds the view_price layout to typed fields for its currency, price, monthly price, time and
 * trial texts and the enclosing linearLayout. The inflate overloads inflate the layout and call
 * bind, which finds each of the six children by ID in a fixed order and throws on the first one
 * absent.
 */
package com.alrirel.premium.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrirel.premium.R;

/**
 * All six child fields are non-null and set once, because the constructor is reached only after
 * every lookup in bind succeeds.
 */
public final class ViewPriceBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView currencyTextView;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final TextView monthlyPriceTextView;

  @NonNull
  public final TextView priceTextView;

  @NonNull
  public final TextView timeTextView;

  @NonNull
  public final TextView trialTextView;

  private ViewPriceBinding(@NonNull CardView rootView, @NonNull TextView currencyTextView,
      @NonNull LinearLayout linearLayout, @NonNull TextView monthlyPriceTextView,
      @NonNull TextView priceTextView, @NonNull TextView timeTextView,
      @NonNull TextView trialTextView) {
    this.rootView = rootView;
    this.currencyTextView = currencyTextView;
    this.linearLayout = linearLayout;
    this.monthlyPriceTextView = monthlyPriceTextView;
    this.priceTextView = priceTextView;
    this.timeTextView = timeTextView;
    this.trialTextView = trialTextView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPriceBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form passes a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPriceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added afterwards only when attachToParent is true. A
    // null parent with true throws on addView.
    View root = inflater.inflate(R.layout.view_price, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPriceBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, after a break, it identifies the view that was not
    // found.
    int id;
    // Lookups run in the order currency, linearLayout, monthly price, price, time, trial. If
    // several views are missing, only the first in this order is reported.
    missingId: {
      id = R.id.currencyTextView;
      TextView currencyTextView = ViewBindings.findChildViewById(rootView, id);
      if (currencyTextView == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.monthlyPriceTextView;
      TextView monthlyPriceTextView = ViewBindings.findChildViewById(rootView, id);
      if (monthlyPriceTextView == null) {
        break missingId;
      }

      id = R.id.priceTextView;
      TextView priceTextView = ViewBindings.findChildViewById(rootView, id);
      if (priceTextView == null) {
        break missingId;
      }

      id = R.id.timeTextView;
      TextView timeTextView = ViewBindings.findChildViewById(rootView, id);
      if (timeTextView == null) {
        break missingId;
      }

      id = R.id.trialTextView;
      TextView trialTextView = ViewBindings.findChildViewById(rootView, id);
      if (trialTextView == null) {
        break missingId;
      }

      // The root must be a CardView, since the cast is unchecked.
      return new ViewPriceBinding((CardView) rootView, currencyTextView, linearLayout,
          monthlyPriceTextView, priceTextView, timeTextView, trialTextView);
    }
    // Builds the message from the resource name of the failed ID and throws NullPointerException
    // with it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
