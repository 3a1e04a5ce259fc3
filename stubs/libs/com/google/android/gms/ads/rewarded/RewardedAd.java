// Stand-in for the Mobile Ads SDK's RewardedAd (play-services-ads): it always loads, and
// showing it reports shown, then the reward, then dismissed, each posted to the main thread.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback mCallback;

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request,
                            final RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdLoaded(new RewardedAd());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    /**
     * activity is unused and nothing appears on screen; the SDK shows the ad over it.
     * onAdFailedToShowFullScreenContent is never called.
     */
    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        final FullScreenContentCallback callback = mCallback;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onAdShowedFullScreenContent();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The reward is always granted; in the SDK the user earns it only by
                        // watching enough of the ad.
                        rewardListener.onUserEarnedReward(new RewardItem());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) callback.onAdDismissedFullScreenContent();
                            }
                        });
                    }
                });
            }
        });
    }
}
