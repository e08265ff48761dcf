/*
 * Binds the list screen layout: a RelativeLayout root holding a ProgressBar and a RecyclerView for
 * results. inflate creates the tree from list_fragment and passes it to bind. bind exposes the
 * root twice, as getRoot and as parentView, and looks up the two children, throwing if either is
 * absent.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sanity.podcast.freak.R;

public final class ListFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView; bind assigns the cast root here without any lookup.
   */
  @NonNull
  public final RelativeLayout parentView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView searchResultsList;

  private ListFragmentBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout parentView,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView searchResultsList) {
    this.rootView = rootView;
    this.parentView = parentView;
    this.progressBar = progressBar;
    this.searchResultsList = searchResultsList;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root has no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the return value is the list root; attaching, if asked,
    // happens next and needs a non-null parent.
    View root = inflater.inflate(R.layout.list_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListFragmentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root of the wrong type throws ClassCastException
      // rather than the missing-view exception.
      RelativeLayout parentView = (RelativeLayout) rootView;

      // progressBar is checked before searchResultsList, so it is the one named when both are
      // missing.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.searchResultsList;
      RecyclerView searchResultsList = ViewBindings.findChildViewById(rootView, id);
      if (searchResultsList == null) {
        break missingId;
      }

      return new ListFragmentBinding((RelativeLayout) rootView, parentView, progressBar,
          searchResultsList);
    }
    // The resource name of the failed id gives a readable message instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
