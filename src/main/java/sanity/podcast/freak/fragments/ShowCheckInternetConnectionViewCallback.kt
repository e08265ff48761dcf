/*
 * Waits for a network to become available, then restores the podcasts-for-you section of a
 * MenuListFragment once. connectivityManager and fragment must be set before registration.
 */
package sanity.podcast.freak.fragments

import android.net.ConnectivityManager
import android.net.Network
import android.view.View
import timber.log.Timber

class ShowCheckInternetConnectionViewCallback : ConnectivityManager.NetworkCallback() {

    internal lateinit var connectivityManager: ConnectivityManager
    internal lateinit var fragment: MenuListFragment

    override fun onAvailable(network: Network) {
        Timber.d("onAvailable")
        // Unregistering first makes this one-shot, so later network changes don't repeat the
        // restore.
        connectivityManager.unregisterNetworkCallback(this)
        fragment.activity?.let {
            val fragment = this.fragment
            // Network callbacks aren't delivered on the main thread by default, so the view
            // changes are posted to it.
            it.runOnUiThread {
                restoreConnectedView(fragment)
            }
        }
    }

    companion object {

        private fun restoreConnectedView(fragment: MenuListFragment) {
            val parent = fragment.binding.parent
            parent.removeView(fragment.emptyView)
            fragment.viewModel.loadPodcastsForYou()
            fragment.binding.podcastsForYouList.visibility = View.VISIBLE
            fragment.binding.podcastsForYouList.showProgressBar()
        }
    }
}
