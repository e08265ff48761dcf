/*
 * Binds the scoop settings layout: a ConstraintLayout root containing an app bar layout, a
 * Toolbar, a linear layout and a RecyclerView. The inflate methods create the view hierarchy and
 * pass it to bind, which resolves each child by id. If any required child is absent, no binding is
 * built; a NullPointerException names the first absent id instead.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import sanity.podcast.freak.R;

public final class ActivityScoopSettingsBinding implements ViewBinding {
  @NonNull
  public final AppBarLayout appBarLayout;

  /**
   * appbar is the Toolbar widget itself, separate from appBarLayout, which is looked up on its
   * own.
   */
  @NonNull
  public final Toolbar appbar;

  /**
   * coordinator and rootView refer to the same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout coordinator;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  private final ConstraintLayout rootView;

  private ActivityScoopSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull Toolbar appbar,
      @NonNull ConstraintLayout coordinator, @NonNull LinearLayout linearLayout,
      @NonNull RecyclerView recycler) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.appbar = appbar;
    this.coordinator = coordinator;
    this.linearLayout = linearLayout;
    this.recycler = recycler;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScoopSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScoopSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets the parent provide layout params without adding the
    // view. The explicit addView then attaches it only on request.
    View root = inflater.inflate(R.layout.activity_scoop_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScoopSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so breaking out leaves the id of the view that
    // failed. For example, a missing recycler leaves id at R.id.recycler, and the message ends
    // with that resource name.
    missingId: {
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.appbar;
      Toolbar appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      // This cast assumes the layout's root is a ConstraintLayout; any other root type fails here.
      ConstraintLayout coordinator = (ConstraintLayout) rootView;

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      return new ActivityScoopSettingsBinding((ConstraintLayout) rootView, appBarLayout, appbar,
          coordinator, linearLayout, recycler);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
