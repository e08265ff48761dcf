/*
 * Binds the view_premium layout, whose root is a CardView, to typed fields. inflate inflates the
 * layout and delegates to bind, which looks up the container, image and text children by ID and
 * throws, naming the first one missing.
 */
package com.alrirel.premium.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrirel.premium.R;

/**
 * premiumCard and the private rootView refer to the same CardView, since bind passes the root for
 * both.
 */
public final class ViewPremiumBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final CardView premiumCard;

  @NonNull
  public final TextView textView;

  private ViewPremiumBinding(@NonNull CardView rootView, @NonNull ConstraintLayout container,
      @NonNull ImageView imageView, @NonNull CardView premiumCard, @NonNull TextView textView) {
    this.rootView = rootView;
    this.container = container;
    this.imageView = imageView;
    this.premiumCard = premiumCard;
    this.textView = textView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPremiumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must be non-null, as addView is called on it directly.
    View root = inflater.inflate(R.layout.view_premium, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPremiumBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // premiumCard needs no lookup because it is the root, so it can never be the missing view
      // and id is left unchanged here.
      CardView premiumCard = (CardView) rootView;

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // Casting the root to CardView throws ClassCastException if bind gets a view of another
      // type.
      return new ViewPremiumBinding((CardView) rootView, container, imageView, premiumCard,
          textView);
    }
    // id still holds the ID whose lookup failed, and the message reports it by resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
