/*
 * Realm record keyed by a download reference that ties a download to its episode. It tracks a try
 * count, whether the file belongs on the SD card, and whether a completion notification should
 * show.
 */
package sanity.itunespodcastcollector.podcast.data;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DownloadInfo extends RealmObject {
    @PrimaryKey
    private long downloadReference;
    private Episode episode;
    /**
     * Starts at 1, so a new record already counts the first attempt.
     */
    private int tries = 1;
    private boolean shouldBeOnSD;
    private boolean showCompleteNotification = false;

    public long getDownloadReference() {
        return downloadReference;
    }

    public Episode getEpisode() {
        return episode;
    }

    public int getTries() {
        return tries;
    }

    public void setDownloadReference(long downloadReference) {
        this.downloadReference = downloadReference;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
    }

    public void setTries(int tries) {
        this.tries = tries;
    }

    /**
     * The getter and setter share one name and differ only by argument.
     */
    public boolean showCompleteDownloadingNotification() {
        return showCompleteNotification;
    }

    public void showCompleteDownloadingNotification(boolean showCompleteDownloadingNotification) {
        this.showCompleteNotification = showCompleteDownloadingNotification;
    }

    /**
     * Leaves tries at 1 and the notification off; the SD flag starts false.
     */
    public DownloadInfo(Episode episode, long downloadReference) {
        this.episode = episode;
        this.downloadReference = downloadReference;
    }

    public DownloadInfo() {
    }

    public boolean isShouldBeOnSD() {
        return shouldBeOnSD;
    }

    public void setShouldBeOnSD(boolean shouldBeOnSD) {
        this.shouldBeOnSD = shouldBeOnSD;
    }
}
