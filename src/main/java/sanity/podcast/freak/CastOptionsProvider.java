/*
 * Supplies the Google Cast framework's configuration: a cast notification with rewind, play or
 * pause and forward buttons, PlayerActivity as both the notification's tap target and the expanded
 * controller, and Cast's own media session turned off.
 */
package sanity.podcast.freak;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.Arrays;
import java.util.List;

import sanity.podcast.freak.activities.PlayerActivity;

public class CastOptionsProvider implements OptionsProvider {

	@Override
	public CastOptions getCastOptions(Context context) {
		// The int array lists which actions show in the compact notification; indexes 0, 1 and 2
		// select all three. Rewind and forward jump 10000 ms, which is 10 seconds.
		NotificationOptions notificationOptions = new NotificationOptions.Builder()
			.setActions(Arrays.asList("com.google.android.gms.cast.framework.action.REWIND",
									  "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
									  "com.google.android.gms.cast.framework.action.FORWARD"), new int[]{0, 1, 2})
			.setSkipStepMs(10000L)
			.setSmallIconDrawableResId(R.drawable.notification)
			.setTargetActivityClassName(PlayerActivity.class.getName())
			.build();

		// Media session support in Cast is switched off, so only the notification and the expanded
		// controller come from this configuration.
		CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
			.setNotificationOptions(notificationOptions)
			.setMediaSessionEnabled(false)
			.setExpandedControllerActivityClassName(PlayerActivity.class.getName())
			.build();

		return new CastOptions.Builder()
			.setReceiverApplicationId("CAST_RECEIVER_APP_ID")
			.setCastMediaOptions(mediaOptions)
			.build();
	}

	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context context) {
		// Null here means no session providers beyond the default Cast one are added.
		return null;
	}
}
