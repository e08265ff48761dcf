/*
 * Gives each thread its own access point to one Realm database that holds podcasts, episodes,
 * bookmarks, playlists, download records and per-episode listening data. getInstance keeps one
 * manager per thread in a concurrent map, and each manager opens its own Realm from a shared
 * configuration that is built once under the class lock. Building the configuration opens the
 * database once so the schema migration runs early; an unreadable file is deleted and replaced
 * from a backup copy in external storage. Reads return either live results bound to the calling
 * thread's Realm or detached copies, and most writes open their own transaction, so they must not
 * be nested inside another one. Threads that obtain a manager release it with finishInstance, and
 * managers from getUniqueInstance are released with finishUniqueRealm.
 */
package sanity.podcast.freak;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.getkeepsafe.relinker.MissingLibraryException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.socks.library.KLog;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.exceptions.RealmFileException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

import sanity.itunespodcastcollector.podcast.MyLibraryModule;
import sanity.itunespodcastcollector.podcast.MyUtils;
import sanity.itunespodcastcollector.podcast.data.Bookmark;
import sanity.itunespodcastcollector.podcast.data.DownloadInfo;
import sanity.itunespodcastcollector.podcast.data.DownloadManagerInfo;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.itunespodcastcollector.podcast.data.UserEpisodeData;
import sanity.podcast.freak.services.DownloadEpisodeService;
import sanity.podcast.freak.wear.WearLibrarySync;
import sanity.podcast.freak.workers.CleanDBWorker;
import sanity.podcast.freak.workers.UpdateNewSubscribedEpisodesWorker;

import timber.log.Timber;

/**
 * Instances come only from the static factories and from updatePodcast, because the constructor is
 * private; every instance method works on the Realm held by that instance.
 */
public class UserDataManager {

    /**
     * Shared by all managers and threads. It stays null until getLibraryConfig finishes its first
     * build, and it stays null again if that build throws, so later calls retry the build.
     */
    private static volatile RealmConfiguration realmConfig = null;
    /**
     * Keyed by the Thread object. Entries for threads that have ended are pruned on every
     * getInstance call, and finishInstance removes the calling thread's entry.
     */
    private static ConcurrentMap<Thread, UserDataManager> managersByThread = new ConcurrentHashMap<>();


    /**
     * Null when the native library is missing or when opening fails with IllegalArgumentException.
     * Methods that check for null return empty defaults; methods without that check require an
     * open Realm.
     */
    private Realm realm;
    private Context appContext;
    /**
     * Static, so the warning toast about the missing native library appears only once, whether it
     * comes from the constructor or from getLibraryConfig.
     */
    private static boolean missingLibraryToastShown = false;

    /**
     * If Realm.init throws MissingLibraryException, both realm and appContext stay null. The
     * manager is still returned, and callers then get the empty results of the null-checking
     * methods.
     */
    private UserDataManager(Context context) {

        try {
            Realm.init(context);

            // Keeping the application context, rather than an Activity, lets a manager stored in
            // the static map outlive any screen. The passed context is used only when it has no
            // application context.
            appContext = context != null ? context.getApplicationContext() : null;
            if (appContext == null)
                appContext = context;

            // openRealm builds the shared configuration first if no other manager has built it
            // yet.
            realm = openRealm();
        } catch (MissingLibraryException e) {
            CommonOperations.crashLog("MissingLibraryException");
            KLog.w("missingLibraryException");
            e.printStackTrace();
            try {
                if (!missingLibraryToastShown) {
                    // Creating a toast can throw on a thread without a Looper, which is why this
                    // call has its own catch.
                    Toast.makeText(context, R.string.system_modified, Toast.LENGTH_LONG).show();
                    missingLibraryToastShown = true;
                }
            } catch (Exception e1) {
                // Nothing to do
            }
            return;
        }

    }

    /**
     * Synchronized on the class together with getLibraryConfig, so compaction never overlaps the
     * first configuration build. It returns true only when Realm reports that the file was
     * compacted; any failure of the compaction itself yields false.
     */
    public synchronized static boolean compactRealm(Context context) {
        try {
            RealmConfiguration realmConfig = getLibraryConfig(context);
            if (realmConfig == null)
                return false;

            try {
                if (Realm.compactRealm(realmConfig)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IllegalArgumentException | RealmFileException e) {
            e.printStackTrace();
            // Errors raised while getting the configuration make this thread's manager delete the
            // file and restore the backup. The manager is then closed, so the next getInstance
            // opens a fresh one.
            UserDataManager.getInstance(context).recoverRealm();
            UserDataManager.getInstance(context).finishInstance();
        }
        return false;
    }

    /**
     * Not synchronized: the concurrent map makes get and put safe, and only the current thread
     * ever writes its own key. A manager is rebuilt when its Realm was closed; a manager whose
     * realm is null is reused as it is.
     */
    @SuppressWarnings("StaticFieldLeak")
    public static UserDataManager getInstance(Context context) {
        // Pruning first means managers left by threads that have ended don't pile up in the map.
        // Their Realms are only dropped here, never closed.
        removeDeadThreadManagers();

        UserDataManager manager = managersByThread.get(Thread.currentThread());
        // Example: after finishInstance or recoverRealm closed this thread's Realm,
        // realm.isClosed() is true, so a new manager with a freshly opened Realm replaces the
        // stale entry.
        if (manager == null || (manager.realm != null && manager.realm.isClosed())) {
            manager = new UserDataManager(context);
            managersByThread.put(Thread.currentThread(), manager);
        }

        return manager;

    }

    /**
     * Returns the shared configuration, or null when the file can't be accessed or the native
     * library is missing. Database file name, schema version 27 and migration are fixed here, and
     * raising the version requires MyMigration to handle the step.
     */
    public static synchronized RealmConfiguration getLibraryConfig(Context context) {
        try {
            // Realm.init must run before a RealmConfiguration.Builder is created, so it is called
            // on every entry even after the configuration exists.
            Realm.init(context);

            if (realmConfig == null) {
                // The two UI-thread flags let queries and writes run on the main thread without
                // Realm throwing. The module limits the schema to the classes that MyLibraryModule
                // declares.
                RealmConfiguration configuration = new RealmConfiguration.Builder()
                        .name("userdata.realm")
                        .allowQueriesOnUiThread(true)
                        .allowWritesOnUiThread(true)
                        .modules(new MyLibraryModule())
                        .schemaVersion(27)
                        .migration(new MyMigration())
                        .build();

                // Opening once while the class lock is held runs any pending migration now, before
                // the configuration is published to other threads. Errors from that open are
                // logged in runMigration and don't prevent publishing.
                runMigration(configuration);

                realmConfig = configuration;
            }
        } catch (RealmFileException e) {
            CommonOperations.crashLog("RealmFileException");
            Log.e("Realm", "Realm file error", e);
            // Only an AppCompatActivity context is shown the storage error and finished. Any other
            // context just gets null back.
            if (context instanceof AppCompatActivity) {
                Toast.makeText(context, R.string.permission_or_storage_error, Toast.LENGTH_LONG).show();
                ((AppCompatActivity) context).finish();
            }
            return null;
        } catch (MissingLibraryException e) {
            CommonOperations.crashLog("MissingLibraryException");
            KLog.w("missingLibraryException");
            e.printStackTrace();
            try {
                if (!missingLibraryToastShown) {
                    Toast.makeText(context, R.string.system_modified, Toast.LENGTH_LONG).show();
                    missingLibraryToastShown = true;
                }
            } catch (Exception e1) {
                // Nothing to do
            }
            return null;
        }

        return realmConfig;
    }

    /**
     * Zero until the configuration exists. After that it counts the open Realm instances for this
     * configuration across all threads.
     */
    public static int getRealmInstanceCount() {
        if (realmConfig == null)
            return 0;
        return Realm.getGlobalInstanceCount(realmConfig);
    }

    /**
     * The manager is not stored in the per-thread map, so the caller owns it and must close it
     * with finishUniqueRealm. finishInstance would also remove whatever manager this thread has
     * registered.
     */
    public static UserDataManager getUniqueInstance(Context context) {
        return new UserDataManager(context);
    }

    /**
     * Runs on a new thread. The size is measured in MB by dividing bytes by 1048576 (1024 × 1024);
     * for example, 41943040 bytes gives 40.0, which is above 30, so compaction is attempted and
     * the result is logged.
     */
    public static void handleBigRealmFile(Context context) {
        new Thread(() -> {
            RealmConfiguration libraryConfig = getLibraryConfig(context);
            if (libraryConfig == null)
                return;
            float originalSize = new File(libraryConfig.getPath()).length() / 1048576F;
            CommonOperations.crashLog("realm size = " + originalSize + " MB");
            if (originalSize > 30) {
                // Compaction runs before this thread opens its own manager below, so this thread
                // holds no instance of the file yet.
                boolean success = UserDataManager.compactRealm(context);

                // These getInstance calls register a manager for this short-lived thread;
                // finishInstance at the end closes its Realm and removes the entry.
                CommonOperations.crashLog("sub count = " + UserDataManager.getInstance(context).getSubscribedPodcasts().size());
                CommonOperations.crashLog("episodes count = " + UserDataManager.getInstance(context).getAllEpisodes().size());

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                Bundle bundle = new Bundle();
                // The event value has the form "true - 40.0 -> 12.5": success flag, size before
                // and size after, both in MB.
                bundle.putString("size_change", success + " - " + originalSize + " -> " + new File(libraryConfig.getPath()).length() / 1048576F);
                mFirebaseAnalytics.logEvent("compacting_realm", bundle);

                UserDataManager.getInstance(context).finishInstance();
            }
        }).start();
    }

    /**
     * Null-safe, so managers left without a Realm can still be finished.
     */
    private void closeRealm(Realm realmIn) {
        if (realmIn != null)
            realmIn.close();
    }

    /**
     * Opens its own transaction, so callers must not be inside one; Realm throws
     * IllegalStateException on a nested beginTransaction. Bookmarks are matched through their
     * episode link by id.
     */
    private void deleteBookmarksForEpisode(Episode episode) {
        realm.beginTransaction();
        RealmResults<Bookmark> bookmarks = realm.where(Bookmark.class).equalTo("episode.id", episode.getId()).sort("time", Sort.ASCENDING).findAll();
        if (bookmarks != null)
            bookmarks.deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * A RealmFileException leads to one recovery and one retry, and a second failure propagates to
     * the caller. An IllegalArgumentException from getInstance yields a null Realm, which the
     * null-checking methods treat as no database.
     */
    private Realm openRealm() {

        if (realmConfig == null)
            realmConfig = getLibraryConfig(appContext);

        try {
            return Realm.getInstance(realmConfig);
        } catch (RealmFileException e) {
            // Restore the backup and retry
            e.printStackTrace();
            recoverRealm();
            return Realm.getInstance(realmConfig);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Closes this manager's own Realm before deleting, because Realm won't delete a file that is
     * still open. The realm field is left closed, so getInstance replaces this manager on the next
     * call.
     */
    private void recoverRealm() {
        closeRealm(realm);
        Realm.deleteRealm(realmConfig);

        // The backup is looked up under a fixed file name in the first external files directory of
        // the app.
        final File srcPath = new File(ContextCompat.getExternalFilesDirs(appContext, null)[0]
                + "/" + "podcast-go-backup.realm");
        FileOperations.restoreRealmBackup(appContext, Uri.fromFile(srcPath));

        // Make sure we can open the file
        try {
            Realm.getInstance(realmConfig).close();
        } catch (RealmFileException e1) {
            // Still unreadable: delete the file
            Realm.deleteRealm(realmConfig);
        }
    }

    /**
     * Removing entries while iterating is allowed because ConcurrentHashMap iterators are weakly
     * consistent and don't throw ConcurrentModificationException.
     */
    private static void removeDeadThreadManagers() {
        Iterator<Thread> iterator = managersByThread.keySet().iterator();
        while (iterator.hasNext()) {
            Thread thread = iterator.next();
            if (!thread.isAlive()) {
                managersByThread.remove(thread);
            }
        }
    }

    /**
     * Open-and-close exists only for the side effect of running the migration. Failures are logged
     * instead of thrown, so getLibraryConfig continues either way.
     */
    private static void runMigration(RealmConfiguration realmConfig) {
        try {
            Realm.getInstance(realmConfig).close();
        } catch (RealmFileException | IllegalArgumentException e) {
            CommonOperations.crashLog("runMigration: " + e);
        }
    }

    // Bookmark
    public void addBookmark(Bookmark bookmark) {
        // copyToRealmOrUpdate stores the bookmark by its primary key, so saving one whose id
        // already exists overwrites it instead of adding a duplicate.
        CommonOperations.crashLog("addBookmark - " + bookmark);

        realm.beginTransaction();
        realm.copyToRealmOrUpdate(bookmark);
        realm.commitTransaction();
    }

    // Episode playlist
    public void addEpisodeToPlaylist(Episode episode, String playlistName) {
        // The playlist is fetched before beginTransaction because getPlaylist may create it in a
        // transaction of its own. Adding an episode that is already on the list does nothing.
        EpisodePlaylist playlist = getPlaylist(playlistName);

        realm.beginTransaction();
        if (!playlist.getEpisodes().contains(episode))
            playlist.getEpisodes().add(episode);
        realm.commitTransaction();
    }

    // New episodes
    public void addNewSubscribedEpisode(Episode episode) {
        CommonOperations.crashLog("addNewSubscribedEpisode - " + episode);
        // The flag is set on the incoming object too, so the caller's copy reflects the change
        // even when the stored version is the one saved.
        episode.setNew(true);

        // getEpisodeData may return a managed object; detaching it lets setNew run outside a
        // transaction. If a stored version exists (matched by id, guid or audio URL), it is marked
        // new and saved in place of the incoming data, so its stored fields are kept.
        Episode episodeData = copyFromRealm(getEpisodeData(episode));
        if (episodeData != null) {
            episodeData.setNew(true);
            episode = episodeData;
        }

        realm.beginTransaction();
        realm.copyToRealmOrUpdate(episode);
        realm.commitTransaction();

        // Each of the write paths that changes the new-episode set or subscriptions asks the wear
        // library sync to refresh afterwards.
        if (appContext != null)
            WearLibrarySync.requestSync(appContext);

    }

    /**
     * executeTransaction throws IllegalStateException when a transaction is already open or the
     * Realm belongs to another thread. The fallback then writes through a fresh Realm opened on
     * this thread.
     */
    public void addNewSubscribedEpisodes(List<Episode> episodes) {
        CommonOperations.crashLog("addNewSubscribedEpisodes - " + episodes);

        try {
            realm.executeTransaction(realm -> realm.copyToRealmOrUpdate(episodes));
        } catch (IllegalStateException e) {
            UserDataManager uniqueInstance = UserDataManager.getUniqueInstance(appContext);
            // When the fresh instance reports an open transaction, the episodes join it without a
            // commit here; otherwise they get their own transaction.
            if (uniqueInstance.getRealm().isInTransaction())
                uniqueInstance.getRealm().copyToRealmOrUpdate(episodes);
            else
                uniqueInstance.getRealm().executeTransaction(realm -> {
                    uniqueInstance.getRealm().copyToRealmOrUpdate(episodes);
                });
            // Only the fresh instance is closed; this manager and the per-thread map stay as they
            // were.
            uniqueInstance.finishUniqueRealm();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // An IllegalArgumentException leaves the episodes unsaved and schedules the database
            // cleanup worker to run right away.
            CleanDBWorker.scheduleJobNow(appContext);
        }

        if (appContext != null)
            WearLibrarySync.requestSync(appContext);
    }

    // Podcast
    public void addOrUpdatePodcast(Podcast podcast) {
        // Does nothing when the manager has no Realm; see insertOrUpdate.
        insertOrUpdate(podcast);
    }

    public void changeBookmarkName(Bookmark bookmark, String name) {
        CommonOperations.crashLog("changeBookmarkName - " + bookmark);

        // Re-fetching by id yields the managed bookmark, so a detached argument works too. The id
        // must belong to a stored bookmark.
        bookmark = realm.where(Bookmark.class).equalTo("id", bookmark.getId()).findFirst();

        realm.beginTransaction();
        bookmark.setName(name);
        realm.commitTransaction();
    }

    /**
     * Returns detached objects in input order. Nulls are dropped and unmanaged objects pass
     * through unchanged; managed objects are copied when the Realm is open and the object valid,
     * dropped otherwise, and kept as they are when there is no Realm.
     */
    public <E extends RealmModel> List<E> copyFromRealm(final Iterable<E> realmObjects) {

        List<E> result = new ArrayList<>();

        if (realmObjects != null) {

            List<E> managedObjects = new ArrayList<>();

            List<Integer> managedObjectsPositions = new ArrayList<>();

            // Worked example with an open Realm: [unmanaged u, valid managed m, null, deleted
            // managed d] leaves result [u, placeholder] and positions [1]; after copying, the
            // result is [u, copy of m].
            for (E realmObject : realmObjects) {

                if (realmObject == null) {
                    continue;
                }

                if (!RealmObject.isManaged(realmObject)) {

                    result.add(realmObject);

                    continue;
                }

                if ((realm != null) && (!realm.isClosed()) && (RealmObject.isValid(realmObject))) {

                    // The null placeholder reserves the slot, so copied objects return to their
                    // original positions.
                    managedObjectsPositions.add(result.size());

                    result.add(null);

                    managedObjects.add(realmObject);

                    continue;
                }

                // Keep managed objects as they are when there is no Realm
                if (realm == null) {
                    result.add(realmObject);
                }
            }

            if (!managedObjects.isEmpty()) {
                // Copy all managed objects in a single call
                try {
                    // The batch copy keeps the order of its input, so entry i belongs at
                    // managedObjectsPositions[i].
                    List<E> copiedManagedObjects = realm.copyFromRealm(managedObjects);
                    for (int i = 0; i < copiedManagedObjects.size(); i++) {
                        result.set(managedObjectsPositions.get(i), copiedManagedObjects.get(i));
                    }
                } catch (RuntimeException e) {
                    // Copy objects one by one so only failed copies are left out (reference is null).
                    CommonOperations.crashLog(e);
                    // Copies that fail here leave their null placeholder behind, and the removeAll
                    // below deletes it.
                    for (int i = 0; i < managedObjects.size(); i++) {
                        try {
                            result.set(managedObjectsPositions.get(i), realm.copyFromRealm(managedObjects.get(i)));
                        } catch (RuntimeException e1) {
                            // Skip objects which throw exceptions when copied.
                            KLog.w("copyFromRealm: skipping unreadable object " + e1);
                        }
                    }
                }
                // Remove failed copies
                result.removeAll(Collections.singleton(null));
            }
        }

        return result;
    }

    /**
     * Removes Episode rows only; bookmarks, user data, playlists and downloaded files are
     * untouched. The results are queried first and deleted inside the write transaction.
     */
    public void deleteAllEpisodes() {
        RealmResults<Episode> episodes = realm.where(Episode.class).sort("title", Sort.DESCENDING).findAll();
        realm.executeTransaction(realm -> episodes.deleteAllFromRealm());
    }

    /**
     * Does everything in one transaction: bookmarks, episodes, user episode data and both storage
     * directories. In-progress downloads are cancelled and downloaded files removed before the
     * rows go.
     */
    public void deleteAllEpisodesData(Context context) {
        CommonOperations.crashLog("deleteAllEpisodes");
        KLog.d("deleteAllEpisodes");

        realm.beginTransaction();

        RealmResults<Bookmark> bookmarks = realm.where(Bookmark.class).findAll();
        if (bookmarks != null)
            bookmarks.deleteAllFromRealm();

        RealmResults<Episode> episodes = realm.where(Episode.class).findAll();

        if (episodes != null) {
            for (Episode episode : episodes) {
                // Download states must be read before deleteAllFromRealm, because managed episodes
                // can't be read once deleted.
                if (episode.getDownloadState() == Episode.DOWNLOAD_STATE_IN_PROGRESS)
                    DownloadEpisodeService.startActionCancelDownloadEpisode(context, episode);

                if (episode.getDownloadState() == Episode.DOWNLOAD_STATE_DOWNLOADED)
                    episode.deleteFromDisk();
            }
            episodes.deleteAllFromRealm();
        }

        if (bookmarks != null)
            bookmarks.deleteAllFromRealm();

        RealmResults<UserEpisodeData> userEpisodes = realm.where(UserEpisodeData.class).findAll();
        if (userEpisodes != null)
            userEpisodes.deleteAllFromRealm();


        // Both directory variants are removed, one for each flag value.
        FileOperations.deleteDirectory(new File(FileOperations.getStorageDirectories(context, false)));
        FileOperations.deleteDirectory(new File(FileOperations.getStorageDirectories(context, true)));

        realm.commitTransaction();
    }

    // Bookmark
    public void deleteBookmark(Bookmark bookmark) {
        CommonOperations.crashLog("deleteBookmark - " + bookmark);

        // Same precondition as changeBookmarkName: the id must match a stored bookmark.
        bookmark = realm.where(Bookmark.class).equalTo("id", bookmark.getId()).findFirst();

        realm.beginTransaction();
        bookmark.deleteFromRealm();
        realm.commitTransaction();
    }

    // Download Manager Info
    public void deleteDownloadManagerInfo(String episodeId) {
        // Does nothing when no record exists for the episode id; otherwise the record is deleted
        // in its own transaction.
        @Nullable DownloadManagerInfo downloadManagerInfo = realm.where(DownloadManagerInfo.class).equalTo("episodeId", episodeId).findFirst();
        if (downloadManagerInfo != null) {
            realm.executeTransaction(realm -> downloadManagerInfo.deleteFromRealm());
        }
    }

    /**
     * Each step runs its own transaction, so the call must not happen inside one, and a failure
     * partway leaves the earlier steps done. Getting each playlist may create it. Files on disk
     * are not touched here.
     */
    public void deleteEpisodeAndAllData(Episode episode) {
        removeEpisodeFromPlaylist(episode, CommonConstants.MY_PLAYLIST);
        removeEpisodeFromPlaylist(episode, CommonConstants.COMPLETE_PLAYLIST);
        removeEpisodeFromPlaylist(episode, CommonConstants.SELECTED_PLAYLIST);
        deleteBookmarksForEpisode(episode);
        removeUserEpisodeData(episode);
        if (episode.isManaged()) {
            realm.beginTransaction();
            episode.deleteFromRealm();
            realm.commitTransaction();
        } else {
            // A detached episode can't be deleted directly, so the stored row with the same id is
            // looked up and deleted.
            realm.beginTransaction();
            Episode deleteEpisode = realm.where(Episode.class).equalTo("id", episode.getId()).findFirst();
            if (deleteEpisode != null)
                deleteEpisode.deleteFromRealm();
            realm.commitTransaction();
        }
    }

    // Episode data
    public void deleteEpisodeFromDisk(Episode episode) {

        // The download manager record is removed even if the file deletion that follows fails.
        deleteDownloadManagerInfo(episode.getId());

        boolean deleteSuccessful = episode.deleteFromDisk();

        // Download state is reset and stored only when the file was actually removed; false keeps
        // lastUsedDate unchanged.
        if (deleteSuccessful) {
            episode.setDownloadState(Episode.DOWNLOAD_STATE_NONE, appContext, true);
            setOrUpdateEpisodeData(episode, false);
        }
    }


    /**
     * Deletes the stored episode only when nothing refers to it: no download state, not on the
     * first two playlists, no bookmarks and no user episode data. Otherwise it returns without any
     * change.
     */
    public void deleteEpisodeSafely(Episode episode) {
        CommonOperations.crashLog("deleteEpisodeSafely - " + episode);

        if (episode.getDownloadState() != Episode.DOWNLOAD_STATE_NONE ||
                isEpisodeOnPlaylist(episode, CommonConstants.MY_PLAYLIST) ||
                isEpisodeOnPlaylist(episode, CommonConstants.COMPLETE_PLAYLIST) ||
                getBookmarks(episode).size() > 0 ||
                getUserEpisodeData(episode) != null)
            return;

        removeUserEpisodeData(episode);

        realm.beginTransaction();
        Episode deleteEpisode = realm.where(Episode.class).equalTo("id", episode.getId()).findFirst();
        if (deleteEpisode != null)
            deleteEpisode.deleteFromRealm();
        realm.commitTransaction();

    }

    /**
     * Must run on the thread that obtained the manager: it removes the calling thread's map entry,
     * and closing a Realm from another thread throws, which is caught and reported to Crashlytics.
     */
    public void finishInstance() {
        try {
            closeRealm(realm);
            managersByThread.remove(Thread.currentThread());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * For managers from getUniqueInstance, which are not in the map. It only closes the Realm.
     */
    public void finishUniqueRealm() {
        closeRealm(realm);
    }

    /**
     * Returns detached copies, so the list stays usable after this manager is closed.
     */
    public List<DownloadManagerInfo> getAllDownloadManagerInfo() {
        if (realm == null)
            return new ArrayList<>();

        RealmResults<DownloadManagerInfo> results = realm.where(DownloadManagerInfo.class).findAll();
        if (results == null)
            return null;
        else
            return realm.copyFromRealm(results);
    }

    /**
     * Live results bound to this thread's Realm, sorted by title descending. They are readable
     * only on this thread and only while the Realm stays open.
     */
    public List<Episode> getAllEpisodes() {
        if (realm == null)
            return new ArrayList<>();

        return realm.where(Episode.class).sort("title", Sort.DESCENDING).findAll();
    }

    /**
     * Matches on the podcast link's collectionId; newest published first.
     */
    public List<Episode> getAllEpisodesForPodcast(String collectionId) {
        if (realm == null)
            return new ArrayList<>();

        return realm.where(Episode.class).equalTo("podcast.collectionId", collectionId).sort("publishedDate", Sort.DESCENDING).findAll();
    }

    public List<Podcast> getAllPodcasts() {
        if (realm == null)
            return new ArrayList<>();

        return realm.where(Podcast.class).sort("lastUsedDate", Sort.DESCENDING).findAll();
    }


    /**
     * Returns detached copies in ascending time order. The episode must not be null.
     */
    public List<Bookmark> getBookmarks(Episode episode) {

        CommonOperations.crashLog("getBookmarks - " + episode);

        RealmResults<Bookmark> bookmarks = realm.where(Bookmark.class).equalTo("episode.id", episode.getId()).sort("time", Sort.ASCENDING).findAll();
        if (bookmarks != null) {
            return realm.copyFromRealm(bookmarks);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns a detached copy, or null when no record has this download reference.
     */
    public DownloadInfo getDownloadInfo(long downloadReference) {
        DownloadInfo downloadInfo = realm.where(DownloadInfo.class).equalTo("downloadReference", downloadReference).findFirst();
        if (downloadInfo == null)
            return null;
        return realm.copyFromRealm(downloadInfo);
    }

    public DownloadManagerInfo getDownloadManagerInfo(String episodeId) {
        DownloadManagerInfo downloadManagerInfo = realm.where(DownloadManagerInfo.class).equalTo("episodeId", episodeId).findFirst();
        if (downloadManagerInfo == null)
            return null;
        return realm.copyFromRealm(downloadManagerInfo);
    }

    // Episode data
    public List<Episode> getDownloadedEpisodesData() {
        if (realm == null)
            return new ArrayList<>();

        // Live results for stored download state 2, newest published first, with no limit; an
        // overload below takes a limit.
        return realm.where(Episode.class).equalTo("downloadState", 2).sort("publishedDate", Sort.DESCENDING).findAll();
    }

    public List<Episode> getDownloadingInProgressEpisodesData() {
        if (realm == null)
            return new ArrayList<>();

        return realm.where(Episode.class).equalTo("downloadState", 1).findAll();
    }

    /**
     * Looks up by id first, which returns a detached copy, then falls back to a guid, id or audio
     * URL match, which returns a managed object. Callers therefore get either a detached or a
     * managed object.
     */
    public Episode getEpisodeData(Episode episode) {
        if (episode == null)
            return null;
        Episode episodeDataByID = getEpisodeDataByID(episode.getId());
        if (episodeDataByID == null)
            return getEpisodeDataByIDOrAny(episode, false);
        return episodeDataByID;
    }

    /**
     * Reopens a closed Realm and stores it in the field. A query that throws
     * IllegalArgumentException schedules the cleanup worker and returns null; a found row comes
     * back detached.
     */
    public Episode getEpisodeDataByID(String id) {
        Episode episode = null;
        if (realm == null)
            return null;

        try {
            if (realm.isClosed())
                realm = openRealm();
            episode = realm.where(Episode.class).equalTo("id", id).findFirst();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            CleanDBWorker.scheduleJobNow(appContext);
        }
        if (episode == null)
            return null;
        return realm.copyFromRealm(episode);
    }

    public Episode getEpisodeDataByIDOrAny(Episode episode, boolean justNew) {
        if (realm == null || episode == null)
            return null;

        // Tries three matches in order, each limited to new episodes when justNew is set: a stored
        // guid equal to the given id, then the id, then the audio URL. The first hit is returned
        // as a managed object, or null if none matches.
        RealmQuery<Episode> realmQuery = realm.where(Episode.class).equalTo("guid", episode.getId());
        if (justNew)
            realmQuery.equalTo("isNew", true);
        Episode episode1 = realmQuery.findFirst();
        if (episode1 != null) return episode1;

        realmQuery = realm.where(Episode.class).equalTo("id", episode.getId());
        if (justNew)
            realmQuery.equalTo("isNew", true);
        episode1 = realmQuery.findFirst();
        if (episode1 != null) return episode1;

        realmQuery = realm.where(Episode.class).equalTo("audioUrl", episode.getAudioUrl());
        if (justNew)
            realmQuery.equalTo("isNew", true);
        return realmQuery.findFirst();
    }

    /**
     * Matches the absolute path exactly and returns the managed episode or null.
     */
    public Episode getEpisodeWithFilePath(File filePath) {
        String filePathString = filePath.getAbsolutePath();
        return realm.where(Episode.class).equalTo("filePath", filePathString).findFirst();
    }

    public List<Episode> getEpisodesWithBookmarks() {
        // Sorting by the episode's lastUsedDate puts each episode's bookmarks next to each other,
        // ordered by time. An episode is appended only when it differs from the last one added;
        // for example, [A@10, A@20, B@5] gives [A with 2 bookmarks, B with 1].
        RealmResults<Bookmark> bookmarks = realm.where(Bookmark.class).sort("episode.lastUsedDate", Sort.ASCENDING, "time", Sort.ASCENDING).findAll();

        List<Episode> episodes = new ArrayList<>();

        for (Bookmark bookmark : bookmarks) {
            if (episodes.size() == 0 || !episodes.get(episodes.size() - 1).equals(bookmark.getEpisode()))
                episodes.add(bookmark.getEpisode());

            Episode episode = episodes.get(episodes.size() - 1);

            if (episode == null)
                continue;

            episode.getBookmarkList().add(bookmark);
        }

        return episodes;
    }

    public List<Episode> getEpisodesWithCategory(String category) {
        if (realm == null)
            return new ArrayList<>();

        // Realm's contains is a substring match, so category is found anywhere inside the
        // podcast's genreIds text.
        return realm.where(Episode.class).contains("podcast.genreIds", category).sort("publishedDate", Sort.DESCENDING).findAll();
    }

    public Episode getLatestEpisode(Podcast podcast) {
        if (realm == null)
            return null;

        // Returns the managed newest episode of the podcast by collectionId, or null.
        return realm.where(Episode.class).equalTo("podcast.collectionId", podcast.getCollectionId()).sort("publishedDate", Sort.DESCENDING).findFirst();
    }

    @NotNull
    public List<Episode> getNewSubscribedEpisodes() {
        CommonOperations.crashLog("getNewSubscribedEpisodes()");

        if (realm == null)
            return new ArrayList<>();

        // Newest published first; title descending breaks ties between equal dates.
        return realm.where(Episode.class).equalTo("isNew", true)
                .sort("publishedDate", Sort.DESCENDING, "title", Sort.DESCENDING)
                .findAll();
    }

    public List<Episode> getNotSubscribedEpisodes() {
        CommonOperations.crashLog("getNotSubscribedEpisodes");

        if (realm == null)
            return new ArrayList<>();

        // Live results for episodes whose linked podcast has isSubscribed false.
        return realm.where(Episode.class).equalTo("podcast.isSubscribed", false).findAll();
    }

    /**
     * The playlist is created and stored on first access in its own transaction, so this must not
     * be called inside one. The stored playlist is returned, also when it was just created.
     */
    public EpisodePlaylist getPlaylist(String playlistName) {
        CommonOperations.crashLog("playlistName = " + playlistName);

        EpisodePlaylist playlist = realm.where(EpisodePlaylist.class).equalTo("name", playlistName).findFirst();
        if (playlist == null) {
            playlist = new EpisodePlaylist(playlistName);
            // The lambda needs an effectively final reference, hence the extra variable.
            EpisodePlaylist finalPlaylist = playlist;
            realm.executeTransaction(realm -> realm.copyToRealmOrUpdate(finalPlaylist));
            playlist = realm.where(EpisodePlaylist.class).equalTo("name", playlistName).findFirst();
        }
        return playlist;
    }

    public Podcast getPodcast(String collectionId) {
        // Returns the managed podcast or null; the overload below takes a Podcast and returns a
        // detached copy.
        return realm.where(Podcast.class).equalTo("collectionId", collectionId).findFirst();
    }

    public List<Episode> getPodcastEpisodesFromDB(Podcast podcast, boolean onlyNew) {
        CommonOperations.crashLog("getPodcastEpisodesFromDB for " + podcast);

        if (realm == null)
            return new ArrayList<>();

        // Matches episodes on the podcast's feed URL rather than its collectionId.
        RealmQuery<Episode> episodesQuery = realm.where(Episode.class).equalTo("podcast.feedUrl", podcast.getFeedUrl());

        if (onlyNew)
            episodesQuery.equalTo("isNew", true);

        List<Episode> episodeDataFromDB = episodesQuery.sort("publishedDate", Sort.DESCENDING).findAll();
        if (episodeDataFromDB == null)
            return new ArrayList<>();

        return episodeDataFromDB;
    }

    /**
     * Exposes this thread's Realm, which may be null or closed; callers must stay on this thread.
     */
    public Realm getRealm() {
        return realm;
    }

    /**
     * Builds the list in steps: the most recently used episode that has user data, then up to 20
     * newest downloaded episodes not already listed, minus doNotRecommend. If fewer than 3 remain,
     * new episodes not on the complete playlist are added.
     */
    public List<Episode> getRecommendedEpisodes(List<Episode> doNotRecommend) {
        List<Episode> recommendedEpisodes = new ArrayList<>();

        if (realm == null)
            return recommendedEpisodes;

        RealmResults<UserEpisodeData> realmResults = realm.where(UserEpisodeData.class).sort("episode.lastUsedDate", Sort.DESCENDING).findAll();
        for (UserEpisodeData userEpisodeData : realmResults) {
            if (userEpisodeData.getEpisode() == null)
                continue;

            Episode lastListenedEpisode = copyFromRealm(userEpisodeData.getEpisode());
            if (lastListenedEpisode != null)
                recommendedEpisodes.add(lastListenedEpisode);

            // Only the first row with a linked episode is taken, so at most one last-listened
            // episode leads the list.
            break;
        }

        List<Episode> downloadedEpisodes = getDownloadedEpisodesData();
        // The list is cut to 20 before detaching, so at most 20 objects are copied.
        downloadedEpisodes = downloadedEpisodes.size() > 20 ? downloadedEpisodes.subList(0, 20) : downloadedEpisodes;
        downloadedEpisodes = copyFromRealm(downloadedEpisodes);
        downloadedEpisodes.removeAll(recommendedEpisodes);
        recommendedEpisodes.addAll(downloadedEpisodes);
        recommendedEpisodes.removeAll(doNotRecommend);

        if (recommendedEpisodes.size() < 3) {
            // The limit of 9 applies before completed episodes are filtered out, so this adds
            // fewer than 9 when some of them are completed.
            List<Episode> newSubEpisodes = copyFromRealm(getNewSubscribedEpisodes(9, true));
            newSubEpisodes.removeAll(recommendedEpisodes);
            recommendedEpisodes.addAll(newSubEpisodes);
            recommendedEpisodes.removeAll(doNotRecommend);
        }
        return recommendedEpisodes;
    }

    public List<Podcast> getSubscribedPodcasts() {
        CommonOperations.crashLog("getSubscribedPodcasts");

        if (realm == null)
            return new ArrayList<>();

        RealmResults<Podcast> all = realm.where(Podcast.class).sort("lastUsedDate", Sort.DESCENDING).equalTo("isSubscribed", true).findAll();
        // Returns detached copies, most recently used first.
        return realm.copyFromRealm(all);
    }

    public List<Episode> getUnfinishedEpisodesData() {
        CommonOperations.crashLog("getUnfinishedEpisodesData");

        if (realm == null)
            return new ArrayList<>();

        // Scans up to 1000 user-data rows, most recently used episode first. Rows whose episode
        // link is null are deleted on the way, each in its own transaction, so the call must not
        // run inside one. Episodes come back managed.
        RealmResults<UserEpisodeData> unfinished = realm.where(UserEpisodeData.class).sort("episode.lastUsedDate", Sort.DESCENDING).limit(1000).findAll();

        List<Episode> result = new ArrayList<>();
        for (UserEpisodeData data : unfinished) {
            if (data.getEpisode() == null) {
                realm.beginTransaction();
                data = realm.where(UserEpisodeData.class).equalTo("id", data.getId()).findFirst();
                if (data != null)
                    data.deleteFromRealm();
                realm.commitTransaction();
            }
            else
                result.add(data.getEpisode());
        }
        return result;
    }

    public UserEpisodeData getUserEpisodeData(Episode episode) {
        UserEpisodeData userEpisodeData = null;
        if (realm == null)
            return null;

        // Returns a detached copy, or null when the episode has no stored user data.
        UserEpisodeData dbData = realm.where(UserEpisodeData.class).equalTo("id", episode.getId()).findFirst();
        if (dbData != null) {
            realm.beginTransaction();
            userEpisodeData = realm.copyFromRealm(dbData);
            realm.commitTransaction();
        }
        return userEpisodeData;
    }

    public int getUserEpisodeDataTime(Episode episode) {
        boolean tempRealm = false;
        int time = 0;

        // A closed Realm is reopened for this read and closed again afterwards, which leaves the
        // field closed as before. The Realm must not be null. Without stored data the time is 0.
        if (realm.isClosed()) {
            realm = openRealm();
            tempRealm = true;
        }

        UserEpisodeData dbData = realm.where(UserEpisodeData.class).equalTo("id", episode.getId()).findFirst();
        if (dbData != null)
            time = dbData.getTime();

        if (tempRealm)
            closeRealm(realm);

        return time;
    }

    public void insertOrUpdate(RealmObject realmObject) {
        if (realm == null)
            return;

        // Stores the object by primary key in its own transaction. The argument stays as it was
        // and doesn't become managed; without a Realm nothing is stored.
        realm.executeTransaction(realm -> realm.insertOrUpdate(realmObject));
    }

    public boolean isClosed() {
        // A missing Realm counts as closed.
        if (realm == null || realm.isClosed())
            return true;
        else
            return false;
    }

    public boolean isDownloadInfo(long downloadReference) {
        DownloadInfo downloadInfo = realm.where(DownloadInfo.class).equalTo("downloadReference", downloadReference).findFirst();
        return downloadInfo != null;
    }

    public boolean isEpisodeOnPlaylist(Episode episode, String playlist) {
        // Counts through the episodes link of the named playlist. Unlike getPlaylist, this never
        // creates the playlist.
        return realm.where(EpisodePlaylist.class).equalTo("name", playlist).equalTo("episodes.id", episode.getId()).count() > 0;
    }

    public boolean isPodcastSubscribed(Podcast podcast) {
        if (realm == null)
            return false;
        // Subscription is checked by collectionId only; without a Realm the answer is false.
        return realm.where(Podcast.class).equalTo("collectionId", podcast.getCollectionId()).equalTo("isSubscribed", true).findFirst() != null;
    }

    public boolean isRealmValidForCurrentThread() {
        try {
            return !realm.isClosed();
        } catch (IllegalStateException e) {
            // Realm is opened on another thread
            return false;
        }
    }


    public void removeDownloadInfo(DownloadInfo downloadInfo) {
        // Does nothing when no stored record has this download reference.
        DownloadInfo dbDownloadInfo = realm.where(DownloadInfo.class).equalTo("downloadReference", downloadInfo.getDownloadReference()).findFirst();
        if (dbDownloadInfo != null) {
            try {
                realm.beginTransaction();
                if (dbDownloadInfo.isValid())
                    dbDownloadInfo.deleteFromRealm();
                realm.commitTransaction();
            } catch (IllegalStateException e) {
                // If beginTransaction throws IllegalStateException, the delete is tried without a
                // transaction of its own, which succeeds only when the caller already has one
                // open.
                if (dbDownloadInfo.isValid())
                    dbDownloadInfo.deleteFromRealm();
            }
        }
    }

    public void removeEpisodeFromNew(Episode episode) {
        CommonOperations.crashLog("removeEpisodeFromNew - " + episode);

        // The episode must be detached: setting a field of a managed object outside a transaction
        // throws, and the executeTransaction in setOrUpdateEpisodeData forbids an open one.
        episode.setNew(false);

        setOrUpdateEpisodeData(episode, false);
    }

    public void removeEpisodeFromPlaylist(Episode episode, String playlistName) {
        // May create the playlist first; removing an episode that isn't listed does nothing.
        EpisodePlaylist playlist = getPlaylist(playlistName);

        realm.beginTransaction();
        playlist.getEpisodes().remove(episode);
        realm.commitTransaction();
    }

    public void removeUserEpisodeData(Episode episode) {
        // A deleted managed episode is invalid, so it is skipped before its id is read.
        if (!episode.isValid())
            return;

        CommonOperations.crashLog("removeUserEpisodeData - " + episode);

        realm.beginTransaction();
        UserEpisodeData userEpisodeData = realm.where(UserEpisodeData.class).equalTo("id", episode.getId()).findFirst();
        if (userEpisodeData != null)
            userEpisodeData.deleteFromRealm();
        realm.commitTransaction();
    }

    public void replaceEpisodeList(String playlistName, List<Episode> episodeList) {
        // The playlist comes back managed from getPlaylist, so its list must be replaced inside
        // the transaction.
        EpisodePlaylist playlist = getPlaylist(playlistName);

        realm.beginTransaction();
        playlist.setEpisodes(episodeList);
        realm.commitTransaction();
    }

    public void saveDownloadInfo(DownloadInfo downloadInfo) {
        // Stored by primary key, so an existing record with the same key is overwritten.
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(downloadInfo);
        realm.commitTransaction();
    }

    public void saveDownloadManagerInfo(DownloadManagerInfo downloadManagerInfo) {
        try {
            // Stamps the record with the app version code, the target SDK and the device SDK. Any
            // failure here, such as a null appContext, only skips the stamping; the record is
            // still saved.
            downloadManagerInfo.setAppVersion(String.valueOf(appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0).versionCode));
            int targetSdk = appContext.getApplicationInfo().targetSdkVersion;
            int androidSdkVersion = android.os.Build.VERSION.SDK_INT;
            downloadManagerInfo.setTargetSdkVersion(String.valueOf(targetSdk));
            downloadManagerInfo.setMobileSdkVersion(String.valueOf(androidSdkVersion));

        } catch (Exception e) {
            e.printStackTrace();
        }
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(downloadManagerInfo);
        realm.commitTransaction();
    }

    public void savePlaylist(EpisodePlaylist playlist) {
        
		Timber.d("playlist.getEpisodes().size() = %s", playlist.getEpisodes().size());

        CommonOperations.crashLog("playlist.getPosition() = " + playlist.getPosition());
        CommonOperations.crashLog("playlist.getEpisodes().size() = " + playlist.getEpisodes().size());
        CommonOperations.crashLog("playlist.name = " + playlist.getName());

        // Example: with 3 episodes, position 3 exceeds the last index 2 and is reported, but
        // saving continues unchanged.
        if (playlist.getPosition() > playlist.getEpisodes().size() - 1) {
            CommonOperations.crashLog("playlist.getPosition() = " + playlist.getPosition());
            CommonOperations.crashLog("playlist.getEpisodes().size() = " + playlist.getEpisodes().size());
            CommonOperations.crashLog(new IndexOutOfBoundsException("Position outside of playlist"));
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
            Bundle bundle = new Bundle();
            bundle.putString("user_id", PreferenceDataManager.getUserId(appContext));
            mFirebaseAnalytics.logEvent("index_outside_playlist", bundle);
        }

        // Managed episodes are detached and deleted ones dropped, then the list is set outside a
        // transaction, so the playlist passed in must itself be detached.
        List<Episode> episodeList = new ArrayList<>();
        for (Episode episode : playlist.getEpisodes()) {
            if (episode.isManaged()) {
                if (episode.isValid()) {
                    Episode copiedFromRealm = realm.copyFromRealm(episode);
                    episodeList.add(copiedFromRealm);
                }
            } else {
                episodeList.add(episode);
            }

        }

        playlist.setEpisodes(episodeList);

        realm.executeTransaction(realm -> {
            List<Episode> episodes = new ArrayList<>();
            for (Episode episode : playlist.getEpisodes()) {
                // An episode with a stored row is linked to that row, keeping its stored fields;
                // only episodes not yet stored are written from the playlist's copy.
                Episode episodeData = realm.where(Episode.class).equalTo("id", episode.getId()).findFirst();
                if (episodeData != null)
                    episodes.add(episodeData);
                else
                    episodes.add(realm.copyToRealmOrUpdate(episode));
            }
            playlist.setEpisodes(episodes);
            realm.insertOrUpdate(playlist);
        });
    }

    public void setOrUpdateEpisodeData(Episode episode, boolean updateLastUsedDate) {
        CommonOperations.crashLog("setOrUpdateEpisodeData - " + episode);

        // Called for its effect on the episode before saving; the returned value isn't used.
        episode.getOrGeneratePublishedDate();

        realm.executeTransaction(realm -> {
            // The podcast link is swapped for the stored podcast and lastUsedDate is stamped
            // inside a transaction, so this also works when the episode is managed.
            if (episode.isValid() && getPodcast(episode.getPodcast()) != null)
                episode.setPodcast(getPodcast(episode.getPodcast()));
            if (updateLastUsedDate)
                episode.setLastUsedDate(new Date());
        });
        // Runs after the transaction above closes, because insertOrUpdate opens its own.
        insertOrUpdate(episode);
    }

    public void setOrUpdateEpisodeList(List<Episode> episodeList) {

        // Bulk upsert by primary key in one transaction; unlike the new-episode methods, it
        // doesn't request a wear sync.
        realm.executeTransaction(realm -> realm.insertOrUpdate(episodeList));
    }

    @SuppressWarnings("SameParameterValue")
    public void setRateOnComplete(Context context, boolean completed) {
        // apply() writes the preference asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("rate_on_complete", completed).apply();
    }

    public void setUserEpisodeData(UserEpisodeData userEpisodeData) {

        KLog.d("saving progress " + userEpisodeData.getTime());

        // A zero timestamp is filled with the current time in milliseconds; a timestamp already
        // set is kept.
        if (userEpisodeData.getProgressUpdatedAt() == 0)
            userEpisodeData.setProgressUpdatedAt(System.currentTimeMillis());
        realm.beginTransaction();
        // The episode link must be set; its lastUsedDate changes inside the transaction, so a
        // managed episode is fine here.
        userEpisodeData.getEpisode().setLastUsedDate(new Date());
        realm.copyToRealmOrUpdate(userEpisodeData);
        realm.commitTransaction();
    }

    public void subscribePodcast(Context context, Podcast podcast) {
        // Same as the three-argument version with handleEpisodes set to true.
        subscribePodcast(context, podcast, true);
    }

    public void swapEpisodeInDbWithNewId(String oldEpisodeId, Episode newEpisode) {
        MyUtils.appendLog("Swaping id for episode " + newEpisode);

        // The old id is matched against the stored audio URL, not the id; without a match nothing
        // changes.
        Episode episode = realm.where(Episode.class).equalTo("audioUrl", oldEpisodeId).findFirst();

        // Episode was not saved to db
        if (episode == null)
            return;

        Episode oldEpisode = copyFromRealm(episode);
        // The detached copy with the new id becomes the replacement episode that every reference
        // is moved to.
        oldEpisode.setId(newEpisode.getId());

        // Swap episode back into userEpisodeData record
        UserEpisodeData oldUserEpisodeData = getUserEpisodeData(episode);
        if (oldUserEpisodeData != null) {
            oldUserEpisodeData.setEpisode(oldEpisode);
            insertOrUpdate(oldUserEpisodeData);
        }

        // Swap episode data back into bookmarks records
        List<Bookmark> oldBookmarks = getBookmarks(episode);
        if (oldBookmarks != null) {
            for (Bookmark bookmark : oldBookmarks) {
                bookmark.setEpisode(oldEpisode);
                insertOrUpdate(bookmark);
            }
        }

        // Swap episode in the playlists
        EpisodePlaylist offlineQueuePlaylist = getPlaylist(CommonConstants.MY_PLAYLIST);
        // In each playlist the first entry with the old audio URL is removed and the replacement
        // appended, so it moves to the end; for example [A, X, B] becomes [A, B, X'].
        for (int i = 0; i < offlineQueuePlaylist.getEpisodes().size(); i++) {
            if (offlineQueuePlaylist.getEpisodes().get(i).getAudioUrl().equals(oldEpisodeId)) {
                realm.beginTransaction();
                offlineQueuePlaylist.getEpisodes().remove(i);
                offlineQueuePlaylist.getEpisodes().add(oldEpisode);
                realm.commitTransaction();
                break;
            }
        }
        EpisodePlaylist completePlaylist = getPlaylist(CommonConstants.COMPLETE_PLAYLIST);
        for (int i = 0; i < completePlaylist.getEpisodes().size(); i++) {
            if (completePlaylist.getEpisodes().get(i).getAudioUrl().equals(oldEpisodeId)) {
                realm.beginTransaction();
                completePlaylist.getEpisodes().remove(i);
                completePlaylist.getEpisodes().add(oldEpisode);
                realm.commitTransaction();
                break;
            }
        }
        EpisodePlaylist draftPlaylist = getPlaylist(CommonConstants.SELECTED_PLAYLIST);
        for (int i = 0; i < draftPlaylist.getEpisodes().size(); i++) {
            if (draftPlaylist.getEpisodes().get(i).getAudioUrl().equals(oldEpisodeId)) {
                realm.beginTransaction();
                draftPlaylist.getEpisodes().remove(i);
                draftPlaylist.getEpisodes().add(oldEpisode);
                realm.commitTransaction();
                break;
            }
        }

        try {
            // The old row is deleted and the replacement stored in one transaction, after all
            // references have been moved; errors are only printed.
            realm.executeTransaction(r -> {
                // Delete the old episode if it is still valid
                if (episode.isValid())
                    episode.deleteFromRealm();
                realm.insertOrUpdate(oldEpisode);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void unsubscribePodcast(Podcast podcast) {
        CommonOperations.crashLog("unsubscribePodcast - " + podcast);

        // The flag is set on the argument, so it must be a detached podcast.
        podcast.setSubscribed(false);

        if (realm != null) {
            realm.beginTransaction();
            // The podcast row is kept and marked unsubscribed while any stored episode still links
            // to it by collectionId; otherwise the subscribed row with the same feed URL is
            // deleted.
            if (realm.where(Episode.class).equalTo("podcast.collectionId", podcast.getCollectionId()).findFirst() != null)
                realm.copyToRealmOrUpdate(podcast);
            else {
                Podcast delPodcast = realm.where(Podcast.class).equalTo("feedUrl", podcast.getFeedUrl()).equalTo("isSubscribed", true).findFirst();
                if (delPodcast != null)
                    delPodcast.deleteFromRealm();
            }
            realm.commitTransaction();

            // Clears the new flag on the podcast's new episodes, matched by feed URL, in a second
            // transaction.
            RealmResults<Episode> podcastNewEpisodes = realm.where(Episode.class).equalTo("isNew", true).equalTo("podcast.feedUrl", podcast.getFeedUrl()).findAll();
            realm.beginTransaction();
            for (Episode episode : podcastNewEpisodes) {
                if (episode == null || !episode.isValid())
                    continue;
                if (episode.isManaged())
                    episode.setNew(false);
            }
            realm.commitTransaction();
            if (appContext != null) {
                WearLibrarySync.requestSync(appContext);
            }
        }


    }


    public void updatePodcast(Context context, Podcast podcast) {
        // When this Realm is closed, a temporary manager opened on this thread does the update;
        // its finishInstance also removes this thread's map entry.
        if (realm.isClosed()) {
            UserDataManager manager = new UserDataManager(context);
            manager.updatePodcast(context, podcast);
            manager.finishInstance();
            return;
        }
        Podcast dbPodcast = realm.where(Podcast.class).equalTo("collectionId", podcast.getCollectionId()).findFirst();
        // Only podcasts already stored under the collectionId are updated; this never inserts one.
        if (dbPodcast == null)
            return;
        realm.executeTransaction(realm -> realm.copyToRealmOrUpdate(podcast));
    }

    public Podcast getPodcast(Podcast podcast) {
        if (realm == null)
            return podcast;
        // If rows with the feed URL exist, the one that also matches the collectionId is chosen. A
        // single row whose collectionId differs is not returned, and the argument comes back
        // instead.
        RealmResults<Podcast> dbPodcasts = realm.where(Podcast.class).equalTo("feedUrl", podcast.getFeedUrl()).findAll();

        Podcast dbPodcast = dbPodcasts.size() == 1 ? dbPodcasts.first() : null;
        if (!dbPodcasts.isEmpty())
            dbPodcast = realm.where(Podcast.class).equalTo("feedUrl", podcast.getFeedUrl()).equalTo("collectionId", podcast.getCollectionId()).findFirst();

        if (dbPodcast != null)
            dbPodcast = copyFromRealm(dbPodcast);

        if (dbPodcast == null)
            return podcast;
        else
            return dbPodcast;
    }

    public void subscribePodcast(Context context, Podcast podcast, boolean handleEpisodes) {
        CommonOperations.crashLog("subscribePodcast - " + podcast);

        // Must run outside a transaction: the podcast is stored, then all its stored episodes are
        // detached, marked new and upserted before the update worker starts.
        podcast.setSubscribed(true);
        insertOrUpdate(podcast);

        List<Episode> podcastEpisodesFromDB = getPodcastEpisodesFromDB(podcast, false);
        podcastEpisodesFromDB = copyFromRealm(podcastEpisodesFromDB);
        for (Episode dbEpisode : podcastEpisodesFromDB) {
            dbEpisode.setNew(true);
        }
        setOrUpdateEpisodeList(podcastEpisodesFromDB);
        // The update work starts on a new thread, so this method returns before it finishes.
        new Thread(() -> UpdateNewSubscribedEpisodesWorker.startActionUpdate(context, podcast, handleEpisodes, false, false)).start();

        if (context != null)
            WearLibrarySync.requestSync(context);
    }

    public List<DownloadInfo> getDownloadInfo() {
        if (realm == null)
            return new ArrayList<>();
        // Live results of every download record, bound to this thread's Realm.
        return realm.where(DownloadInfo.class).findAll();
    }

    public List<Episode> getDownloadedEpisodesData(int limit) {
        if (realm == null)
            return new ArrayList<>();

        // Same filter as the unlimited version, capped at limit rows.
        return realm.where(Episode.class).equalTo("downloadState", 2)
                .sort("publishedDate", Sort.DESCENDING)
                .limit(limit)
                .findAll();
    }

    public List<Episode> getNewSubscribedEpisodes(int limit, boolean unfinishedOnly) {
        CommonOperations.crashLog("getNewSubscribedEpisodes(int limit, boolean unfinishedOnly)");

        if (realm == null)
            return new ArrayList<>();

        // The limit applies before completed episodes are filtered; for example, a limit of 9 with
        // 4 of them completed returns 5.
        RealmResults<Episode> all = realm.where(Episode.class).equalTo("isNew", true)
                .sort("publishedDate", Sort.DESCENDING, "title", Sort.DESCENDING)
                .limit(limit)
                .findAll();

        // With unfinishedOnly the result is a plain list of managed episodes; otherwise it is the
        // live result set.
        if (unfinishedOnly) {
            List<Episode> resultList = new ArrayList<>();
            for (Episode episode : all) {
                if (isEpisodeOnPlaylist(episode, CommonConstants.COMPLETE_PLAYLIST))
                    continue;
                resultList.add(episode);
            }
            return resultList;
        }
        return all;
    }

    public DownloadInfo getDownloadInfo(Episode episode) {
        if (episode == null)
            return null;
        // Matched through the record's episode link by id; returns a detached copy or null.
        DownloadInfo downloadInfo = realm.where(DownloadInfo.class).equalTo("episode.id", episode.getId()).findFirst();
        if (downloadInfo == null)
            return null;
        return realm.copyFromRealm(downloadInfo);
    }

    public List<Episode> getUnfinishedEpisodesData(int limit) {
        CommonOperations.crashLog("getUnfinishedEpisodesData");

        if (realm == null)
            return new ArrayList<>();

        // Works like the no-argument version but scans at most 50 user-data rows, most recently
        // used first.
        RealmResults<UserEpisodeData> unfinished = realm.where(UserEpisodeData.class).sort("episode.lastUsedDate", Sort.DESCENDING).limit(50).findAll();

        List<Episode> result = new ArrayList<>();
        for (UserEpisodeData data : unfinished) {
            if (data.getEpisode() == null) {
                realm.beginTransaction();
                data = realm.where(UserEpisodeData.class).equalTo("id", data.getId()).findFirst();
                if (data != null)
                    data.deleteFromRealm();
                realm.commitTransaction();
            }
            else
                result.add(data.getEpisode());
        }
        return result;
    }

    /**
     * Unlike the list variant, a managed object with a null Realm yields null here instead of
     * being passed back unchanged.
     */
    @Nullable
    public <E extends RealmObject> E copyFromRealm(@Nullable final E realmObject) {
        if (realmObject == null) {
            // Nothing to copy
            return null;
        } else if (!RealmObject.isManaged(realmObject)) {
            // Object is already unmanaged
            return realmObject;
        } else if ((realm == null) || (realm.isClosed()) || (!RealmObject.isValid(realmObject))) {
            // Realm instance is not available or Realm object is invalid
            KLog.w("copyFromRealm skipped - invalid object or closed realm");
            return null;
        } else {
            return realm.copyFromRealm(realmObject);
        }
    }
}
