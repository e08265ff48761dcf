/*
 * Builds the notification's media button row in a fixed order: Previous, Rewind, Play/Pause, Fast
 * Forward and Next. Each custom button is picked out of the session's custom layout by its custom
 * action string; the first match is taken, and the slot is left out if there is none. The
 * play/pause button is built here from the player command, so it is present in every row. Any
 * other buttons in the custom layout are dropped.
 */
package sanity.podcast.freak.services.player.notification;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;

import com.google.common.collect.ImmutableList;

import sanity.podcast.freak.R;

/**
 * Podcast-aware notification provider that only shows Previous, Rewind, Play Pause, Forward and Next buttons in
 * the notification button row.
 */
@UnstableApi
public class PodcastNotificationProvider extends DefaultMediaNotificationProvider {
    Context context;
    public PodcastNotificationProvider(Context context) {
        super(context);
        this.context = context;
    }

    @NonNull
    @Override
    protected ImmutableList<CommandButton> getMediaButtons(@NonNull MediaSession session, Player.Commands playerCommands,
            @NonNull ImmutableList<CommandButton> customLayout, boolean showPauseButton) {

        ImmutableList.Builder<CommandButton> podcastButtons = ImmutableList.builder();
        // Each search stops at the first match, so a duplicated action appears only once in the
        // row.
        for (CommandButton button : customLayout) {
            SessionCommand sc = button.sessionCommand;
            if (sc != null && "PREVIOUS".equals(sc.customAction)) {
                podcastButtons.add(button);
                break;
            }
        }

        for (CommandButton button : customLayout) {
            SessionCommand sc = button.sessionCommand;
            if (sc != null && "REWIND".equals(sc.customAction)) {
                podcastButtons.add(button);
                break;
            }
        }

        // showPauseButton true gives the pause icon and the label "Pause", and false gives play;
        // both send the same toggle command.
        CommandButton playPauseButton = new CommandButton.Builder()
                .setPlayerCommand(Player.COMMAND_PLAY_PAUSE)
                .setIconResId(showPauseButton ? R.drawable.media3_icon_pause : R.drawable.media3_icon_play)
                .setDisplayName(showPauseButton ? "Pause" : "Play")
                .build();
        podcastButtons.add(playPauseButton);

        for (CommandButton button : customLayout) {
            SessionCommand sc = button.sessionCommand;
            if (sc != null && "FAST_FORWARD".equals(sc.customAction)) {
                podcastButtons.add(button);
                break;
            }
        }

        for (CommandButton button : customLayout) {
            SessionCommand sc = button.sessionCommand;
            if (sc != null && "NEXT".equals(sc.customAction)) {
                podcastButtons.add(button);
                break;
            }
        }

        // The row holds between one and five buttons; with an empty custom layout only play/pause
        // remains.
        return podcastButtons.build();
    }
}
