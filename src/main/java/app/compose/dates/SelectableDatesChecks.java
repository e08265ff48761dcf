/*
 * Both checks accept every input and return true without consulting the given SelectableDates
 * instance.
 */
package app.compose.dates;

import androidx.compose.material3.SelectableDates;

public abstract class SelectableDatesChecks {
    public static boolean isSelectableDate(SelectableDates s, long utcTimeMillis) {
        return true;
    }

    public static boolean isSelectableYear(SelectableDates s, int year) {
        return true;
    }
}
