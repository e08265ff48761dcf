/*
 * Finds, moves, deletes and reconciles downloaded episode files and backs up or restores the user
 * database file. Storage roots come from ContextCompat.getExternalFilesDirs: getStorageDirectories
 * picks the first (primary) or last (removable) root, and getEpisodeFilePath builds
 * root/collectionId/name paths under it. handleUndeletedFiles and cleanUndeletedDownloadInfo
 * compare what is on disk and in the system DownloadManager against the episode records held by
 * the UserDataManager singleton, deleting stray files, dropping finished download records and
 * restarting orphaned downloads. moveFile copies then deletes, and the episode record is rewritten
 * only after a move or rename succeeds.
 */
package sanity.podcast.freak;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.socks.library.KLog;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

import sanity.itunespodcastcollector.podcast.MyUtils;
import sanity.itunespodcastcollector.podcast.data.DownloadInfo;
import sanity.itunespodcastcollector.podcast.data.DownloadManagerInfo;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.services.DownloadEpisodeService;

public class FileOperations {


    /**
     * Appends the stored file of each episode to episodeFiles. An episode with a null path is
     * logged as a non-fatal error and searched for. When it is found, a detached copy gets the
     * path and is saved, so later runs skip the search. Episodes whose file cannot be found add
     * nothing.
     */
    private static void addEpisodeFilesToList(Context context, UserDataManager userDataManager, List<File> episodeFiles, List<Episode> episodes) {
        for (Episode episode : episodes) {
            String filePath = episode.getFilePath();
            if (filePath == null) {
                CommonOperations.crashLog(new FileNotFoundException("FilePath == null for " + episode));
                filePath = findEpisodeFilePath(context, episode);
                if (filePath != null) {
                    Episode nEpisode = userDataManager.copyFromRealm(episode);
                    nEpisode.setFilePath(new File(filePath));
                    userDataManager.setOrUpdateEpisodeData(nEpisode, false);
                }
            }
            if (filePath != null) {
                episodeFiles.add(new File(filePath));
            }
        }
    }

    /**
     * Checks three candidate locations in order and returns the first that exists, or null. The
     * order is primary root/PodcastGo, then the removable root directly, then removable
     * root/PodcastGo.
     */
    private static String findEpisodeFilePath(Context context, Episode episode) {
        String mPodPath = getStorageDirectories(context, false) + "/PodcastGo/" + episode.getFilename();
        if (new File(mPodPath).exists()) return mPodPath;
        mPodPath = getStorageDirectories(context, true) + File.separator + episode.getFilename();
        if (new File(mPodPath).exists()) return mPodPath;
        mPodPath = getStorageDirectories(context, true) + "/PodcastGo/" + episode.getFilename();
        if (new File(mPodPath).exists()) return mPodPath;
        return null;
    }

    /**
     * Compacts the database before copying so the backup holds no free space. An existing file of
     * the same name is removed first. On a copy failure the partial file is removed and null is
     * returned; the realm is closed either way.
     */
    public static File backupRealm(Context context) {
        UserDataManager.compactRealm(context);
        Realm realm = UserDataManager.getInstance(context).getRealm();
        String realmPath = realm.getPath();
        File backupRealm = FileOperations.getUniqueFileInDownloads("podcast-go-backup", ".realm");
        if (backupRealm.exists()) {
            FileOperations.deleteFile(backupRealm);
        }
        try {
            backupRealm.createNewFile();
            FileUtils.copyFile(new File(realmPath), backupRealm);
        } catch (IOException e) {
            e.printStackTrace();
            FileOperations.deleteFile(backupRealm);
            backupRealm = null;
        }
        realm.close();
        return backupRealm;
    }


    /**
     * Depth-first walk that returns files only, never directories. A null listing (not a directory
     * or unreadable) yields an empty list.
     */
    private static List listFilesRecursively(File rootDir) {
        List fileList = new ArrayList();
        File[] files = rootDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    fileList.addAll(listFilesRecursively(f));
                } else {
                    fileList.add(f);
                }
            }
        }
        return fileList;
    }

    /**
     * Reconciles stored DownloadInfo records with the system DownloadManager. Episodes marked as
     * in progress that have no DownloadInfo are restarted afterwards.
     */
    public static void cleanUndeletedDownloadInfo(Context context) {
        MyUtils.appendLog("cleanUndeletedDownloadInfo");
        MyUtils.appendLog("file number on phone = " + FileOperations.getAllFilesOnStorage(context).size());
        DownloadManager downloadManager = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        List<DownloadInfo> downloadInfoList = UserDataManager.getInstance(context).getDownloadInfo();
        // A detached copy is taken so removing items from this list does not touch the database.
        List<Episode> apisodesForDeletion = UserDataManager.getInstance(context).copyFromRealm(UserDataManager.getInstance(context).getDownloadingInProgressEpisodesData());
        KLog.d(downloadInfoList.size());

        for (DownloadInfo downloadInfo : downloadInfoList) {
            // Any episode still tracked by a download record is struck from the restart list; the
            // match relies on Episode.equals.
            apisodesForDeletion.remove(downloadInfo.getEpisode());
            try {
                DownloadManager.Query ImageDownloadQuery = new DownloadManager.Query();
                //set the query filter to our previously Enqueued download
                ImageDownloadQuery.setFilterById(downloadInfo.getDownloadReference());

                //Query the download manager about downloads that have been requested.
                Cursor cursor = downloadManager.query(ImageDownloadQuery);
                int downloadStatus;
                try {
                    // An empty cursor (reference unknown to DownloadManager) makes getInt throw.
                    // The exception reaches the outer catch, which drops the record.
                    cursor.moveToFirst();
                    downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                } finally {
                    cursor.close();
                }

                // Only finished downloads, failed or successful, lose their record. Pending,
                // running and paused ones are kept.
                if (downloadStatus == DownloadManager.STATUS_FAILED || downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    UserDataManager.getInstance(context).removeDownloadInfo(downloadInfo);
                    MyUtils.appendLog("deleting downloadinfo - " + downloadInfo.getEpisode() + " - " + downloadStatus);
                }
            } catch (Exception e) {
                e.printStackTrace();
                UserDataManager.getInstance(context).removeDownloadInfo(downloadInfo);
            }


        }
        // Whatever remains is marked in progress but has no live download record, so a new
        // download is started for it.
        for (Episode episode : apisodesForDeletion) {
            DownloadEpisodeService.startActionDownloadEpisode(context, episode, false);
        }
        MyUtils.appendLog("file number on phone on end = " + FileOperations.getAllFilesOnStorage(context).size());

    }

    /**
     * Deletes children before the directory itself, because a non-empty directory cannot be
     * removed.
     */
    public static void deleteDirectory(File file) {
        MyUtils.appendLog("deleteDirectory " + file);
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int p = 0; p < files.length; p++) {
                    if (files[p].isDirectory()) {
                        deleteDirectory(files[p]);
                    } else {
                        deleteFile(files[p]);
                    }
                }
            }
            deleteFile(file);

        }
    }

    /**
     * Thin wrapper that logs the path and the result around Episode.deleteFile and returns its
     * boolean.
     */
    public static boolean deleteFile(File file) {
        KLog.d(file.toString());
        CommonOperations.crashLog(file.getAbsolutePath());
        boolean res = Episode.deleteFile(file);
        CommonOperations.crashLog("res = " + res);
        return res;
    }

    @NotNull
    public static List<File> getAllFilesOnStorage(Context context) {
        File[] paths = ContextCompat.getExternalFilesDirs(context, null);
        List<File> files = new ArrayList<>();
        for (File directory : paths) {
            if (directory != null) files.addAll(listFilesRecursively(directory));
        }
        return files;
    }

    /**
     * Unlike getAllFilesOnStorage, this only collects files inside subdirectories of each root.
     * Loose files at a root's top level are skipped, matching the root/collectionId/name layout
     * built by getEpisodeFilePath.
     */
    @NotNull
    public static List<File> getAllPodcastFiles(Context context) {
        File[] paths = ContextCompat.getExternalFilesDirs(context, null);
        List<File> files = new ArrayList<>();
        List<File> podcastDirectories = new ArrayList<>();
        for (File directory : paths) {
            if (directory == null) continue;
            File[] children = directory.listFiles();
            if (children == null) continue;
            for (File f : children) {
                if (f.isDirectory()) podcastDirectories.add(f);
            }
        }
        for (File directory : podcastDirectories) {
            if (directory != null) files.addAll(listFilesRecursively(directory));
        }
        return files;
    }

    public static String getEpisodeFilePath(Context context, Episode episode, boolean sdcard) {
        String episodeFileName = episode.realmGet$id();
        String removeSpecialSignsString = removeSpecialSigns(episodeFileName, true);
        // Builds the name from the first five alphanumerics of the id plus generateFileName(),
        // then strips all whitespace. For example, id "ab-12345x" strips to "ab12345x", which is
        // longer than 5, giving "ab123". Id "a-b" strips to "ab", which is too short, so the raw
        // "a-b" is used unchanged.
        episodeFileName = ("" + (removeSpecialSignsString.length() > 5 ? removeSpecialSignsString.substring(0, 5) : episodeFileName) + episode.generateFileName()).replaceAll("\\s+", "");
        KLog.d("episode.getPodcast().getCollectionId(): " + episode.getPodcast().getCollectionId());
        KLog.d("fileName: " + episodeFileName);
        // The final path is storage root / podcast collectionId / name, so each podcast gets its
        // own subfolder.
        episodeFileName = getStorageDirectories(context, sdcard) + File.separator + episode.getPodcast().getCollectionId() + File.separator + episodeFileName;
        return episodeFileName;
    }


    /**
     * Returns the last external root when findSDcard is set and that entry is non-null; otherwise
     * it returns the first. When there are no roots, or the chosen root is null, it falls back to
     * internal app storage. On a device with a single root, both choices give the same directory.
     */
    public synchronized static String getStorageDirectories(Context context, boolean findSDcard) {
        File paths[] = ContextCompat.getExternalFilesDirs(context, null);
        if (paths.length == 0) return context.getFilesDir().getAbsolutePath();
        if (findSDcard && paths[paths.length - 1] != null) {
            return paths[paths.length - 1].getAbsolutePath();
        }
        if (paths[0] == null) {
            return context.getFilesDir().getAbsolutePath();
        }
        return paths[0].getAbsolutePath();
    }

    /**
     * Adds a counter before the extension until the name is free. If "podcast-go-backup.realm"
     * exists, it tries "podcast-go-backup(1).realm", then "(2)", and so on.
     */
    public static File getUniqueFileInDownloads(String fileName, String extension) {
        File fileParent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File fileSource = new File(fileParent, fileName + extension);
        int counter = 1;
        while (fileSource.exists()) {
            fileSource = new File(fileParent, fileName + "(" + counter + ")" + extension);
            counter++;
        }
        return fileSource;
    }

    /**
     * Deletes podcast files on disk that no episode record accounts for. It returns at once while
     * any DownloadInfo exists, so files of active downloads are never judged.
     */
    public static void handleUndeletedFiles(Context context, UserDataManager userDataManager) {

        MyUtils.appendLog("handleUndeletedFiles()");
        if (userDataManager.getDownloadInfo().size() != 0) {
            return;
        }
        List<File> filesOnPhone = getAllPodcastFiles(context);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        List<File> episodeFiles = new ArrayList<>();
        List<Episode> episodes = userDataManager.getDownloadedEpisodesData();
        MyUtils.appendLog("getDownloadedEpisodesData size = " + episodes.size());
        addEpisodeFilesToList(context, userDataManager, episodeFiles, episodes);
        MyUtils.appendLog("episode files count after addFilesFromEpisodesToList() getDownloadedEpisodesData = " + episodeFiles.size());

        episodes = userDataManager.getDownloadingInProgressEpisodesData();
        MyUtils.appendLog("getDownloadingInProgressEpisodesData size = " + episodes.size());
        addEpisodeFilesToList(context, userDataManager, episodeFiles, episodes);
        MyUtils.appendLog("episode files count after addFilesFromEpisodesToList() getDownloadingInProgressEpisodesData = " + episodeFiles.size());
        CommonOperations.crashLog("files on phone: " + episodeFiles.size());
        // The logging loops below only record diagnostics and change nothing.
        for (File f : episodeFiles) {
            CommonOperations.crashLog(f.toString());
        }

        CommonOperations.crashLog("files: " + filesOnPhone.size());
        MyUtils.appendLog("filesOnPhone.size(): " + filesOnPhone.size());
        for (File f : filesOnPhone) {
            CommonOperations.crashLog(f.toString());
        }
        List<Episode> episodeList = userDataManager.getDownloadedEpisodesData();
        CommonOperations.crashLog("downloaded episodes: " + episodeList.size());
        for (Episode e : episodeList) {
            CommonOperations.crashLog(e.getFilePath());
        }

        // Matching uses File.equals, which compares pathnames, so the same file reached by a
        // different path string counts as unknown.
        for (File f : filesOnPhone) {
            if (episodeFiles.contains(f)) {
                continue;
            }
            Episode episode = userDataManager.getEpisodeWithFilePath(f);
            // A file is kept only when its record exists, is in state NONE and points to exactly
            // this path. That record is then promoted to DOWNLOADED. Any other case deletes the
            // file.
            if (episode == null || episode.getDownloadState() != Episode.DOWNLOAD_STATE_NONE || !f.equals(new File(episode.getFilePath()))) {
                KLog.d("delete file " + f);
                FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                bundle.putString("file", f.getAbsolutePath());
                boolean fixImproperIds = mFirebaseRemoteConfig.getBoolean("fixImproperIds");
                CommonOperations.crashLog("fixImproperIds = " + fixImproperIds);
                bundle.putString("fixImproperIds", String.valueOf(fixImproperIds));
                mFirebaseAnalytics.logEvent("delete_unhandled_file", bundle);
                CommonOperations.crashLog("DELETING FILE: " + f.toString());
                CommonOperations.crashLog(new FileNotFoundException(f.toString()));
                MyUtils.appendLog("handleUndeletedFiles() - deleting " + f);
                FileOperations.deleteFile(f);
            } else {
                Episode episodeCopy = userDataManager.copyFromRealm(episode);
                episodeCopy.setDownloadState(Episode.DOWNLOAD_STATE_DOWNLOADED);
                userDataManager.setOrUpdateEpisodeData(episodeCopy, false);
                continue;
            }
        }
    }

    public static void moveEpisodeToSD(Context context, Episode episode) {
        MyUtils.appendLog("moveEpisodeToSD() " + episode);
        KLog.w(new File(episode.getFilePath()).getParent());
        KLog.w(FileOperations.getStorageDirectories(context, false));
        KLog.w(FileOperations.getStorageDirectories(context, true));
        // A prefix test on the removable root decides where the file is. With a single root, the
        // removable and primary roots are equal, so every file counts as already on SD.
        if (new File(episode.getFilePath()).getParent().startsWith(FileOperations.getStorageDirectories(context, true))) {
            KLog.d("File already on SD");
            return;
        } else {
            KLog.d("Moving file to SD");
            File newFile = new File(FileOperations.getEpisodeFilePath(context, episode, true));
            // The record is updated only when the copy succeeded and the target exists, so a
            // failed move leaves the old path in place.
            if (FileOperations.moveFile(episode.getFilePath(), newFile.getAbsolutePath()) && newFile.exists()) {
                KLog.d("File moved to SD!");
                episode.setFilePath(newFile);
                UserDataManager.getInstance(context).setOrUpdateEpisodeData(episode, false);
            }
        }
    }


    /**
     * Copies then deletes rather than renaming, which works across different storage volumes.
     */
    public static boolean moveFile(String inputPath, String outputPath) {
        MyUtils.appendLog("moveFile " + inputPath + " to " + outputPath);
        // Equal paths must short-circuit: opening the output stream would truncate the input
        // before it is read.
        if (inputPath.equals(outputPath)) return true;
        InputStream in = null;
        OutputStream out = null;

        try {

            //create output directory if it doesn't exist
            File dir = new File(outputPath).getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }


            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            // Streams are closed and nulled on the success path so the catch block does not close
            // them a second time.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file (You have now copied the file)
            out.flush();
            out.close();
            out = null;

            // delete the original file
            deleteFile(new File(inputPath));


        } catch (Exception e) {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            Log.e("tag", e.getMessage());
            e.printStackTrace();
            return false;
        }


        return true;
    }

    @NotNull
    public static String removeSpecialSigns(String text, boolean alphanumeric) {
        MyUtils.appendLog("removeSpecialSigns()");
        StringBuilder stringBuilder = new StringBuilder();
        Pattern p = null;
        if (alphanumeric) {
            p = Pattern.compile("[A-Za-z0-9]+");
        } else {
            p = Pattern.compile("[A-Za-z0-9. ']+");
        }

        Matcher m = p.matcher(text);
        while (m.find()) {
            stringBuilder.append(m.group());
        }

        return stringBuilder.toString();
    }

    /**
     * Renames in place by prefixing "PG" to the name. On success the episode path is saved and
     * "Renamed" is appended to any stored DownloadManagerInfo value; on failure the original file
     * is returned and nothing is saved.
     */
    public static File renameFile(Context context, Episode oldEpisode) {
        File from = new File(oldEpisode.getFilePath());
        File to = new File(from.getParentFile() + File.separator + "PG" + from.getName());
        if (from.renameTo(to)) {
            oldEpisode.setFilePath(to);
            UserDataManager.getInstance(context).setOrUpdateEpisodeData(oldEpisode, false);
            DownloadManagerInfo downloadManagerInfo = UserDataManager.getInstance(context).getDownloadManagerInfo(oldEpisode.realmGet$id());
            if (downloadManagerInfo != null) {
                downloadManagerInfo.setDownloadManager(downloadManagerInfo.getDownloadManager() + "Renamed");
                UserDataManager.getInstance(context).saveDownloadManagerInfo(downloadManagerInfo);
            }
            return to;
        }
        return from;

    }

    /**
     * Overwrites userdata.realm in internal app storage with the bytes behind the given content
     * URI. It returns false if the URI cannot be opened or copying fails, and the finally block
     * closes both streams either way.
     */
    public static boolean restoreRealmBackup(Context context, Uri backupUri) {
        InputStream inputStream;
        try {
            inputStream = context.getContentResolver().openInputStream(backupUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        FileOutputStream outputStream = null;
        try {
            File outputFile = new File(context.getApplicationContext().getFilesDir(), "userdata.realm");
            outputStream = new FileOutputStream(outputFile);
            FileInputStream fileInputStream = (FileInputStream) inputStream;
            int read = 0;
            byte[] buffers = new byte[1024];
            // read returns -1 at end of stream, which ends the loop through the > 0 test.
            while ((read = fileInputStream.read(buffers)) > 0) {
                outputStream.write(buffers, 0, read);
            }
            outputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
        return true;
    }

}
