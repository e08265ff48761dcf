/*
 * Realm record of a user's progress on one episode: percent complete, a time value, the last
 * update time and the linked episode. Each public getter and setter goes through a realmGet$ or
 * realmSet$ accessor. Here those accessors read and write the plain fields, and a Realm proxy
 * subclass can override them so the values go to the database instead. The primary key id is
 * copied from the episode's id inside setEpisode, so there is at most one record per episode id.
 */
package sanity.itunespodcastcollector.podcast.data;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.sanity_itunespodcastcollector_podcast_data_UserEpisodeDataRealmProxyInterface;

import java.io.Serializable;

public class UserEpisodeData extends RealmObject implements Serializable,
		sanity_itunespodcastcollector_podcast_data_UserEpisodeDataRealmProxyInterface
{
	@PrimaryKey
	private String id;

	/**
	 * isComplete tests for exactly 100, so 99 or any value above 100 counts as not complete.
	 */
	private int completePercentage; //up to 100
	private int time;
	private Episode episode;
	private long progressUpdatedAt;

	public UserEpisodeData()
	{
		// Realm proxies need their object context injected on creation
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	public int getCompletePercentage()
	{
		return realmGet$completePercentage();
	}

	public Episode getEpisode()
	{
		return realmGet$episode();
	}

	public String getId()
	{
		return realmGet$id();
	}

	public long getProgressUpdatedAt()
	{
		return realmGet$progressUpdatedAt();
	}

	public int getTime()
	{
		return realmGet$time();
	}

	/**
	 * Reads through the accessor rather than the field, so a proxy's stored value is used.
	 */
	public boolean isComplete()
	{
		return realmGet$completePercentage() == 100;
	}

	public void setCompletePercentage(int completePercentage)
	{
		realmSet$completePercentage(completePercentage);
	}

	public void setEpisode(Episode episode)
	{
		realmSet$episode(episode);
		// The key always follows the linked episode; a null episode throws here after the episode
		// field has already been set to null.
		realmSet$id(episode.realmGet$id());
	}

	public void setProgressUpdatedAt(long progressUpdatedAt)
	{
		realmSet$progressUpdatedAt(progressUpdatedAt);
	}

	public void setTime(int time)
	{
		realmSet$time(time);
	}

	/**
	 * These accessors carry the proxy interface's names so a Realm proxy subclass can replace
	 * field access with database access.
	 */
	@Override
	public int realmGet$completePercentage()
	{
		return completePercentage;
	}

	@Override
	public Episode realmGet$episode()
	{
		return episode;
	}

	@Override
	public String realmGet$id()
	{
		return id;
	}

	@Override
	public long realmGet$progressUpdatedAt()
	{
		return progressUpdatedAt;
	}

	@Override
	public int realmGet$time()
	{
		return time;
	}

	@Override
	public void realmSet$completePercentage(int completePercentage)
	{
		this.completePercentage = completePercentage;
	}

	@Override
	public void realmSet$episode(Episode episode)
	{
		this.episode = episode;
	}

	@Override
	public void realmSet$id(String episodeId)
	{
		this.id = episodeId;
	}

	@Override
	public void realmSet$progressUpdatedAt(long progressUpdatedAt)
	{
		this.progressUpdatedAt = progressUpdatedAt;
	}

	@Override
	public void realmSet$time(int time)
	{
		this.time = time;
	}

}
