/*
 * Timer task that posts a pause of the player service to the given handler, so the pause runs on
 * that handler's thread and not the timer's thread.
 */
package sanity.podcast.freak.services;

import android.os.Handler;

import java.util.TimerTask;

class PauseTimerTask extends TimerTask {
    final URLPlayerService service;
    final Handler handler;

    PauseTimerTask(URLPlayerService urlPlayerService, Handler handler) {
        service=urlPlayerService;
        this.handler=handler;
    }

    @Override
    public void run() {handler.post(() -> service.pause());
    }
}
