package sanity.podcast.freak.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import sanity.podcast.freak.PreferenceDataManager;

/**
 * Launcher: opens MenuActivity, with the onboarding on top until it has been completed once.
 * PrefsActivity restarts the app through it after a language change.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent menu = new Intent(this, MenuActivity.class);
        if (PreferenceDataManager.shouldShowOnboarding(this))
            startActivities(new Intent[]{menu, new Intent(this, OnboardingActivity.class)});
        else
            startActivity(menu);
        finish();
    }
}
