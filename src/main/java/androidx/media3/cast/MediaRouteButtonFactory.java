package androidx.media3.cast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.media3.common.util.BackgroundExecutor;
import androidx.media3.common.util.UnstableApi;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Sets up media route buttons through {@link
 * com.google.android.gms.cast.framework.CastButtonFactory} and reports the result as a {@link
 * ListenableFuture}.
 */
@UnstableApi
public final class MediaRouteButtonFactory {

  /**
   * Adds a {@link MediaRouteButton} to a given {@link Menu}.
   *
   * @param context The context.
   * @param menu The menu.
   * @param mediaRouteMenuItemId The resource identifier of the MediaRouteButton for the new menu
   *     item.
   */
  public static ListenableFuture<MenuItem> setUpMediaRouteButton(
      Context context, Menu menu, int mediaRouteMenuItemId) {
    // The Cast setup runs on the shared background executor; its success value completes the
    // returned future, and any failure completes it exceptionally, so callers see a single
    // outcome.
    return CallbackToFutureAdapter.getFuture(
        completer ->
            CastButtonFactory.setUpMediaRouteButton(
                    context, BackgroundExecutor.get(), menu, mediaRouteMenuItemId)
                .addOnSuccessListener(completer::set)
                .addOnFailureListener(exception -> completer.setException(exception)));
  }

  /**
   * Sets up the given {@link MediaRouteButton}.
   *
   * @param context The context.
   * @param mediaRouteButton The button.
   */
  public static ListenableFuture<Void> setUpMediaRouteButton(
      Context context, MediaRouteButton mediaRouteButton) {
    // The Cast task yields no useful value here, so success completes the future with null;
    // failures pass through unchanged.
    return CallbackToFutureAdapter.getFuture(
        completer ->
            CastButtonFactory.setUpMediaRouteButton(
                    context, BackgroundExecutor.get(), mediaRouteButton)
                .addOnSuccessListener(unused -> completer.set(null))
                .addOnFailureListener(completer::setException));
  }
}
