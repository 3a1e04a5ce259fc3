// Stand-in for the Mobile Ads SDK's RewardItem (play-services-ads): the app reads nothing
// from the reward, so it carries nothing.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    RewardItem() {
    }
}
