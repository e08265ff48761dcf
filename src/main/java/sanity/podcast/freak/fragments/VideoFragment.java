/*
 * Shows the video of the player owned by URLPlayerService in an embedded PlayerView, and opens
 * FullScreenVideoActivity from a button. The fragment binds to the service in onAttach and unbinds
 * in onDetach. The player is attached to the view at whichever point both exist: in
 * onServiceConnected if the view is already built, or in onCreateView if the connection came
 * first. On-screen playback controls are turned off, so the view only renders video.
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

import androidx.fragment.app.Fragment;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.ui.PlayerView;

import com.mikepenz.iconics.view.IconicsImageView;
import com.socks.library.KLog;

import zenvera.ExoMediaPlayer;

import sanity.podcast.freak.R;
import sanity.podcast.freak.activities.FullScreenVideoActivity;
import sanity.podcast.freak.services.player.URLPlayerService;

@UnstableApi
public class VideoFragment extends Fragment implements ServiceConnection {


    /**
     * Set in onCreateView; before that it is null, which is why the service callback checks it.
     */
    private PlayerView playerView;

    /**
     * Set when the binding connects and cleared only by onServiceDisconnected.
     */
    private URLPlayerService playerService;

    private ExoMediaPlayer exoMediaPlayer;
    private IconicsImageView fullScreenButton;

    public static VideoFragment newInstance() {
        return new VideoFragment();
    }

    @Override
    public void onAttach(Context context) {
        KLog.i("kji onAttach");
        super.onAttach(context);
        Intent intent = new Intent(getActivity(), URLPlayerService.class);
        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later through
        // onServiceConnected, not during this call.
        getActivity().bindService(intent, this, Context.BIND_AUTO_CREATE);
        // On a first attach the bind above has not reported back yet, so this branch runs only if
        // playerService is still set from an earlier connection.
        if (playerService != null) {
            exoMediaPlayer = (ExoMediaPlayer) playerService.getPlayer();


            playerView.setPlayer(exoMediaPlayer.getExoPlayer());

            KLog.i("kji onAttach bound");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_fragment, container, false);
        playerView = view.findViewById(R.id.videoView);
        // Hides the built-in transport controls, so the view only renders video.
        playerView.setUseController(false);
        // Covers the case where the service connected before the view existed and the player could
        // not be attached then.
        if (exoMediaPlayer != null && exoMediaPlayer.getExoPlayer() != null) {
            playerView.setPlayer(exoMediaPlayer.getExoPlayer());
        }
        fullScreenButton = view.findViewById(R.id.fullScreen);
        fullScreenButton.setOnClickListener(v -> {
            Intent mainActIntent = new Intent(getActivity(), FullScreenVideoActivity.class);
            startActivity(mainActIntent);
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaches the player from the view before unbinding, so the view no longer holds the
        // service's player.
        playerView.setPlayer(null);
        getActivity().unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Expects the service's binder to be a URLPlayerBinder; any other binder would throw
        // ClassCastException here.
        playerService = ((URLPlayerService.URLPlayerBinder) service).getService();

        exoMediaPlayer = (ExoMediaPlayer) playerService.getPlayer();

        // The connection can arrive before onCreateView, leaving playerView null; onCreateView
        // then attaches the stored player itself.
        if (exoMediaPlayer != null && playerView != null && exoMediaPlayer.getExoPlayer() != null) {
            playerView.setPlayer(exoMediaPlayer.getExoPlayer());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service connection is lost, not as a result of
        // unbindService.
        playerService = null;
    }

}
