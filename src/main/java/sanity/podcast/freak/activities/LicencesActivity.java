/*
 * Shows a list of bundled libraries and opens the licence page of the one tapped. The rows come
 * from the even slots of a flat array, and each row's position leads back to the odd slot after
 * it. The array's layout is therefore the only link between a name and its URL. Rows use an
 * adapter that gives each name a fixed id.
 */
package sanity.podcast.freak.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.R;

public class LicencesActivity extends MyActivity {

    // Pairs of library name and licence URL
    private String[] licences = {"Support Library AppCompat v4",
            "https://developer.android.com/topic/libraries/support-library/index.html",
            "Support Library AppCompat v7",
            "https://developer.android.com/topic/libraries/support-library/index.html",
            "Support Library Design",
            "https://developer.android.com/topic/libraries/support-library/index.html",
            "Support Library Constraint Layout",
            "https://developer.android.com/topic/libraries/support-library/index.html",
            "Support Library CardView",
            "https://developer.android.com/topic/libraries/support-library/index.html",
            "Support Library Palette",
            "https://developer.android.com/topic/libraries/support-library/index.html",

            "Firebase",
            "https://firebase.google.com/",
            "Apache Commons",
            "http://commons.apache.org/proper/commons-daemon/license.html",
            "ZenveRa",
            "https://code.example/ZenveRa",
            "Gson",
            "https://github.com/google/gson",
            "Picasso",
            "http://square.github.io/picasso/",
            "Android-Iconics",
            "https://github.com/mikepenz/Android-Iconics",
            "Material Drawer",
            "https://github.com/mikepenz/MaterialDrawer",
            "GoogleFormHandler",
            "https://code.example/GoogleFormHandler",
            "Multidex",
            "https://developer.android.com/reference/android/support/multidex/MultiDex.html",
            "Realm",
            "https://github.com/realm/realm-java/blob/master/LICENSE",
            "Facebook SDK",
            "https://github.com/facebook/facebook-android-sdk",
            "Floating Search View",
            "https://github.com/arimorty/floatingsearchview",
            "Rome",
            "https://github.com/rometools/rome",
            "Scoops",
            "https://github.com/52inc/Scoops",

            "sticky-headers-recyclerview",
            "https://github.com/timehop/sticky-headers-recyclerview",

            "Material Dialogs",
            "https://github.com/afollestad/material-dialogs",

            "LeakCanary",
            "https://github.com/square/leakcanary",
            "ExoPlayer",
            "https://github.com/google/ExoPlayer",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licences);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ListView list = (ListView) findViewById(R.id.licencesListView);

        List<String> names = new ArrayList<>();
        // Taking every second entry from index 0 gives the names; the array must keep an even
        // length, or the last name has no URL and tapping it reads past the end.
        for (int i = 0; i < licences.length; i += 2) {
            names.add(licences[i]);
        }
        StableIdAdapter adapter = new StableIdAdapter(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Row position p maps to array index 2p + 1: row 0 reads index 1, and row 3 reads
                // index 7, the URL right after the fourth name.
                String url = licences[position * 2 + 1];
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // The URL goes out as a view intent, so whichever app handles the link shows the
                // page; launching is left to the shared helper.
                CommonOperations.startActivity(LicencesActivity.this, i);
            }
        });
    }

    /**
     * Gives each row an id equal to the index of its name in the list passed in. It reports those
     * ids as stable, so the list view may keep row state across data changes.
     */
    private class StableIdAdapter extends ArrayAdapter<String> {
        HashMap<String, Integer> itemIds = new HashMap<>();

        public StableIdAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                // Keys are names, so a name that appears twice keeps only the index of its last
                // occurrence, and both rows share that id.
                itemIds.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            // The lookup unboxes an Integer, so it works only for names that were in the list when
            // the adapter was built.
            return itemIds.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
