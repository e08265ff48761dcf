/*
 * Starts and cancels episode downloads, choosing for each download between the system
 * DownloadManager and the Fetch-based FetchDownloadService. The manager type comes from remote
 * config, with a coin flip when the value is the random type, and is recorded in a
 * DownloadManagerInfo before either path runs. On the DownloadManager path, any earlier download
 * and file for the episode are cleared, a request is built and enqueued, a DownloadInfo is saved,
 * and an update broadcast is sent; a status check runs 1.5 seconds later. Cancelling removes the
 * download from both managers and resets the stored episode state.
 */
package sanity.podcast.freak.services;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.socks.library.KLog;

import java.io.File;
import java.util.Random;

import sanity.itunespodcastcollector.podcast.MyUtils;
import sanity.itunespodcastcollector.podcast.data.DownloadInfo;
import sanity.itunespodcastcollector.podcast.data.DownloadManagerInfo;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.FileOperations;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.receivers.DownloadedReceiver;

public class DownloadEpisodeService {
    /**
     * Remote config value meaning that each download picks a manager at random.
     */
    private static String randomManagerType="DownloadManagerRandom";
    /**
     * Manager type that routes a download to FetchDownloadService; it is package-visible so that
     * class records the same value.
     */
    static String fetchManagerType ="DownloadManagerFetch";

    /**
     * Queries the given download once, 1.5 seconds after enqueueing, on the main thread, and logs
     * its size, status and reason. When the reason column equals 1006, the download is handed to
     * DownloadedReceiver.handleInsufficientSpace; any other result is only logged. The cursor is
     * closed on both branches.
     */
    private static void checkDownloadStatus(Context context, DownloadManager downloadManager, long downloadReference, DownloadInfo dInfo){
        DownloadManager.Query ImageDownloadQuery = new DownloadManager.Query();
        ImageDownloadQuery.setFilterById(downloadReference);
        //check status of the download
        Handler handler=new Handler(Looper.getMainLooper());
        handler.postDelayed(()->{
            Cursor cursor = downloadManager.query(ImageDownloadQuery);
            if(cursor.moveToFirst()){
                int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int size = cursor.getInt(sizeIndex);
                int statusIndex= cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(statusIndex);
                int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int reason = cursor.getInt(reasonIndex);
                KLog.i( "DOWNLOADING FILE SIZE", "File size of episode is " + size+" status = "+status+" reason = "+reason);
                cursor.close();
                if(reason==1006){
                    DownloadedReceiver.handleInsufficientSpace(context,dInfo);
                }
            }else{
                KLog.i("download list is empty");
                cursor.close();
            }

        },1500);

    }

    /**
     * Opens the app details screen of the system Download Manager,
     * falling back to the list of applications.
     */
    private static void openDownloadManagerSettings(Context context) {
        try {
            Intent intent=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI selects the details page of the system downloads provider.
            intent.setData(Uri.parse("package:"+"com.android.providers.downloads"));
            context.startActivity(intent);
        }catch(ActivityNotFoundException e){
            e.printStackTrace();
            Intent intent =new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            context.startActivity(intent);
        }
    }

    /**
     * Enqueues the prepared request and records a DownloadInfo with the returned reference, the SD
     * flag, the try count and the completion-notification flag, then marks the episode in progress
     * and schedules the status check. Any exception, including one thrown by enqueue, cancels the
     * episode through startActionCancelDownloadEpisode, so its stored state is reset.
     */
    private static void enqueueDownload(Context context, Episode episode, int tries, DownloadManager.Request request, boolean saveOnSD, boolean showDownloadComplete){
        MyUtils.appendLog("enqueueDownloading "+episode);
        // Declared outside the try so the catch can log the enabled setting read before the
        // failure; it stays 0 if reading it threw.
        int state=0;
        //start downloading
        try {
            state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
            CommonOperations.crashLog("DownloadManager state = " + state);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadReference = downloadManager.enqueue(request);
            DownloadInfo dInfo = new DownloadInfo(episode, downloadReference);
            dInfo.setShouldBeOnSD(saveOnSD);
            dInfo.setTries(tries);
            dInfo.showCompleteDownloadingNotification(showDownloadComplete);
            UserDataManager.getInstance(context).saveDownloadInfo(dInfo);
            episode.setDownloadState(Episode.DOWNLOAD_STATE_IN_PROGRESS, context, true);
            KLog.i("download reference = " + downloadReference);
            checkDownloadStatus(context, downloadManager, downloadReference, dInfo);
        } catch (Exception e) {
            e.printStackTrace();
            CommonOperations.crashLog("state = " + state);
            CommonOperations.crashLog(e);
            // Only for these enabled-setting values, which the code treats as disabled, is the
            // user told to enable the Download Manager; cancelling happens in every case.
            if (state == 2 || state == 3 || state == 4) {
                //disabled
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.enable_download_manager, Toast.LENGTH_SHORT).show());
            }
            startActionCancelDownloadEpisode(context, episode);
        }
    }

    /**
     * Builds a DownloadManager request for the episode's trimmed audio URL, or shows a toast and
     * returns null when the Request constructor rejects the URI. As side effects, it sets the
     * episode's file name and file path, creates the destination directory and deletes any file
     * already there, so the caller must save the episode afterwards.
     */
    private static DownloadManager.Request buildDownloadRequest(Context context, Episode episode, boolean downloadFromMobile, boolean saveOnSD){
        MyUtils.appendLog("getRequest() "+episode);
        Uri uri= Uri.parse(episode.getAudioUrl().trim());
        DownloadManager.Request request;
        try {
            request = new DownloadManager.Request(uri);
        } catch (Exception e) {
            KLog.d(e);
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.illegal_episode_url, Toast.LENGTH_SHORT).show());
            return null;
        }
        // Wi-Fi only unless mobile data was allowed and safe downloading is off; for example,
        // downloadFromMobile true with safe downloading on still gives Wi-Fi only.
        if(!downloadFromMobile || PreferenceDataManager.isSafeDownloading(context)) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        request.setDescription(episode.getPodcast().getCollectionName())
                .setTitle(episode.getTitle());

        episode.setFilename(episode.generateFileName());
        // From Android 9 (P) on, the SD choice is ignored and the path is always requested with
        // saveOnSD false.
        String path=FileOperations.getEpisodeFilePath(context, episode, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)?false:saveOnSD);
        File destination = new File(path);
        File dir=destination.getParentFile();
        if(!dir.exists()){
            dir.mkdirs();
        }
        episode.setFilePath(destination);

        Uri destinationUri = Uri.fromFile(destination);
        // An existing file at the destination is deleted first, so the download starts from an
        // empty target path.
        if(destination.exists()){
            FileOperations.deleteFile(destination);
        }

        request.setDestinationUri(destinationUri);
        request.setVisibleInDownloadsUi(true);
        return request;
    }

    /**
     * Clears earlier traces of the episode before a new DownloadManager download: an episode
     * already in the downloaded list is cancelled, and when a DownloadInfo is still stored, its
     * file is deleted and the system download is removed.
     */
    private static void handleExistingDownloads(Context context, Episode episode){
        MyUtils.appendLog("handleExistingDownloads");
        if (UserDataManager.getInstance(context).getDownloadedEpisodesData().contains(episode)){
            KLog.w();
            startActionCancelDownloadEpisode(context, episode);
        }
        DownloadInfo dInfo=UserDataManager.getInstance(context).getDownloadInfo(episode);
        if(dInfo!=null){
            if(episode.fileExist()){
                episode.deleteFromDisk();
            }
            stopDownloading(context, episode);
        }
    }

    /**
     * Logs a download_action analytics event with the current move-to-SD preference as a string
     * parameter.
     */
    private static void logDownloadAction(Context context){
        FirebaseAnalytics mFirebaseAnalytics=FirebaseAnalytics.getInstance(context);
        Bundle b=new Bundle();
        b.putString("tosd", String.valueOf(PreferenceDataManager.isMoveToSD(context)));
        mFirebaseAnalytics.logEvent("download_action",b);
    }

    /**
     * Removes the episode's download from the system Download Manager, if there is one
     * @param episode to not download anymore
     */
    private static DownloadInfo stopDownloading(Context context, Episode episode) {
        MyUtils.appendLog("stopDownloading");
        //check if download occurs now
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadInfo downloadInfo = UserDataManager.getInstance(context).getDownloadInfo(episode);
        // With no stored info there is no reference to remove, and callers get null.
        if (downloadInfo == null) {
            return null;
        }
        // A failed removal is only printed; the info is still returned so the caller can delete
        // its record.
        try {
            manager.remove(downloadInfo.getDownloadReference());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloadInfo;
    }
    /**
     * Shows a dialog that cannot be dismissed without its button, asking the user to enable the
     * Download Manager; the button opens the settings through openDownloadManagerSettings. The
     * text view is padded 50 horizontally and 30 vertically through setView's spacing arguments.
     */
    @SuppressLint("RestrictedApi")
    public static void showEnableDMDialog(Context context) {
        KLog.d("showEnableDMDialog");
        TextView view = new AppCompatTextView(context);
        view.setTextSize(16);
        view.setText(R.string.enable_download_manager);
        new AlertDialog.Builder(context)
                .setView(view, 50, 30, 50, 30)
                .setPositiveButton("ok", (dialogInterface, i) -> {
                    openDownloadManagerSettings(context);
                })
                .setCancelable(false)
                .show();
    }


    /**
     * Cancels an episode in both managers: the system download is removed, then the Fetch
     * download, where a failure shows an error toast instead of stopping the cancel. The stored
     * DownloadInfo is removed, the episode is reset to no download and saved, and UPDATE_ACTION is
     * broadcast only if the state was not already none.
     */
    public static void startActionCancelDownloadEpisode(Context context, Episode episode){
        MyUtils.appendLog("startActionCancelDownloadEpisode");
        KLog.d("handleActionCancelDownload");
        CommonOperations.crashLog("handleActionCancelDownload "+episode);

        DownloadInfo downloadInfo = stopDownloading(context, episode);
        try {
            FetchDownloadService.cancelDownloadEpisode(context, episode);
        }catch (Exception e){
            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
        }
        if (downloadInfo != null) {
            UserDataManager.getInstance(context).removeDownloadInfo(downloadInfo);
        }
        // Read before the reset below; after the reset it would always be none.
        boolean update = episode.getDownloadState() != Episode.DOWNLOAD_STATE_NONE;

        episode.setDownloadState(Episode.DOWNLOAD_STATE_NONE, context, true);
        UserDataManager.getInstance(context).setOrUpdateEpisodeData(episode,false);
        KLog.w(UserDataManager.getInstance(context).getEpisodeData(episode).getDownloadState());
        UserDataManager.getInstance(context).finishInstance();
        if(update) {
            Intent updateIntent = new Intent("podcastgo.UPDATE_ACTION");
            updateIntent.setPackage(context.getPackageName());
            context.sendBroadcast(updateIntent);
        }
    }

    //default values
    public static void startActionDownloadEpisode(Context context, Episode episode){
        // Uses the mobile-data preference, one try, the SD preference and a completion
        // notification.
        startActionDownloadEpisode(context, episode, PreferenceDataManager.isAllowMobileDataUpdates(context), 1, PreferenceDataManager.isMoveToSD(context), true);
    }

    public static void startActionDownloadEpisode(Context context, Episode episode, boolean mobile){
        // Same defaults as above, but the caller decides on mobile data.
        startActionDownloadEpisode(context, episode, mobile, 1, PreferenceDataManager.isMoveToSD(context), true);
    }

    public static void startActionDownloadEpisode(Context context, Episode episode, boolean mobile, int tries){
        // Same defaults, with the caller's mobile flag and try count.
        startActionDownloadEpisode(context, episode, mobile, tries, PreferenceDataManager.isMoveToSD(context), true);
    }

    /**
     * Main entry: picks the manager, records it, and either hands off to Fetch or runs the
     * DownloadManager path. Returns without changes for a null audio URL and, after a toast, for a
     * URL containing .m3u8.
     */
    public static void startActionDownloadEpisode(Context context, Episode episode, boolean mobile, int tries, boolean toSD,boolean showDownloadComplete){
        if(episode.getAudioUrl()==null){
            return;
        }
        if(episode.getAudioUrl().contains(".m3u8")){
            Toast.makeText(context, R.string.contains_m3u8, Toast.LENGTH_LONG).show();
            return;
        }
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Any remote value other than the fetch type goes to the DownloadManager path below,
        // except that the random type first gets a coin flip.
        String randomManID = config.getString("download_manager_type");

        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.P && Build.DEVICE.equals("jasmine_sprout")){
            //android 9 on jasmine_sprout always uses Fetch
            randomManID = fetchManagerType;
        }
        KLog.d(randomManID);
        MyUtils.appendLog("startActionDownloadEpisode " + episode+" - "+randomManID);

        // For example, nextInt(2) returning 0 switches to Fetch; returning 1 keeps the random
        // type, which is saved as it is and takes the DownloadManager path.
        if (randomManID.equals(randomManagerType)) {
            Random r = new Random();
            int randomNum = r.nextInt(2);//0 or 1

            if(randomNum == 0){
                randomManID = fetchManagerType;
            }
        }

        //set which manager were used for that episode
        DownloadManagerInfo dmInfo = new DownloadManagerInfo(episode.realmGet$id(), randomManID);
        // Saved before branching, so a record exists for both paths; FetchDownloadService saves
        // its own record again with the fetch type.
        UserDataManager.getInstance(context).saveDownloadManagerInfo(dmInfo);

        if(randomManID.equals(fetchManagerType)){
            FetchDownloadService.startActionDownloadEpisode(context, episode,mobile,toSD,showDownloadComplete);
            return;
        }


        logDownloadAction(context);
        CommonOperations.crashLog("download action start - episode = "+episode);
        handleExistingDownloads(context,episode);

        // A file left on disk is deleted before the new download. When the stored state was
        // downloaded, the episode is first saved as in progress, so the stored state does not
        // claim a file that is about to be removed.
        if(episode.fileExist()){
            if (UserDataManager.getInstance(context).getEpisodeDataByIDOrAny(episode,false).getDownloadState()==Episode.DOWNLOAD_STATE_DOWNLOADED){
                episode.setDownloadState(Episode.DOWNLOAD_STATE_IN_PROGRESS, context, true);
                UserDataManager.getInstance(context).setOrUpdateEpisodeData(episode,false);
                UserDataManager.getInstance(context).finishInstance();
            }

            episode.deleteFromDisk();//delete file from disk
        }
        episode.setDownloadState(Episode.DOWNLOAD_STATE_IN_PROGRESS, context, true);
        //now, let's build a request to download
        DownloadManager.Request request = buildDownloadRequest(context, episode, mobile,toSD);
        // A rejected URL stops here after buildDownloadRequest's toast: nothing is enqueued, no
        // DownloadInfo is saved and no broadcast is sent.
        if (request == null) {
            return;
        }

        //here download request is enqueued
        enqueueDownload(context, episode, tries, request, toSD, showDownloadComplete);

        // Saves the episode with the file name and path set by buildDownloadRequest, then
        // broadcasts UPDATE_ACTION within the app's package.
        UserDataManager.getInstance(context).setOrUpdateEpisodeData(episode,true);
        UserDataManager.getInstance(context).finishInstance();
        Intent updateIntent=new Intent("podcastgo.UPDATE_ACTION");
        updateIntent.setPackage(context.getPackageName());
        context.sendBroadcast(updateIntent);
    }

    public static void startActionDownloadEpisode(Context context, Episode episode, boolean mobile, boolean showDownloadComplete){
        // One try and the SD preference, with the caller's mobile and completion-notification
        // flags.
        startActionDownloadEpisode(context, episode, mobile, 1, PreferenceDataManager.isMoveToSD(context), showDownloadComplete);
    }

}
