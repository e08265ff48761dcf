/*
 * Records when an interstitial last made an impression and decides whether enough whole hours have
 * passed to show another. The time is stored in the default shared preferences under one key, as a
 * minute-precision "yyyy-MM-dd HH:mm" string. recordShown writes the current time, and
 * shouldShowInterstitialAds reads it back through getLastShownDate.
 */
package ad.handling;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.socks.library.KLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * To handle global behavior of adverts
 * */
public class AdUtils {
    private static Date getLastShownDate(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lastShown = preferences.getString("getLastInterstitialShownDate", "");
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // With nothing stored, this saves and returns 1 February 2000, keeping the current hour
        // and minute, so the first check always sees a gap far larger than any realistic maxHours.
        if (lastShown.equals("")){
            // Save FEB, 1 2000
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, 2000);
            cal.set(Calendar.MONTH, Calendar.FEBRUARY);
            cal.set(Calendar.DAY_OF_MONTH, 1);

            Date randomDate = cal.getTime();
            String mDate = formatter.format(randomDate);

            preferences.edit().putString("getLastInterstitialShownDate", mDate).apply();
            return randomDate;
        }

        Date returnDate;
        try {
            returnDate = formatter.parse(lastShown);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable value counts as the present moment, so the gap is 0 hours and the
            // check returns false for any maxHours of 0 or more.
            returnDate = Calendar.getInstance().getTime();
        }
        return returnDate;
    }





    static void recordShown(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String format = formatter.format(Calendar.getInstance().getTime());
        preferences.edit().putString("getLastInterstitialShownDate", format).apply();
    }

    public static boolean shouldShowInterstitialAds(Context context, int maxHours) {
        Calendar calendar = Calendar.getInstance();
        Date currentDate = calendar.getTime();
        Date lastShown = getLastShownDate(context);

        // A stored time later than now, for example after the device clock moved back, always
        // allows a show.
        if (lastShown.getTime() > currentDate.getTime()){
            return true;
        }

        long diff = Math.abs(currentDate.getTime() - lastShown.getTime());
        // The conversion truncates: a gap of 2h59m becomes 2, so with maxHours 2 the check returns
        // false; a show needs at least 3 whole hours.
        long diffHours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);

        KLog.d(lastShown);
        KLog.d(diffHours);

        return diffHours > maxHours;
    }
}
