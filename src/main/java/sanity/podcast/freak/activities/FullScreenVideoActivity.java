/*
 * Hides the system bars and attaches the bound player service's ExoPlayer to a full-screen
 * PlayerView. The service is bound in onStart and unbound in onStop. The connection callbacks
 * attach the player, or close the screen when there is none.
 */
package sanity.podcast.freak.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.util.UnstableApi;

import zenvera.ExoMediaPlayer;

import sanity.podcast.freak.databinding.ActivityFullScreenVideoBinding;
import sanity.podcast.freak.services.player.URLPlayerService;

/**
 * Shows the player service's video over the whole screen, with the player's own controls. Like
 * VideoFragment it only borrows the service's player.
 */
@UnstableApi
public class FullScreenVideoActivity extends AppCompatActivity implements ServiceConnection {

    private ActivityFullScreenVideoBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityFullScreenVideoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // A swipe from an edge brings the bars back briefly, then they hide again.
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if it is not running, so the callback below can
        // still find no player.
        bindService(new Intent(this, URLPlayerService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detached before unbinding, so the view stops drawing the service's player while the
        // screen is hidden.
        binding.playerView.setPlayer(null);
        unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        URLPlayerService playerService = ((URLPlayerService.URLPlayerBinder) service).getService();
        ExoMediaPlayer player = (ExoMediaPlayer) playerService.getPlayer();
        if (player != null && player.getExoPlayer() != null) {
            binding.playerView.setPlayer(player.getExoPlayer());
        } else {
            // No player means nothing to show
            finish();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Runs when the service's process ends unexpectedly; the view lets go of a player it can
        // no longer reach.
        binding.playerView.setPlayer(null);
    }
}
