/*
 * Hosts the app's settings screen: the activity only installs a PreferenceFragmentCompat and
 * forwards permission results to it, while the nested fragment does the work. The fragment
 * inflates the preference XML, wires click handlers for OPML import and export, database backup
 * and restore, episode deletion, licences, privacy and a hidden version-tap action, then copies
 * the values held by PreferenceDataManager into its own SharedPreferences. While resumed, it
 * listens for changes to those SharedPreferences and writes each changed key back through
 * PreferenceDataManager, then reschedules the periodic workers when subscription checking is on.
 * File pickers started with request codes 110 and 210 return through onActivityResult, which
 * either restores a backup and restarts the app or parses an OPML file and subscribes to each feed
 * on a background thread. The country and language lists are filled shortly after the view is
 * created.
 */
package sanity.podcast.freak.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.google.ads.consent.ConsentInformation;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.rometools.opml.feed.opml.Attribute;
import com.rometools.opml.feed.opml.Opml;
import com.rometools.opml.feed.opml.Outline;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.WireFeedInput;
import com.rometools.rome.io.WireFeedOutput;
import com.socks.library.KLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.FileOperations;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.workers.UpdateAllWorker;

/**
 * PrefsFragment.onStart casts its host to PrefsActivity to read getCurrentTheme, which comes from
 * MyActivity, so the fragment must be hosted by this activity.
 */
public class PrefsActivity extends MyActivity {

    /**
     * Assigned in onCreate, so forwarding permission results depends on onCreate having run first.
     */
    private PrefsFragment prefsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each time onCreate runs, a new fragment replaces whatever occupies the content view, so
        // the field always points at the fragment just added.
        prefsFragment = new PrefsFragment();
        getSupportFragmentManager().beginTransaction().
            replace(android.R.id.content, prefsFragment).commit();

        Handler handler = new Handler();
        // A debug-only log, one second after creation, of the instance count UserDataManager
        // reports; it does not change behaviour.
        handler.postDelayed(() -> KLog.d("UserDataManager.getRealmInstanceCount() = " + UserDataManager.getRealmInstanceCount()), 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment's handler unchecks the auto-download checkbox when request 117 is denied.
        prefsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Bridges the widgets' SharedPreferences and PreferenceDataManager. The change listener is
     * registered in onResume and removed in onPause, so only edits made while the screen is
     * resumed are written through.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Counts taps on the version row across the fragment's lifetime; it resets to zero on the
         * third tap, so the third, sixth and every later multiple-of-three tap fires the action.
         */
        int tapCount = 0;

        /**
         * Each icon is tinted with the accent colour at 24 dp; keys that are absent from the XML
         * are skipped by the null check in setPrefIcon.
         */
        private void setPreferenceIcons() {
            int color = CommonOperations.getColorAccent(getActivity());
            FragmentActivity activity = getActivity();

            setPrefIcon("prefTheme", CommunityMaterial.Icon2.cmd_invert_colors, color, activity, 24);
            setPrefIcon("prefNewSubNotification", CommunityMaterial.Icon.cmd_bell, color, activity, 24);
            setPrefIcon("prefDownloadNewEpisodes", CommunityMaterial.Icon.cmd_download, color, activity, 24);
            setPrefIcon("prefMoveToSD", CommunityMaterial.Icon2.cmd_sd, color, activity, 24);
            setPrefIcon("prefCountry", CommunityMaterial.Icon.cmd_earth, color, activity, 24);
            setPrefIcon("prefLanguage", CommunityMaterial.Icon.cmd_chat, color, activity, 24);
            setPrefIcon("prefSafeDownloading", CommunityMaterial.Icon2.cmd_wifi, color, activity, 24);
            setPrefIcon("prefPlayerLayout", CommunityMaterial.Icon2.cmd_play_circle_outline, color, activity, 24);
            setPrefIcon("prefImportOPML", CommunityMaterial.Icon.cmd_file_import, color, activity, 24);
            setPrefIcon("prefExportOPML", CommunityMaterial.Icon.cmd_file_export, color, activity, 24);
            setPrefIcon("prefDeleteAllEpisodes", CommunityMaterial.Icon.cmd_delete, color, activity, 24);
            setPrefIcon("prefImportDB", CommunityMaterial.Icon2.cmd_import, color, activity, 24);
            setPrefIcon("prefExportDB", CommunityMaterial.Icon.cmd_export, color, activity, 24);
        }

        /**
         * Runs after every preference change, not only the subscription one, so any edit
         * reschedules both workers while checking is on; when checking is off, nothing is
         * cancelled here.
         */
        private void scheduleWorkIfSubscribed() {
            if (PreferenceDataManager.isCheckSubscribed(getActivity())){
                UpdateAllWorker.schedulePeriodicWork(getActivity());
                UpdateAllWorker.schedulePeriodicCleanWork(getActivity());
            }
        }

        /**
         * On the third tap, shows the user id, copies it to the clipboard and passes a
         * SecurityException carrying that id to the crash log without throwing it. It always
         * returns true to consume the click.
         */
        private boolean onVersionClicked() {
            tapCount++;
            if (tapCount == 3){
                tapCount = 0;
                String userId = PreferenceDataManager.getUserId(getActivity());
                Toast.makeText(getActivity(), "UserId = " + userId, Toast.LENGTH_LONG).show();

                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The id serves as both the clip's label and its text.
                ClipData clip = ClipData.newPlainText(userId,userId);
                clipboard.setPrimaryClip(clip);

                SecurityException securityException = new SecurityException("Test exception from user " + userId);
                CommonOperations.crashLog(securityException);
            }
            return true;
        }

        private void setVersionInfo() {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo pInfo;
            try {
                // Flag 0 asks for no extra package details; if the lookup throws
                // NameNotFoundException, the trace is only printed and no version row is added.
                pInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);

                // The version row is built in code and appended at the end of the about category,
                // since its summary needs the runtime package info.
                PreferenceCategory aboutPrefCat = (PreferenceCategory)findPreference("aboutPrefCat");
                Preference customPref = new Preference(getActivity());
                customPref.setTitle(R.string.version);
                // For example, versionName 2.1 with versionCode 57 gives the summary "2.1 (Build:
                // 57)".
                customPref.setSummary(pInfo.versionName + " (Build: " + pInfo.versionCode + ")");
                customPref.setOnPreferenceClickListener(preference -> onVersionClicked());
                aboutPrefCat.addPreference(customPref);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        private void setupLicencesPref() {
            Preference licencePref = findPreference("prefLicences");
            licencePref.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(), LicencesActivity.class));
                return true;
            });
        }

        /**
         * Each setup method dereferences the result of findPreference, so every key it uses must
         * exist in app_preferences or onCreatePreferences throws a NullPointerException.
         */
        private void setupActionPrefs() {
            setPrivacyPref();
            setupImportOpmlPref();
            setupExportOpmlPref();
            setupExportDbPref();
            setupImportDbPref();
            setupDeleteAllPref();
        }

        private void openBackupPicker() {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
            }
            intent.setType("*/*");
            startActivityForResult(intent, 110);
        }

        /**
         * Builds the country list from every ISO two-letter code, sorted by name in the default
         * display locale, with the code kept as the stored value. Each Locale takes the code as
         * both language and country, but only getCountry and getDisplayCountry are read from it.
         */
        private void populateCountries() {
            ListPreference countriesPref = (ListPreference)findPreference("prefCountry");

            final String[] countries = Locale.getISOCountries();

            List<Locale> locales = new ArrayList<>();
            for (String countryCode : countries) {
                locales.add(new Locale(countryCode, countryCode));
            }

            // Sorting changes the order, so index i no longer matches countries[i]. Both arrays
            // below are filled from the sorted list, which keeps each entry paired with its value;
            // for example, DE is placed under G as "Germany" in an English locale.
            Collections.sort(locales, new Comparator<Locale>() {
                public int compare(Locale lhs, Locale rhs) {
                    return compareDisplayCountries(lhs, rhs);
                }

                public int compareDisplayCountries(Locale lhs, Locale rhs) {
                    return lhs.getDisplayCountry().compareTo(rhs.getDisplayCountry());
                }
            });

            final String[] displayArray = new String[countries.length];
            final String[] codesArray = new String[countries.length];
            for (int i = 0; i < countries.length; i++) {
                displayArray[i] = locales.get(i).getDisplayCountry();
                codesArray[i] = locales.get(i).getCountry();
            }

            countriesPref.setEntries(displayArray);
            countriesPref.setEntryValues(codesArray);
        }

        /**
         * After the user confirms, all episode data is deleted, and the subscribed podcasts are
         * passed to PodcastsReloadTask on a new thread; choosing No does nothing. The click
         * listener returns false.
         */
        private void setupDeleteAllPref() {
            Preference deleteAllEpisodesPref = findPreference("prefDeleteAllEpisodes");
            deleteAllEpisodesPref.setOnPreferenceClickListener(preference -> {
                new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_all_title)
                    .setMessage(R.string.delete_all_desc)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        // Inside this lambda, this still refers to the fragment, because lambdas
                        // do not rebind this; the fragment is what PodcastsReloadTask receives.
                        UserDataManager.getInstance(getActivity()).deleteAllEpisodesData(getActivity());
                        List<Podcast> podcastList = UserDataManager.getInstance(getActivity()).getSubscribedPodcasts();
                        // The activity is captured on the UI thread before the thread starts, so
                        // the task gets a reference instead of calling getActivity from the
                        // background.
                        FragmentActivity activity = getActivity();

                        Thread thread = new Thread(new PodcastsReloadTask(this, podcastList, activity));
                        thread.start();
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> {

                    }).show();

                return false;
            });
        }

        /**
         * Builds an OPML 2.0 document with one rss outline per subscribed podcast that has a feed
         * URL. Each outline is titled with the collection name and carries the URL in an xmlUrl
         * attribute; podcasts without a feed URL are left out.
         */
        private void setupExportOpmlPref() {
            Preference exportOmpl = findPreference("prefExportOPML");
            exportOmpl.setOnPreferenceClickListener(preference -> {
                WireFeedOutput wireFeedOutput = new WireFeedOutput();
                KLog.d(WireFeedOutput.getSupportedFeedTypes());

                Opml opml = new Opml();
                opml.setTitle("podcasts");
                // WireFeedOutput picks the ROME generator from this feed type, so it must name a
                // registered OPML type.
                opml.setFeedType("opml_2.0");

                List<Podcast> podcastList = UserDataManager.getInstance(getActivity()).getSubscribedPodcasts();
                List<Outline> outlines = new ArrayList<>();
                for (Podcast podcast : podcastList) {
                    if (podcast.getFeedUrl() != null){

                        Outline outline = new Outline();
                        outline.setText(podcast.getCollectionName());
                        outline.setType("rss");
                        List<Attribute> attributeList = new ArrayList<>();
                        attributeList.add(new Attribute("xmlUrl", podcast.getFeedUrl()));
                        outline.setAttributes(attributeList);
                        outlines.add(outline);
                    }
                }
                opml.setOutlines(outlines);

                File file;
                try {
                    // If writing fails, the error is only logged and the share step is skipped;
                    // the user sees no toast in that case.
                    file = FileOperations.getUniqueFileInDownloads("podcasts", ".opml");
                    KLog.d(file.getAbsolutePath());
                    wireFeedOutput.output(opml, file);
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.saved_to) + " " + file.getPath(), Toast.LENGTH_LONG).show();
                } catch (FeedException | IOException e) {
                    e.printStackTrace();
                    KLog.d(getActivity().getResources().getString(R.string.exporting_error));
                    return true;
                }

                // Sharing has its own try block, so the "saved to" toast already shown stays valid
                // even when no share target can be started.
                try {
                    shareFile(file);
                } catch (Exception e) {
                    KLog.w(file.getAbsolutePath());
                    e.printStackTrace();
                }
                return true;
            });
        }

        /**
         * backupRealm returns null on failure, which shows the error toast and stops; otherwise
         * the path is shown and the file is offered for sharing, as the OPML export does.
         */
        private void setupExportDbPref() {
            Preference exportDbPref = findPreference("prefExportDB");
            exportDbPref.setOnPreferenceClickListener(preference -> {
                File file = FileOperations.backupRealm(getActivity());
                if (file == null) {
                    Toast.makeText(getActivity(), R.string.exporting_error, Toast.LENGTH_LONG).show();
                    return true;
                }
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.saved_to) + " " + file.getPath(), Toast.LENGTH_LONG).show();

                try {
                    shareFile(file);
                } catch (Exception e) {
                    KLog.w(file.getAbsolutePath());
                    e.printStackTrace();
                }

                return true;
            });
        }

        /**
         * Uses the same picker setup as openBackupPicker but with request code 210, which
         * onActivityResult routes to OPML parsing.
         */
        private void setupImportOpmlPref() {
            Preference importOmpl = findPreference("prefImportOPML");
            importOmpl.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
                }
                intent.setType("*/*");
                startActivityForResult(intent, 210);
                return true;
            });
        }

        private void setupImportDbPref() {
            Preference importDbPref = findPreference("prefImportDB");
            importDbPref.setOnPreferenceClickListener(preference -> {
                openBackupPicker();
                return true;
            });
        }

        /**
         * Offers English plus each locale whose text for new_episodes_noti differs from the
         * English text, so locales that fall back to the default strings are left out. Names are
         * shown in the currently chosen app language. When the user picks a language, the listener
         * returns true so the value is stored, then 200 ms later it starts SplashActivity in a
         * cleared task and exits the process.
         */
        private void populateLanguages() {
            ListPreference languagesPref = (ListPreference)findPreference("prefLanguage");
            languagesPref.setOnPreferenceChangeListener((preference, newValue) -> {

                // Restart the app so that the chosen language is loaded
                new Handler().postDelayed(() -> {
                    Intent mStartActivity = new Intent(getActivity(), SplashActivity.class);
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getActivity().startActivity(mStartActivity);
                    Runtime.getRuntime().exit(0);
                }, 200L);
                return true;
            });

            // A copy: the screen's own configuration and AssetManager keep the app's locale.
            Configuration configuration = new Configuration(getResources().getConfiguration());
            // English is the reference: its string is compared against each candidate locale's
            // string.
            Locale defaultLocale = new Locale("en");
            configuration.setLocale(defaultLocale);
            Resources resources = getActivity().createConfigurationContext(configuration).getResources();
            String defaultString = resources.getString(R.string.new_episodes_noti);

            final List<String> languages = new ArrayList<>();
            final List<String> languageNames = new ArrayList<>();
            languages.add(defaultLocale.getLanguage());
            // The names are shown in the language the user chose, not the device language; for
            // example, with "de" chosen, English is listed as "Englisch".
            Locale nowLocale = new Locale(PreferenceDataManager.getLanguage(getActivity()));
            languageNames.add(defaultLocale.getDisplayLanguage(nowLocale));


            // The candidates are the locales the AssetManager reports; an empty tag is skipped.
            String[] allAssets = getResources().getAssets().getLocales();
            for (String lan : allAssets){
                if (!lan.isEmpty()){
                    Locale locale = Locale.forLanguageTag(lan);
                    configuration.setLocale(locale);
                    Resources availableResources = getActivity().createConfigurationContext(configuration).getResources();
                    String availableString = availableResources.getString(R.string.new_episodes_noti);
                    if (!defaultString.equals(availableString)){
                        String lanName = locale.getDisplayLanguage(nowLocale);
                        // Region variants such as pt-BR and pt-PT share the language code pt, so
                        // only the first one found is listed, and the value stored is the bare
                        // language code.
                        if (!languages.contains(locale.getLanguage())) {
                            languages.add(locale.getLanguage());
                            languageNames.add(lanName);
                        }
                    }
                }
            }
            configuration.setLocale(defaultLocale);

            // The two arrays stay paired by index: entry i is the display name for value i.
            final String languagesArray[] = languages.toArray(new String[0]);
            final String languagesNameArray[] = languageNames.toArray(new String[0]);
            languagesPref.setEntries(languagesNameArray);
            languagesPref.setEntryValues(languagesArray);
        }

        /**
         * Keys that are not found are ignored. SRC_IN keeps the icon's shape and replaces its
         * colour with the given one.
         */
        private void setPrefIcon(String keySearch, IIcon icon, int color, Context context, int size) {
            Preference preference = findPreference(keySearch);
            if (preference != null) {
                IconicsDrawable drawable = new IconicsDrawable(context, icon);
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                drawable.size(IconicsSize.dp(size));
                preference.setIcon(drawable);
            }
        }

        /**
         * Sends an existing file through ACTION_SEND with a FileProvider content URI, granting the
         * receiver read access; if the file does not exist, only an error string is logged.
         */
        private void shareFile(File file) {
            if (file.exists()) {
                Uri exportedFileUri = Uri.parse("file://" + file.getPath());
                getActivity().grantUriPermission(getActivity().getPackageName(), exportedFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setType("*/*");

                // getUriForFile throws IllegalArgumentException for a file outside the paths this
                // authority serves; both callers wrap shareFile in a catch-all.
                Uri uri = FileProvider.getUriForFile(getActivity(), "sanity.podcast.freak.files", file);
                share.putExtra(Intent.EXTRA_STREAM, uri);

                startActivity(share);
            } else {
                KLog.d(getActivity().getResources().getString(R.string.exporting_error));
            }
        }

        /**
         * Copies each setting from PreferenceDataManager into the fragment's SharedPreferences. It
         * runs from onCreatePreferences, before onResume registers the listener, so these writes
         * are not passed back to onSharedPreferenceChanged. It does nothing when the fragment has
         * no context.
         */
        private void syncPrefValues(){
            Context context = getContext();
            if (context == null){
                return;
            }

            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean("prefNewSubNotification", PreferenceDataManager.isCheckSubscribed(context));
            editor.putBoolean("prefDownloadNewEpisodes", PreferenceDataManager.isDownloadNewEpisodes(context));
            editor.putBoolean("prefAutoDelete", PreferenceDataManager.isAutoDeleteCompletedEpisodes(context));
            editor.putBoolean("prefAllowMobile", PreferenceDataManager.isAllowMobileDataUpdates(context));
            editor.putBoolean("prefSafeDownloading", PreferenceDataManager.isSafeDownloading(context));
            editor.putBoolean("prefMoveToSD", PreferenceDataManager.isMoveToSD(context));
            editor.putString("prefLanguage", PreferenceDataManager.getLanguage(context));
            editor.putString("prefCountry", PreferenceDataManager.getCountry(context));
            editor.putBoolean("prefAutoRewind", PreferenceDataManager.isAutoRewind(context));
            editor.putString("prefPlayerLayout", PreferenceDataManager.getPlayerLayout(context));

            editor.apply();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled picker has a result other than RESULT_OK, so it is ignored. On success,
            // the launch intent is started in a new task and the process exits, so the restored
            // data is loaded on the next start; if there is no launch intent, only the toast
            // appears.
            if (requestCode == 110 && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    boolean restored = FileOperations.restoreRealmBackup(getActivity(), uri);

                    if (restored){
                        Toast.makeText(getActivity(), getActivity().getString(R.string.database_restored), Toast.LENGTH_SHORT).show();

                        // Restart the app so that the restored database is loaded
                        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            Runtime.getRuntime().exit(0);
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    // Reached only when the process did not exit above, that is, after a failed
                    // restore or when no launch intent exists.
                    KLog.d("UserDataManager.getRealmInstanceCount() = " + UserDataManager.getRealmInstanceCount());
                }
            }

            // The file is parsed on the UI thread, and the finally block closes the stream even if
            // parsing throws. Read or parse errors show the retrieving_data_failed toast.
            if (requestCode == 210 && resultCode == Activity.RESULT_OK) {
                try {
                    if (data != null) {
                        Uri uri = data.getData();
                        InputStream stream = getContext().getContentResolver().openInputStream(uri);

                        final List<Outline> feedsOutlines;
                        WireFeedInput wireFeed = new WireFeedInput();

                        Opml opml;
                        try {
                            opml = (Opml)wireFeed.build(new InputStreamReader(stream));
                        } finally {
                            stream.close();
                        }
                        // Only the top-level outlines are iterated; their child outlines are not
                        // visited.
                        feedsOutlines = opml.getOutlines();

                        ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setTitle(getString(R.string.please_wait));
                        progressDialog.setMessage(getString(R.string.collecting_data));
                        progressDialog.setCancelable(false);

                        final FragmentActivity activity = getActivity();
                        // Each feed is fetched in turn on this thread. A null podcast, or a
                        // parser, IO or NullPointerException failure, skips that feed and moves
                        // on. Colours are loaded here, and only the subscription is posted to the
                        // UI thread.
                        Thread thread = new Thread(() -> {
                            StandardPodcastCollector standardPodcastCollector = new StandardPodcastCollector();
                            for (Outline outline : feedsOutlines){
                                String feedUrl = outline.getXmlUrl();
                                try {
                                    Podcast podcast = standardPodcastCollector.getPodcast(feedUrl);
                                    if (podcast == null)
                                        continue;

                                    podcast.loadColors();
                                    activity.runOnUiThread(() ->
                                        UserDataManager.getInstance(activity).subscribePodcast(activity, podcast)
                                    );
                                } catch (ParserConfigurationException | IOException | SAXException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                            // runOnUiThread queues this after every subscribe task already posted,
                            // so the dialog closes once all of them have run, even if every feed
                            // failed.
                            activity.runOnUiThread(() -> {
                                progressDialog.dismiss();
                                Toast.makeText(activity, R.string.import_finished, Toast.LENGTH_SHORT).show();
                            });
                        });
                        thread.start();
                        // show() is called after start(), but the thread's dismiss is posted to
                        // the UI queue, which cannot run until this method returns, so show always
                        // happens before dismiss.
                        progressDialog.show();
                    }
                } catch (IOException | FeedException e) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.retrieving_data_failed), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.app_preferences, rootKey);
            // The order matters: the version row and the click handlers must exist before the
            // values are synced, and everything runs before onResume registers the change
            // listener.
            setVersionInfo();
            setupLicencesPref();
            setupActionPrefs();
            syncPrefValues();

            setPreferenceIcons();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Called after super.onDestroy, while getActivity still returns the host, so that
            // finishInstance is called on the same UserDataManager the fragment used.
            UserDataManager.getInstance(getActivity()).finishInstance();
        }

        @Override
        public void onPause() {
            // Unregistering in onPause means changes made while this screen is not resumed are not
            // written through by this fragment.
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // Only request code 117 is handled. A denial, or an empty result from an interrupted
            // request, unchecks the auto-download checkbox, which also stores false in the
            // fragment's SharedPreferences.
            if (requestCode == 117){
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                } else {
                    CheckBoxPreference autoDownloadCheckBox = (CheckBoxPreference) findPreference("prefDownloadNewEpisodes");
                    autoDownloadCheckBox.setChecked(false);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Writes the changed key through to PreferenceDataManager. Keys not in the switch only
            // trigger the rescheduling at the end, and an empty language string is ignored so the
            // stored language is kept. The method does nothing when the fragment is detached.
            Context context = getContext();
            if (context == null){
                return;
            }

            switch (key) {
                case "prefNewSubNotification":
                    PreferenceDataManager.setCheckSubscribed(context, sharedPreferences.getBoolean(key, true));
                    break;
                case "prefDownloadNewEpisodes":
                    PreferenceDataManager.setDownloadNewEpisodes(context, sharedPreferences.getBoolean(key, false));
                    break;
                case "prefAutoDelete":
                    PreferenceDataManager.setAutoDeleteCompletedEpisodes(context, sharedPreferences.getBoolean(key, true));
                    break;
                case "prefAllowMobile":
                    PreferenceDataManager.setAllowMobileDataUpdates(context, sharedPreferences.getBoolean(key, false));
                    break;
                case "prefSafeDownloading":
                    PreferenceDataManager.setSafeDownloading(context, sharedPreferences.getBoolean(key, false));
                    break;
                case "prefMoveToSD":
                    PreferenceDataManager.setMoveToSD(context, sharedPreferences.getBoolean(key, false));
                    break;
                case "prefCountry":
                    PreferenceDataManager.setCountry(context, sharedPreferences.getString(key, "us"));
                    break;
                case "prefLanguage":
                    String newLanguage = sharedPreferences.getString(key, "");
                    if (!newLanguage.isEmpty()) {
                        PreferenceDataManager.setLanguage(context, newLanguage);
                    }
                    break;
                case "prefAutoRewind":
                    PreferenceDataManager.setAutoRewind(context, sharedPreferences.getBoolean(key, true));
                    break;
                case "prefPlayerLayout":
                    PreferenceDataManager.setPlayerLayout(context, sharedPreferences.getString(key, "auto"));
                    break;
            }

            scheduleWorkIfSubscribed();
        }

        @Override
        public void onStart() {
            super.onStart();

            // Refreshed in every onStart, so the summary shows the current theme after returning
            // from the theme screen. The click opens that screen, and the listener returns false.
            final Preference themePref = findPreference("prefTheme");
            themePref.setSummary(((PrefsActivity)getActivity()).getCurrentTheme());
            themePref.setOnPreferenceClickListener(preference -> {
                CommonOperations.startActivity(getActivity(), ScoopMySettingsActivity.createIntent(getActivity(), getResources().getString(R.string.theme_desc)));
                return false;
            });

        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Both lists are built 50 ms after the view exists, in posting order, rather than
            // during onCreatePreferences.
            view.postDelayed(this::populateCountries, 50);
            view.postDelayed(this::populateLanguages, 50);
            view.setFitsSystemWindows(true);
        }

        /**
         * The privacy row opens through PrivacyPolicyClickListener. The row is removed from the
         * about category unless the consent library reports the user as located in the EEA or at
         * an unknown location.
         */
        public void setPrivacyPref () {
            Preference privacyPref = findPreference("prefprivacyPolicy");
            privacyPref.setOnPreferenceClickListener(new PrivacyPolicyClickListener(this));

            if (!ConsentInformation.getInstance(getActivity()).isRequestLocationInEeaOrUnknown()) {
                PreferenceCategory aboutPrefCat = (PreferenceCategory) findPreference("aboutPrefCat");
                aboutPrefCat.removePreference(privacyPref);
            }
        }
    }
}
