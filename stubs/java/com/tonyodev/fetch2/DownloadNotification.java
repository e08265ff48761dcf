// Stand-in for Fetch 2 (com.tonyodev.fetch2:fetch2 / fetch2core), which no registry serves: a small
// working downloader (see Fetch.Impl).
package com.tonyodev.fetch2;

import java.io.Serializable;

/** The state one download notification shows; Serializable so lists of them fit in an Intent. */
public class DownloadNotification implements Serializable {

    private Status status = Status.QUEUED;
    private int progress = -1;
    private int notificationId = -1;
    private int groupId = -1;
    private long etaInMilliSeconds = -1L;
    private long downloadedBytesPerSecond = -1L;
    private long total = -1L;
    private long downloaded = -1L;
    private String namespace = "";
    private String title = "";

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public long getEtaInMilliSeconds() {
        return etaInMilliSeconds;
    }

    public void setEtaInMilliSeconds(long etaInMilliSeconds) {
        this.etaInMilliSeconds = etaInMilliSeconds;
    }

    public long getDownloadedBytesPerSecond() {
        return downloadedBytesPerSecond;
    }

    public void setDownloadedBytesPerSecond(long downloadedBytesPerSecond) {
        this.downloadedBytesPerSecond = downloadedBytesPerSecond;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isFailed() {
        return status == Status.FAILED;
    }

    public boolean isCompleted() {
        return status == Status.COMPLETED;
    }

    public boolean isPaused() {
        return status == Status.PAUSED;
    }

    public boolean isQueued() {
        return status == Status.QUEUED;
    }

    public boolean isDownloading() {
        return status == Status.DOWNLOADING;
    }

    /** Cancelled or deleted: the notification should go away. */
    public boolean isCancelledNotification() {
        return status == Status.CANCELLED || status == Status.DELETED;
    }

    /** Still in progress, so the notification can't be swiped away. */
    public boolean isOnGoingNotification() {
        return status == Status.QUEUED || status == Status.DOWNLOADING;
    }

    public boolean getProgressIndeterminate() {
        return total == -1L;
    }

    public enum ActionType {
        PAUSE, RESUME, DELETE, CANCEL, RETRY, PAUSE_ALL, RESUME_ALL, CANCEL_ALL, DELETE_ALL, RETRY_ALL
    }
}
