/*
 * Realm-persisted podcast record keyed by collectionId, holding store metadata, subscription and
 * download flags, and two theme colors taken from its cover art. loadColors downloads and
 * downsamples the artwork and takes a Palette color. It then runs the color's HSV form through
 * hue, midtone, shadow and contrast passes before storing a main and a darker color and notifying
 * the optional callback. Parcel support writes and reads fields in one fixed order, and equality
 * prefers feed URL, then collection id, then name plus artist.
 */
package sanity.itunespodcastcollector.podcast.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import com.socks.library.KLog;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import sanity.itunespodcastcollector.podcast.collector.EpisodeCollector;
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;

public class Podcast extends RealmObject implements Parcelable {

    public static final Creator<Podcast> CREATOR = new Creator<Podcast>() {
        @Override
        public Podcast createFromParcel(Parcel in) {
            return new Podcast(in);
        }

        @Override
        public Podcast[] newArray(int size) {
            return new Podcast[size];
        }
    };
    private String artistName;
    private String collectionName;
    @PrimaryKey
    private String collectionId;
    private String description;
    private String feedUrl;
    private String collectionViewUrl;
    private String artworkUrlSmall;
    private String artworkUrlBig;
    private long trackCount;
    private String releaseDate;
    private String genreId;
    private String genreIds;
    private String genre;
    private String language;
    private int dominantColor;
    private int dominantColorDark;
    private String lastEpisodeId;
    private boolean isSubscribed;
    private boolean isCoverSetByUser;
    private Date lastUsedDate;
    private boolean autoDownload;
    private boolean showEpisodeImage;
    @Ignore
    private StandardPodcastCollector.OnColorsLoadedCallback onColorsLoadedCallback;

    /**
     * Defaults for an empty podcast; showEpisodeImage is the one flag that starts true.
     */
    public Podcast() {
        description = "";
        lastEpisodeId = "";
        isSubscribed = false;
        isCoverSetByUser = false;
        autoDownload = false;
        showEpisodeImage = true;
    }

    /**
     * Defaults are set first because showEpisodeImage is not in the parcel and keeps its default
     * here. Every other field is overwritten in exactly the order writeToParcel writes them, so a
     * change on one side needs the same change on the other.
     */
    protected Podcast(Parcel in) {
        description = "";
        lastEpisodeId = "";
        isSubscribed = false;
        isCoverSetByUser = false;
        autoDownload = false;
        showEpisodeImage = true;
        artistName = in.readString();
        collectionName = in.readString();
        collectionId = in.readString();
        description = in.readString();
        feedUrl = in.readString();
        collectionViewUrl = in.readString();
        artworkUrlSmall = in.readString();
        artworkUrlBig = in.readString();
        trackCount = in.readLong();
        releaseDate = in.readString();
        genreId = in.readString();
        genre = in.readString();
        genreIds = in.readString();
        dominantColor = in.readInt();
        dominantColorDark = in.readInt();
        isSubscribed = in.readByte() != 0;
        isCoverSetByUser = in.readByte() != 0;
        lastEpisodeId = in.readString();
        language = in.readString();
        lastUsedDate = (Date) in.readSerializable();
        autoDownload = in.readByte() != 0;
    }

    /**
     * Stores the id of the episode at the given index in the list the collector returns for the
     * feed URL. -1 or an index past the end stores the marker "all" instead. For example, 2 on a
     * five-episode feed stores the id of the third element.
     */
    public void autosetLastEpisodeId(int episodeNumber) {
        Log.i("autosetLastEpisodeId", "autosetLastEpisodeId");
        EpisodeCollector collector = new EpisodeCollector();
        List<Episode> episodes = collector.getEpisodesFromUrl(getFeedUrl(), this);
        if (episodeNumber == -1) setLastEpisodeId("all"); else {
            if (episodeNumber < episodes.size()) {
                setLastEpisodeId(episodes.get(episodeNumber).getId());
            } else {
                setLastEpisodeId("all");
            }
        }
    }

    /**
     * The field order here is the wire format read back by the Parcel constructor. artistName is
     * written raw, so a null name stays null rather than becoming the empty string that
     * getArtistName returns.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(artistName);
        dest.writeString(getCollectionName());
        dest.writeString(getCollectionId());
        dest.writeString(getDescription());
        dest.writeString(getFeedUrl());
        dest.writeString(getCollectionViewUrl());
        dest.writeString(getArtworkUrlSmall());
        dest.writeString(getArtworkUrlBig());
        dest.writeLong(getTrackCount());
        dest.writeString(getReleaseDate());
        dest.writeString(getGenreId());
        dest.writeString(getGenre());
        dest.writeString(getGenreIds());
        dest.writeInt(getDominantColor());
        dest.writeInt(getDominantColorDark());
        dest.writeByte((byte) (isSubscribed() ? 1 : 0));
        dest.writeByte((byte) (isCoverSetByUser() ? 1 : 0));
        dest.writeString(getLastEpisodeId());
        dest.writeString(getLanguage());
        dest.writeSerializable(getLastUsedDate());
        dest.writeByte((byte) (isAutoDownload() ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares by the strongest identity both sides have. That is the feed URL when both are
     * non-empty, else the collection id when both are non-null, else the collection name together
     * with the raw artist name, where two nulls count as equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Podcast))
            return false;
        Podcast p = (Podcast) o;

        if (getFeedUrl() != null && !getFeedUrl().isEmpty() && p.getFeedUrl() != null && !p.getFeedUrl().isEmpty())
            return getFeedUrl().equals(p.getFeedUrl());
        if (getCollectionId() != null && p.getCollectionId() != null)
            return getCollectionId().equals(p.getCollectionId());
        return Objects.equals(getCollectionName(), p.getCollectionName()) && Objects.equals(artistName, p.artistName);
    }

    public String getArtistName() {
        // A missing artist name reads as the empty string, so this never returns null.
        if (artistName == null) return "";
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    public String getCollectionViewUrl() {
        return collectionViewUrl;
    }

    public void setCollectionViewUrl(String collectionViewUrl) {
        this.collectionViewUrl = collectionViewUrl;
    }

    public String getArtworkUrlSmall() {
        return artworkUrlSmall;
    }

    public void setArtworkUrlSmall(String artworkUrlSmall) {
        this.artworkUrlSmall = artworkUrlSmall;
    }

    public String getArtworkUrlBig() {
        return artworkUrlBig;
    }

    public void setArtworkUrlBig(String artworkUrlBig) {
        this.artworkUrlBig = artworkUrlBig;
    }

    /**
     * Returns null for a blank URL, for bytes that do not decode to an image, or after any
     * exception during connect, read or decode, which is printed. A connection that was opened is
     * disconnected in the finally block.
     */
    private static Bitmap downloadBitmap(String urlStr) {
        if (urlStr == null || urlStr.trim().isEmpty()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // The URL is rewritten first, so artwork on the host that normalizeArtworkUrl
            // recognises is requested at 100x100.
            connection = (HttpURLConnection) new URL(normalizeArtworkUrl(urlStr)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);

            // The whole body is buffered because it is decoded twice: once for bounds, once for
            // pixels.
            InputStream inputStream = connection.getInputStream();
            byte[] bytes;
            try {
                bytes = readFully(inputStream);
            } finally {
                // Close the stream once the data is in memory.
                inputStream.close();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass decodes no pixels and just fills outWidth and outHeight.
            // Non-positive sizes mean the bytes are not an image.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inJustDecodeBounds = false;
            int minSize = 100;
            options.inSampleSize = 1;
            // Doubles the sample size while the shorter side would still be at least 100 after the
            // next halving. For a 600x600 image, 600/2=300 gives 2 and 600/4=150 gives 4, then
            // 600/8=75 stops, so it decodes at 150x150.
            while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= minSize) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Reads in 8 KiB chunks until end of stream and returns all the bytes; the caller closes the
     * stream.
     */
    private static byte[] readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(16384);
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        return outputStream.toByteArray();
    }

    /**
     * Returns any URL without the host string unchanged. Otherwise it replaces a trailing
     * WIDTHxHEIGHT segment, with an optional bb, cc or sr suffix, by 100x100bb and keeps the
     * extension from group 2. For example .../600x600bb.jpg becomes .../100x100bb.jpg, and URLs
     * that end another way are returned as they are.
     */
    static String normalizeArtworkUrl(String url) {
        if (!url.contains("mzstatic.com")) {
            return url;
        }
        return url.replaceFirst("/\\d+x\\d+(bb|cc|sr)?\\.(jpg|jpeg|png|webp)$", "/100x100bb.$2");
    }

    public int getDominantColor() {
        return dominantColor;
    }

    public void setDominantColor(int dominantColor) {
        this.dominantColor = dominantColor;
    }

    public int getDominantColorDark() {
        return dominantColorDark;
    }

    public void setDominantColorDark(int dominantColorDark) {
        this.dominantColorDark = dominantColorDark;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public String toString() {
        return artistName + "\t:\t" + collectionName + "\t-\t" + trackCount;
    }

    public String getLastEpisodeId() {
        return lastEpisodeId;
    }

    public void setLastEpisodeId(String lastEpisodeId) {
        this.lastEpisodeId = lastEpisodeId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Date getLastUsedDate() {
        return lastUsedDate;
    }

    public void setLastUsedDate(Date lastUsedDate) {
        this.lastUsedDate = lastUsedDate;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public long getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(long trackCount) {
        this.trackCount = trackCount;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getGenreId() {
        return genreId;
    }

    public void setGenreId(String genreId) {
        this.genreId = genreId;
    }

    public String getGenreIds() {
        return genreIds;
    }

    public void setGenreIds(String genreIds) {
        this.genreIds = genreIds;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public boolean isShowEpisodeImage() {
        return showEpisodeImage;
    }

    public void setShowEpisodeImage(boolean showEpisodeImage) {
        this.showEpisodeImage = showEpisodeImage;
    }

    /**
     * Stores the first id as genreId and all ids joined with commas as genreIds, so {"a","b"}
     * gives "a" and "a,b". An empty array throws at index 0.
     */
    public void setGenreId(String[] genreIds) {
        this.genreId = genreIds[0];
        String joinedIds = "";
        String separator = "";
        for (String id : genreIds) {
            joinedIds += separator + id;
            separator = ",";
        }
        this.genreIds = joinedIds;
    }

    /**
     * Keeps only the first genre name; an empty array throws.
     */
    public void setGenre(String[] genres) {
        this.genre = genres[0];
    }

    public boolean isCoverSetByUser() {
        return isCoverSetByUser;
    }

    public void setCoverSetByUser(boolean coverSetByUser) {
        isCoverSetByUser = coverSetByUser;
    }

    public StandardPodcastCollector.OnColorsLoadedCallback getOnColorsLoadedCallback() {
        return onColorsLoadedCallback;
    }

    public void setOnColorsLoadedCallback(StandardPodcastCollector.OnColorsLoadedCallback onColorsLoadedCallback) {
        this.onColorsLoadedCallback = onColorsLoadedCallback;
    }

    /**
     * Synchronized so concurrent calls on the same instance do not interleave their downloads and
     * color writes; it performs blocking network reads.
     */
    public synchronized void loadColors() {
        Bitmap image = null;

        image = downloadBitmap(getArtworkUrlSmall());
        // Falls back to the big artwork only when the small one yields no bitmap.
        if (image == null) image = downloadBitmap(getArtworkUrlBig());

        float hsv[] = {0f, 0f, 0f};
        // Opaque black is kept when no image loads, and it then takes the greyscale branch below.
        int dominant = 0xFF000000;
        if (image != null)

            try {
                // An IllegalArgumentException from the palette work is caught, leaving dominant at
                // whatever value it held.
                Palette p = Palette.from(image).generate();
                dominant = p.getDominantColor(Color.WHITE);

                Color.colorToHSV(dominant, hsv);
                if (hsv[1] < 0.15 && hsv[2] > 0.66) {
                    hsv[1] += 0.3f;       // lift saturation
                    hsv[2] = 0.3f;  // pull brightness down to mid-tone range
                }
                // A black dominant color is replaced by the vibrant swatch, which itself defaults
                // to black.
                if (dominant == 0xFF000000) dominant = p.getVibrantColor(0xFF000000);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        KLog.d(getCollectionName() + " " + hsv[0] + " " + hsv[1] + " " + hsv[2]);

        // Recomputes hsv from dominant, so the passes below start from the palette color itself.
        Color.colorToHSV(dominant, hsv);
        // Hue and saturation both 0 means pure grey; with no image, this branch turns black into a
        // grey of value 0.2.
        if ((hsv[0] == 0f && hsv[1] == 0f) || hsv[2] < 0.1f) {
            // Greyscale or near-black: use a fixed dark brightness instead of hue-based tuning.
            hsv[2] = 0.2f;
        } else {
            // The three passes run in this order, and each one reads values the previous one may
            // have changed.
            adjustByHue(hsv);
            tuneMidtones(hsv);
            brightenShadows(hsv);
        }
        // Runs on both branches, so the stored main color is darkened as far as needed for white
        // text.
        ensureContrast(hsv);
        setDominantColor(Color.HSVToColor(hsv));


        // The dark variant keeps the final hue and saturation and only lowers value, clamped at 0.
        // For example 0.5 becomes 0.33 and 0.25 becomes 0.17.
        float[] darkHsv = Arrays.copyOf(hsv, 3);
        darkHsv[2] = Math.max(0f, darkHsv[2] - darkenAmount(darkHsv[2]));


        setDominantColorDark(Color.HSVToColor(darkHsv));
        // The callback fires on the thread that ran loadColors, after both colors are set.
        if (onColorsLoadedCallback != null) {
            onColorsLoadedCallback.onColorsLoaded(this);
        }
    }

    private float darkenAmount(float v) {
        // Darker colors get a smaller reduction for the dark variant.
        if (v < 0.20) return 0.03f;
        if (v < 0.31) return 0.08f;
        return 0.17f;
    }

    /**
     * Hue is in degrees. The two yellow bands return early, and the green and yellow-orange bands
     * do not overlap, so at most one rule applies. For example (60, 0.5, 0.9) becomes (60, 0.8,
     * 0.65).
     */
    private void adjustByHue(float[] hsv) {
//YELLOW
        if (hsv[0] >= 52f && hsv[0] <= 75f && hsv[1] > 0.15f && hsv[2] > 0.30f) {
            hsv[1] += 0.3f;
            hsv[2] -= 0.25f;
            return;
        }
        // Hue just below the yellow band shifts 5 degrees toward orange, so 50 becomes 45.
        if (hsv[0] > 45f && hsv[0] < 52f && hsv[2] > 0.30f) {
            hsv[0] -= 5f;  // shift hue down
            hsv[1] += 0.2f;
            hsv[2] -= 0.15f; // darken
            return;
        }
//GREEN
        if (hsv[0] >= 160f && hsv[0] <= 190f && hsv[1] < 0.8f && hsv[2] > 0.75f) {
            hsv[1] += 0.2f;
            hsv[2] -= 0.3f;
        }
//YELLOW ORANGE
        if (hsv[0] > 30f && hsv[0] <= 45f && hsv[2] > 0.85) {
            hsv[1] += 0.2f;
            hsv[2] -= 0.15f;
        }
    }

    /**
     * Applies only to values above 0.55 with saturation under 0.75. Since value is then above 0.5,
     * low-saturation colors lose 0.35. Saturation then rises by 0.40, or by 0.1 when it is at most
     * 0.1, and value drops a further 0.11. For example (200, 0.3, 0.8) becomes (200, 0.7, 0.34).
     */
    private void tuneMidtones(float[] hsv) {
        if (hsv[1] < 0.75f && hsv[2] > 0.55f) {
            if (hsv[1] < 0.4f) hsv[2] -= (hsv[2] > 0.5 ? 0.35f : 0.15f);
            hsv[1] += (hsv[1] > 0.1f ? 0.40f : 0.1f);
            hsv[2] -= 0.11F;
        }
    }

    /**
     * Lifts values under 0.19: those below 0.11 by 0.06, the rest by 0.19, so 0.05 becomes 0.11
     * and 0.15 becomes 0.34.
     */
    private void brightenShadows(float[] hsv) {
        if (hsv[2] < 0.19f) hsv[2] += (float) (hsv[2] < 0.11f ? 0.06f : 0.19);
    }

    private void ensureContrast(float[] hsv) {
        // Darken until white text has a contrast ratio of at least 3.
        while (hsv[2] > 0.05f && ColorUtils.calculateContrast(0xFFFFFFFF, Color.HSVToColor(hsv)) < 3.0) {
            hsv[2] = Math.max(0f, hsv[2] - 0.03f);
        }
    }
}
