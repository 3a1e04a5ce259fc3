// Stand-in for the Mobile Ads SDK's InitializationStatus (play-services-ads).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    public InitializationStatus() {
    }
}
