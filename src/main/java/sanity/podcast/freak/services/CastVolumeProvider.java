package sanity.podcast.freak.services;

import androidx.annotation.NonNull;
import androidx.media.VolumeProviderCompat;

import com.google.android.gms.cast.framework.CastSession;

import java.io.IOException;

import timber.log.Timber;

class CastVolumeProvider extends VolumeProviderCompat {

    final URLPlayerService service;
    final CastSession session;
    final int castMaxVolume;

    /**
     * Volume provider that forwards volume changes to the Cast session.
     *
     * @param controlType   the type of volume control
     * @param maxVolume     the maximum allowed volume
     * @param currentVolume the current volume on the output
     * @param castSession   the session whose volume is changed
     * @param maxVol        the volume step count mapped to the full Cast volume
     */
    CastVolumeProvider(URLPlayerService urlPlayerService, int controlType, int maxVolume, int currentVolume, CastSession castSession, int maxVol) {
        super(controlType, maxVolume, currentVolume);
        service=urlPlayerService;
        this.session=castSession;
        castMaxVolume=maxVol;
    }

    @Override
    public Object getVolumeProvider() {
        return super.getVolumeProvider();
    }

    @Override
    public void setCallback(@NonNull Callback callback) {
        super.setCallback(callback);
    }

    @Override
    public void onSetVolumeTo(int currentVolume) {
        super.onSetVolumeTo(currentVolume);
    }

    @Override
    public void onAdjustVolume(int direction) {
        // Steps by direction and clamps to 0..castMaxVolume, then sends the fraction to Cast.
        // Example: current 9, direction +1, castMaxVolume 20 gives 10 and Cast volume 0.5.
        super.onAdjustVolume(direction);
        if (session.isConnected()) {
            int max=castMaxVolume;
            int volume = Math.max(0, Math.min(getCurrentVolume() + direction, max));

            try {
                session.setVolume((double) volume / max);
                // The local volume changes only after the Cast call succeeds.
                setCurrentVolume(volume);
            } catch (IOException e) {
                // A failed Cast call leaves the volume as it was.
                Timber.tag("Cast").e(e, "Volume change failed");
            }
        } else {
            Timber.tag("Cast").e("No active Cast session");
        }

    }

}
