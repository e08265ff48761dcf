package sanity.podcast.freak.utils;

import android.content.Context;
import android.os.Process;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides which apps may browse and control the player's media session: this app, the system
 * (uid 1000 or root) and the known media controllers (Android Auto, Wear, Assistant, system UI,
 * Bluetooth).
 */
public class PackageValidator {

    private static final Set<String> KNOWN_CONTROLLERS = new HashSet<>(Arrays.asList(
            "com.google.android.projection.gearhead",
            "com.google.android.carassistant",
            "com.google.android.autosimulator",
            "com.google.android.wearable.app",
            "com.google.android.googlequicksearchbox",
            "com.android.systemui",
            "com.android.bluetooth"
    ));

    private final String ownPackage;

    public PackageValidator(Context context) {
        ownPackage = context.getPackageName();
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID || callingUid == 0) {
            return true;
        }
        return ownPackage.equals(callingPackage) || KNOWN_CONTROLLERS.contains(callingPackage);
    }
}
