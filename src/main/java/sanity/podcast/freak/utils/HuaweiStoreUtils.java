/*
 * Decides whether a one-off promo can still be offered by combining a fixed end-time check, a
 * stored used flag and an installed-app check from CommonOperations.
 */
package sanity.podcast.freak.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

import sanity.podcast.freak.CommonOperations;

public class HuaweiStoreUtils {
    final String promoShownKey = "HUAWEI_PROMO_SHOWN2";
    final String promoUsedKey = "HUAWEI_PROMO_USED";

    public boolean isPromoAvailable(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return isInHuaweiPromoTime() &&  !prefs.getBoolean(promoUsedKey, false) && CommonOperations.isHuaweiGalleryInstalled(context);
    }

    /**
     * Builds the cut-off from the current calendar with only year, month and day replaced, so its
     * time of day comes from now; the result is true strictly before that moment.
     */
    public static boolean isInHuaweiPromoTime() {
        Calendar now = Calendar.getInstance();
        Date nowDate = now.getTime();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, 2020);
        c.set(Calendar.MONTH, Calendar.SEPTEMBER);
        c.set(Calendar.DAY_OF_MONTH, 1);
        Date endDate = c.getTime();
        return nowDate.before(endDate);
    }
}
