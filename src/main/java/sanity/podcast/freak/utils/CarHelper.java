/*
 * Detects car UI mode, tracks car media connection status from a broadcast, and writes slot
 * reservation extras into a media Bundle. The connection flag is a static field written only by
 * the broadcast receiver. So isConnectedToCar stays false until registerCarBroadcastReceiver has
 * run and a status broadcast has arrived. Registration and unregistration are instance methods,
 * yet the receiver they use is held in a static field shared by all instances.
 */
package sanity.podcast.freak.utils;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

import com.socks.library.KLog;

public class CarHelper {
    private static final String logTag = LogHelper.makeLogTag(CarHelper.class);
    public final static String MEDIA_CONNECTED = "media_connected";
    public final static String MEDIA_DISCONNECTED = "media_disconnected";
    public final static String MEDIA_CONNECTION_STATUS
            = "media_connection_status";
    public final static String ACTION_MEDIA_STATUS =
            "com.google.android.gms.car.media.STATUS";
    /**
     * Asks the system UiModeManager for the current mode type and compares it with the car type;
     * each branch only logs through LogHelper.d before returning.
     */
    public static boolean isCarUiMode(Context c) {
        UiModeManager uiManager = (UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE);
        if (uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
            LogHelper.d(logTag, "Running in Car mode");
            return true;
        } else {
            LogHelper.d(logTag, "Running on a non-Car mode");
            return false;
        }
    }

    /**
     * Valid package names for Auto.
     */
    private static final String PACKAGE_NAME_AUTO =
            "com.google.android.projection.gearhead";

    private static boolean connectedToCar = false;

    public static boolean isConnectedToCar() {
        return connectedToCar;
    }

    /**
     * Matches by exact string equality, so a null or differently cased name returns false.
     */
    public static boolean isValidCarPackage(String packageName) {
        return PACKAGE_NAME_AUTO.equals(packageName);
    }

    /**
     * Sets or clears the slot reservation extras in the given bundle.
     *
     * @param bundle                      the extras to update
     * @param reserveSlotToQueue          reserve the slot for the queue action
     * @param reserveSlotToSkipToNext     reserve the skip to next slot
     * @param reserveSlotToSkipToPrevious reserve the skip to previous slot
     */
    public static void setSlotReservationFlags(
            Bundle bundle,
            boolean reserveSlotToQueue,
            boolean reserveSlotToSkipToNext,
            boolean reserveSlotToSkipToPrevious
    ) {
        // Each of the three flags is handled on its own: true stores a true boolean under its key,
        // while false removes the key rather than storing false, so the bundle holds only reserved
        // slots.
        if (reserveSlotToSkipToPrevious) {
            bundle.putBoolean(
                    "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR" +
                            ".ACTION_SKIP_TO_PREVIOUS", true);
        } else {
            bundle.remove(
                    "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR" +
                            ".ACTION_SKIP_TO_PREVIOUS");
        }
        if (reserveSlotToSkipToNext) {
            bundle.putBoolean(
                    "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR" +
                            ".ACTION_SKIP_TO_NEXT", true);
        } else {
            bundle.remove(
                    "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR" +
                            ".ACTION_SKIP_TO_NEXT");
        }
        if (reserveSlotToQueue) {
            bundle.putBoolean(
                    "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR" +
                            ".ACTION_QUEUE", true);
        } else {
            bundle.remove(
                    "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR" +
                            ".ACTION_QUEUE");
        }
    }

    /**
     * Static, so one receiver object is created lazily and reused across instances and repeated
     * registrations.
     */
    private static BroadcastReceiver carBroadcastReceiver;
    public void registerCarBroadcastReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter(ACTION_MEDIA_STATUS);
        if(carBroadcastReceiver==null) {
            carBroadcastReceiver=new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any status other than the connected value, including a missing extra, sets
                    // the flag to false.
                    final String status = intent.getStringExtra(MEDIA_CONNECTION_STATUS);
                    connectedToCar = MEDIA_CONNECTED.equals(status);
                    KLog.d("car "+connectedToCar);
                    KLog.d("car Connection event to Android Auto: ", status,
                            " isConnectedToCar=", connectedToCar);
                }
            };
        }
        // The same receiver object is registered on every call, with a filter for the car media
        // status action only.
        context.registerReceiver(carBroadcastReceiver, intentFilter);
        KLog.i("car register");
    }

    /**
     * Unregisters the shared static receiver, which must already be registered with this context.
     */
    public void unregisterReceiver(Context context) {
        context.unregisterReceiver( carBroadcastReceiver );
    }

}
