/*
 * Declares a Realm library module that takes in every Realm model class.
 */
package sanity.itunespodcastcollector.podcast;

import io.realm.annotations.RealmModule;

@RealmModule(library = true, allClasses = true)
public class MyLibraryModule {}
