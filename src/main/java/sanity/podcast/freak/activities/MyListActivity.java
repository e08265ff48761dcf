/*
 * Base screen for tabbed lists, with a toolbar menu offering title search and sorting across every
 * episode tab. onCreate sets the shared layout and toolbar and creates the fragment adapter;
 * subclasses fill in the pager and its fragments after calling it. Search keeps one unfiltered
 * snapshot of each episode tab in originalEpisodes and rebuilds each tab's list from its snapshot
 * on every keystroke, so a filter can always be widened again. Sort passes the chosen key to every
 * episode tab.
 */
package sanity.podcast.freak.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.socks.library.KLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.R;
import sanity.podcast.freak.fragments.ListFragmentAdapter;
import sanity.podcast.freak.fragments.episode.EpisodeListFragment;

public abstract class MyListActivity extends MyActivity {

    protected ViewPager pager;
    protected ListFragmentAdapter fragmentAdapter;

    /**
     * Holds the last search text confirmed with OK and prefills the next search dialog; cancelling
     * leaves it unchanged even though the tabs stay filtered.
     */
    private String searchText = "";

    /**
     * Raw list of episode snapshots, one per episode tab in pager order, kept for the activity's
     * lifetime; a null entry means the tab had no episodes when last checked.
     */
    List originalEpisodes;
    protected Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.catalog_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);

        fragmentAdapter = new ListFragmentAdapter(getSupportFragmentManager());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_catalog, menu);
        // Cast button setup failures are only printed, so the menu is still shown without that
        // button.
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                    menu,
                    R.id.media_route_menu_item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void search(MenuItem item) {
        // Episode tabs are gathered afresh on each call, in adapter order, and that order pairs
        // each tab with its snapshot by index.
        final List<EpisodeListFragment> fragments = new ArrayList<>();
        KLog.e("fragmentAllEpisodes == null");
        if (originalEpisodes == null) {
            originalEpisodes = new ArrayList();
        }

        for (int f = 0; f < fragmentAdapter.getCount(); f++) {
            if (fragmentAdapter.getItem(f) instanceof EpisodeListFragment) {
                EpisodeListFragment fragment = ((EpisodeListFragment)fragmentAdapter.getItem(f));
                fragments.add(fragment);
                // Adds a snapshot only while there are fewer snapshots than fragments seen, so
                // each fragment is captured at most once; a fragment with no episodes yet holds
                // a null placeholder until its episodes are loaded.
                if (originalEpisodes.size() < fragments.size()) {
                    // Keep an unfiltered copy of the fragment's episodes
                    originalEpisodes.add(fragment.getEpisodes() != null ? new ArrayList<>(fragment.getEpisodes()) : null);
                } else if (originalEpisodes.get(fragments.size() - 1) == null && fragment.getEpisodes() != null) {
                    originalEpisodes.set(fragments.size() - 1, new ArrayList<>(fragment.getEpisodes()));
                }
            }
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText text = new EditText(this);
        text.setText(searchText);

        text.setHint(R.string.search_titles_desc);
        text.setSingleLine(true);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // With no snapshots there is no episode tab, so nothing is filtered.
                if (originalEpisodes.size() != 0) {
                    // Matching is a case-insensitive substring test on title or summary: typing
                    // "Tech" keeps an episode titled "Weekly TECH news", and an empty field
                    // matches every valid episode with a title, restoring the full list.
                    String searchFor = charSequence.toString().toLowerCase();
                    for (int f = 0; f < fragments.size(); f++) {
                        if (originalEpisodes.get(f) == null) {
                            continue;
                        }
                        // Each keystroke filters a fresh copy of the snapshot, never the tab's
                        // current list, so deleting characters brings back episodes dropped
                        // earlier.
                        ArrayList copiedList = new ArrayList(((Collection<Episode>) originalEpisodes.get(f)));
                        KLog.d(copiedList.size());
                        Iterator<Episode> it = copiedList.iterator();
                        while (it.hasNext()) {
                            Episode episode = it.next();
                            // Episodes that are not valid or lack a title are dropped whatever the
                            // search text is, even when it is empty.
                            if (episode.isValid() != true || episode.getTitle() == null) {
                                it.remove();
                            } else {
                                if (episode.getTitle().toLowerCase().contains(searchFor) ||
                                        (episode.getSummary() != null && episode.getSummary().toLowerCase().contains(searchFor))) {
                                    //episode stays in the list
                                } else {
                                    //no match, remove it
                                    it.remove();
                                }
                            }
                        }
                        fragments.get(f).setEpisodes(copiedList);
                        KLog.w(copiedList.size());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        builder.setTitle(R.string.search_episode);
        builder.setView(text);
        // Set up the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchText = text.getText().toString();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard that was forced open below when the dialog was shown.
                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
            }
        });
        builder.show();
        // The selection is set after show so the cursor sits at the end of the prefilled text.
        text.setSelection(searchText.length());
        text.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up so typing can start at once; it is closed again only from
        // the OK handler.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);


    }

    public void sort(MenuItem item1) {
        View menuView = findViewById(R.id.action_sort);
        PopupMenu popup = new PopupMenu(this, menuView);
        // The item ids are the sort keys handed to each tab: 1 date, 2 title A to Z, 3 last used,
        // 4 podcast name. All share order 1, so they appear in the order added, with A to Z first.
        popup.getMenu().add(Menu.FIRST, 2, 1, R.string.az);
        popup.getMenu().add(Menu.FIRST, 1, 1, R.string.date);
        popup.getMenu().add(Menu.FIRST, 3, 1, R.string.last_used);
        popup.getMenu().add(Menu.FIRST, 4, 1, R.string.podcast_name);

        popup.setOnMenuItemClickListener((item) -> {

                List<EpisodeListFragment> fragments = new ArrayList<>();
                for (int f = 0; f < fragmentAdapter.getCount(); f++) {
                    if (fragmentAdapter.getItem(f) instanceof EpisodeListFragment) {
                        fragments.add((EpisodeListFragment) fragmentAdapter.getItem(f));
                    }
                }
                KLog.d(fragmentAdapter.getCount());
                KLog.d(fragments.size());
                for (EpisodeListFragment fragment : fragments) {
                    // Every episode tab is sorted with the same key, not just the visible one.
                    fragment.sort(item.getItemId(), true);
                }
            return false;
        });
        popup.show();
    }
}
