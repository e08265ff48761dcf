/*
 * Gives typed access to the views of the home_fragment layout. Either inflate overload builds the
 * view tree and passes it to bind. bind finds the ad container and the recycler by id and uses the
 * root itself as parentView, so getRoot and parentView return the same object. If a required child
 * is absent, binding stops with a NullPointerException that names the child's resource.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sanity.podcast.freak.R;

public final class HomeFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout adView;

  @NonNull
  public final RecyclerView menuElementsRecycler;

  @NonNull
  public final RelativeLayout parentView;

  private HomeFragmentBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout adView,
      @NonNull RecyclerView menuElementsRecycler, @NonNull RelativeLayout parentView) {
    this.rootView = rootView;
    this.adView = adView;
    this.menuElementsRecycler = menuElementsRecycler;
    this.parentView = parentView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than the parent, while a
    // non-null parent still supplies layout params for it; any attaching is done by addView below.
    View root = inflater.inflate(R.layout.home_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeFragmentBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    missingId: {
      id = R.id.ad_view;
      FrameLayout adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      id = R.id.menu_elements_recycler;
      RecyclerView menuElementsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (menuElementsRecycler == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's top element is not a RelativeLayout.
      RelativeLayout parentView = (RelativeLayout) rootView;

      return new HomeFragmentBinding((RelativeLayout) rootView, adView, menuElementsRecycler,
          parentView);
    }
    // id still holds the value from the failed lookup: with ad_view present but
    // menu_elements_recycler absent, the message names menu_elements_recycler.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
