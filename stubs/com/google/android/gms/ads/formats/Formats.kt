// Stand-in for Google Mobile Ads native formats, old API (not served): only the members this app calls.
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdPlaceholder

abstract class UnifiedNativeAd {
    abstract val headline: String?
    abstract val body: String?
}

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        background = AdPlaceholder()
    }
}

class UnifiedNativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var mediaView: MediaView? = null
    init {
        background = AdPlaceholder()
    }

    /** Nothing to track or report: there is no ad network. */
    fun setNativeAd(ad: UnifiedNativeAd?) {}
}
