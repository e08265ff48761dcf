/*
 * Reads and writes one boolean premium flag kept in the private "com.user.data" shared
 * preferences, and the setter also hands the value on to PreferenceDataManager.
 */
package com.alrirel.premium;

import android.content.Context;
import android.content.SharedPreferences;

public class PremiumPreferenceDataManager {
    /**
     * Returns false when the key was never written.
     */
    public static boolean isPremium(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.user.data", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isPremium", false);
    }
    public static void setPremium(Context context, boolean isPremium){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.user.data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply() writes to disk asynchronously, but the in-memory value changes at once, so a
        // read right after sees it.
        editor.putBoolean("isPremium",isPremium).apply();
        // The app reads the flag from its DataStore, which takes the old file's value only once.
        sanity.podcast.freak.PreferenceDataManager.setPremium(context, isPremium);
    }
}
