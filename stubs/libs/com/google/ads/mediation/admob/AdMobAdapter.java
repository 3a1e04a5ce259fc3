// Stand-in for the AdMob mediation adapter class (play-services-ads), which the app names
// only as the key of its network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
