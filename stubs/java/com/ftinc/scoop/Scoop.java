// Stand-in for Scoop (com.ftinc:scoop, com.ftinc.scoop.Scoop), which no registry serves. A theme
// manager: flavors are registered once through the Builder, the chosen flavor's name is kept in
// the given SharedPreferences, and apply() sets the chosen flavor's style on an activity.
package com.ftinc.scoop;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Scoop {

    private static final String KEY_FLAVOR = "scoop_current_flavor";

    private static Scoop instance;

    private final List<Flavor> flavors;
    private final SharedPreferences prefs;

    private Scoop(List<Flavor> flavors, SharedPreferences prefs) {
        this.flavors = Collections.unmodifiableList(new ArrayList<>(flavors));
        this.prefs = prefs;
    }

    public static Scoop getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Scoop is not initialized: call Scoop.waffleCone()...initialize() first");
        }
        return instance;
    }

    public static Builder waffleCone() {
        return new Builder();
    }

    public List<Flavor> getFlavors() {
        return flavors;
    }

    public void choose(Flavor flavor) {
        prefs.edit().putString(KEY_FLAVOR, flavor.getName()).apply();
    }

    /** The stored flavor; when none is stored (or it is no longer registered) the default one. */
    public Flavor getCurrentFlavor() {
        String name = prefs.getString(KEY_FLAVOR, null);
        for (Flavor flavor : flavors) {
            if (flavor.getName().equals(name)) return flavor;
        }
        for (Flavor flavor : flavors) {
            if (flavor.isDefault) return flavor;
        }
        return flavors.isEmpty() ? null : flavors.get(0);
    }

    public void apply(Activity activity) {
        Flavor flavor = getCurrentFlavor();
        if (flavor != null) {
            activity.setTheme(flavor.getStyleResource());
        }
    }

    public void chooseDayNightMode(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static class Builder {
        private final List<Flavor> flavors = new ArrayList<>();
        private SharedPreferences prefs;

        public Builder addFlavor(String name, int styleResource) {
            return addFlavor(name, styleResource, false);
        }

        public Builder addFlavor(String name, int styleResource, boolean isDefault) {
            flavors.add(new Flavor(name, styleResource, isDefault));
            return this;
        }

        public Builder setSharedPreferences(SharedPreferences prefs) {
            this.prefs = prefs;
            return this;
        }

        public Scoop initialize() {
            instance = new Scoop(flavors, prefs);
            return instance;
        }
    }
}
