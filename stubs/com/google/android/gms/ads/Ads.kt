// Stand-in for Google Mobile Ads, old API (not served): only the members this app calls; no ad network, so no ad ever loads.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String) {
    override fun toString() = "LoadAdError(code=$code, message=$message)"
}

abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

/** Every load ends here: the failure callback, posted on the main looper. */
internal fun postNoFill(onFailed: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post { onFailed(LoadAdError(3, "No fill: there is no ad network in this build")) }
}

/** What the ad views show instead of an ad: light grey with the word "Ad". */
internal class AdPlaceholder : ColorDrawable(0xFFE0E0E0.toInt()) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY; textSize = 32f; textAlign = Paint.Align.CENTER }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        canvas.drawText("Ad", bounds.exactCenterX(), bounds.exactCenterY() + 11f, paint)
    }
}

/** A banner-sized placeholder; attributes such as adSize are ignored. */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    init {
        background = AdPlaceholder()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val bannerHeight = (50 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthSpec), resolveSize(bannerHeight, heightSpec))
    }

    /** Nothing loads; the app sets no listener on banners, so there is no one to tell. */
    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(context: Context?) {
    var adUnitId: String? = null
    val isLoaded: Boolean
        get() = false

    fun loadAd(request: AdRequest) {}

    /** Nothing was loaded, so nothing is shown. */
    fun show() {}
}

class AdLoader private constructor(private val listener: AdListener?) {
    /** No native ad ever arrives; the listener hears of the failure. */
    fun loadAds(request: AdRequest, maxNumberOfAds: Int) {
        listener?.let { postNoFill(it::onAdFailedToLoad) }
    }

    class Builder(context: Context?, adUnitId: String) {
        private var listener: AdListener? = null

        fun forUnifiedNativeAd(onLoaded: (UnifiedNativeAd) -> Unit) = this

        fun withAdListener(listener: AdListener) = apply { this.listener = listener }

        fun withNativeAdOptions(options: NativeAdOptions) = this

        fun build() = AdLoader(listener)
    }
}
