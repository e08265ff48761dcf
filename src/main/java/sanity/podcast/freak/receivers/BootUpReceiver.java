/*
 * Reacts to any broadcast it receives, whatever the intent's action, by passing the context to
 * three UpdateAllWorker scheduling calls.
 */
package sanity.podcast.freak.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sanity.podcast.freak.workers.UpdateAllWorker;

public class BootUpReceiver extends BroadcastReceiver {

    private void scheduleAllWork(Context context){
        // The one-off scheduling call runs before the two periodic ones.
        UpdateAllWorker.scheduleWork(context);

        // schedule periodic work manager
        UpdateAllWorker.schedulePeriodicWork(context);
        UpdateAllWorker.schedulePeriodicCleanWork(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleAllWork(context);
    }

}
