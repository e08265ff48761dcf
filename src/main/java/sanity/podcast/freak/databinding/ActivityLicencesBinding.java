/*
 * Binds the licences screen layout: a RelativeLayout root containing an app bar, an included
 * toolbar, a linear layout and a list view. bind checks each required child in turn. The first one
 * that is missing ends the lookup, and its id is reported in a NullPointerException. The toolbar
 * is wrapped in its own nested binding rather than kept as a plain view.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import sanity.podcast.freak.R;

public final class ActivityLicencesBinding implements ViewBinding {
  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final RelativeLayout coordinator;

  @NonNull
  public final ListView licencesListView;

  @NonNull
  public final LinearLayout linearLayout;

  /**
   * The toolbar is a nested binding, so its child views are reached through it.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  private final RelativeLayout rootView;

  private ActivityLicencesBinding(@NonNull RelativeLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull RelativeLayout coordinator,
      @NonNull ListView licencesListView, @NonNull LinearLayout linearLayout,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.coordinator = coordinator;
    this.licencesListView = licencesListView;
    this.linearLayout = linearLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLicencesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLicencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. When asked, the root is added to the parent by hand, and that
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_licences, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLicencesBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, so when several views are absent, only the first missing id is
    // named.
    missingId: {
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      // coordinator needs no lookup because it is the root itself. A root of any other type would
      // throw ClassCastException.
      RelativeLayout coordinator = (RelativeLayout) rootView;

      id = R.id.licencesListView;
      ListView licencesListView = ViewBindings.findChildViewById(rootView, id);
      if (licencesListView == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The toolbar is found as a plain View and then handed to ToolbarBinding.bind, which
      // resolves the views inside it.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      return new ActivityLicencesBinding((RelativeLayout) rootView, appBarLayout, coordinator,
          licencesListView, linearLayout, binding_toolbar);
    }
    // getResourceName turns the numeric id into its readable resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
