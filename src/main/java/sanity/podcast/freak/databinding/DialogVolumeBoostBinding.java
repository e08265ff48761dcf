/*
 * Wraps the dialog_volume_boost layout in an object with typed references to its RelativeLayout
 * root, one SeekBar and two TextViews. Both inflate overloads end in bind, which looks up each
 * child by id and builds the instance only when all three are found, so every field is non-null
 * once an instance exists.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sanity.podcast.freak.R;

public final class DialogVolumeBoostBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView tvDbMax;

  @NonNull
  public final TextView tvDbSet;

  private DialogVolumeBoostBinding(@NonNull RelativeLayout rootView, @NonNull SeekBar seekBar,
      @NonNull TextView tvDbMax, @NonNull TextView tvDbSet) {
    this.rootView = rootView;
    this.seekBar = seekBar;
    this.tvDbMax = tvDbMax;
    this.tvDbSet = tvDbSet;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVolumeBoostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVolumeBoostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the inflater from attaching, so parent only supplies layout params; attaching
    // happens below, which means parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_volume_boost, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVolumeBoostBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break leaves id on the first view not found; if
    // tvDbMax is absent, the message names tvDbMax and tvDbSet is never searched.
    missingId: {
      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.tvDbMax;
      TextView tvDbMax = ViewBindings.findChildViewById(rootView, id);
      if (tvDbMax == null) {
        break missingId;
      }

      id = R.id.tvDbSet;
      TextView tvDbSet = ViewBindings.findChildViewById(rootView, id);
      if (tvDbSet == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the supplied root is not a RelativeLayout.
      return new DialogVolumeBoostBinding((RelativeLayout) rootView, seekBar, tvDbMax, tvDbSet);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
