/*
 * Represents one podcast episode, stored by Realm and passed between Android components as a
 * Parcelable. It holds the fields read from a feed (title, raw pubDate text, duration text, guid,
 * audio and image URLs, summary) alongside user state (download state, favourite, finished, last
 * used date, local file path). The primary key id is built as "collectionId-guid" once a podcast
 * is attached. Derived values are computed lazily: the published date is parsed from pubDate and
 * written back, inside a Realm transaction when the object is managed, and chapters are pulled
 * from the summary by regex and cached. Parcel writing and reading must keep the same field order.
 */
package sanity.itunespodcastcollector.podcast.data;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.socks.library.KLog;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

import sanity.itunespodcastcollector.podcast.MyUtils;

public class Episode extends RealmObject implements Parcelable {

    /**
     * Action and extras of the broadcast sent by setDownloadState when the download state changes.
     */
    @Ignore
    public static final String STATE_CHANGED_ACTION = "sanoty.podcastgo.STATE_CHANGED_ACTION";
    @Ignore
    public static final String EPISODE_STATE_EXTRA = "sanoty.podcastgo.EPISODE_STATE_EXTRA";
    @Ignore
    public static final String EPISODE_ID_EXTRA = "sanoty.podcastgo.EPISODE_ID_EXTRA";
    /**
     * Download state values; checkFileWasDeleted treats DOWNLOAD_STATE_DOWNLOADED plus a missing
     * file as a deleted download.
     */
    public static final int DOWNLOAD_STATE_NONE = 0;
    public static final int DOWNLOAD_STATE_IN_PROGRESS = 1;
    public static final int DOWNLOAD_STATE_DOWNLOADED = 2;
    @Ignore
    public static final String PATH_LEGACY = "/PodcastGo/";
    /**
     * Rebuilds an Episode through the protected Parcel constructor, which reads fields in
     * writeToParcel's order.
     */
    public static final Parcelable.Creator<Episode> CREATOR = new Parcelable.Creator<Episode>() {

        @Override
        public Episode createFromParcel(Parcel source) {
            return new Episode(source);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };
    /**
     * Not persisted by Realm; getBookmarkList creates an empty list on first access.
     */
    @Ignore
    public List<Bookmark> bookmarkList;
    /**
     * title and guid default to "" so that buildEpisodeId and generateFileName have a string even
     * when the feed gave none.
     */
    private String title = "";
    /**
     * Raw feed date text; publishedDate holds the parsed result once getOrGeneratePublishedDate
     * has run.
     */
    private String pubDate;
    private String duration;
    private String author;
    private String summary;
    private String audioUrl;
    private String imageUrl;
    private String guid = "";
    private Podcast podcast;
    private boolean isNew;
    private int downloadState;
    private Date lastUsedDate;
    private boolean isFavourite;
    private boolean isFinished;
    /**
     * Primary key in the form "collectionId-guid", set by setPodcast or refreshId, or carried over
     * by copyUserData.
     */
    @PrimaryKey
    public String id;
    private Date publishedDate;
    private String filePath;
    private String filename;
    /**
     * Duration in milliseconds measured outside this class; getDisplayDurationTime prefers it over
     * the duration string whenever it is above zero.
     */
    private long durationTime;
    // Chapters parsed from the summary, cached after the first extraction
    @Ignore
    private TreeMap chapters = null;

    public Episode() {
    }

    /**
     * Reads strings, the podcast, flags and dates in exactly the order writeToParcel writes them;
     * any change to one side must be mirrored on the other.
     */
    protected Episode(Parcel in) {
        title = in.readString();
        pubDate = in.readString();
        duration = in.readString();
        author = in.readString();
        guid = in.readString();
        summary = in.readString();
        audioUrl = in.readString();
        imageUrl = in.readString();
        id = in.readString();
        podcast = in.readParcelable(Podcast.class.getClassLoader());
        isNew = in.readByte() != 0;
        downloadState = in.readInt();
        lastUsedDate = (Date) in.readSerializable();
        isFavourite = in.readByte() != 0;
        isFinished = in.readByte() != 0;
        publishedDate = (Date) in.readSerializable();
        filePath = in.readString();
    }

    /**
     * Needs podcast to be non-null. For example, collection id 123 and guid "abc" give "123-abc".
     */
    private String buildEpisodeId() {
        return podcast.getCollectionId() + "-" + guid;
    }

    /**
     * Runs one cleanup pass. Each pair of spaces becomes one, so three spaces still leave two.
     * "Mon, 6 Jan 2025 2025 10:00:00 GMT" becomes "Mon, 6 Jan 2025 10:00:00 GMT" and returns
     * early, skipping the month abbreviation step. Otherwise full month names are shortened, with
     * word boundaries keeping longer words intact.
     */
    private String normalizeDateString(String dateString) {
        // Remove any double spaces
        String cleaned = dateString.replaceAll(" {2}", " ");
        
        // Handle malformed year patterns like "2025 2025" -> "2025"
        Pattern repeatedYearPattern = Pattern.compile("(\\w{3},\\s+\\d{1,2}\\s+\\w+\\s+)(\\d{4})\\s+(\\d{4})(\\s+\\d{2}:\\d{2}:\\d{2}.*)");
        Matcher yearMatcher = repeatedYearPattern.matcher(cleaned);
        if (yearMatcher.find()) {
            String prefix = yearMatcher.group(1);
            String year = yearMatcher.group(2);
            String secondYear = yearMatcher.group(3);
            String suffix = yearMatcher.group(4);
            String fixed = prefix + year + suffix;
            KLog.d("Cleaned malformed date: '" + cleaned + "' -> '" + fixed + "'");
            return fixed;
        }
        
        // Convert full month names to three-letter abbreviations
        cleaned = cleaned.replaceAll("\\bJanuary\\b", "Jan");
        cleaned = cleaned.replaceAll("\\bFebruary\\b", "Feb");
        cleaned = cleaned.replaceAll("\\bMarch\\b", "Mar");
        cleaned = cleaned.replaceAll("\\bApril\\b", "Apr");
        cleaned = cleaned.replaceAll("\\bMay\\b", "May");
        cleaned = cleaned.replaceAll("\\bJune\\b", "Jun");
        cleaned = cleaned.replaceAll("\\bJuly\\b", "Jul");
        cleaned = cleaned.replaceAll("\\bAugust\\b", "Aug");
        cleaned = cleaned.replaceAll("\\bSeptember\\b", "Sep");
        cleaned = cleaned.replaceAll("\\bOctober\\b", "Oct");
        cleaned = cleaned.replaceAll("\\bNovember\\b", "Nov");
        cleaned = cleaned.replaceAll("\\bDecember\\b", "Dec");
        
        return cleaned;
    }

    public static boolean deleteFile(File file) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] element = Thread.currentThread().getStackTrace();

        for (StackTraceElement stackTraceElement : element) {
            if (stackTraceElement.getFileName() != null) {
                // Keeps the file name up to its first dot, so "Episode.java" gives "Episode".
                sb.append(stackTraceElement.getFileName().split("\\.")[0]);
            } else {
                sb.append(stackTraceElement.getClassName());
            }
            sb.append(".");
            sb.append(stackTraceElement.getMethodName());
            sb.append("(");
            sb.append(stackTraceElement.getLineNumber());
            sb.append(") -> ");
        }
        sb.append("deleting " + file);

        boolean isFileDeleted = file.delete();

        MyUtils.appendLog(sb.toString());

        return isFileDeleted;
    }

    /**
     * Converts "mm:ss" or "HH:mm:ss" text to seconds, e.g. "05:30" gives 330 and "01:02:05" gives
     * 3725. Text with no colon, four or more parts, or non-numeric parts gives 0, because
     * NumberFormatException is caught. The argument must be non-null, since contains is called
     * before the try.
     */
    private int parseDurationToSeconds(String duration) {
        String pattern;
        if (duration.contains(":") && !(duration.split(":").length == 2)) {
            pattern = "HH:mm:ss";
        } else {
            pattern = "mm:ss";
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        try {
            if (duration.contains(":")) {
                String[] parts = duration.split(":");
                if (parts.length == 2) {
                    return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
                } else if (parts.length == 3) {
                    return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Turns a count of seconds into clock text: "3725" gives "01:02:05", and "125" gives "02:05"
     * because the hour part is left out when it is zero. Text that is not a whole number is
     * returned unchanged.
     */
    private static String formatSecondsAsTime(String duration) {
        try {
            long seconds = Long.parseLong(duration);

            long second = seconds % 60;
            long minute = (seconds / 60) % 60;
            long hour = seconds / 3600;

            if (hour != 0) {
                return String.format("%02d:%02d:%02d", hour, minute, second);
            } else {
                return String.format("%02d:%02d", minute, second);
            }
        } catch (NumberFormatException e) {
            return duration;
        }
    }

    private static String stripUrlQuery(String urlString) throws URISyntaxException {
        URI uri = new URI(urlString);
        URI resultUri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment());
        return resultUri.toString();
    }

    /**
     * Parses chapters from the episode summary with the given regex.
     * Group 1 of the regex is the timestamp, group 2 the chapter title.
     * The result maps the chapter start in seconds to its title.
     */
    private TreeMap parseChaptersFromSummary(String regex) {
        TreeMap result = new TreeMap();
        Pattern timestamp = Pattern.compile(regex);
        // Converting the HTML to plain text turns markup such as line-break tags into text, so
        // timestamps inside tags can be matched.
        String text = Html.fromHtml(summary).toString();

        // Removes empty lines, so a blank line between a timestamp and its title does not break
        // the single-line patterns.
        Matcher timestamps = timestamp.matcher(text.replaceAll("(?m)^\\n", ""));

        while (timestamps.find()) {
            String duration = timestamps.group(1);
            String title = timestamps.group(2);
            // TreeMap keys sort by start second, so chapters iterate in time order. A repeated
            // timestamp keeps the title of its last occurrence.
            result.put(parseDurationToSeconds(duration), title);
        }
        return result;
    }

    /**
     * Sorts newest first by comparing rhs to lhs. A pair with a null episode compares as equal.
     * Each comparison may parse and persist a published date on first use.
     */
    public static void sortListByDate(List<Episode> episodesList) {
        Collections.sort(episodesList, new Comparator<Episode>() {  //sort list by published date
            public int compareByPublishedDate(Episode lhs, Episode rhs) {
                if (lhs != null && rhs != null && lhs.getOrGeneratePublishedDate() != null && rhs.getOrGeneratePublishedDate() != null) {
                    return rhs.getOrGeneratePublishedDate().compareTo(lhs.getOrGeneratePublishedDate());
                } else {
                    return 0;
                }
            }
            @Override
            public int compare(Episode lhs, Episode rhs) {
                return compareByPublishedDate(lhs, rhs);
            }
        });
    }

    /**
     * True only when the state says downloaded but the file is gone; a null file path also counts
     * as gone.
     */
    public boolean checkFileWasDeleted() {
        if (!fileExist() && (this.getDownloadState() == DOWNLOAD_STATE_DOWNLOADED)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean checkIfProbablyIsVideo() {
        final String[] extensions = {"mp4", "mov", "m4v", "avi", "mkv", "avi", "webm", "flv", "wmv", "mpg", "mpeg", "f4v"};
        final String urlExtension = FilenameUtils.getExtension(getAudioUrl());

        if (getAudioUrl().contains("videoplayback")) {
            return true;
        }

        for (String extension : extensions) {
            if (urlExtension.equals(extension) || getAudioUrl().contains("." + extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves user state from a stored episode onto a freshly parsed one, including the old id, so
     * both refer to the same primary key. Bookmarks, publishedDate, durationTime and filename are
     * not copied.
     */
    public void copyUserData(Episode oldEpisode) {
        this.id = oldEpisode.id;
        setDownloadState(oldEpisode.getDownloadState());
        setLastUsedDate(oldEpisode.getLastUsedDate());
        setNew(oldEpisode.isNew());
        setFavourite(oldEpisode.isFavourite());
        this.isFinished = oldEpisode.isFinished;
        this.filePath = oldEpisode.getFilePath();
    }

    /**
     * Returns false when no path is stored and true when the file is already missing or was
     * deleted. Afterwards the parent directory is deleted too, but only if it is left empty.
     */
    public boolean deleteFromDisk() {
        if (getFilePath() == null) {
            return false;
        }

        File file = new File(getFilePath());
        File parentFile = file.getParentFile();

        boolean fileDeleted = false;
        // A file that no longer exists counts as deleted
        if (!file.exists()) {
            fileDeleted = true;
        } else if (deleteFile(file)) {
            fileDeleted = true;
        }

        if (parentFile.exists() && parentFile.listFiles() != null && parentFile.listFiles().length == 0) {
            deleteFile(parentFile);
        }

        return fileDeleted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Equality uses id and audio URL, matching hashCode below, so two episodes with the same id
     * but different URLs are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        Episode episode = (Episode) o;
        return Objects.equals(this.id, episode.id) &&
                Objects.equals(this.getAudioUrl(), episode.getAudioUrl());
    }

    /**
     * Returns the cached map after the first call, including an empty map when neither pattern
     * matched. If an exception happens before the first assignment, null is returned and the next
     * call tries again. For example, "(00:00) Intro (05:30) Main" gives {0: "Intro ", 330:
     * "Main"}.
     */
    public TreeMap<Integer, String> extractChapters() {
        try {
            if (chapters != null) {
                return chapters;
            }

            // Timestamps in round brackets: (MM:SS) Title, where the title may contain one bracketed part
            chapters = parseChaptersFromSummary("\\((\\d{2}:\\d{2}(?::\\d{2})?)\\)\\s*([^()]*?(?:\\([^()]*\\))?[^()]*)");

            // If no chapters found, try the format with a dash (MM:SS – "Chapter Title")
            if (chapters.isEmpty()) {
                // Matches an en dash after a timestamp, with optional straight or curly quotes
                // around the title. "1:02:05 – “Topic”" followed by a newline gives {3725:
                // "Topic"}.
                chapters = parseChaptersFromSummary("(\\d{1,2}:\\d{2}(?::\\d{2})?)\\s*–\\s*[\"“]?(.*?)[\"”]?(?:\\n|$)");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return chapters;
    }

    public boolean fileExist() {
        if (this.getFilePath() == null) {
            return false;
        }
        return new File(getFilePath()).exists();
    }

    public String generateFileName() {
        String url = getAudioUrl();
        String guid = this.guid.replaceAll("[^A-Za-z0-9]", "");

        if (guid.length() >= 15) {
            guid = guid.substring(guid.length() - 15, guid.length());
        }

        try {
            url = stripUrlQuery(getAudioUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!guid.isEmpty()) {
            guid = guid + "." + FilenameUtils.getExtension(url);
        } else {
            String extension = FilenameUtils.getName(url).replace("%20", "");
            guid = guid + extension;
        }
        return guid;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    /**
     * Creates the list lazily, so callers never receive null and additions stick to this instance.
     */
    public List<Bookmark> getBookmarkList() {
        if (this.bookmarkList == null) {
            this.bookmarkList = new ArrayList<>();
        }
        return this.bookmarkList;
    }

    /**
     * Puts the episode in a date bucket, checked in order: TODAY, YESTERDAY, same week and year,
     * within 7 days, same month and year, within 30 days, same year, otherwise OLD. daysDif is
     * whole elapsed 24-hour periods, so an episode published 23 hours ago counts as TODAY even on
     * the previous calendar day. An object that is no longer valid is reported as OLD.
     */
    public long getDateType(Calendar today) {
        if (!isValid()) {
            return DateType.OLD.getValue();
        }

        Date dateToday = today.getTime();
        Date dateEpisode = getOrGeneratePublishedDate();

        long diff = dateToday.getTime() - dateEpisode.getTime();
        long daysDif = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        if (daysDif == 0) {
            return DateType.TODAY.getValue();
        } else if (daysDif == 1) {
            return DateType.YESTERDAY.getValue();
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(getOrGeneratePublishedDate());

            // Week numbers come from each Calendar's locale rules, so the week boundary depends on
            // the device's first day of the week.
            int pubWeek = cal.get(Calendar.WEEK_OF_YEAR);
            int nowWeek = today.get(Calendar.WEEK_OF_YEAR);

            int pubYear = cal.get(Calendar.YEAR);
            int nowYear = today.get(Calendar.YEAR);

            if (pubWeek == nowWeek && pubYear == nowYear) {
                return DateType.THIS_WEEK.getValue();
            } else if (daysDif <= 7) {
                return DateType.SEVEN_DAYS.getValue();
            } else if (today.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && nowYear == pubYear) {
                return DateType.THIS_MONTH.getValue();
            } else if (daysDif <= 30) {
                return DateType.LAST_THIRTY.getValue();
            } else if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                return DateType.THIS_YEAR.getValue();
            } else {
                return DateType.OLD.getValue();
            }
        }
    }

    /**
     * Whole elapsed 24-hour periods from the published date to now, e.g. 50 hours gives 2.
     */
    public int getDaysDif() {
        Calendar today = Calendar.getInstance();
        Date dateToday = today.getTime();
        Date dateEpisode = getOrGeneratePublishedDate();

        long diff = dateToday.getTime() - dateEpisode.getTime();
        long daysDif = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        return (int) daysDif;
    }

    public int getDownloadState() {
        return downloadState;
    }

    /**
     * Formats duration text made only of digits on read as well, e.g. "3725" gives "01:02:05".
     * This covers values assigned without the setter, such as those set by the Parcel constructor.
     */
    public String getDuration() {
        try {
            if (duration != null && !duration.contains(":")) {
                return formatSecondsAsTime(duration);
            } else {
                return duration;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return "";
        }
    }

    public long getDurationTime() {
        return durationTime;
    }

    /**
     * The duration in ms for display: the player's measured durationTime, or before that the
     * feed's duration string, e.g. "01:02:05" gives 3725000. 0 when neither is known.
     */
    public long getDisplayDurationTime() {
        if (durationTime > 0 || getDuration() == null) {
            return durationTime;
        }
        // A raw "45" is read back as "00:45" by getDuration, parses to 45 seconds, and so gives
        // 45000.
        return parseDurationToSeconds(getDuration()) * 1000L;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns the stored name if set, otherwise a name generated afresh on each call; the
     * generated name is not saved.
     */
    public String getFilename() {
        String filename = this.filename;
        if (this.filename == null || this.filename.isEmpty()) {
            filename = generateFileName();
        }
        return filename;
    }

    public String getGuid() {
        if (guid == null) {
            return "";
        }
        return guid;
    }

    public String getId() {
        return realmGet$id();
    }

    /**
     * An empty or missing episode image falls back to the podcast's large artwork when a podcast
     * is attached.
     */
    public String getImageUrl() {
        if ((imageUrl == null || imageUrl.isEmpty()) && podcast != null) {
            return podcast.getArtworkUrlBig();
        } else {
            return imageUrl;
        }
    }

    /**
     * Produces an int key from the sum of the guid's bytes plus 112, e.g. guid "ab" gives 112 + 97
     * + 98 = 307. Any guids with the same bytes in a different order give the same value. Bytes
     * above ASCII are negative in Java, so the sum can drop below zero, which is why Math.abs is
     * applied. The title is used only when the guid is null.
     */
    public int getIntId() {
        if (title == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Title is null for " + this));
        }

        int sum = 112;

        if (guid != null) {
            try {
                for (byte b : guid.getBytes()) {
                    sum += b;
                }

                return Math.abs(sum);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        FirebaseCrashlytics.getInstance().recordException(new Exception("Guid is null for " + this));

        if (title != null) {
            for (byte b : title.getBytes()) {
                sum += b;
            }

            return Math.abs(sum);
        }

        FirebaseCrashlytics.getInstance().recordException(new Exception("Guid is null for " + this));

        return sum;
    }

    /**
     * Returns a fixed early-1991 date in place of null without storing it, so callers always get a
     * non-null Date.
     */
    public Date getLastUsedDate() {
        if (lastUsedDate == null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd mm yyyy", Locale.ENGLISH);
            try {
                return dateFormat.parse("01 01 1991");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return lastUsedDate;
    }

    /**
     * Returns the cached publishedDate or derives one from pubDate. Parsing ignores trailing text
     * after the pattern, such as a zone suffix, and reads the time in the default time zone. If
     * all formats fail or pubDate is null, the current time is used. That fallback is persisted
     * too, so the episode keeps the time of its first call. On a managed object this opens a Realm
     * transaction, so it must not be called inside another transaction. If the Realm is closed,
     * nothing is cached and the next call parses again.
     */
    public Date getOrGeneratePublishedDate() {
        Date date = this.publishedDate;
        if (date == null) {
            if (pubDate != null) {
                try {
                    // Try multiple date formats to handle different variations
                    SimpleDateFormat[] formats = {
                        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH),
                        new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH),
                        new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    };
                    
                    Date parsedDate = null;
                    boolean isFirstAttempt = true;
                    String dateString = pubDate;
                    for (SimpleDateFormat format : formats) {
                        try {
                            // Formats are tried in order and the first success wins. After the
                            // first failure the string is normalized and retried with the same
                            // format, and the remaining formats see the cleaned string.
                            parsedDate = format.parse(dateString);
                            break;
                        } catch (Exception e) {
                            // On first parsing failure, try to normalize the date string once
                            if (isFirstAttempt) {
                                // Normalization happens at most once across all formats, because
                                // isFirstAttempt is shared by the whole loop.
                                dateString = normalizeDateString(dateString);
                                isFirstAttempt = false;
                                try {
                                    parsedDate = format.parse(dateString);
                                    break;
                                } catch (Exception retryException) {
                                    // Continue to next format with normalized date
                                }
                            }
                            // Continue to next format
                        }
                    }
                    
                    if (parsedDate != null) {
                        date = parsedDate;
                    } else {
                        date = new Date();
                        KLog.w("java.text.ParseException: Unparseable date: " + pubDate + " " + " - episode: " + title);
                    }
                } catch (Exception e) {
                    KLog.e(pubDate);
                    e.printStackTrace();
                    date = new Date();
                }
            } else {
                date = new Date();
            }

            Date currentDate = new Date();
            // Future dates are clamped to now, so feeds with wrong clocks do not place episodes
            // ahead of the present.
            if (date.after(currentDate)) {
                date = new Date();
            }

            if (!isManaged()) {
                setPublishedDate(date);
            } else if (!getRealm().isClosed()) {
                Date finalDate = date;
                getRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        setPublishedDate(finalDate);
                    }
                });
            }
        }
        return date;
    }

    public Podcast getPodcast() {
        return podcast;
    }

    public String getSummary() {
        if (summary == null) {
            return "";
        }
        return summary;
    }

    /**
     * A null title is reported to Crashlytics and returned as ""; the report reads
     * podcast.getFeedUrl, so a podcast must be attached.
     */
    public String getTitle() {
        if (title == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Episode title is null: " + podcast.getFeedUrl() + " " + guid));
            return "";
        }
        return title;
    }

    /**
     * True when the stored id equals the current "collectionId-guid"; id and podcast must be
     * non-null.
     */
    public boolean hasProperId() {
        return id.equals(buildEpisodeId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, getAudioUrl());
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * The accessor Realm's bytecode transformer adds for the id field; callers use it beside
     * getId().
     */
    public String realmGet$id() {
        return id;
    }

    /**
     * Rebuilds the id from the current podcast and guid, replacing any existing value, unlike
     * setPodcast.
     */
    public void refreshId() {
        this.id = buildEpisodeId();
    }

    /**
     * Null is ignored, so a previously set URL is kept.
     */
    public void setAudioUrl(String audioUrl) {
        if (audioUrl == null) {
            return;
        }
        this.audioUrl = audioUrl;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBookmarkList(List<Bookmark> bookmarkList) {
        this.bookmarkList = bookmarkList;
    }

    public void setDownloadState(int downloadState) {
        setDownloadState(downloadState, null, false);
    }

    /**
     * Broadcasts only when sendBroadcast is true and the value actually changed; context must then
     * be non-null. setPackage limits delivery to this app's package. The single-argument overload
     * never broadcasts.
     */
    public void setDownloadState(int downloadState, Context context, boolean sendBroadcast) {
        boolean notify = false;
        if (this.downloadState != downloadState) {
            notify = true;
        }

        this.downloadState = downloadState;

        if (sendBroadcast && notify) {
            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction(STATE_CHANGED_ACTION);
            intent.putExtra(EPISODE_ID_EXTRA, this.id);
            intent.putExtra(EPISODE_STATE_EXTRA, downloadState);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Digit-only input is stored as clock text, e.g. "125" is stored as "02:05", while text that
     * already contains a colon is stored as given.
     */
    public void setDuration(String duration) {
        try {
            if (duration != null && !duration.contains(":")) {
                this.duration = formatSecondsAsTime(duration);
            } else {
                this.duration = duration;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            this.duration = "";
        }
    }

    public void setDurationTime(long durationTime) {
        this.durationTime = durationTime;
    }

    public void setFavourite(boolean favourite) {
        isFavourite = favourite;
    }

    /**
     * Stores the absolute path, so later lookups do not depend on the working directory.
     */
    public void setFilePath(File filePath) {
        this.filePath = filePath.getAbsolutePath();
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLastUsedDate(Date lastUsedDate) {
        this.lastUsedDate = lastUsedDate;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    /**
     * Assigns an id only when none exists, so an id copied by copyUserData survives reattaching
     * the podcast.
     */
    public void setPodcast(Podcast podcast) {
        this.podcast = podcast;

        if (id == null || id.isEmpty()) {
            this.id = buildEpisodeId();
        }
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public void setPublishedDate(Date publishedDate) {
        this.publishedDate = publishedDate;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Title and collection id are joined with no separator; podcast must be non-null.
        return this.title + this.podcast.getCollectionId() + " " + this.audioUrl + " " + this.guid + " " + this.downloadState;
    }

    /**
     * filename, durationTime, bookmarkList and chapters are not written, so a receiver gets
     * defaults: the filename is regenerated by getFilename, and getDisplayDurationTime falls back
     * to the duration string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(pubDate);
        dest.writeString(duration);
        dest.writeString(author);
        dest.writeString(guid);
        dest.writeString(summary);
        dest.writeString(audioUrl);
        dest.writeString(imageUrl);
        dest.writeString(id);
        dest.writeParcelable(podcast, flags);
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeInt(downloadState);
        dest.writeSerializable(lastUsedDate);
        dest.writeByte((byte) (isFavourite ? 1 : 0));
        dest.writeByte((byte) (isFinished ? 1 : 0));
        dest.writeSerializable(publishedDate);
        dest.writeString(filePath);
    }

    /**
     * Buckets from most to least recent; getDateType returns their numeric value, so a lower
     * number means a more recent episode.
     */
    public enum DateType {
        TODAY(0),
        YESTERDAY(1),
        THIS_WEEK(2),
        SEVEN_DAYS(3),
        THIS_MONTH(4),
        LAST_THIRTY(5),
        THIS_YEAR(6),
        OLD(7);

        private final long value;

        DateType(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }
}
