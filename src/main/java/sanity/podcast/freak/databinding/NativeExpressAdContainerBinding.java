/*
 * Wraps a layout that has only a CardView root and no bound children, for use as a container for
 * native express ads. bind needs no child lookups.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import sanity.podcast.freak.R;

public final class NativeExpressAdContainerBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  private NativeExpressAdContainerBinding(@NonNull CardView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static NativeExpressAdContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NativeExpressAdContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.native_express_ad_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NativeExpressAdContainerBinding bind(@NonNull View rootView) {
    // With no child views to look up, null is the only failure checked here, so a null root fails
    // at once with a message naming the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a CardView throws ClassCastException.
    return new NativeExpressAdContainerBinding((CardView) rootView);
  }
}
