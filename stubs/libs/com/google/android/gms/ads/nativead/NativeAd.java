// Stand-in for the Mobile Ads SDK's NativeAd (play-services-ads): a placeholder ad, holding
// nothing, that TemplateView shows as a plain "Ad" label.
package com.google.android.gms.ads.nativead;

public class NativeAd {
    public NativeAd() {
    }

    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
