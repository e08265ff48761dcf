/*
 * Relays purchase-update broadcasts to a single listener supplied at construction. The intent's
 * contents are ignored; the listener only learns that a broadcast arrived.
 */
package sanity.podcast.freak.iap.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for Google Play billing purchase updates; forwards each broadcast to a listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver
{
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    public interface IabBroadcastListener
    {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // With a null listener, received broadcasts are a no-op.
        if (listener != null)
            listener.receivedBroadcast();
    }
}
