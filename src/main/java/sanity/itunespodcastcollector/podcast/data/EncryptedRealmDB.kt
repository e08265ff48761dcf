package sanity.itunespodcastcollector.podcast.data

import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import io.realm.annotations.RealmModule

class EncryptedRealmDB {

    @RealmModule(classes = [AuthData::class], library = true)
    class LibraryModule

    /**
     * Migration without an implementation; equals and hashCode make all instances compare equal.
     */
    class MyMigration: RealmMigration {
        override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
            TODO("Not yet implemented")
        }

        override fun equals(other: Any?): Boolean {
            return  other is MyMigration
        }

        override fun hashCode(): Int {
            return 38
        }
    }

    companion object {
        private fun openRealm(): Realm {
            val config = RealmConfiguration.Builder()
                .name("encryptedrealm.realm")
                .schemaVersion(1)
                .allowQueriesOnUiThread(true)
                .allowWritesOnUiThread(true)
                .modules(LibraryModule())
                .migration(MyMigration())
                .deleteRealmIfMigrationNeeded() //TODO this is not ideal since it will delete the whole db if a migration is needed (without saving existing data. Better would be to perform a data-preserving migration)
                .build()
            // Each call opens a fresh instance from this config; callers must close it, as both
            // methods below do.
            return Realm.getInstance(config)
        }

        fun getAuthData(feed : String): AuthData? {
            val realm = openRealm()
            // Only the first match is returned; null when no row has this feed.
            val element = realm.where(AuthData::class.java).equalTo("feed", feed).findFirst()
            val result = if (element != null)
                // The object is detached before the realm closes below, so callers can read it
                // after close; a managed result would be invalid then.
                realm.copyFromRealm(element)
            else
                null
            realm.close()
            return result
        }

        fun saveAuthData(authData: AuthData){
            val realm = openRealm()
            // copyToRealmOrUpdate needs a primary key on AuthData; an existing row with the same
            // key is overwritten, otherwise one is inserted.
            realm.executeTransaction{realm.copyToRealmOrUpdate(authData)}
            realm.close()
        }
    }
}
