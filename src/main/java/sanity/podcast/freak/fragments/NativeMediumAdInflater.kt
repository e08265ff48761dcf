/*
 * Wraps the generated inflate call for the medium native ad binding and attaches the binding to
 * parent only when attachToParent is true.
 */
package sanity.podcast.freak.fragments

import android.view.LayoutInflater
import android.view.ViewGroup
import sanity.podcast.freak.databinding.LayoutNativeAdMediumBinding

internal object NativeMediumAdInflater {

    fun inflate2(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        attachToParent: Boolean
    ): LayoutNativeAdMediumBinding {
        return LayoutNativeAdMediumBinding.inflate(inflater, parent, attachToParent)
    }
}
