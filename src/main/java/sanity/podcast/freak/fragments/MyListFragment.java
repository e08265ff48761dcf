/*
 * Adds an empty-state view to a list fragment's parent_view whenever the subclass's isListEmpty
 * reports no items, and removes it otherwise. handleEmptyState inflates that view once per view
 * hierarchy, adds or removes it, and fills its text and icon from setEmptyText and setEmptyIcon.
 * onResume runs it, and onDestroyView detaches and drops the view so the next hierarchy inflates a
 * new one. Nested fragments that exit use a static 150-unit AlphaAnimation.
 */
package sanity.podcast.freak.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikepenz.iconics.view.IconicsImageView;

import sanity.podcast.freak.R;

public abstract class MyListFragment extends MyFragment {

    static final private Animation fadeAnimation = new AlphaAnimation(1f, 1f);

    static {
        fadeAnimation.setDuration(150);
    }

    private View emptyView;
    /**
     * Tracks whether emptyView is currently a child of parent_view, so it is never added twice or
     * removed when absent.
     */
    private boolean emptyViewAdded;
    private String emptyText;
    private String emptyIcon;

    protected void handleEmptyState() {
        // Before the view exists, or after it is gone, there is no parent_view, so nothing
        // happens.
        if (getView() == null) return;
        RelativeLayout parentView = getView().findViewById(R.id.parent_view);
        if (emptyView == null) {
            // Inflated without a parent, so MATCH_PARENT params are set explicitly to make it fill
            // parent_view.
            emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_empty, null, false);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            emptyView.setLayoutParams(params);
        }

        if (isListEmpty()) {
            if (!emptyViewAdded) {
                parentView.addView(emptyView);
                emptyViewAdded = true;
            }
            TextView textView = emptyView.findViewById(R.id.emptyText);
            textView.setText(emptyText);
            IconicsImageView imageView = emptyView.findViewById(R.id.emptyIcon);
            // With no icon set, the image is hidden and only the text shows.
            if (emptyIcon != null) {
                imageView.getIcon().icon(emptyIcon);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        } else {
            if (emptyViewAdded) {
                parentView.removeView(emptyView);
                emptyViewAdded = false;
            }
        }
    }

    protected abstract boolean isListEmpty();

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only an exiting fragment that has a parent fragment gets fadeAnimation. All other cases
        // use the default.
        if (!enter && getParentFragment() != null) {
            return fadeAnimation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (emptyViewAdded) {
            // emptyView belongs to this view hierarchy and is detached and dropped with it.
            RelativeLayout parentView = getView().findViewById(R.id.parent_view);
            parentView.removeView(emptyView);
            emptyViewAdded = false;
        }
        emptyView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        handleEmptyState();
    }

    public void setEmptyIcon(String emptyIcon) {
        this.emptyIcon = emptyIcon;
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }
}
