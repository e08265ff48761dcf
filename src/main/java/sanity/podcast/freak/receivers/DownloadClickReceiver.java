/*
 * Handles clicks on DownloadManager notifications by taking only the first clicked download ID and
 * looking up its stored info via UserDataManager. It then releases that instance and opens
 * MenuActivity only if info was found.
 */
package sanity.podcast.freak.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sanity.itunespodcastcollector.podcast.MyUtils;
import sanity.itunespodcastcollector.podcast.data.DownloadInfo;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.activities.MenuActivity;

public class DownloadClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MyUtils.appendLog("DownloadClickReceiver onReceive");
        long[] references = intent.getLongArrayExtra(
                DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
        // With no IDs there is nothing to look up, so return before touching UserDataManager.
        if (references == null || references.length < 1) {
            return;
        }

        DownloadInfo downloadInfo = UserDataManager.getInstance(context).getDownloadInfo(references[0]);
        UserDataManager.getInstance(context).finishInstance();
        if(downloadInfo != null){
            Intent newIntent = new Intent(context, MenuActivity.class);
            // Starting an activity from a receiver's non-activity context requires
            // FLAG_ACTIVITY_NEW_TASK.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);
        }
    }
}
