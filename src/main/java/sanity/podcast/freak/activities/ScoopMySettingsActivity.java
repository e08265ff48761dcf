/*
 * Shows every Scoop flavor in a single-choice list and applies the one the user taps. onCreate
 * builds the view binding, sets the toolbar title from the extra that createIntent writes, and
 * gives FlavorAdapter the flavor list and the flavor current at that moment. Each row's click
 * calls Scoop.choose and finishes the activity.
 */
package sanity.podcast.freak.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ftinc.scoop.Flavor;
import com.ftinc.scoop.Scoop;

import java.util.List;

import sanity.podcast.freak.CommonConstants;
import sanity.podcast.freak.databinding.ActivityScoopSettingsBinding;

/**
 * Theme chooser: lists the Scoop flavors with the current one checked. Picking one stores it and
 * closes the screen; the screens below re-create themselves with it when they resume.
 */
public class ScoopMySettingsActivity extends MyActivity {

    public static Intent createIntent(Context context, String title) {
        Intent intent = new Intent(context, ScoopMySettingsActivity.class);
        intent.putExtra(CommonConstants.TITLE_EXTRA, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityScoopSettingsBinding binding = ActivityScoopSettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.appbar);
        // setSupportActionBar on the line above is what makes getSupportActionBar non-null here.
        getSupportActionBar().setTitle(getIntent().getStringExtra(CommonConstants.TITLE_EXTRA));

        binding.recycler.setLayoutManager(new LinearLayoutManager(this));
        binding.recycler.setAdapter(new FlavorAdapter(Scoop.getInstance().getFlavors(), Scoop.getInstance().getCurrentFlavor()));
    }

    private class FlavorAdapter extends RecyclerView.Adapter<FlavorAdapter.FlavorViewHolder> {
        private final List<Flavor> flavors;
        private final Flavor currentFlavor;

        FlavorAdapter(List<Flavor> flavors, Flavor currentFlavor) {
            this.flavors = flavors;
            this.currentFlavor = currentFlavor;
        }

        @NonNull
        @Override
        public FlavorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The platform layout's root is a CheckedTextView, which lets FlavorViewHolder cast
            // itemView directly.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            return new FlavorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FlavorViewHolder holder, int position) {
            Flavor flavor = flavors.get(position);
            holder.name.setText(flavor.getName());
            // Compared by name rather than by reference; with no current flavor no row is checked.
            holder.name.setChecked(currentFlavor != null && flavor.getName().equals(currentFlavor.getName()));
            // A new listener is set on every bind, so a recycled row acts on the flavor at its
            // current position.
            holder.itemView.setOnClickListener(v -> {
                Scoop.getInstance().choose(flavor);
                finish();
            });
        }

        @Override
        public int getItemCount() {
            return flavors.size();
        }

        class FlavorViewHolder extends RecyclerView.ViewHolder {
            final CheckedTextView name;

            FlavorViewHolder(View itemView) {
                super(itemView);
                name = (CheckedTextView) itemView;
            }
        }
    }
}
