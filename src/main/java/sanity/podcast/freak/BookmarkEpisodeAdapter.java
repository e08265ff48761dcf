/*
 * RecyclerView adapter for episode cards, each showing the podcast's dark dominant color, the
 * podcast and episode titles, a cover image, and a nested list of that episode's bookmarks. Every
 * bind builds a fresh BookmarkDataAdapter over the episode's bookmark list and gives it a
 * BookmarkItemClickListener. That listener reaches back into this adapter's context and
 * updateCallback when a bookmark is deleted, renamed or opened. Taps and long presses on the card
 * itself go out through ClickCallback and LongPressCallback with the adapter position.
 */
package sanity.podcast.freak;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Bookmark;
import sanity.itunespodcastcollector.podcast.data.Episode;

public class BookmarkEpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private LayoutInflater inflater;
	/**
	 * Package-private so BookmarkItemClickListener and BookmarkRenameListener can use it; opening
	 * the player casts it to an Activity, so it must be one.
	 */
	Context context;
	
	private List<Episode> episodes = Collections.emptyList();
	/**
	 * Package-private so the bookmark listener can report the index of the card whose bookmarks
	 * changed; may stay null.
	 */
	UpdateCallback updateCallback;
	
	private ClickCallback clickCallback;
	private LongPressCallback longPressCallback;
	
	public BookmarkEpisodeAdapter(Context context, List<Episode> episodes)
	{
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.episodes = episodes;
	}
	
	@Override
	public int getItemCount()
	{
		// The list from the constructor must not be null, since its size is read directly.
		return episodes.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{		
		final Episode episode = episodes.get(position);

		BookmarkEpisodeHolder h = (BookmarkEpisodeHolder) holder;
		// Every episode shown must have a podcast attached, or this line throws.
		h.cardView.setCardBackgroundColor(episode.getPodcast().getDominantColorDark());		
		h.podcastTitle.setText(episode.getPodcast().getCollectionName());
		h.episodeTitle.setText(episode.getTitle());
		Picasso.get().load(episode.getImageUrl()).placeholder(R.drawable.placeholder).fit().centerCrop().into(h.coverImage);
		
		// This one list object is shared by the nested adapter and the click listener, so a
		// removal or reload done by the listener is exactly what the nested adapter then shows.
		final List<Bookmark> bookmarks = episode.getBookmarkList();
		final BookmarkDataAdapter bookmarkAdapter = new BookmarkDataAdapter(context, bookmarks);
		bookmarkAdapter.setWhiteColor();
		// A new layout manager and adapter replace whatever the recycled holder showed for its
		// earlier episode.
		h.bookmarkRecyclerView.setLayoutManager(new LinearLayoutManager(context));		
		h.bookmarkRecyclerView.setAdapter(bookmarkAdapter);
		bookmarkAdapter.setClickCallback(new BookmarkItemClickListener(this, bookmarks, episode, bookmarkAdapter, h));
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = inflater.inflate(R.layout.bookmark_episode_view, parent, false);		
		BookmarkEpisodeHolder holder = new BookmarkEpisodeHolder(v);
		return holder;
	}

	public class BookmarkEpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener
	{
		ImageView coverImage;
		private TextView episodeTitle;
		private TextView podcastTitle;

		private CardView cardView;
		private RecyclerView bookmarkRecyclerView;

		public BookmarkEpisodeHolder(View v)
		{
			super(v);
			cardView = v.findViewById(R.id.main_container);
			coverImage = v.findViewById(R.id.cover);

			episodeTitle = v.findViewById(R.id.episodeTitle);
			podcastTitle = v.findViewById(R.id.podcastTitle);

			bookmarkRecyclerView = v.findViewById(R.id.bookmarkRecyclerView);
			
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View p1)
		{
			// A negative position is NO_POSITION, returned while the card is being removed or
			// re-laid out.
			if(getAdapterPosition() < 0 || clickCallback == null)
				return;

			clickCallback.itemClick(p1, getAdapterPosition());
		}

		@Override
		public boolean onLongClick(View p1) {
			// Returning true only when a callback exists lets the long press fall through to other
			// handling when none is set.
			if(longPressCallback != null)
				longPressCallback.longPressed(p1, getAdapterPosition());
			return longPressCallback != null;
		}
	}
	
	public class NativeExpressAdViewHolder extends RecyclerView.ViewHolder
	{
		public NativeExpressAdViewHolder(View view)
		{
			super(view);
		}
	}

	public void setClickCallback(ClickCallback callback)
	{
		clickCallback = callback;
	}

	public void setLongPressCallback(LongPressCallback callback)
	{
		longPressCallback = callback;
	}

	public void setUpdateCallback(UpdateCallback updateCallback)
	{
		this.updateCallback = updateCallback;
	}

	public interface ClickCallback
	{
		public void itemClick(View v, int position);
	}

	public interface LongPressCallback
	{
		public void longPressed(View v, int position);
	}

	public interface UpdateCallback
	{
		public void update(int itemContainingBookmarkChangedIndex);
	}
}
