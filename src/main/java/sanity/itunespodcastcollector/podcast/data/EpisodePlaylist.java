/*
 * Realm-persisted playlist keyed by name, holding an ordered list of episodes and a position
 * value. Every constructor and setEpisodes build a fresh RealmList. The Parcelable side carries
 * only that list, and equality and hashing depend on the episodes alone.
 */
package sanity.itunespodcastcollector.podcast.data;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

public class EpisodePlaylist extends RealmObject implements Parcelable {
    public static final Creator<EpisodePlaylist> CREATOR = new Creator<EpisodePlaylist>() {
        @Override
        public EpisodePlaylist createFromParcel(Parcel in) {
            return new EpisodePlaylist(in);
        }

        @Override
        public EpisodePlaylist[] newArray(int size) {
            return new EpisodePlaylist[size];
        }
    };
    private RealmList<Episode> episodes;
    @PrimaryKey
    private String name;
    private int position;

    /**
     * Realm needs a no-argument constructor; the list is created here so a new playlist starts
     * with an empty list rather than null.
     */
    public EpisodePlaylist() {
        episodes = new RealmList<>();
    }

    public EpisodePlaylist(String s) {
        this.episodes = new RealmList<>();
        this.name = s;
    }

    public EpisodePlaylist(Episode e) {
        this.episodes = new RealmList<>();
        episodes.add(e);
    }

    public EpisodePlaylist(List<Episode> episodes) {
        setEpisodes(episodes);
    }

    public EpisodePlaylist(List<Episode> episodes, String name, int position) {
        setEpisodes(episodes);
        this.name = name;
        this.position = position;
    }

    /**
     * Reads the list in the same typed form that writeToParcel wrote it. Name and position are not
     * in the parcel and stay null and 0.
     */
    protected EpisodePlaylist(Parcel in) {
        episodes = new RealmList<>();
        in.readTypedList(episodes, Episode.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(episodes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        EpisodePlaylist otherPlaylist = (EpisodePlaylist) other;
        return episodes.equals(otherPlaylist.episodes);
    }

    @Override
    public int hashCode() {
        return episodes.hashCode();
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    /**
     * Copies the elements into an array and builds a new RealmList from them, so later changes to
     * the caller's list are not seen here. A null list throws at size().
     */
    public void setEpisodes(List<Episode> episodes) {
        Episode[] episodeArray = new Episode[episodes.size()];
        this.episodes = new RealmList<>(episodes.toArray(episodeArray));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
