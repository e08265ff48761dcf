package sanity.podcast.freak.activities;

import android.app.AlertDialog;
import android.content.Context;

import androidx.preference.Preference;

import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;

/**
 * The privacy row of the settings (shown only in the EEA or where the location is unknown): lets
 * the user choose between personalised and non-personalised ads. The choice is stored as the
 * GDPR consent, true for personalised ads.
 */
public class PrivacyPolicyClickListener implements Preference.OnPreferenceClickListener {

    private final PrefsActivity.PrefsFragment fragment;

    public PrivacyPolicyClickListener(PrefsActivity.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context context = fragment.getActivity();
        if (context == null) {
            return false;
        }

        String[] choices = {context.getString(R.string.personalised_ads), context.getString(R.string.non_personalised_ads)};
        int checked = PreferenceDataManager.getGDPR(context) ? 0 : 1;

        new AlertDialog.Builder(context)
            .setTitle(preference.getTitle())
            .setSingleChoiceItems(choices, checked, (dialog, which) -> {
                try {
                    PreferenceDataManager.setGDPR(context, which == 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
        return true;
    }
}
