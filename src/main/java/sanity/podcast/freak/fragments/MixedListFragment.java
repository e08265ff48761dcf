/*
 * Shows a RecyclerView of mixed Podcast and Episode objects and reacts to taps on them through the
 * adapter's click callback. onCreateView creates the synchronized elements list and hands that
 * same list to MixedAdapter, so whoever fills elements then calls notifyDataSetChanged, which
 * posts the adapter refresh to the UI thread. itemClick branches on the element's type and on the
 * id of the tapped view. Podcasts are subscribed, unsubscribed or opened in a details screen;
 * episodes get a popup menu, a download toggle or the player. Subscriptions, playlists and episode
 * data all go through the UserDataManager singleton, which is finished when the view is destroyed.
 */
package sanity.podcast.freak.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.itunespodcastcollector.podcast.data.PodcastDetails;
import sanity.podcast.freak.CommonConstants;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.MixedAdapter;
import sanity.podcast.freak.PreCachingLayoutManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.activities.PlayerActivity;
import sanity.podcast.freak.activities.PodcastDetailsActivity;
import sanity.podcast.freak.services.DownloadEpisodeService;

public class MixedListFragment extends Fragment implements MixedAdapter.ClickCallback {

	/**
	 * Item ids for the episode popup menu; each case in the menu listener matches one of them.
	 */
	protected final static int ADD_TO_MY_PLAYLIST_ID = 4;
	protected final static int COMPLETE_ID = 6;
	protected static final int DESCRIPTION_ID = 2;
	public static final int EPISODES_ID = 7;

	/**
	 * Shared with the adapter by reference, so changes here show up once the adapter is notified;
	 * it stays null until onCreateView runs.
	 */
	public List<Object> elements;
	protected MixedAdapter podcastDataAdapter;
	protected RecyclerView recyclerView;
	protected Thread thread;

	@Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated runs after onCreateView, so the list already exists here and is
		// emptied before any content is loaded.
		elements.clear();
		notifyDataSetChanged();
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_fragment, container, false);

		recyclerView = view.findViewById(R.id.search_results_list);
		// Collections.synchronizedList serializes single calls such as add and get across threads,
		// but iterating over it still needs a lock on the list.
		elements = Collections.synchronizedList(new ArrayList<>());
		podcastDataAdapter = new MixedAdapter(view.getContext(), elements);
		podcastDataAdapter.setClickCallback(this);
		recyclerView.setLayoutManager(new PreCachingLayoutManager(getContext()));
		recyclerView.setAdapter(podcastDataAdapter);

		return view;
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// stopCollecting is an empty hook here, so a subclass can override it to stop its own work
		// when the fragment is destroyed.
		stopCollecting();
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
		UserDataManager.getInstance(getActivity()).finishInstance();
	}

	public void notifyDataSetChanged() {
		// When detached there is no activity to post to, so the refresh is dropped silently
		// instead of failing.
		if (getActivity() == null) {
			return;
		}
		// Adapter notifications must run on the main thread, so this method can be called from any
		// thread.
		getActivity().runOnUiThread(() -> podcastDataAdapter.notifyDataSetChanged());
	}

	protected void stopCollecting() {
	}

	/**
	 * With no download yet, this starts one at once and saves the episode. In any other state it
	 * asks for confirmation before deleting. pos is the row redrawn afterwards.
	 */
	private void toggleEpisodeDownload(Episode episode, int pos) {
		// download state 0: not downloaded
		if (episode.getDownloadState() == Episode.DOWNLOAD_STATE_NONE) {
			DownloadEpisodeService.startActionDownloadEpisode(getContext(), episode, true);
			UserDataManager.getInstance(getActivity()).setOrUpdateEpisodeData(episode, false);
			podcastDataAdapter.notifyItemChanged(pos);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.dialog_delete_episode_titile).setMessage(R.string.dialog_delete_episode_desc);
			builder.setPositiveButton(R.string.yes, (dialog, which) -> {
				// download state 1: still downloading
				if (episode.getDownloadState() == Episode.DOWNLOAD_STATE_IN_PROGRESS) {
					DownloadEpisodeService.startActionCancelDownloadEpisode(getContext(), episode);
				}
				episode.deleteFromDisk();
				// The state is reset only after the files are removed, and then persisted, so the
				// stored record matches what is on disk.
				episode.setDownloadState(Episode.DOWNLOAD_STATE_NONE, getContext(), true);


				UserDataManager.getInstance(getActivity()).setOrUpdateEpisodeData(episode, false);
				notifyDataSetChanged();
				podcastDataAdapter.notifyItemChanged(pos);
			});
			builder.setNegativeButton(R.string.no, (dialog, which) -> {
			});
			builder.show();
		}
	}

	/**
	 * Wraps just the tapped episode in a one-item PodcastDetails and playlist, so PlayerActivity
	 * gets the same extras as for a full podcast. The index extra is found with indexOf in that
	 * built playlist.
	 */
	private void openEpisode(View view, int pos) {
		Intent intent = new Intent(getActivity(), PlayerActivity.class);
		PodcastDetails podcastDetails = new PodcastDetails();
		List<Episode> episodes = new ArrayList<>();
		episodes.add((Episode) elements.get(pos));
		podcastDetails.setEpisodes(episodes);
		EpisodePlaylist playlist = new EpisodePlaylist(podcastDetails.getTrimmedEpisodes(0));
		intent.putExtra("podcastgo.EPISODES_EXTRA", playlist);
		intent.putExtra("podcastgo.EPISODE_NUM_EXTRA", playlist.getEpisodes().indexOf(elements.get(pos)));
		intent.setAction("podcastgo.SECTION_CHOSEN_ACTION");
		Episode episode = (Episode) elements.get(pos);
		// download state 1: still downloading, 2: downloaded
		if (episode.getDownloadState() == Episode.DOWNLOAD_STATE_IN_PROGRESS) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.dialog_episod_not_yet_titiel).setMessage(R.string.dialog_episod_not_yet_desc);
			builder.setPositiveButton(R.string.yes, (dialog, which) -> CommonOperations.startActivity(getContext(), intent));
			builder.setNegativeButton(R.string.no, (dialog, which) -> {
			});
			builder.show();

		} else if (episode.getDownloadState() == Episode.DOWNLOAD_STATE_DOWNLOADED || CommonOperations.isOnline(getActivity())) {
			CommonOperations.startActivity(getContext(), intent);
		} else {
			Toast.makeText(getActivity(), R.string.need_internet, Toast.LENGTH_SHORT).show();
		}
	}

	@Override public void itemClick(View view, int pos) {
		// Negative positions are ignored, so elements.get is never called with them.
		if (pos < 0) {
			return;
		}

		if (elements.get(pos) instanceof Podcast) {
			Podcast content = (Podcast) elements.get(pos);
			if (view.getId() == R.id.subscribe) {
				// The stored subscription decides the direction, and the Podcast object's flag is
				// then set to match it.
				if (!UserDataManager.getInstance(getActivity()).isPodcastSubscribed(content)) {
					UserDataManager.getInstance(getActivity()).subscribePodcast(getContext(), content);
					content.setSubscribed(true);
					Toast.makeText(getActivity(), content.getCollectionName() + getString(R.string.subscribed_b), Toast.LENGTH_SHORT).show();
				} else {
					UserDataManager.getInstance(getActivity()).unsubscribePodcast(content);
					content.setSubscribed(false);
					Toast.makeText(getActivity(), content.getCollectionName() + getString(R.string.unsubscribed), Toast.LENGTH_SHORT).show();
				}
				podcastDataAdapter.notifyItemChanged(pos);
			} else {
				// The dialog can't be cancelled, and the thread only posts back to the UI thread,
				// where it dismisses the dialog and starts the details activity with the podcast
				// as an extra.
				ProgressDialog progressDialog = new ProgressDialog(getActivity());
				progressDialog.setTitle(getString(R.string.downloading));
				progressDialog.setMessage(getString(R.string.collecting_data));
				progressDialog.setCancelable(false);
				Thread thread = new Thread(() -> getActivity().runOnUiThread(() -> {
					Intent intent = new Intent(getContext(), PodcastDetailsActivity.class);
					intent.putExtra("podcastgo.PODCAST_DATA_EXTRA", content);
					progressDialog.dismiss();
					CommonOperations.startActivity(getActivity(), intent);
				}));
				progressDialog.show();
				thread.start();
			}

		} else if (elements.get(pos) instanceof Episode) {
			Episode episode = (Episode) elements.get(pos);
			if (view.getId() == R.id.more) {
				PopupMenu popupMenu = new PopupMenu(getActivity(), view);
				// Menu.FIRST is 1, so Episodes gets order 0 and is listed first. Description gets
				// 1, and the playlist and completion entries both get 2.
				popupMenu.getMenu().add(Menu.FIRST, DESCRIPTION_ID, Menu.FIRST, R.string.description);
				popupMenu.getMenu().add(Menu.FIRST, EPISODES_ID, Menu.FIRST - 1, R.string.episodes);

				// The labels reflect membership when the menu opens. The listener checks
				// membership again on click, so the action follows the stored state.
				if (!UserDataManager.getInstance(getActivity()).isEpisodeOnPlaylist(episode, CommonConstants.MY_PLAYLIST)) {
					popupMenu.getMenu().add(Menu.FIRST, ADD_TO_MY_PLAYLIST_ID, Menu.FIRST + 1, R.string.add_to_my_playlist);
				} else {
					popupMenu.getMenu().add(Menu.FIRST, ADD_TO_MY_PLAYLIST_ID, Menu.FIRST + 1, R.string.remove_from_my_playlist);
				}
				if (!UserDataManager.getInstance(getActivity()).isEpisodeOnPlaylist(episode, CommonConstants.COMPLETE_PLAYLIST)) {
					popupMenu.getMenu().add(Menu.FIRST, COMPLETE_ID, Menu.FIRST + 1, R.string.mark_completed);
				} else {
					popupMenu.getMenu().add(Menu.FIRST, COMPLETE_ID, Menu.FIRST + 1, R.string.mark_incomplete);
				}
				popupMenu.setOnMenuItemClickListener(item -> {
					switch (item.getItemId()) {
						case COMPLETE_ID:
							if (!UserDataManager.getInstance(getActivity()).isEpisodeOnPlaylist(episode, CommonConstants.COMPLETE_PLAYLIST)) {
								UserDataManager.getInstance(getActivity()).addEpisodeToPlaylist(episode, CommonConstants.COMPLETE_PLAYLIST);
							} else {
								UserDataManager.getInstance(getActivity()).removeEpisodeFromPlaylist(episode, CommonConstants.COMPLETE_PLAYLIST);
							}
							// The adapter's completed-episode data is refreshed before the row is
							// redrawn. A My Playlist change below does not redraw the row.
							podcastDataAdapter.refreshCompletedEpisodes();
							podcastDataAdapter.notifyItemChanged(pos);
							return true;
						case ADD_TO_MY_PLAYLIST_ID:
							if (!UserDataManager.getInstance(getActivity()).isEpisodeOnPlaylist(episode, CommonConstants.MY_PLAYLIST)) {
								UserDataManager.getInstance(getActivity()).addEpisodeToPlaylist(episode, CommonConstants.MY_PLAYLIST);
							} else {
								UserDataManager.getInstance(getActivity()).removeEpisodeFromPlaylist(episode, CommonConstants.MY_PLAYLIST);
							}
							return true;
						case DESCRIPTION_ID:
							CommonOperations.showDescriptionDialog(getActivity(), episode);
							return true;
						case EPISODES_ID:
							Intent intentPodcast = new Intent(getContext(), PodcastDetailsActivity.class);
							intentPodcast.putExtra("podcastgo.PODCAST_DATA_EXTRA", episode.getPodcast());
							CommonOperations.startActivity(getContext(), intentPodcast);
							return true;
						default:
							// Returning false marks the click as not handled by this listener.
							return false;
					}


				});
				popupMenu.show();
			} else if (view.getId() == R.id.download) {
				toggleEpisodeDownload(episode, pos);
			} else {
				openEpisode(view, pos);
			}
		}
	}
}
