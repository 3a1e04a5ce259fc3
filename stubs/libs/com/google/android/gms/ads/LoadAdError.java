// Stand-in for the Mobile Ads SDK's LoadAdError (play-services-ads).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
