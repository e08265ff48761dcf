/*
 * Binds the filter_header layout: a LinearLayout root holding an EditText and an IconicsImageView.
 * The inflate overloads create the view tree and delegate to bind, which resolves both children by
 * id and throws if either is absent, so a constructed binding always holds both views.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mikepenz.iconics.view.IconicsImageView;

import sanity.podcast.freak.R;

public final class FilterHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText filterEditText;

  @NonNull
  public final IconicsImageView filterMore;

  private FilterHeaderBinding(@NonNull LinearLayout rootView, @NonNull EditText filterEditText,
      @NonNull IconicsImageView filterMore) {
    this.rootView = rootView;
    this.filterEditText = filterEditText;
    this.filterMore = filterMore;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FilterHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given here, so the root is returned detached, without layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FilterHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and attaching by hand means parent must not be null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.filter_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilterHeaderBinding bind(@NonNull View rootView) {
    int id;
    // A break from this block jumps to the error path with id naming the view that was not found;
    // if filterEditText is absent, filterMore is never looked up.
    missingId: {
      id = R.id.filterEditText;
      EditText filterEditText = ViewBindings.findChildViewById(rootView, id);
      if (filterEditText == null) {
        break missingId;
      }

      id = R.id.filterMore;
      IconicsImageView filterMore = ViewBindings.findChildViewById(rootView, id);
      if (filterMore == null) {
        break missingId;
      }

      // The cast fails with ClassCastException when the given root is not a LinearLayout.
      return new FilterHeaderBinding((LinearLayout) rootView, filterEditText, filterMore);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
