/*
 * Realm record holding a user name and password for one feed, with the feed as primary key.
 * StandardPodcastCollector fetches it by feed URL to build a Basic Authorization header, so the
 * stored feed string decides whether credentials are sent.
 */
package sanity.itunespodcastcollector.podcast.data;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class AuthData extends RealmObject {
    @PrimaryKey
    private String feed;
    private String user;
    private String pass;

    public String getFeed() {
        return feed;
    }
    public String getPass() {
        return pass;
    }
    public String getUser() {
        return user;
    }
    public void setFeed(String feed) {
        this.feed = feed;
    }
    public void setPass(String pass) {
        this.pass = pass;
    }
    public void setUser(String user) {
        this.user = user;
    }

    public AuthData(String feed, String user, String pass) {
        this.feed = feed;
        this.user = user;
        this.pass = pass;
    }

    /**
     * Empty constructor for Realm.
     */
    public AuthData() {
    }
}
