/*
 * Mini player bar that binds to URLPlayerService while started, copies the service's LiveData into
 * its views, and sends play and pause taps to it. onStart binds, and onServiceConnected stores the
 * service, registers the observers again, and shows or hides the bar depending on whether the
 * service playlist has episodes. onStop unbinds. The hidden flag is static, so every instance
 * shares it and a newly created instance starts hidden if the last one was hidden. Tapping the bar
 * opens PlayerActivity only after setPlaylist has given it a playlist.
 */
package sanity.podcast.freak.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.socks.library.KLog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.R;
import sanity.podcast.freak.activities.PlayerActivity;
import sanity.podcast.freak.services.player.URLPlayerService;

public class PlaybackControlsFragment extends Fragment implements ServiceConnection {
	private static boolean hidden = true;

	private ImageButton playPauseButton;
	private TextView titleView, artistView;
	private ImageView albumArtView;
	private Boolean castingState;

	/**
	 * Starts empty, so the first non-empty cover URL is always loaded. It is updated only when
	 * Picasso succeeds, so a failed cover is tried again on the next info update.
	 */
	private String currentCoverUrl = "";

	private EpisodePlaylist playlist;

	private ProgressBar progressBar;
	private int sectionNum;

	@Nullable
	private ViewGroup transitionsContainer;
	protected URLPlayerService service;

	private final View.OnClickListener playPauseListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			if (service == null) {
				return;
			}
			// Decides from the service's current state and swaps the icon at once, without waiting
			// for the isPlaying observer.
			boolean isPlaying = service.isPlaying();
			if (isPlaying) {
				service.pause();
				playPauseButton.setImageDrawable(
						ContextCompat.getDrawable(getActivity(), R.drawable.play_notification));
				return;
			}
			service.play();
			service.updatePlaybackState(false);

			playPauseButton.setImageDrawable(
					ContextCompat.getDrawable(getActivity(), R.drawable.pause_notification));
		}
	};

	public EpisodePlaylist getPlaylist() {
		return playlist;
	}

	public static class PlaybackInfo {
		public final String trackName;
		public final String title;
		public final String coverUrl;

		public PlaybackInfo(String trackName, String title, String coverUrl) {
			this.trackName = trackName;
			this.title = title;
			this.coverUrl = coverUrl;
		}
	}

	private void loadCoverArt(String coverUrl) {
		RequestCreator creator = Picasso.get().load(coverUrl).noFade();
		// fit and centerInside are applied only when the view already has a size. Otherwise the
		// image loads unscaled.
		if (albumArtView.getHeight() > 0 && albumArtView.getWidth() > 0) {
			creator.fit().centerInside();
		}
		creator.into(albumArtView, new Callback() {
			@Override public void onSuccess() {
				currentCoverUrl = coverUrl;
				KLog.d();
			}

			@Override public void onError(Exception e) {
				e.printStackTrace();
			}
		});
	}

	private void observePlayback() {
		if (service == null || getActivity() == null) {
			return;
		}

		// Clears observers from any earlier connection for this view lifecycle, so a reconnect
		// does not register duplicates that would each update the views.
		service.getPlaybackInfo().removeObservers(getViewLifecycleOwner());
		service.getIsPlaying().removeObservers(getViewLifecycleOwner());
		service.getActualTime().removeObservers(getViewLifecycleOwner());
		service.getTotalTimeLiveData().removeObservers(getViewLifecycleOwner());
		service.getCastingState().removeObservers(getViewLifecycleOwner());
		service.getError().removeObservers(getViewLifecycleOwner());

		service.getPlaybackInfo().observe(getViewLifecycleOwner(), info -> {
			if (info == null) {
				return;
			}
			titleView.setText(info.trackName);
			artistView.setText(info.title);
			// Skips reloading when the URL equals the cover already shown, or is empty.
			if (!info.coverUrl.equals(currentCoverUrl) && !info.coverUrl.isEmpty()) {
				loadCoverArt(info.coverUrl);
			}
		});

		service.getIsPlaying().observe(getViewLifecycleOwner(), isPlaying -> {
			if (isPlaying != null) {
				updatePlayPauseIcon(isPlaying);
			}
		});

		service.getActualTime().observe(getViewLifecycleOwner(), time -> {
			if (time != null) {
				if (progressBar != null) {
					// Progress and max are both divided by 100, which keeps their ratio. For
					// example, time 125000 with total 250000 becomes 1250 of 2500, which is half
					// the bar.
					progressBar.setProgress(time / 100);
				}
			}
		});

		service.getTotalTimeLiveData().observe(getViewLifecycleOwner(), totalTime -> {
			// Zero or negative totals are ignored, so the bar's max is never set from them.
			if (totalTime != null && totalTime > 0) {
				if (progressBar != null) {
					progressBar.setMax(totalTime / 100);
				}

			}
		});

		service.getCastingState().observe(getViewLifecycleOwner(), state -> {
			if (state != null) {
				castingState = state;
			}
		});

		service.getError().observe(getViewLifecycleOwner(), hasError -> {
			// Any error reported by the service hides the bar.
			if (hasError != null && hasError) {
				hide();
			}
		});

	}

	private void updatePlayPauseIcon(boolean isPlaying) {
		if (getActivity() == null) {
			return;
		}
		int resourceId = isPlaying ? R.drawable.pause_notification : R.drawable.play_notification;
		playPauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), resourceId));
	}

	public void hide() {
		if (getView() != null)
			getView().setVisibility(View.GONE);
		// The static flag is set even without a view, so the next onStart hides the new view.
		hidden = true;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_playback_controls, container, false);
		playPauseButton = view.findViewById(R.id.play_pause);
		playPauseButton.setEnabled(true);
		playPauseButton.setOnClickListener(playPauseListener);

		progressBar = view.findViewById(R.id.floatingplayer_progress);
		int colorPrimary = CommonOperations.getColor(getActivity(), android.R.attr.colorAccent);
		playPauseButton.setColorFilter(colorPrimary);


		titleView = view.findViewById(R.id.title);
		artistView = view.findViewById(R.id.artist);

		albumArtView = view.findViewById(R.id.album_art);
		view.setOnClickListener(clickedView -> {
			if (playlist == null) {
				return;
			}
			Intent intent = new Intent(getActivity(), PlayerActivity.class);
			PlayerActivity.launch(getActivity(), intent, albumArtView);
		});
		return view;
	}

	private boolean bound;

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		service = ((URLPlayerService.URLPlayerBinder) iBinder).getService();
		bound = true;
		observePlayback();
		service.updatePlaybackState(false);
		// A missing or empty service playlist means nothing is loaded, so the bar stays hidden.
		// Otherwise the bar is shown with the current play state.
		if (service.getPlaylist() == null ||
				service.getPlaylist().getEpisodes().isEmpty()) {
			hide();
		} else {
			show();
			updatePlayPauseIcon(service.isPlaying());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		hide();
		service = null;
		bound = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent intent = new Intent(getActivity(), URLPlayerService.class);
		// Stores bindService's result, so onStop unbinds only when the bind was accepted.
		bound = getActivity().bindService(intent, this, Context.BIND_AUTO_CREATE);
		if (hidden) {
			getView().setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (bound) {
			getActivity().unbindService(this);
			bound = false;
		}
	}

	public void setDividerVisible(int visible) {
		getActivity().findViewById(R.id.divider).setVisibility(visible);
	}

	public void setPlaylist(EpisodePlaylist playlist) {
		this.playlist = playlist;
	}

	public void setSectionNum(int sectionNum) {
		this.sectionNum = sectionNum;
	}

	public void setTime(int time) {
		// Same divide-by-100 scaling as the time observer, for callers that push the time
		// directly.
		progressBar.setProgress(time / 100);
	}

	public void setTotalTime(int totalTime) {
		progressBar.setMax(totalTime / 100);
	}

	public void setTransitionsContainer(@Nullable ViewGroup container) {
		this.transitionsContainer = container;
	}

	public void show() {
		if (getView() != null && getView().getVisibility() != View.VISIBLE)
			getView().setVisibility(View.VISIBLE);
		// Cleared even without a view, so the next onStart keeps the bar visible.
		hidden = false;
	}
}
