/*
 * Binds the feedback_activity layout, a RelativeLayout root with a Button, an EditText, a
 * LinearLayout and a TextView, to final fields. Both inflate overloads inflate the layout and hand
 * the result to bind. bind resolves the four children by id, in the order they are declared, and
 * throws naming the first id it cannot find. Instances are only created through bind, so none of
 * these fields is ever null.
 */
package sanity.podcast.freak.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sanity.podcast.freak.R;

public final class FeedbackActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btFeedback;

  @NonNull
  public final EditText etFeedback;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final TextView textView1;

  private FeedbackActivityBinding(@NonNull RelativeLayout rootView, @NonNull Button btFeedback,
      @NonNull EditText etFeedback, @NonNull LinearLayout linearLayout2,
      @NonNull TextView textView1) {
    this.rootView = rootView;
    this.btFeedback = btFeedback;
    this.etFeedback = etFeedback;
    this.linearLayout2 = linearLayout2;
    this.textView1 = textView1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedbackActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form leaves the new view unattached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedbackActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; it is done by addView below only when asked, and
    // then a null parent throws.
    View root = inflater.inflate(R.layout.feedback_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedbackActivityBinding bind(@NonNull View rootView) {
    int id;
    // Because id is reassigned before every lookup, the failure path can report which view was
    // absent; if linearLayout2 is missing, btFeedback and etFeedback were found, textView1 is not
    // searched, and the message ends with the resource name of linearLayout2.
    missingId: {
      id = R.id.btFeedback;
      Button btFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btFeedback == null) {
        break missingId;
      }

      id = R.id.etFeedback;
      EditText etFeedback = ViewBindings.findChildViewById(rootView, id);
      if (etFeedback == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      return new FeedbackActivityBinding((RelativeLayout) rootView, btFeedback, etFeedback,
          linearLayout2, textView1);
    }
    // getResourceName turns the numeric id into a readable package:type/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
