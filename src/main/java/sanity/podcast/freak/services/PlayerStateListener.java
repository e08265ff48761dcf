/*
 * Reacts to player state callbacks for the player service and ignores repeats of the last state
 * and play flag. It saves the current episode when playback pauses while ready, and it shows a
 * loading state if buffering lasts 200 ms while playback is wanted. When ready, it sends
 * broadcasts, updates the completion threshold and the notification, and leaves the foreground
 * when paused.
 */
package sanity.podcast.freak.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;

import zenvera.ExoMediaPlayer;

import timber.log.Timber;

class PlayerStateListener implements ExoMediaPlayer.OnPlayerStateChanged {

    final URLPlayerService service;
    /**
     * Last state and play flag seen; used to drop repeated callbacks and to detect pauses.
     */
    int playerState;
    boolean playWhenReady;

    PlayerStateListener(URLPlayerService urlPlayerService) {
        service=urlPlayerService;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        //3 = ready
        if(!playWhenReady && playbackState == 3 && this.playWhenReady){
            service.saveCurrentEpisodeState();
        }

        if(playbackState!=playerState || (this.playWhenReady!=playWhenReady)){
            this.playerState=playbackState;
            this.playWhenReady=playWhenReady;
        }else{
            return;
        }

        switch(playbackState) {
            case 2: //buffering
                if(service.handler!=null) {
                    service.handler.postDelayed(() -> {
                        // Checked again after 200 ms, so short buffering never shows the loading
                        // state.
                        if (playerState == 2 && service.shouldPlay) {
                            service.postLoadingAction();
                        }
                    }, 200);
                }
                break;
            case 1: //idle
                break;

            case 3: //ready
                service.sendInfoBroadcast(false);
                Intent local = new Intent();
                local.setAction("podcastgo.LOADED_ACTION");
                local.setPackage(service.getPackageName());
                service.sendBroadcast(local);
                service.updateCompletionThreshold();
                service.updateNotification();

                // When paused at ready, the service leaves the foreground but keeps its
                // notification: API 24 and later use STOP_FOREGROUND_DETACH, older versions use
                // stopForeground(false).
                if(!playWhenReady && service.isForeground){
                    if(Build.VERSION.SDK_INT>=24) {
                        service.stopForeground(Service.STOP_FOREGROUND_DETACH);//keep the notification
                    }else{
                        service.stopForeground(false);
                    }
                    Timber.w("stopForeground");
                    service.isForeground=false;
                }

                break;

            default:
                service.updateNotification();
                break;
        }
    }
}
