/*
 * Realm-stored, Parcelable marker for a named time in an episode. Only the three-argument
 * constructor builds id; the setters leave it unchanged. equals compares name, episode and time.
 * hashCode uses only name and time, which equal bookmarks always share, so the two stay
 * consistent.
 */
package sanity.itunespodcastcollector.podcast.data;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Bookmark extends RealmObject implements Parcelable {
    @PrimaryKey
    public String id;
    private Episode episode;
    private String name;
    private int time;

    /**
     * Joins the parts with no separator, e.g. episode id "e1", time 90 and name "Intro" give
     * "e190Intro".
     */
    private String buildId(Episode episode, String name, int time) {
        return episode.id + time +name;
    }

    @Override
    public boolean equals(Object o) {
        Bookmark other = (Bookmark) o;
        if (!getName().equals(other.getName())) {
            return false;
        }
        if (!getEpisode().equals(other.getEpisode())) {
            return false;
        }
        return getTime() == other.getTime();
    }

    @Override
    public int hashCode() {
        return 31 * (getName() == null ? 0 : getName().hashCode()) + getTime();
    }

    /**
     * Empty constructor for Realm; id stays null until set.
     */
    public Bookmark() {
    }
    public Bookmark(Episode episode, String name, int time) {
        this.episode = episode;
        this.name = name;
        this.time = time;
        id = buildId(episode, name, time);
    }
    public String getId() {
        return id;
    }

    public Episode getEpisode() {
        return episode;
    }

    public String getName() {
        return name;
    }

    public int getTime() {
        return time;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Changing name, time or episode does not rebuild id, so the primary key keeps the values from
     * construction.
     */
    public void setTime(int time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "" + episode +
                " - " + name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written as episode, name, time, id, and Bookmark(Parcel) must read them back in that
     * same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.episode, flags);
        dest.writeString(this.name);
        dest.writeInt(this.time);
        dest.writeString(this.id);
    }

    protected Bookmark(Parcel in) {
        this.episode = in.readParcelable(Episode.class.getClassLoader());
        this.name = in.readString();
        this.time = in.readInt();
        this.id = in.readString();
    }

    /**
     * Android recreates Bookmark instances from a Parcel through this field, using the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Bookmark> CREATOR = new Parcelable.Creator<Bookmark>() {
        @Override
        public Bookmark createFromParcel(Parcel source) {
            return new Bookmark(source);
        }

        @Override
        public Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };
}
