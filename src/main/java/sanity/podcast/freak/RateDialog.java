/*
 * Decides when to ask for an app rating and shows the rating dialog. The counters live in the
 * "prefs" SharedPreferences. RATE_COUNT_MY counts calls since the last prompt, and KEY_SHOWN_NUM
 * grows by one each time a prompt is due, so the gap between prompts widens. showAfterCount
 * advances these counters and calls show, which logs analytics events and stops future prompts
 * once the user taps any of its buttons.
 */
package sanity.podcast.freak;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import sanity.podcast.freak.activities.FeedbackActivity;

public class RateDialog {
    /**
     * Holds the dialog most recently built by show; the button handlers cancel it through this
     * field.
     */
    private static Dialog dialog;

    /**
     * Reads the same counters as showAfterCount without changing them. For example, KEY_SHOWN_NUM
     * 2 and multiplicator 3 give 6, so it returns true when the count is a multiple of 6. A
     * product of 0 becomes 1, which makes every count match.
     */
    public static boolean isTimeToShow(Context context, int multiplicator) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        int toShow = prefs.getInt("KEY_SHOWN_NUM", 1) * multiplicator;
        if(toShow == 0) toShow = 1;
        return prefs.getInt("RATE_COUNT_MY", 1) % toShow == 0;
    }
    public static void show(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);

        analytics.logEvent("rate_show", null);
        /** Alert Dialog Code Start*/

        final AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogView = inflater.inflate(R.layout.dialog_rate, null);


        dialog = alert_box.setView(dialogView).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Button rateButton = dialogView.findViewById(R.id.button_rate);
        TextView pleaseText = dialogView.findViewById(R.id.text_please);
        ImageView image = dialogView.findViewById(R.id.image);
        // A remote config flag swaps the text and image for an alternative pair.
        if(FirebaseRemoteConfig.getInstance().getBoolean("rate_second_text")) {
            pleaseText.setText(R.string.rate_please_help2);
            image.setImageResource(R.drawable.rate_emoji2);
        }

        rateButton.setOnClickListener(v -> {
            // The market: URI opens the store app; if no app handles it, the store's web page is
            // opened instead.
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                context.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            }

            analytics.logEvent("rate_open_gp", null);
            // Each of the three buttons sets RATE_SHOWN, after which showAfterCount never shows
            // the dialog again.
            prefs.edit().putBoolean(RateDialog.KEY_RATE_SHOWN, true).apply();


            dialog.cancel();

        });

        TextView no_button = dialogView.findViewById(R.id.button_no_rate);
        no_button.setOnClickListener(v -> {
            analytics.logEvent("rate_notopen_gp", null);
            prefs.edit().putBoolean(RateDialog.KEY_RATE_SHOWN, true).apply();

            dialog.cancel();
        });
        TextView feedback_button = dialogView.findViewById(R.id.button_feedback);
        feedback_button.setOnClickListener(v -> {
            context.startActivity(new Intent(context, FeedbackActivity.class));
            analytics.logEvent("rate_give_feed", null);
            prefs.edit().putBoolean(RateDialog.KEY_RATE_SHOWN, true).apply();

            dialog.cancel();
        });

        dialog.show();
        /** Alert Dialog Code End*/
    }

    public static void showAfterCount(final Context context, final int multiplicator) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        int toShow = prefs.getInt("KEY_SHOWN_NUM", 1) * multiplicator;
        if(toShow == 0) toShow = 1;
        int count = prefs.getInt("RATE_COUNT_MY", 1);
        // Example with multiplicator 3 and KEY_SHOWN_NUM 1: the first two calls see counts 1 and 2
        // and only increment. The third call sees 3, raises KEY_SHOWN_NUM to 2 and resets the
        // count to 1, so the next prompt needs a multiple of 6.
        if(count %  toShow == 0) {
            //first +1
            prefs.edit().putInt("KEY_SHOWN_NUM", prefs.getInt("KEY_SHOWN_NUM", 1) + 1).apply();
            // reset rate count
            prefs.edit().putInt("RATE_COUNT_MY", 1).apply();
            // The counters keep advancing after RATE_SHOWN is set; only the dialog is skipped.
            if(prefs.getBoolean(RateDialog.KEY_RATE_SHOWN, false))
                return;

            RateDialog.show(context);
        } else {
            prefs.edit().putInt("RATE_COUNT_MY", prefs.getInt("RATE_COUNT_MY", 1)+1).apply();
        }
    }

    private static final String KEY_RATE_SHOWN = "RATE_SHOWN";
}
