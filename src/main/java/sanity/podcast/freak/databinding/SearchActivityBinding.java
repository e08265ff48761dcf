/*
 * Binds the search screen layout and exposes its controls container, floating search view, list
 * frame and inner relative layout as typed fields. inflate creates the layout detached, adds it to
 * the given parent if asked, then hands it to bind, which looks up each child by id in a fixed
 * order. A root that is not a CoordinatorLayout makes bind fail with a cast exception, but only
 * after all lookups succeed.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.arlib.floatingsearchview.FloatingSearchView;

import sanity.podcast.freak.R;

public final class SearchActivityBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout controlsContainer;

  @NonNull
  public final FloatingSearchView floatingSearchView;

  @NonNull
  public final FrameLayout listFragment;

  @NonNull
  public final RelativeLayout parentView;

  private SearchActivityBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout controlsContainer,
      @NonNull FloatingSearchView floatingSearchView, @NonNull FrameLayout listFragment,
      @NonNull RelativeLayout parentView) {
    this.rootView = rootView;
    this.controlsContainer = controlsContainer;
    this.floatingSearchView = floatingSearchView;
    this.listFragment = listFragment;
    this.parentView = parentView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Short form with no parent: the root is returned unattached and without layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_activity, parent, false);
    // Adding the view only after inflating with attach set to false means the value passed to bind
    // is the layout root rather than the parent. A true flag with a null parent throws from
    // addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchActivityBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each lookup stores its id before searching, so a break leaves id naming the first absent
    // view in lookup order. Views after that one are never searched.
    missingId: {
      id = R.id.controls_container;
      LinearLayout controlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (controlsContainer == null) {
        break missingId;
      }

      id = R.id.floating_search_view;
      FloatingSearchView floatingSearchView = ViewBindings.findChildViewById(rootView, id);
      if (floatingSearchView == null) {
        break missingId;
      }

      id = R.id.list_fragment;
      FrameLayout listFragment = ViewBindings.findChildViewById(rootView, id);
      if (listFragment == null) {
        break missingId;
      }

      id = R.id.parentView;
      RelativeLayout parentView = ViewBindings.findChildViewById(rootView, id);
      if (parentView == null) {
        break missingId;
      }

      return new SearchActivityBinding((CoordinatorLayout) rootView, controlsContainer,
          floatingSearchView, listFragment, parentView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
