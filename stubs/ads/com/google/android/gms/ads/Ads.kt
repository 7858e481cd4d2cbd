// Stand-in for the Google Mobile Ads SDK (no registry here serves it): only the members the app
// calls. A load answers on the main thread after the call returns; a banner shows a plain "AD"
// placeholder. A test may set MobileAds.failNextLoad to make the next load fail.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    var failNextLoad = false

    fun initialize(context: Context, listener: () -> Unit) {
        post(listener)
    }

    internal fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    /** What a shown full-screen ad reports, on the main thread: shown, an impression, reward(), dismissed. */
    internal fun reportShown(callback: FullScreenContentCallback?, reward: () -> Unit = {}) = post {
        callback?.onAdShowedFullScreenContent()
        callback?.onAdImpression()
        reward()
        callback?.onAdDismissedFullScreenContent()
    }

    /** Answers a load on the main thread: onLoaded, or onFailed once after failNextLoad was set. */
    internal fun answerLoad(onLoaded: () -> Unit, onFailed: (LoadAdError) -> Unit) {
        val fail = failNextLoad
        failNextLoad = false
        post { if (fail) onFailed(LoadAdError(3, "No fill.", "com.google.android.gms.ads")) else onLoaded() }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString() = "{ Code: $code, Message: $message, Domain: $domain }"
}

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}

/**
 * Unlike the SDK's AdView, a ViewGroup that shows real ads, this is a TextView whose text only
 * tells the load's outcome.
 */
class AdView : TextView {
    var adUnitId: String = ""

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        text = "AD"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.LTGRAY)
    }

    fun setAdSize(adSize: AdSize) {
        minHeight = (adSize.height * resources.displayMetrics.density).toInt()
    }

    /** The stand-in holds no ad, so there is nothing to free. */
    fun destroy() {}

    fun loadAd(adRequest: AdRequest) {
        MobileAds.answerLoad({ text = "AD (stand-in banner)" }, { text = "AD (no fill)" })
    }
}
