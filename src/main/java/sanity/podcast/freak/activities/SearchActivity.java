/*
 * Runs a podcast search screen: a floating search bar sends each submitted query to a list
 * fragment that performs the lookup and shows results. A no-results snackbar offers a shortcut to
 * an explore screen. onCreate must have built the search view, the snackbar and the fragment
 * before onSearchAction runs, because that callback uses both the snackbar and fragment fields
 * without null checks.
 */
package sanity.podcast.freak.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.google.android.material.snackbar.Snackbar;

import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.R;
import sanity.podcast.freak.fragments.podcast.SearchPodcastListFragment;

public class SearchActivity extends MyActivity implements FloatingSearchView.OnSearchListener {

    private FloatingSearchView searchView;
    private Snackbar noResultsSnackbar;
    private SearchPodcastListFragment searchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        searchView = this.findViewById(R.id.floating_search_view);
        searchView.setOnSearchListener(this);
        // On back, the registered handler drops focus from the search field.
        addBackHandler(() -> searchView.setSearchFocused(false));

        // The snackbar is built once and reused. Because it is indefinite, it stays up until it is
        // dismissed.
        noResultsSnackbar = Snackbar.make(findViewById(R.id.parent_view), R.string.no_results, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.explore, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Explore needs a connection. When offline, the user gets a short toast
                        // instead of a navigation that could not load anything.
                        if (CommonOperations.isOnline(SearchActivity.this)) {
                            // The fixed action string is the only thing that marks this launch of
                            // MenuActivity as a request to collect new items.
                            Intent intent = new Intent(SearchActivity.this, MenuActivity.class)
                                    .setAction("podcastgo.COLLECT_NEW_ACTION");
                            CommonOperations.startActivity(SearchActivity.this, intent);
                        } else
                            Toast.makeText(SearchActivity.this,
                                    SearchActivity.this.getString(R.string.need_internet),
                                    Toast.LENGTH_SHORT).show();

                    }
                });

        searchFragment = SearchPodcastListFragment.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.listFragment, searchFragment, "result fragment");
        // Committing with state loss allowed avoids an IllegalStateException if state was already
        // saved. The cost is that the transaction may be lost on restore.
        ft.commitAllowingStateLoss();

    }

    @Override
    public void onSearchAction(String query) {
        // An old no-results message is cleared before every new query so it cannot describe the
        // previous search.
        if (noResultsSnackbar.isShown())
            noResultsSnackbar.dismiss();
        CommonOperations.crashLog("searching: " + query);
        // The query string is passed to the fragment unchanged. Whether an empty query is handled
        // is up to the fragment.
        searchFragment.collectBySearchTerm(query);
    }

    /**
     * Suggestion taps are ignored; only submitted queries start a search.
     */
    @Override
    public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

    }
}
