/*
 * Upgrades the app's Realm database schema step by step, from whatever version it was stored at up
 * to SCHEMA_VERSION. migrate runs a chain of if-blocks in ascending version order. Each block
 * applies one change to the DynamicRealm schema and advances oldVersion so that the next block
 * matches, so an old database passes through every later block in turn. Some steps also rewrite
 * data: they convert date strings, build file paths, or delete duplicate podcasts and episodes
 * without a podcast before a primary key is added again. The two private helpers run inside the
 * migration's transaction and are called only by the key-changing steps.
 */
package sanity.podcast.freak;

import androidx.annotation.NonNull;

import com.socks.library.KLog;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyMigration implements RealmMigration {
    /**
     * Target version for the stored schema; the blocks in migrate carry any older recorded version
     * up to it.
     */
    public static final long SCHEMA_VERSION = 27L;

    @Override
    public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {
        CommonOperations.crashLog("migration: " + oldVersion + " -> " + newVersion);
        KLog.d("migration: " + oldVersion + " -> " + newVersion);
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();


        // A version-0 database gets the DownloadInfo table and then continues as version 2.
        if (oldVersion == 0) {
            schema.create("DownloadInfo")
                    .addRealmObjectField("episode", schema.get("Episode"))
                    .addField("downloadReference", long.class, FieldAttribute.PRIMARY_KEY);
            oldVersion = 2;
        }

        if (oldVersion == 2) {
            schema.get("Episode")
                    .addField("publishedDate", Date.class)
                    .transform((object) -> {
                        String pubDate = object.getString("pubDate");
                        DateFormat originalFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
                        try {
                            Date date = (originalFormat.parse(pubDate));

                            object.set("publishedDate", date);
                        } catch (ParseException e) {
                            object.set("publishedDate", new Date());

                        }
                    });
            oldVersion++;
        }

        // The Podcast key is dropped, duplicate podcasts are removed, and then feedUrl becomes the
        // new key.
        if (oldVersion == 3) {
            // drop old primary key
            schema.get("Podcast").removePrimaryKey();
            // find dups
            removeDuplicatePodcasts(realm);
            // add it again
            schema.get("Podcast").addPrimaryKey("feedUrl");
            oldVersion++;
        }

        if (oldVersion == 4) {
            schema
                    .create("EpisodePlaylist")
                    .addRealmListField("episodes", schema.get("Episode"))
                    .addField("name", String.class, FieldAttribute.PRIMARY_KEY);
            oldVersion++;
        }

        if (oldVersion == 5) {
            schema.get("Episode")
                    .addField("durationTime", long.class);
            oldVersion++;
        }

        if (oldVersion == 6) {
            schema.get("EpisodePlaylist")
                    .addField("position", int.class);
            oldVersion++;
        }

        if (oldVersion == 7) {
            schema.get("Podcast")
                    .addField("language", String.class);
            oldVersion++;
        }

        if (oldVersion == 8) {
            // add genres
            schema.get("Podcast")
                    .addField("genreIds", String.class);
            oldVersion++;
        }

        // Version 9 has no schema change of its own; this block only advances the counter.
        if (oldVersion == 9) {
            oldVersion++;
        }

        // The key moves to collectionId. Realm refuses a primary key over duplicate values, so
        // duplicate collectionIds are removed first while no key is set. Episodes whose podcast
        // link is null are deleted in the same step.
        if (oldVersion == 10) {
            // drop old primary key
            schema.get("Podcast").removePrimaryKey();
            // find dups
            removeDuplicatePodcasts(realm);
            // removeOrphanEpisodes
            removeOrphanEpisodes(realm);
            // add it again

            schema.get("Podcast").addPrimaryKey("collectionId");
            oldVersion++;
        }

        if (oldVersion == 11) {
            // isCoverSetByUser
            schema.get("Podcast").addField("isCoverSetByUser", boolean.class);
            oldVersion++;
        }

        if (oldVersion == 12) {
            //filename
            schema.get("Episode").addField("filename", String.class);
            oldVersion++;
        }
        if (oldVersion == 13) {
            //tries
            schema.get("DownloadInfo").addField("tries", int.class);
            oldVersion++;
        }

        if (oldVersion == 14) {
            // build filePath from the old storage directory and filename
            schema.get("Episode")
                    .addField("filePath", String.class)
                    .transform((object) -> {
                        // Only episodes with a nonzero downloadState get a path, e.g. directory
                        // "/sdcard" and filename "a.mp3" give "/sdcard/PodcastGo/a.mp3". All other
                        // episodes keep a null filePath.
                        if (object.getInt("downloadState") != 0) {
                            String path = new File(object.getString("externalStorgeDirecotry")
                                    + "/PodcastGo/" +
                                    object.getString("filename")).getAbsolutePath();

                            KLog.d("filePath " + path);
                            if (path != null) {
                                try {
                                    object.setString("filePath", path);
                                } catch (Exception e) {
                                    KLog.e("filepath exception");
                                    e.printStackTrace();
                                }
                            }


                        }
                    });

            oldVersion++;
        }

        // This step must run after the previous one, because that step reads
        // externalStorgeDirecotry, which is removed here.
        if (oldVersion == 15) {
            schema.get("Episode").removeField("externalStorgeDirecotry");
            schema.get("DownloadInfo").addField("shouldBeOnSD", boolean.class);

            oldVersion++;
        }

        if (oldVersion == 16) {
            schema.create("DownloadManagerInfo")
                    .addField("episodeId", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("downloadManager", String.class);
            oldVersion++;
        }

        if (oldVersion == 17) {
            schema.get("DownloadInfo").addField("showCompleteNotification", boolean.class);
            oldVersion++;
        }

        if (oldVersion == 18) {
            schema.get("DownloadManagerInfo").addField("appVersion", String.class);
            schema.get("Podcast").addField("autoDownload", boolean.class);
            oldVersion++;
        }
        if (oldVersion == 19) {
            schema.get("DownloadManagerInfo")
                    .addField("targetSdkVersion", String.class)
                    .addField("mobileSdkVersion", String.class);
            oldVersion++;
        }

        if (oldVersion == 20) {
            schema.get("Episode")
                    .addField("guid", String.class);
            oldVersion++;
        }

        if (oldVersion == 21) {
            schema.create("AuthData")
                    .addField("feed", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("user", String.class)
                    .addField("pass", String.class);
            oldVersion++;
        }
        // Any version from 22 up that is still below newVersion lands here. showEpisodeImage is
        // added only if it is absent and is then set to true on every Podcast. The counter then
        // jumps to 26 so that the last step runs.
        if(oldVersion < newVersion) {
            if (!schema.get("Podcast").hasField("showEpisodeImage")) {
                schema.get("Podcast").addField("showEpisodeImage", boolean.class);
                schema.get("Podcast").transform(object -> object.setBoolean("showEpisodeImage", true));
            }
            oldVersion = 26;
        }

        // Adds progressUpdatedAt to UserEpisodeData unless it already exists, so running this step
        // on a schema that already has the field changes nothing.
        if (oldVersion == 26) {
            if (!schema.get("UserEpisodeData").hasField("progressUpdatedAt")) {
                schema.get("UserEpisodeData").addField("progressUpdatedAt", long.class);
            }
        }
    }

    /**
     * Deletes every Episode whose podcast link is null, such as episodes whose podcast row was
     * removed by removeDuplicatePodcasts.
     */
    private void removeOrphanEpisodes(DynamicRealm realm) {
        RealmResults<DynamicRealmObject> episodes = realm.where("Episode").findAll();
        for (DynamicRealmObject episode : episodes) {

            if (episode.getObject("podcast") == null) {
                episode.deleteFromRealm();
            }
        }
    }

    /**
     * Finds collectionIds seen more than once and deletes one row per extra occurrence, leaving
     * one row for each id. Example: ids A, B, A, A put A into duplicateIds twice, and each pass
     * deletes the first A still found, so one A and one B remain.
     */
    private void removeDuplicatePodcasts(DynamicRealm realm) {
        // check id's
        List<String> earlierIds = new ArrayList<>();
        List<String> duplicateIds = new ArrayList<>();

        RealmResults<DynamicRealmObject> podcasts = realm.where("Podcast").findAll();
        for (DynamicRealmObject podcast : podcasts) {
            // check if was already in dupslist
            String id = podcast.getString("collectionId");
            if (earlierIds.contains(id)) {
                duplicateIds.add(id);
            } else {
                earlierIds.add(id);
            }

        }
        for (String id : duplicateIds) {
            DynamicRealmObject podcast = realm
                    .where("Podcast")
                    .equalTo("collectionId", id)
                    .findFirst();

            // Each deletion is committed on its own between a commit and a fresh begin. The method
            // must therefore be entered with a transaction open, and it leaves one open again for
            // the rest of the migration.
            realm.commitTransaction();
            realm.beginTransaction();
            podcast.deleteFromRealm();
            realm.commitTransaction();
            realm.beginTransaction();
        }
    }

    /**
     * Every MyMigration counts as equal to every other one and has a fixed hash, so Realm
     * configurations built with separate instances still compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof MyMigration;
    }

    @Override
    public int hashCode() {
        return 37;
    }
}
