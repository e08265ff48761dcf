package sanity.podcast.freak;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.mikepenz.iconics.view.IconicsImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows an episode's download state on its download icon: 0 not downloaded, 1 downloading (the
 * icon pulses), 2 downloaded. When the state of an episode changes between two binds, the new
 * icon pops in.
 */
public class DownloadIconAnimator {

    private static final String[] STATE_ICONS = {"cmd_download", "cmd_progress_download", "cmd_check_circle"};

    /**
     * Last state shown per episode id, so a changed state can be told from a recycled row.
     */
    private final Map<String, Integer> shownStates = new HashMap<>();

    public void bind(IconicsImageView icon, String episodeId, int downloadState) {
        // Unknown states are shown as not downloaded.
        int state = downloadState >= 0 && downloadState < STATE_ICONS.length ? downloadState : 0;
        icon.getIcon().icon(STATE_ICONS[state]);

        Integer shownState = shownStates.put(episodeId, state);
        if (state == 1) {
            // The pulse keeps running while the row stays in this state.
            if (icon.getAnimation() == null) {
                Animation pulse = new AlphaAnimation(1f, 0.3f);
                pulse.setDuration(700);
                pulse.setRepeatMode(Animation.REVERSE);
                pulse.setRepeatCount(Animation.INFINITE);
                icon.startAnimation(pulse);
            }
        } else {
            icon.clearAnimation();
            if (shownState != null && shownState != state) {
                Animation pop = new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                pop.setDuration(250);
                icon.startAnimation(pop);
            }
        }
    }
}
