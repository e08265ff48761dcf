/*
 * RecyclerView adapter that shows one row per bookmark with its name and an mm:ss time, and can
 * use white text for dark backgrounds. Both the row and its more button send taps to ClickCallback
 * with the adapter position, and the receiver tells them apart by the view's id. The list passed
 * in is kept as is, not copied, so a caller that changes it must call notifyDataSetChanged
 * afterwards.
 */
package sanity.podcast.freak;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.view.IconicsImageView;

import java.util.Collections;
import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Bookmark;

public class BookmarkDataAdapter extends RecyclerView.Adapter<BookmarkDataAdapter.BookmarkViewHolder>
{
	private LayoutInflater inflater;
	/**
	 * The empty default is replaced in the constructor, which may store null; getItemCount treats
	 * null as zero rows.
	 */
	private List bookmarks = Collections.EMPTY_LIST;
	private Context context;
	
	private ClickCallback clickCallback;
	private boolean whiteColor;
	
	public BookmarkDataAdapter(Context context, List<Bookmark> bookmarks)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.bookmarks = bookmarks;
	}
	
	@Override
	public int getItemCount()
	{
		return bookmarks == null ? 0 : bookmarks.size();
	}
	
	public void setClickCallback(ClickCallback callback)
	{
		clickCallback = callback;
	}
	
	/**
	 * There is no way to switch back, and rows already bound keep their colors until rebound.
	 */
	public void setWhiteColor()
	{
		this.whiteColor = true;
	}

	@Override
	public void onBindViewHolder(BookmarkViewHolder holder, int position)
	{
		Bookmark bookmark = (Bookmark) bookmarks.get(position);
		holder.titleView.setText(bookmark.getName());
		
		if(whiteColor)
		{
			int whiteColor = context.getResources().getColor(R.color.colorCardTextWhite);
			holder.titleView.setTextColor(whiteColor);
			holder.timeView.setTextColor(whiteColor);
			holder.moreButton.setBackgroundColor(whiteColor);
			holder.divider.setBackgroundResource(R.color.dividerColorLight);
		}
		
		// The divider is hidden under the last row only, and it is set both ways because recycled
		// holders keep the previous row's visibility.
		if(position == getItemCount() - 1)
			holder.divider.setVisibility(View.GONE);
		else
			holder.divider.setVisibility(View.VISIBLE);

		int second = bookmark.getTime();
		// Worked example: 125 gives 125/60 = 2 and 125%60 = 5, shown as "02:05"; 3725 gives
		// "62:05", since minutes are never carried into hours.
		String time = String.format("%02d:%02d", (long) (second / 60), (long) (second % 60));

		holder.timeView.setText(time);
	}

	@Override
	public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = inflater.inflate(R.layout.bookmark_view, parent, false);
		BookmarkViewHolder holder = new BookmarkViewHolder(view);
		return holder;
	}

	class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private IconicsImageView moreButton;
		private TextView titleView;
		private TextView timeView;
		private View divider;

		public BookmarkViewHolder(View itemView)
		{
			super(itemView);
			titleView = itemView.findViewById(R.id.title);
			this.timeView = itemView.findViewById(R.id.time);
			moreButton = itemView.findViewById(R.id.more);
			divider = itemView.findViewById(R.id.divider);
			// The same listener serves both views, and the clicked view is passed on so the
			// callback can switch on its id.
			moreButton.setOnClickListener(this);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View p1)
		{
			int position = getAdapterPosition();
			// NO_POSITION shows up while the row is being removed or laid out again, so such taps
			// are dropped.
			if(clickCallback != null && position != RecyclerView.NO_POSITION)
				clickCallback.itemClick(p1, position);
		}
		
	}
	
	public interface ClickCallback
	{
		public void itemClick(View v, int position);
	}
}
