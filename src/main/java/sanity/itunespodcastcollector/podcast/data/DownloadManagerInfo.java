/*
 * Realm record keyed by episode id. It stores which download manager handled the episode, plus
 * app, target SDK and device SDK version strings.
 */
package sanity.itunespodcastcollector.podcast.data;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DownloadManagerInfo extends RealmObject {
    @PrimaryKey
    private String episodeId;
    private String downloadManager;
    private String appVersion;
    private String targetSdkVersion;
    private String mobileSdkVersion;

    public DownloadManagerInfo() {
    }

    /**
     * Records saved without an app version read back as "old", never null.
     */
    public String getAppVersion() {
        return appVersion == null ? "old" : appVersion;
    }

    /**
     * Unlike the version getters, this returns null as is when unset.
     */
    public String getDownloadManager() {
        return downloadManager;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    /**
     * Null reads back as "-"; the target SDK getter does the same.
     */
    public String getMobileSdkVersion() {
        return mobileSdkVersion == null ? "-" : mobileSdkVersion;
    }

    public String getTargetSdkVersion() {
        return targetSdkVersion == null ? "-" : targetSdkVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDownloadManager(String downloadManager) {
        this.downloadManager = downloadManager;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public void setMobileSdkVersion(String mobileSdkVersion) {
        this.mobileSdkVersion = mobileSdkVersion;
    }

    public void setTargetSdkVersion(String targetSdkVersion) {
        this.targetSdkVersion = targetSdkVersion;
    }

    /**
     * Only id and manager are set, so the version getters return their placeholders until the
     * setters run.
     */
    public DownloadManagerInfo(String episodeId, String downloadManager) {
        this.episodeId = episodeId;
        this.downloadManager = downloadManager;
    }


}
