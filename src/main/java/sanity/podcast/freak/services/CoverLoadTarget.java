/*
 * Receives a cover bitmap from Picasso and stores it in the player service as the artwork, with
 * its URL, on the service's single-thread executor, which is created on first use. On that
 * executor the alpha channel is removed, the session metadata and notification are refreshed on
 * the service handler, and the artwork is saved to cache. Load failures are only logged, and the
 * placeholder is ignored.
 */
package sanity.podcast.freak.services;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.socks.library.KLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.concurrent.Executors;

class CoverLoadTarget implements Target {
    final URLPlayerService service;
    final String imageUrl;

    CoverLoadTarget(URLPlayerService localService, String string) {
        service = localService;
        imageUrl = string;
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        KLog.e("Cover load failed",e);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
        if(service.executor==null){
            service.executor= Executors.newSingleThreadExecutor();
        }
        service.executor.execute(() -> {
            service.artwork=bitmap;
            service.lastImageUrl=imageUrl;
            service.removeAlphaFromBitmap(service.artwork);
            // With no handler, the metadata and notification refresh is skipped, but the cache
            // write below still runs.
            if(service.handler!=null) {
                service.handler.post(() -> {
                    if (service.sessionConnector != null) {
                        service.sessionConnector.invalidateMediaSessionMetadata();
                    }
                    service.updateNotification();
                });
            }

            service.saveArtworkToCache(service.artwork);
        });
    }
}
