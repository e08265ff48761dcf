/*
 * Turns a Picasso image-load callback into one lambda that gets true on success and false on
 * error.
 */
package sanity.podcast.freak.fragments

import com.squareup.picasso.Callback

class HomePromoCallback(private val callback: (success: Boolean) -> Unit) : Callback {
    override fun onError(e: Exception?) {
        callback(false)
    }

    override fun onSuccess() {
        callback(true)
    }

}
