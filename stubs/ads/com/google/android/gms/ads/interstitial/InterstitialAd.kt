// Stand-in for the Google Mobile Ads SDK's interstitial ad (see ../Ads.kt): show() reports what a
// shown ad reports: shown, an impression, then dismissed.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Unlike the SDK, nothing is displayed; only the callbacks run.
     */
    fun show(activity: Activity) = MobileAds.reportShown(fullScreenContentCallback)

    companion object {
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            MobileAds.answerLoad({ loadCallback.onAdLoaded(InterstitialAd()) }, loadCallback::onAdFailedToLoad)
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
