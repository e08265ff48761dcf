/*
 * Static helpers that report every database as unavailable and refuse to run any SQL statement.
 */
package sqlite.util

import androidx.sqlite.db.SupportSQLiteDatabase

abstract class SqliteUtils {
    companion object {
        @JvmStatic
        fun isAvailable(database: SupportSQLiteDatabase?) = false
        @JvmStatic
        fun execute(database: SupportSQLiteDatabase?, sql: String, bindArgs: Array<out Any?>?) {
            // Thrown whatever the database, SQL text or bind arguments, even null ones.
            throw UnsupportedOperationException()
        }
    }
}
