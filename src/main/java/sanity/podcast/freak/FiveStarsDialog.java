/*
 * Shows a rating prompt once a set number of calls is reached and routes the answer: high ratings
 * open the app's store listing, lower non-zero ones a mail to the support address. The call
 * counter and the answered flag live in the private "prefs" SharedPreferences, so they survive
 * restarts. showAfter updates the counter and opens the dialog, and the OK handler sets the flag
 * and picks the target. The setters return the instance so they can be chained before showAfter.
 */
package sanity.podcast.freak;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

/**
 * "Rate this app" dialog with five stars. A rating at or above the upper bound (or any rating in
 * force mode) opens the app's store page; a lower one opens a mail to the support address. Once
 * answered it is not shown again.
 */
public class FiveStarsDialog {
    private static final String KEY_COUNT = "FIVE_STARS_COUNT";
    private static final String KEY_DONE = "FIVE_STARS_DONE";

    private final Context context;
    private final String supportEmail;
    private boolean forceMode;
    /**
     * Compared with the whole-star rating: with 4, ratings 4 and 5 open the store, and 1 to 3 send
     * feedback.
     */
    private int upperBound = 4;

    public FiveStarsDialog(Context context, String supportEmail) {
        this.context = context;
        this.supportEmail = supportEmail;
    }

    public FiveStarsDialog setForceMode(boolean forceMode) {
        this.forceMode = forceMode;
        return this;
    }

    public FiveStarsDialog setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        return this;
    }

    /**
     * Counts the calls and shows the dialog from the given number of calls on, until it is answered.
     */
    public void showAfter(int numberOfAccess) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The count goes up on every call, also once answered; with showAfter(3) the first two
        // calls skip and each later call shows the dialog until it is answered.
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_COUNT, count).apply();
        if (count >= numberOfAccess && !prefs.getBoolean(KEY_DONE, false)) {
            show(prefs);
        }
    }

    private void show(SharedPreferences prefs) {
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));

        new AlertDialog.Builder(context)
                .setTitle(R.string.rate)
                .setView(frame)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Only OK marks it answered, and before leaving the app. Cancel or dismissing
                    // leaves the flag unset, so the dialog comes back on the next qualifying call.
                    // A zero rating on OK outside force mode opens nothing but still ends the
                    // prompts.
                    prefs.edit().putBoolean(KEY_DONE, true).apply();
                    if (forceMode || ratingBar.getRating() >= upperBound) {
                        openStore();
                    } else if (ratingBar.getRating() > 0) {
                        sendFeedback();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void openStore() {
        try {
            // The market: link opens the store app; when no app handles it, the web store page is
            // opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    private void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
