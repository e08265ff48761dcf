/*
 * Shows one podcast's screen: the cover, a subscribe control and an episode list fragment, all
 * tinted with the podcast's dominant colours. onCreate swaps the intent's podcast for the stored
 * copy, then starts worker threads that load episodes and, if missing, the cover colours; both
 * post results back to the UI thread and check the active flag first. A cover can be replaced from
 * the API or from a typed URL through setCoverUrls, whose colours-loaded callback persists the
 * podcast, rewrites episode images and reloads the cover via PicassoCoverCallback. Subscribe taps
 * toggle the stored state, swap the button's look and may ask for notification permission on API
 * 33+.
 */
package sanity.podcast.freak.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.mikepenz.iconics.view.IconicsImageView;
import com.socks.library.KLog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.itunespodcastcollector.podcast.data.PodcastDetails;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.fragments.episode.PodcastEpisodesListFragment;
import sanity.podcast.freak.my.server.RetrofitHandler;

import timber.log.Timber;

public class PodcastDetailsActivity extends MyActivity implements View.OnClickListener {
    /**
     * Request code used by requestNotificationPermission and checked in onRequestPermissionsResult
     * to log a grant or a denial; its value 1 also matches the literal used after subscribing.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1;
    private Podcast podcast;

    PodcastEpisodesListFragment episodesFragment;
    /**
     * Full episode list from the last load, also read by PicassoCoverCallback. The search dialog
     * filters a copy, so this field keeps every episode.
     */
    List<Episode> episodes;
    /**
     * Last confirmed search text, used to prefill the search dialog. Only the OK button stores it,
     * so typing and then dismissing leaves it as it was.
     */
    private String searchQuery = "";
    private View subscribeView;
    ImageView coverView;
    private IconicsImageView sortButton;
    private IconicsImageView searchButton;
    private IconicsImageView infoButton;
    private TextView descriptionView;
    private PodcastDetails podcastDetails;
    private ProgressDialog progressDialog;
    /**
     * Set true in onCreate and false on destroy or when the progress dialog is cancelled; worker
     * threads check it before posting UI work.
     */
    private boolean active;

    /**
     * Sent as the ab_version user property in onCreate and inside the subscribed analytics event.
     */
    private String abVersion = "";
    private Toolbar toolbar;

    /**
     * Subscribed-state button background whose gradient children carry the dominant colour.
     * updateSubscribedDrawable rebuilds it, and it is one end of the subscribe and unsubscribe
     * transitions.
     */
    StateListDrawable subscribedBackground;

    /**
     * Fades the top area and main container from their current backgrounds to the dominant and
     * dark dominant colours over 450 ms.
     */
    private void animateCoverColors() {
        View layoutTop = findViewById(R.id.layoutTop);
        // Only a plain ColorDrawable background has a readable colour; any other background starts
        // from 0, which is fully transparent, so the fade begins from transparent.
        int startColorTop = layoutTop.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) layoutTop.getBackground()).getColor() : 0;

        View mainContainer = findViewById(R.id.main_container);
        int startColorMain = mainContainer.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) mainContainer.getBackground()).getColor() : 0;

        int endColorTop = podcast.getDominantColor();
        int endColorMain = podcast.getDominantColorDark();

        ArgbEvaluator evaluator = new ArgbEvaluator();
        // Animates a fraction from 0 to 1. ArgbEvaluator gives the start colour at 0 and the end
        // colour at 1, blending each channel in between.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration(450);
        valueAnimator.addUpdateListener(animation -> {

            float fraction = animation.getAnimatedFraction();

            int interpolatedTopColor = (int) evaluator.evaluate(fraction, startColorTop, endColorTop);
            int interpolatedMainColor = (int) evaluator.evaluate(fraction, startColorMain, endColorMain);

            // Passes false so each frame only recolours views and does not reset the fragment
            // header many times a second.
            applyColors(interpolatedTopColor, interpolatedMainColor, false);
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isDestroyed()) {
                    // Calls applyColors with setBackgrounds true once the fade ends, so the
                    // fragment header gets its colours a single time. The isDestroyed check keeps
                    // this from touching views after the activity is gone.
                    applyCoverColors();  // Ensure correct final state
                }
            }
        });

        valueAnimator.start();
    }

    /**
     * Paints the main container, top layout, cover background, toolbar and both system bars.
     * mainColor also goes to the fragment, and setBackgrounds additionally resets the fragment
     * header and gives it mainColor with white text.
     */
    private void applyColors(int topColor, int mainColor, boolean setBackgrounds) {
        LinearLayout mainContainer = findViewById(R.id.main_container);
        mainContainer.setBackgroundColor(mainColor);

        View layoutTop = findViewById(R.id.layoutTop);
        layoutTop.setBackgroundColor(topColor);
        coverView.setBackgroundColor(topColor);

        if(setBackgrounds) {
            episodesFragment.resetHeader();
            episodesFragment.setHeaderBackgroundColor(mainColor);
            episodesFragment.setHeaderTextColor(getResources().getColor(R.color.colorCardTextWhite));
        }

        episodesFragment.setColor(mainColor);

        toolbar.setBackgroundColor(mainColor);
        getWindow().setNavigationBarColor(mainColor);
        getWindow().setStatusBarColor(mainColor);
    }


    /**
     * Package-visible so PicassoCoverCallback can call it. Applies the podcast's stored colours at
     * once, fragment header included.
     */
    final void applyCoverColors() {
        applyColors(podcast.getDominantColor(), podcast.getDominantColorDark(), true);
    }

    /**
     * Fetches fresh podcast data off the UI thread, first by collection id and then by feed URL if
     * that returns null. Only a non-empty big artwork URL replaces the cover; in that case the
     * user-set cover flag is cleared.
     */
    private void reloadCoverFromApi() {
        new Thread(() -> {
            StandardPodcastCollector collector = new StandardPodcastCollector();

            // Captured before the fetch so setCoverUrls can find episodes whose image still equals
            // the old cover.
            String oldPodcastUrl = podcast.getArtworkUrlBig();

            Podcast podcastNew = collector.getPodcastByID(podcast.getCollectionId(), podcast);
            if(podcastNew == null) {
                try {
                    // Exceptions from the feed fallback are only printed; podcastNew stays null
                    // and nothing changes.
                    podcastNew = collector.getPodcast(podcast.getFeedUrl());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(podcastNew != null && podcastNew.getArtworkUrlBig() != null && !podcastNew.getArtworkUrlBig().isEmpty()) {
                //Removed user defined cover
                podcast.setCoverSetByUser(false);
                // Called on this worker thread; setCoverUrls posts its view and database work
                // through runOnUiThread.
                setCoverUrls(podcastNew.getArtworkUrlBig(), podcastNew.getArtworkUrlSmall(), oldPodcastUrl);
            }
        }).start();
    }

    /**
     * Item ids 0 and 1 drive the switch below: 0 reloads the cover from the API and 1 asks for a
     * URL. Any other id returns false.
     */
    private void showCoverMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(PodcastDetailsActivity.this, v);
        popupMenu.getMenu().add(1, 0, 1, R.string.load_default_cover);
        popupMenu.getMenu().add(1, 1, 1, R.string.set_cover_from_url);
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(item -> {
            switch(item.getItemId()) {
                case 0:
                    reloadCoverFromApi();
                    return true;
                case 1:
                    showCoverUrlDialog();
                    return true;
            }
            return false;
        });
    }

    /**
     * Shows a cancellable progress dialog and loads episodes on a worker thread. Remote details
     * come first; if loadPodcastDetails returns false, episodes come from the local database
     * instead. Results reach the fragment on the UI thread sorted by date, and an episode named by
     * the GUID extra is opened in the player.
     */
    private void loadEpisodes() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.downloading));
        progressDialog.setMessage(getString(R.string.retreiving));
        progressDialog.setCancelable(true);
        // Cancelling leaves the screen and clears active, so the worker's later result and error
        // posts are skipped.
        progressDialog.setOnCancelListener(dialog -> {
            KLog.w("finish()");
            finish();
            active = false;
        });

        podcastDetails = new PodcastDetails(podcast);
        new Thread(() -> {
            try {
                CommonOperations.crashLog(podcast.getFeedUrl());
                if(!podcastDetails.loadPodcastDetails()) {
                    // copyFromRealm makes unmanaged copies, so the list can be read outside the
                    // database instance and its thread.
                    podcastDetails.setEpisodes(UserDataManager.getInstance(PodcastDetailsActivity.this).copyFromRealm(
                            UserDataManager.getInstance(PodcastDetailsActivity.this).getPodcastEpisodesFromDB(podcast, false)));
                }

                runOnUiThread(() -> {
                    // Skips database work once the data manager reports closed. Otherwise it marks
                    // the podcast subscribed if the database says so, then saves the podcast.
                    if(!UserDataManager.getInstance(PodcastDetailsActivity.this).isClosed()) {
                        if(UserDataManager.getInstance(PodcastDetailsActivity.this).isPodcastSubscribed(podcast)) {
                            podcast.setSubscribed(true);
                        }
                        UserDataManager.getInstance(PodcastDetailsActivity.this).updatePodcast(PodcastDetailsActivity.this, podcast);
                    }
                });
            } catch (Exception e) {
                // The error toast and finish run only while the screen is active. Execution still
                // continues below to read whatever episodes the details object holds.
                if(active) {
                    runOnUiThread(() -> {
                        String errorString = getResources().getString(R.string.failed_retrieve);
                        Toast.makeText(PodcastDetailsActivity.this, errorString, Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        KLog.w("finish()");
                        finish();
                    });
                }
                e.printStackTrace();
            }
            // Read after the try, so the remote path, the database path and a failed load all end
            // up here.
            episodes = podcastDetails.getEpisodes();
            if(active) {

                runOnUiThread(() -> {
                    // A null list means no source gave episodes, so the screen closes.
                    if (episodes == null) {
                        Toast.makeText(PodcastDetailsActivity.this, "Failed to retrieve podcasts playlist", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        KLog.w("finish()");
                        finish();
                    } else {
                        episodesFragment.setEpisodes(episodes);
                        episodesFragment.updateEpisodeList();
                        // Reverse sort, then sort key 1, which is the Date entry's id in
                        // showSortMenu, so the list opens ordered by date.
                        episodesFragment.setReverseSort(true);
                        episodesFragment.sort(1, true);
                        progressDialog.dismiss();

                        // With a GUID extra, each episode whose GUID equals it is opened in the
                        // player as a one-item list.
                        String guidData = getIntent().getStringExtra("podcastgo.GUID_DATA_EXTRA");
                        if(guidData != null) {
                            for(Episode episode : episodes) {
                                if(episode.getGuid().equals(guidData)) {
                                    ArrayList<Episode> episodelist = new ArrayList<>();
                                    episodelist.add(episode);
                                    PlayerActivity.launch(this, episodelist, false);
                                }
                            }
                        }
                    }
                });
            }
        }).start();

        // Shown after the thread starts. The worker only dismisses it through runOnUiThread, and
        // those posts run after this UI-thread call, so show always comes before any dismiss.
        progressDialog.show();
    }

    /**
     * A dominant colour of 0 counts as not loaded; any other value returns at once.
     */
    private void loadColorsIfNeeded() {
        if(podcast.getDominantColor() != 0) {
            //Colors already loaded
            return;
        }

        // Kept so that, after loading, it can be compared by identity with the podcast field and
        // results are applied only to the same object.
        Podcast podcastColorsLoad = podcast;

        new Thread(() -> {
            podcastColorsLoad.loadColors();

            runOnUiThread(() -> {
                // The activity may have closed during the load, in which case no views or data are
                // touched.
                if (!active || isFinishing() || isDestroyed()) {
                    return;
                }

                // A colour still at 0 after loading leaves the screen as it is.
                if (podcastColorsLoad == podcast && podcastColorsLoad.getDominantColor() != 0) {
                    UserDataManager dm = UserDataManager.getInstance(this);
                    if (!dm.isClosed()) {
                        // Save colors
                        dm.addOrUpdatePodcast(podcastColorsLoad);
                    }
                    // Tints the subscribed background with the new colour before the screen
                    // colours fade in.
                    updateSubscribedDrawable();
                    animateCoverColors();
                }
            });
        }).start();
    }

    /**
     * Opens this app's page of system notification settings.
     */
    private void openNotificationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    /**
     * Loads the subscribed selector and sets every GradientDrawable child to the dominant colour.
     * Other children keep their colours, and a null state or child array leaves the drawable
     * untinted.
     */
    private void updateSubscribedDrawable() {
        subscribedBackground = (StateListDrawable) getResources().getDrawable(R.drawable.btn_subscribed_selector);
        DrawableContainer.DrawableContainerState state = (DrawableContainer.DrawableContainerState) subscribedBackground.getConstantState();
        Drawable[] children = null;
        if (state != null) {
            children = state.getChildren();
        }
        if (children != null) {
            for (Drawable child : children) {
                if (child instanceof GradientDrawable) {
                    GradientDrawable gradientDrawable = (GradientDrawable) child;
                    gradientDrawable.setColor(podcast.getDominantColor());
                }
            }
        }
    }

    /**
     * The button shows only while the podcast is subscribed and notifications are not allowed; it
     * pops in by scaling from 0 to 1 over 300 ms and asks for permission when tapped. Otherwise it
     * is set to GONE so it takes no space.
     */
    private void updateNotificationButton() {
        Button notificationButton = findViewById(R.id.notification);
        if(!hasNotificationPermission() && podcast.isSubscribed()) {
            notificationButton.setScaleX(0);
            notificationButton.setScaleY(0);

            notificationButton.setVisibility(View.VISIBLE);
            notificationButton.animate()
                    .scaleX(1)
                    .scaleY(1)
                    .setDuration(300)
                    .start();

            notificationButton.setOnClickListener(v -> requestNotificationPermission());
        } else {
            notificationButton.setVisibility(View.GONE);
        }
    }

    /**
     * Below API 33 app notification settings open. On API 33+, with no rationale due and the
     * permission denied, the system dialog is shown. When a rationale is due, or the permission
     * is already granted, app notification settings open instead.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                    // request the permission
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST_CODE);
                } else {
                    openNotificationSettings();
                }
            } else {
                openNotificationSettings();
            }
        } else {
            openNotificationSettings();
        }
    }

    /**
     * Filters as the user types, and the OK button keeps the query for next time.
     */
    private void showSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText editText = new EditText(this);
        editText.setText(searchQuery);
        editText.setHint(R.string.search_titles_desc);
        editText.setSingleLine(true);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Starts from a fresh copy of the full list on each change, so deleting characters
                // widens the results again.
                ArrayList<Episode> episodes = new ArrayList<>(PodcastDetailsActivity.this.episodes);
                String searchString = s.toString().toLowerCase();

                Iterator<Episode> iterator = episodes.iterator();
                while(iterator.hasNext()) {
                    Episode episode = iterator.next();
                    // Case-insensitive match on title or summary. An empty query is contained in
                    // every string, so all episodes remain.
                    if(!episode.getTitle().toLowerCase().contains(searchString) && !episode.getSummary().toLowerCase().contains(searchString)) {
                        iterator.remove();
                    }
                }
                // Only the fragment's list is replaced; the activity's episodes field is
                // untouched.
                PodcastDetailsActivity.this.episodesFragment.setEpisodes(episodes);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setTitle(R.string.search_episode);
        builder.setView(editText);

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Only OK stores the query. The filtered list in the fragment stays as last typed
            // whether or not OK is pressed.
            searchQuery = editText.getText().toString();
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        });

        builder.show();

        // Puts the cursor after the prefilled text, then forces the soft keyboard open.
        editText.setSelection(searchQuery.length());
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Captures the current big artwork URL before any change, so episodes still showing it can be
     * rewritten. An empty entry is ignored; otherwise the URL is used for both big and small
     * artwork and the cover is marked user-set.
     */
    private void showCoverUrlDialog() {
        String oldPodcastUrl = podcast.getArtworkUrlBig();
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        int px = CommonOperations.dpToPx(this);
        layoutParams.setMargins(px,0, px, 0);
        linearLayout.setLayoutParams(layoutParams);

        final EditText editText = new EditText(this);
        editText.setLayoutParams(layoutParams);

        linearLayout.addView(editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.cover_url);
        builder.setView(linearLayout);

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            String coverUrl = editText.getText().toString();
            if (coverUrl.isEmpty()) {
                return;
            }
            podcast.setCoverSetByUser(true);
            setCoverUrls(coverUrl, coverUrl, oldPodcastUrl);
        });

        builder.show();
    }

    /**
     * Item ids go straight to the fragment as sort keys: 2 for A to Z, 1 for date and 3 for last
     * used. Returning false leaves the click unconsumed.
     */
    private void showSortMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(PodcastDetailsActivity.this, v);
        popupMenu.getMenu().add(1, 2, 1, R.string.az);
        popupMenu.getMenu().add(1, 1, 1, R.string.date);
        popupMenu.getMenu().add(1, 3, 1, R.string.last_used);
        popupMenu.setOnMenuItemClickListener(item -> {
            episodesFragment.sort(item.getItemId(), true);
            return false;
        });
        popupMenu.show();
    }

    /**
     * Stores new artwork URLs, using the big URL when the small one is null or empty, then loads
     * colours on a worker thread. Everything else waits for the colours-loaded callback, which
     * runs on the UI thread: it saves the podcast, points each episode at it, swaps images that
     * equal the old cover URL, saves each episode and reloads the cover.
     */
    private void setCoverUrls(String coverUrl, String smallCoverUrl, String oldPodcastUrl) {
        podcast.setArtworkUrlBig(coverUrl);
        if(smallCoverUrl == null || smallCoverUrl.isEmpty()){
            podcast.setArtworkUrlSmall(coverUrl);
        } else {
            podcast.setArtworkUrlSmall(smallCoverUrl);
        }
        podcast.setOnColorsLoadedCallback(podcast1 -> runOnUiThread(() -> {
            UserDataManager.getInstance(PodcastDetailsActivity.this).addOrUpdatePodcast(podcast1);
            for (Episode ep : episodes) {
                ep.setPodcast(podcast1);
                // Only episodes that showed the old podcast cover switch; episodes with their own
                // images keep them.
                if (ep.getImageUrl().equals(oldPodcastUrl)) {
                    ep.setImageUrl(coverUrl);
                }
                UserDataManager.getInstance(PodcastDetailsActivity.this).setOrUpdateEpisodeData(ep, false);
            }

            // The cover edge is the display width divided by 2.2; for example 1080 px gives 1080 /
            // 2.2 = 490.9, truncated by the int cast to 490 px.
            int width = (int) (getWindowManager().getDefaultDisplay().getWidth() / 2.2);

            // PicassoCoverCallback reapplies colours and refreshes the list on success, or shows
            // the placeholder at this same width on failure.
            Picasso.get().load(podcast1.getArtworkUrlBig()).resize(width, width).into(coverView, new PicassoCoverCallback(PodcastDetailsActivity.this, width));
        }));

        // Colour extraction runs off the UI thread; the callback above posts its work back to it.
        new Thread(() -> podcast.loadColors()).start();
    }

    public boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For Android 13+, check POST_NOTIFICATIONS permission
            return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            // For older versions, check if notifications are enabled
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            return notificationManager.areNotificationsEnabled();
        }
    }

    /**
     * Routes taps on the sort, info, search and subscribe views by id.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sort:
                showSortMenu(v);
                break;
            case R.id.info: {
                CommonOperations.showDescriptionDialog(this, podcast);
                break;
            }
            case R.id.search:
                showSearchDialog();
                break;
            case R.id.sub: {
                // The podcast is posted to the server on every subscribe or unsubscribe tap,
                // before local state changes.
                RetrofitHandler retrofitHandler = new RetrofitHandler(this);
                retrofitHandler.postPodcast(podcast);

                // The stored subscription state, not the button's look, decides which way the
                // toggle goes.
                if (UserDataManager.getInstance(this).isPodcastSubscribed(podcast)) {
                    UserDataManager.getInstance(this).unsubscribePodcast(podcast);
                    Drawable resultDrawable;
                    if (subscribeView instanceof IconicsImageView) {
                        ((IconicsImageView) subscribeView).getIcon().icon("cmd_plus_circle");
                    } else if (subscribeView instanceof Button) {
                        // Layers are the subscribed background and then the unsubscribe selector,
                        // the reverse of the subscribe branch, and the transition is played with
                        // reverseTransition.
                        Drawable drawables[] = {subscribedBackground, getResources().getDrawable(R.drawable.btn_subscribe_selector)};
                        resultDrawable = new TransitionDrawable(drawables);
                        ((Button) subscribeView).setText(R.string.subscribe);
                        subscribeView.setBackground(resultDrawable);
                        ((TransitionDrawable) resultDrawable).reverseTransition(300);
                        ((Button) subscribeView).setTextColor(Color.parseColor("#000000"));
                    }
                    Toast.makeText(this, podcast.getCollectionName() + getString(R.string.unsubscribed), Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("genre", podcast.getGenreId());
                    bundle.putString("id", podcast.getCollectionId());
                    bundle.putString("ab_version", abVersion);
                    // The analytics event is logged before the subscription is stored.
                    firebaseAnalytics.logEvent("subscribed", bundle);
                    UserDataManager.getInstance(this).subscribePodcast(this, podcast);
                    if (subscribeView instanceof IconicsImageView) {
                        ((IconicsImageView) subscribeView).getIcon().icon("cmd_check_circle_outline");
                    } else if (subscribeView instanceof Button) {
                        Drawable drawables[] = {getResources().getDrawable(R.drawable.btn_subscribe_selector), subscribedBackground};
                        Drawable resultDrawable = new TransitionDrawable(drawables);
                        ((Button) subscribeView).setText(R.string.subscribed);
                        subscribeView.setBackground(resultDrawable);
                        ((Button) subscribeView).setTextColor(Color.parseColor("#FFFFFF"));
                        ((TransitionDrawable) resultDrawable).startTransition(300);
                    }
                    Toast.makeText(this, podcast.getCollectionName() + getString(R.string.subscribed_b), Toast.LENGTH_SHORT).show();

                    // On API 33+, right after subscribing: if a rationale is due, the in-screen
                    // notification button is shown; otherwise the system permission dialog is
                    // requested.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                            updateNotificationButton();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_details_activity);

        firebaseAnalytics.setUserProperty("ab_version", abVersion);

        active = true;
        // The intent's podcast serves only as a lookup key. The stored copy replaces it, and a
        // podcast not found there closes the screen.
        podcast = getIntent().getParcelableExtra("podcastgo.PODCAST_DATA_EXTRA");

        Podcast existingPodcast = UserDataManager.getInstance(this).getPodcast(podcast);
        podcast = existingPodcast;
        if (existingPodcast == null) {
            KLog.w("finish()");
            finish();
            return;
        }

        Timber.d("RSS: %s", podcast.getFeedUrl());

        // Needs the stored podcast's colour, so it runs after the swap above.
        updateSubscribedDrawable();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(podcast.getCollectionName());
        toolbar.setBackgroundColor(podcast.getDominantColorDark());

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        descriptionView = findViewById(R.id.episodeDesc);
        coverView = findViewById(R.id.cover);
        subscribeView = findViewById(R.id.sub);
        subscribeView.setOnClickListener(this);

        infoButton = findViewById(R.id.info);
        infoButton.setOnClickListener(this);

        sortButton = findViewById(R.id.sort);
        sortButton.setOnClickListener(this);

        searchButton = findViewById(R.id.search);
        searchButton.setOnClickListener(this);

        descriptionView.setText(podcast.getArtistName());
        // The fragment is created before loadEpisodes so the worker's callbacks have a target, and
        // added to the layout afterwards. commitAllowingStateLoss avoids an exception if state has
        // already been saved.
        episodesFragment = PodcastEpisodesListFragment.newInstance();
        loadEpisodes();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.episodeFragment, episodesFragment, "result fragment");
        fragmentTransaction.commitAllowingStateLoss();

        // Same formula as in setCoverUrls, so first-load and reloaded covers share a size.
        int width = (int) (getWindowManager().getDefaultDisplay().getWidth() / 2.2);

        // A missing or empty artwork URL goes straight to the placeholder, and a load error falls
        // back to it as well.
        if (podcast.getArtworkUrlBig() == null || podcast.getArtworkUrlBig().isEmpty()) {
            Picasso.get().load(R.drawable.placeholder).resize(width, width).into(coverView);
        } else {
            Picasso.get().load(podcast.getArtworkUrlBig()).resize(width, width).into(coverView, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    Picasso.get().load(R.drawable.placeholder).resize(width, width).into(coverView);
                }
            });
        }

        // Long press opens the cover menu; returning false leaves the event unconsumed.
        coverView.setOnLongClickListener(v -> {
            showCoverMenu(v);
            return false;
        });

        // Applies whatever colours are stored now, possibly 0, then loads real colours in the
        // background only if they are missing.
        applyCoverColors();

        loadColorsIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_podcast_activity, menu);
        try {
            // Any exception from Cast setup is logged, and the rest of the menu is still shown.
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        } catch (Exception e) {
            KLog.w("Chromecast not available");
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing active stops worker threads that check it from posting UI updates; the data
        // manager instance is then released.
        active = false;
        UserDataManager.getInstance(this).finishInstance();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CommonOperations.crashLog("menu action = onOptionsItemSelected()");
        switch (item.getItemId()) {
            case R.id.action_auto_download:
                // Flips the flag, mirrors it in the checked state and persists it at once.
                podcast.setAutoDownload(!podcast.isAutoDownload());
                item.setChecked(podcast.isAutoDownload());
                UserDataManager.getInstance(this).updatePodcast(this, podcast);
                return true;
            case R.id.show_episode_images:
                podcast.setShowEpisodeImage(!podcast.isShowEpisodeImage());
                item.setChecked(podcast.isShowEpisodeImage());
                UserDataManager.getInstance(this).updatePodcast(this, podcast);
                return true;
            case R.id.action_share:
                firebaseAnalytics.logEvent("share_podcast", null);
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, podcast.getCollectionName());
                    String shareText = podcast.getCollectionName() + " - " + podcast.getArtistName();

                    // Collection ids that pass onlyContainsNumbers and start with neither http nor
                    // id get the store-id share link; every other podcast shares its feed URL.
                    if(!podcast.getCollectionId().startsWith("http") && CommonOperations.onlyContainsNumbers(podcast.getCollectionId()) && !podcast.getCollectionId().startsWith("id")) {
                        shareText += " https://share.example/listen/?appleid=" + podcast.getCollectionId();
                    } else {
                        shareText += " https://share.example/listen?rss=" + podcast.getFeedUrl();
                    }

                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
                } catch (Exception ignored) {
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_auto_download);
        // With the global download-new-episodes preference on, auto download shows as checked and
        // cannot be changed here; otherwise it can be changed only for subscribed podcasts.
        if(PreferenceDataManager.isDownloadNewEpisodes(this)) {
            item.setEnabled(false);
            item.setChecked(true);
        } else {
            item.setEnabled(podcast.isSubscribed());
            item.setChecked(podcast.isAutoDownload());
        }

        // The episode image toggle likewise applies only to subscribed podcasts.
        MenuItem showImageItem = menu.findItem(R.id.show_episode_images);
        showImageItem.setChecked(podcast.isShowEpisodeImage());
        showImageItem.setEnabled(podcast.isSubscribed());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, is logged as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                firebaseAnalytics.logEvent("permission_granted", null);
            } else {
                firebaseAnalytics.logEvent("permission_denied", null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resyncs the subscribe view with stored state each time the screen resumes. The icon
        // variant swaps its icon, and the button variant swaps its text and background.
        if(subscribeView instanceof IconicsImageView) {
            if (UserDataManager.getInstance(this).isPodcastSubscribed(podcast)) {
                ((IconicsImageView) subscribeView).getIcon().icon("cmd_check_circle_outline");
            } else {
                ((IconicsImageView) subscribeView).getIcon().icon("cmd_plus_circle");
            }
        } else if(subscribeView instanceof Button) {
            if (UserDataManager.getInstance(this).isPodcastSubscribed(podcast)) {
                ((Button) subscribeView).setText(R.string.subscribed);
                subscribeView.setBackground(subscribedBackground);
                ((Button) subscribeView).setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                ((Button) subscribeView).setText(R.string.subscribe);
                // Only the background is reset for the unsubscribed state; the text colour is left
                // as it is.
                subscribeView.setBackgroundResource(R.drawable.btn_subscribe_selector);
            }
        }

        // Rechecked on every resume, so a permission granted in system settings hides the button.
        updateNotificationButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate, so the fragment exists. It passes 7 to excludePopupId and turns on
        // episode images for this screen.
        episodesFragment.excludePopupId(7);
        episodesFragment.setForceShowEpisodeImages(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like back.
        onBackPressed();
        return true;
    }
}
