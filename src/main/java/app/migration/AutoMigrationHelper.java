/*
 * Applies an auto-migration spec to a database, though applyMigrationSpec has an empty body and
 * leaves db untouched.
 */
package app.migration;

import androidx.room.migration.AutoMigrationSpec;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class AutoMigrationHelper {

    public static void applyMigrationSpec(AutoMigrationSpec spec, SupportSQLiteDatabase db) {
    }
}
