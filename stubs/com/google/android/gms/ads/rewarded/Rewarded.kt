// Stand-in for Google Mobile Ads rewarded ads, old API (not served): only the members this app calls; no ad ever loads.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.postNoFill

interface RewardItem

abstract class RewardedAdCallback {
    abstract fun onUserEarnedReward(rewardItem: RewardItem)
}

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}

    open fun onRewardedAdFailedToLoad(loadAdError: LoadAdError?) {}
}

class RewardedAd(context: Context, adUnitId: String) {
    /** Ends in the callback's failure, posted on the main looper. */
    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        postNoFill(callback::onRewardedAdFailedToLoad)
    }

    /** Nothing was loaded, so nothing is shown and no reward is earned. */
    fun show(activity: Activity, callback: RewardedAdCallback) {}
}
