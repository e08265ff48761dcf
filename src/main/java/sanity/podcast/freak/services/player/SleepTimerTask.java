/*
 * Fires once on the Timer's thread and posts a pause to the service's handler, which is skipped if
 * the service has been destroyed by then.
 */
package sanity.podcast.freak.services.player;

import java.util.TimerTask;

class SleepTimerTask extends TimerTask {
    final URLPlayerService service;

    SleepTimerTask(URLPlayerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.handler.post(() -> {
            if (!service.destroyed) {
                service.pause();
            }
        });
    }
}
